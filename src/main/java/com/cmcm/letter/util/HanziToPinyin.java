/*
 * Breaks a string into tokens. A run of ASCII letters stays together as one LATIN token. Each
 * Chinese character becomes a PINYIN token whose target comes from an ICU transliterator, and
 * every other character becomes its own UNKNOWN token.
 */
package com.cmcm.letter.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits a text into tokens of Latin letters, Chinese characters (given with their pinyin, in
 * capitals) and other characters.
 */
public class HanziToPinyin {

    /**
     * source holds the original text and target its comparable form: upper-cased letters, capital
     * pinyin, or the unchanged character.
     */
    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private static HanziToPinyin instance;

    /**
     * The chain turns Han characters into Latin pinyin, reduces accented letters to plain ASCII,
     * then upper-cases the result.
     */
    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper");

    /**
     * Synchronized so concurrent first calls share one instance and one transliterator.
     */
    public static synchronized HanziToPinyin getInstance() {
        if (instance == null) {
            instance = new HanziToPinyin();
        }
        return instance;
    }

    /** One token per character run of the same kind; an empty list for empty input. */
    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        // Works char by char, so a character outside the Basic Multilingual Plane arrives as two
        // surrogate halves, each becoming an UNKNOWN token. Example: "ab中1" gives LATIN ab/AB,
        // PINYIN 中/ZHONG and UNKNOWN 1/1.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c < 0x80 && Character.isLetter(c)) {
                latin.append(c);
                continue;
            }
            // Any character that is not an ASCII letter ends the current Latin run, so digits and
            // spaces split words: "a b" gives LATIN, UNKNOWN space, LATIN.
            if (latin.length() > 0) {
                tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString().toUpperCase()));
                latin.setLength(0);
            }
            String source = String.valueOf(c);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                tokens.add(new Token(Token.PINYIN, source, transliterator.transliterate(source).trim()));
            } else {
                tokens.add(new Token(Token.UNKNOWN, source, source));
            }
        }
        // Flushes a run that reaches the end of the input, which the loop does not do itself.
        if (latin.length() > 0) {
            tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString().toUpperCase()));
        }
        return tokens;
    }
}
