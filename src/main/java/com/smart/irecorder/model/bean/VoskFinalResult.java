/*
 * Mirrors the recognizer's final-result JSON. There are no setters for text or word, so instances
 * come from deserialization.
 */
package com.smart.irecorder.model.bean;

import java.util.List;

/**
 * A finished utterance as the recognizer reports it in JSON, and as transcripts are saved:
 * {"text": "...", "result": [{"word": "...", "start": 0.5, "end": 0.9, "conf": 1.0}, ...]}.
 * Times are in seconds. Field names must stay as in that JSON.
 */
public class VoskFinalResult {
    private String text;
    private List<VoskResult> result;

    public String getText() {
        return text;
    }

    public List<VoskResult> getResult() {
        return result;
    }

    public static class VoskResult {
        private String word;
        private double start;
        private double end;
        /**
         * Confidence is kept so the JSON round-trips, but it has no accessor.
         */
        private double conf;

        public String getWord() {
            return word;
        }

        public double getStart() {
            return start;
        }

        /**
         * The word times are the only mutable fields; text and word are read-only.
         */
        public void setStart(double start) {
            this.start = start;
        }

        public double getEnd() {
            return end;
        }

        public void setEnd(double end) {
            this.end = end;
        }
    }
}
