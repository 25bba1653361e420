package com.pelvino.triton.apputils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that keeps only the listed extra characters, plus letters and/or digits when
 * allowed. For a phone number field: new InputCharFilter("+", false, true).
 */
public class InputCharFilter implements InputFilter {

    private final String allowedChars;
    private final boolean allowLetters;
    private final boolean allowDigits;

    public InputCharFilter(String allowedChars, boolean allowLetters, boolean allowDigits) {
        this.allowedChars = allowedChars == null ? "" : allowedChars;
        this.allowLetters = allowLetters;
        this.allowDigits = allowDigits;
    }

    private boolean isAllowed(char c) {
        if (allowedChars.indexOf(c) >= 0) {
            return true;
        }
        if (allowDigits && Character.isDigit(c)) {
            return true;
        }
        return allowLetters && Character.isLetter(c);
    }

    /**
     * Returns null (accept as typed) when every character is allowed, otherwise the input with the
     * other characters removed.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isAllowed(c)) {
                kept.append(c);
            } else {
                changed = true;
            }
        }
        return changed ? kept.toString() : null;
    }
}
