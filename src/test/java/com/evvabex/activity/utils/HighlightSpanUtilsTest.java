/*
 * Checks highlightMatches. With the last argument true, "cat" matches three times in "Cat cat CAT
 * dog", and the third span starts at index 8, after "Cat " and "cat ". With the argument false,
 * "Cat" gets no span for "cat".
 */
package com.evvabex.activity.utils;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighlightSpanUtilsTest {

    @Test
    public void highlightsEveryMatchIgnoringCase() {
        SpannableString s = HighlightSpanUtils.highlightMatches(0xFFFF0000, "Cat cat CAT dog", "cat", true);
        ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        assertEquals(3, spans.length);
        assertEquals(8, s.getSpanStart(spans[2]));
        assertEquals(0, HighlightSpanUtils.highlightMatches(0, "Cat", "cat", false)
                .getSpans(0, 3, ForegroundColorSpan.class).length);
    }
}
