/*
 * Holds only the in-progress text; unlike the final result, it carries no word timings.
 */
package com.smart.irecorder.model.bean;

/**
 * The recognizer's running guess for the utterance in progress: {"partial": "..."}.
 */
public class VoskPartialResult {
    private String partial;

    public String getPartial() {
        return partial;
    }
}
