package com.evvabex.activity.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HighlightSpanUtils {

    /**
     * Highlight all occurrences of a pattern within text using ForegroundColorSpan.
     * @param color Foreground color (argb)
     * @param text Target text to annotate
     * @param pattern Regex pattern for searching
     * @param ignoreCase Whether to ignore case in the pattern as well
     */
    public static SpannableString highlightMatches(
            int color,
            String text,
            String pattern,
            boolean ignoreCase
    ) {
        SpannableString spannable = new SpannableString(text);
        try {
            // The inline (?i) flag makes matching ignore case. The pattern is a regex, so
            // characters like "." or "(" in search text are read as regex syntax.
            String finalPattern = ignoreCase ? "(?i)" + pattern : pattern;
            Pattern p = Pattern.compile(finalPattern);
            Matcher m = p.matcher(spannable);
            // A zero-width match adds an empty span and find moves one place on, so the loop still
            // ends.
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception ignored) {

        }
        return spannable;
    }
}
