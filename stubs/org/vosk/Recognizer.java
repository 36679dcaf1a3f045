// Stand-in for Vosk's Recognizer (no Vosk model can be had, and the served desktop library has no
// native code for every host). It finds words by short-time energy: the 16-bit little-endian mono
// PCM it is fed is cut into 20 ms frames, a run of loud frames is a word, and a long enough quiet
// stretch after a word ends the utterance. Words are placeholders numbered in order ("word1",
// "word2", ...) with their start and end in seconds; the answers use Vosk's JSON shapes.
package org.vosk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Recognizer {
    private static final int FRAME_MS = 20;
    /** A frame is voiced when its RMS amplitude reaches this (about -36 dBFS). */
    private static final long VOICE_RMS = 500;
    /** Quiet that ends a word, and the least voiced length that counts as one (shorter is a click). */
    private static final int WORD_GAP_MS = 200;
    private static final int MIN_WORD_MS = 60;
    /** Quiet after the last word that ends the utterance. */
    private static final int END_GAP_MS = 600;

    private final float sampleRate;
    private final int frameSamples;
    private final long wordGapSamples;
    private final long minWordSamples;
    private final long endGapSamples;

    /** Low byte of a sample split across two calls, or -1. */
    private int carry = -1;
    private long frameStart;
    private int frameFill;
    private long frameEnergy;
    /** The voiced stretch being heard: first sample, and the sample after its last voiced frame; -1 when none. */
    private long voiceStart = -1;
    private long voiceEnd;
    private long lastWordEnd;
    private int wordCount;
    /** Words of the utterance being heard, and of utterances ended but not yet fetched. */
    private final List<Word> utterance = new ArrayList<>();
    private final List<Word> ended = new ArrayList<>();

    private static final class Word {
        final String text;
        final long start;
        final long end;

        Word(String text, long start, long end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * The model is ignored here, while Vosk decodes with it.
     */
    public Recognizer(Model model, float sampleRate) {
        this.sampleRate = sampleRate;
        this.frameSamples = Math.max(1, Math.round(sampleRate * FRAME_MS / 1000f));
        this.wordGapSamples = samples(WORD_GAP_MS);
        this.minWordSamples = samples(MIN_WORD_MS);
        this.endGapSamples = samples(END_GAP_MS);
    }

    private long samples(int ms) {
        return Math.round(sampleRate * ms / 1000.0);
    }

    /** Feeds len bytes of PCM; true when a pause ended an utterance (fetch it with getResult). */
    public boolean acceptWaveForm(byte[] data, int len) {
        boolean utteranceEnded = false;
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xff;
            if (carry < 0) {
                carry = b;
                continue;
            }
            int sample = (short) (carry | b << 8);
            carry = -1;
            frameEnergy += (long) sample * sample;
            if (++frameFill == frameSamples) {
                utteranceEnded |= endFrame();
            }
        }
        return utteranceEnded;
    }

    private boolean endFrame() {
        long start = frameStart;
        long frameEnd = start + frameFill;
        boolean voiced = frameEnergy >= VOICE_RMS * VOICE_RMS * frameFill;
        frameStart = frameEnd;
        frameFill = 0;
        frameEnergy = 0;
        if (voiced) {
            if (voiceStart < 0) {
                voiceStart = start;
            }
            voiceEnd = frameEnd;
            return false;
        }
        if (voiceStart >= 0 && frameEnd - voiceEnd >= wordGapSamples) {
            closeWord();
        }
        if (voiceStart < 0 && !utterance.isEmpty() && frameEnd - lastWordEnd >= endGapSamples) {
            ended.addAll(utterance);
            utterance.clear();
            return true;
        }
        return false;
    }

    private void closeWord() {
        if (voiceEnd - voiceStart >= minWordSamples) {
            utterance.add(new Word("word" + (++wordCount), voiceStart, voiceEnd));
            lastWordEnd = voiceEnd;
        }
        voiceStart = -1;
    }

    /** The ended utterance; when none has ended, what was heard so far, which is then done with. */
    public String getResult() {
        List<Word> words = new ArrayList<>(ended);
        ended.clear();
        if (words.isEmpty()) {
            if (voiceStart >= 0) {
                closeWord();
            }
            words.addAll(utterance);
            utterance.clear();
        }
        return resultJson(words);
    }

    /** Everything not yet fetched, the word being heard included. */
    public String getFinalResult() {
        if (voiceStart >= 0) {
            closeWord();
        }
        List<Word> words = new ArrayList<>(ended);
        words.addAll(utterance);
        ended.clear();
        utterance.clear();
        return resultJson(words);
    }

    /** The words of the utterance being heard, the unfinished one included. */
    public String getPartialResult() {
        StringBuilder text = new StringBuilder();
        for (Word word : utterance) {
            text.append(text.length() == 0 ? "" : " ").append(word.text);
        }
        if (voiceStart >= 0) {
            text.append(text.length() == 0 ? "" : " ").append("word").append(wordCount + 1);
        }
        return "{\"partial\" : \"" + text + "\"}";
    }

    public void close() {
        utterance.clear();
        ended.clear();
        voiceStart = -1;
    }

    private String resultJson(List<Word> words) {
        StringBuilder text = new StringBuilder();
        StringBuilder result = new StringBuilder();
        for (Word word : words) {
            if (text.length() > 0) {
                text.append(' ');
                result.append(", ");
            }
            text.append(word.text);
            // Confidence is fixed at 1.0 here, where Vosk gives each word its own score.
            result.append(String.format(Locale.US, "{\"conf\" : 1.0, \"end\" : %.6f, \"start\" : %.6f, \"word\" : \"%s\"}",
                    word.end / (double) sampleRate, word.start / (double) sampleRate, word.text));
        }
        if (words.isEmpty()) {
            return "{\"text\" : \"\"}";
        }
        // The per-word result array always appears here, while Vosk adds it only after
        // setWords(true).
        return "{\"result\" : [" + result + "], \"text\" : \"" + text + "\"}";
    }
}
