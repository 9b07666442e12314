/*
 * Value pair loaded into AppPrefs.englishWords and banglaWords; the test expects the English list
 * to begin with "the".
 */
package com.norreno.emoji;

/**
 * One row of the word tables: a word and how often it is used.
 */
public class StickerItem {

    private final String word;
    private final int frequency;

    public StickerItem(String word, int frequency) {
        this.word = word;
        this.frequency = frequency;
    }

    public String getWord() {
        return word;
    }

    public int getFrequency() {
        return frequency;
    }
}
