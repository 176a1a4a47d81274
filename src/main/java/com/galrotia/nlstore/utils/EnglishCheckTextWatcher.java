/*
 * Checks that every letter in a text belongs to the basic Latin alphabet, while digits, spaces and
 * punctuation always pass. As a TextWatcher it runs the check after each edit and reports through
 * the two abstract callbacks; the static isEnglish overloads run the same test with no listener.
 */
package com.galrotia.nlstore.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class EnglishCheckTextWatcher implements TextWatcher {
    private static final String ENG_CHARS
            = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Contract for views that can attach or detach one of these watchers.
     */
    public interface Checkable {
        void setEnglishCheckTextWatcher(EnglishCheckTextWatcher englishCheckTextWatcher);

        void removeEnglishCheckTextWatcher();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Stops at the first non-Latin letter and reports it, so text containing a Cyrillic letter
        // calls onFail with that letter and never onSuccess; empty text calls onSuccess.
        for (char ch: s.toString().toCharArray()) {
            if (Character.isLetter(ch)) {
                if (!ENG_CHARS.contains(Character.valueOf(ch).toString())) {
                    onFail(ch);
                    return;
                }
            }
        }
        onSuccess();
    }

    protected abstract void onFail(char ch);
    protected abstract void onSuccess();

    public static boolean isEnglish(String s) {
        for (char ch: s.toCharArray()) {
            if (Character.isLetter(ch)) {
                if (!ENG_CHARS.contains(Character.valueOf(ch).toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null view counts as passing.
     */
    public static boolean isEnglish(TextView textView) {
        return textView == null || isEnglish(textView.getText().toString());
    }

    /**
     * An empty argument list returns true; the first failing view ends the loop.
     */
    public static boolean isEnglish(TextView... textViews) {
        for (TextView textView: textViews) {
            if (!isEnglish(textView))
                return false;
        }
        return true;
    }

}
