/*
 * Parses marked text into parts: one per plain character, plus base and reading pairs. A single
 * layout routine serves both measuring and drawing. onMeasure calls it with a null canvas to count
 * the wrapped lines at the chosen width. onDraw calls it with the real canvas and the view width,
 * so both wrap the same way when the measured width is kept. Every setter changes the parts or a
 * size, so each one asks for a new layout and a redraw.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Japanese text with kana readings drawn above the words. The text marks a reading as
 * "{original;reading}" (as Translator.makeFurigana builds it); other characters are plain.
 * Sizes are in pixels; the line spacing is the extra room between lines.
 */
public class FuriganaView extends View {
    /**
     * Group 1 is the base and may not contain ';' or braces; group 2 is the reading and may
     * contain ';'. Example: "{日本;にほん}" gives "日本" and "にほん".
     */
    private static final Pattern MARK = Pattern.compile("\\{([^;{}]*);([^{}]*)\\}");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint furiganaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Pairs of (base text, reading or null), one character a pair for plain text. */
    private final List<String[]> parts = new ArrayList<>();
    private float lineSpacing;

    public FuriganaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The defaults are 16 dp for the text and 10 dp for the reading, turned into pixels by the
        // screen density.
        float density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.BLACK);
        furiganaPaint.setColor(Color.BLACK);
        textPaint.setTextSize(16 * density);
        furiganaPaint.setTextSize(10 * density);
    }

    public static boolean hasFurigana(String text) {
        return text != null && MARK.matcher(text).find();
    }

    public void setText(String text) {
        parts.clear();
        Matcher m = MARK.matcher(text);
        // last marks where the previous match ended, so the text between matches and after the
        // last one becomes plain parts. Example: "今{日;ひ}は" gives ["今", null], ["日", "ひ"], ["は",
        // null].
        int last = 0;
        while (m.find()) {
            addPlain(text.substring(last, m.start()));
            parts.add(new String[]{m.group(1), m.group(2)});
            last = m.end();
        }
        addPlain(text.substring(last));
        requestLayout();
        invalidate();
    }

    private void addPlain(String plain) {
        // Splits by char, so a "\n" becomes its own part, which layout treats as a line break.
        for (int i = 0; i < plain.length(); i++) {
            parts.add(new String[]{plain.substring(i, i + 1), null});
        }
    }

    public void setTextSize(float px) {
        textPaint.setTextSize(px);
        requestLayout();
        invalidate();
    }

    public void setFuriganaSize(float px) {
        furiganaPaint.setTextSize(px);
        requestLayout();
        invalidate();
    }

    public void setLineSpacing(float spacing) {
        lineSpacing = spacing;
        requestLayout();
        invalidate();
    }

    private float lineHeight() {
        // Example: a reading spacing of 14, a text spacing of 21 and a lineSpacing of 4 give a 39
        // px line. onMeasure multiplies this by the line count, so the extra spacing also follows
        // the last line.
        return furiganaPaint.getFontSpacing() + textPaint.getFontSpacing() + lineSpacing;
    }

    private float partWidth(String[] part) {
        float base = textPaint.measureText(part[0]);
        // A marked part is as wide as the wider of its base and its reading, so a long reading
        // widens its slot instead of overlapping its neighbours.
        return part[1] == null ? base : Math.max(base, furiganaPaint.measureText(part[1]));
    }

    /** Lays the parts out in lines no wider than width and draws them on canvas unless it is null; returns the line count. */
    private int layout(float width, Canvas canvas) {
        float x = getPaddingLeft();
        // An empty part list gives 0 lines, so onMeasure then asks only for the padding as height.
        int lines = parts.isEmpty() ? 0 : 1;
        for (String[] part : parts) {
            float w = partWidth(part);
            // A part starts a new line on "\n" or when it would pass the right padding. The x
            // check keeps a part wider than the whole line on its own line instead of breaking
            // before every part. The "\n" part is neither drawn nor given width.
            if ("\n".equals(part[0]) || (x + w > width - getPaddingRight() && x > getPaddingLeft())) {
                x = getPaddingLeft();
                lines++;
                if ("\n".equals(part[0])) {
                    continue;
                }
            }
            if (canvas != null) {
                float top = getPaddingTop() + (lines - 1) * lineHeight();
                // ascent is negative, so the base baseline sits one reading line below the line
                // top, plus the text ascent. The reading is drawn at top minus its own ascent,
                // filling the band above. Both are centred in the part's width.
                float baseline = top + furiganaPaint.getFontSpacing() - textPaint.ascent();
                canvas.drawText(part[0], x + (w - textPaint.measureText(part[0])) / 2, baseline, textPaint);
                if (part[1] != null) {
                    canvas.drawText(part[1], x + (w - furiganaPaint.measureText(part[1])) / 2,
                            top - furiganaPaint.ascent(), furiganaPaint);
                }
            }
            x += w;
        }
        return lines;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float natural = getPaddingLeft() + getPaddingRight();
        for (String[] part : parts) {
            // The natural width is the whole text on one line, "\n" parts included.
            natural += partWidth(part);
        }
        // EXACTLY takes the spec size, UNSPECIFIED takes the natural width, and AT_MOST takes the
        // smaller of the two. Example: AT_MOST 300 with a natural width of 450 gives 300, and the
        // text wraps to fit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) Math.ceil(natural) : MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            width = Math.min(width, (int) Math.ceil(natural));
        }
        int height = (int) Math.ceil(layout(width, null) * lineHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layout(getWidth(), canvas);
    }
}
