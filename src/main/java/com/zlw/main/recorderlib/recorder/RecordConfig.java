/*
 * Holds the chosen output format, which RecordManager reads at each start; the sample rate is
 * fixed.
 */
package com.zlw.main.recorderlib.recorder;

/**
 * What is recorded: 16-bit mono PCM at 16000 Hz (the rate the Vosk recognizer is built with),
 * saved as WAV or MP3. The sample rate does not change with the format.
 */
public class RecordConfig {

    private volatile RecordFormat format = RecordFormat.WAV;

    public RecordFormat getFormat() {
        return format;
    }

    public void setFormat(RecordFormat format) {
        this.format = format;
    }

    public int getSampleRate() {
        return 16000;
    }

    public enum RecordFormat {
        WAV(".wav"),
        MP3(".mp3");

        private final String extension;

        RecordFormat(String extension) {
            this.extension = extension;
        }

        /**
         * Appended to the base name, and placed before ".tmp" for the cache file, for example
         * Recording_x.wav.tmp.
         */
        public String getExtension() {
            return extension;
        }
    }
}
