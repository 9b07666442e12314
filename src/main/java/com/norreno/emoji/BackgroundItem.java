/*
 * Holds the two faces of one such key, so the layout can show either the vowel or the sign and
 * send the matching code. The test shows one key switching from "আ" to "া" after a consonant and
 * back, with code 2438 on its vowel side.
 */
package com.norreno.emoji;

/**
 * A key of the first Bangla layout: the independent vowel (or letter) it shows on its vowel side,
 * and the sign it shows on its sign side, each with its key code.
 */
public class BackgroundItem {

    private final String vowel;
    private final int vowelCode;
    private final String sign;
    private final int signCode;

    public BackgroundItem(String vowel, int vowelCode, String sign, int signCode) {
        this.vowel = vowel;
        this.vowelCode = vowelCode;
        this.sign = sign;
        this.signCode = signCode;
    }

    public String getVowel() {
        return vowel;
    }

    public int getVowelCode() {
        return vowelCode;
    }

    public String getSign() {
        return sign;
    }

    public int getSignCode() {
        return signCode;
    }
}
