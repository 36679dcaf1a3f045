/*
 * Reports device build strings and checks whether the microphone can be opened right now.
 */
package com.smart.irecorder.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class SystemUtil {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Opens the microphone for a moment: false when another app holds it (or it cannot be opened
     * at all). Our own recorder releases the microphone while paused, so a paused take passes.
     */
    public static boolean validateMicAvailability(Context context) {
        // 44100 Hz is used only for this check and does not depend on the 16000 Hz recording rate.
        int sampleRate = 44100;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        try {
            // At least 4096 bytes, so a negative error code or a very small size from
            // getMinBufferSize still gives a usable buffer.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED
                    || recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                return false;
            }
            recorder.startRecording();
            // When another client holds the input, startRecording returns without entering
            // RECORDING, so this state check is the actual test.
            boolean available = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            recorder.stop();
            return available;
        } catch (Exception e) {
            return false;
        } finally {
            // Released on every path, including the early returns, so the check never keeps hold
            // of the microphone.
            if (recorder != null) {
                recorder.release();
            }
        }
    }
}
