/*
 * Callback interface through which the recording thread hands out each raw PCM chunk as it is
 * read.
 */
package com.zlw.main.recorderlib.recorder.listener;

/**
 * Called on the recording thread with each chunk of 16-bit mono PCM (a new array each time), the same
 * bytes that go into the file; every chunk arrives before the result.
 */
public interface RecordDataListener {

    void onData(byte[] data);
}
