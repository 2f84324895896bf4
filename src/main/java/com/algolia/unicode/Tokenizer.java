/*
 * Splits text into runs of characters that the StringNormalizer counts as alphanumeric and runs it
 * does not. The result comes back as a space-joined word string, a list of words only, or Token
 * runs that keep the separators. Each method scans once, tracking whether the previous character
 * was alphanumeric, and builds runs in the shared StringBuilder, which it resets on entry, so
 * calls on one instance must not overlap.
 */
package com.algolia.unicode;

import java.util.ArrayList;
import java.util.List;

/**
 * Tokenizer: tokenize a sentence based on alphanumeric/separator characters
 * Basic tokenizer: "Ivy League" -> tokens "Ivy", " " (separator), "League"
 * Separator normalizer: "Ivy  League!" -> "Ivy League"
 * No-separator tokenizer: "Ivy League" -> ["Ivy", "League"]
 */
public class Tokenizer {
    private StringBuilder tokenBuilder = new StringBuilder();
    private StringNormalizer normalizer;

    public Tokenizer() {
        normalizer = new StringNormalizer();
    }

    public Tokenizer(StringNormalizer normalizer) {
        this.normalizer = normalizer;
    }


    public final String normalizeSep(final String query) {
        tokenBuilder.setLength(0);

        // Starts false so leading separators add nothing, and only the first separator after a
        // word adds a space.
        boolean lastC = false;

        for(int i = 0; i < query.length(); ++i) {
            char c = query.charAt(i);
            boolean newC = normalizer.isAlphaNum(c);

            if(newC) {
                tokenBuilder.append(c);
            }
            else if(lastC) {
                tokenBuilder.append(' ');
            }

            lastC = newC;
        }

        // A trailing separator run always leaves one space last, so for "Ivy  League!" this trims
        // "Ivy League " to "Ivy League".
        if(tokenBuilder.length() > 0 && !lastC) {
            tokenBuilder.setLength(tokenBuilder.length() - 1);
        }

        return tokenBuilder.toString();
    }

    public final List<String> tokenizeNoSep(final String query) {
        List<String> results = new ArrayList<>();

        tokenBuilder.setLength(0);

        boolean lastC = true;

        for(int i = 0; i < query.length(); ++i) {
            char c = query.charAt(i);
            boolean newC = normalizer.isAlphaNum(c);

            // Emits the word at the first separator after it. Separators are never appended, so
            // empty input or input with only separators yields an empty list.
            if(newC != lastC && lastC && tokenBuilder.length() > 0) {
                results.add(tokenBuilder.toString());

                tokenBuilder.setLength(0);
            }

            if(newC) {
                tokenBuilder.append(c);
            }

            lastC = newC;
        }

        if(tokenBuilder.length() > 0 && lastC) {
            results.add(tokenBuilder.toString());
        }

        return results;
    }


    public final List<Token> tokenize(final String query) {
        List<Token>results = new ArrayList<>();

        tokenBuilder.setLength(0);

        boolean lastC = true;

        for(int i = 0; i < query.length(); ++i) {
            char c = query.charAt(i);
            boolean newC = normalizer.isAlphaNum(c);

            // A change of character class closes the run, and isSeparator describes the run just
            // ended. Every character is appended to some token, so joining all token contents
            // rebuilds the input exactly.
            if(newC != lastC && tokenBuilder.length() > 0) {
                Token tok = new Token();
                tok.content = tokenBuilder.toString();
                tok.isSeparator  = !lastC;

                results.add(tok);

                tokenBuilder.setLength(0);
            }

            tokenBuilder.append(c);

            lastC = newC;
        }

        if(tokenBuilder.length() > 0) {
            Token tok = new Token();
            tok.content = tokenBuilder.toString();
            tok.isSeparator  = !lastC;

            results.add(tok);
        }

        return results;
    }

}
