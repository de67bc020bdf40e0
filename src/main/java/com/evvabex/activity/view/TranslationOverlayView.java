/*
 * Covers its area with a half-transparent dark fill. A hardware-layered child view draws each text
 * block's translation inside that block's bounding box, at the largest size that fits. The child
 * rebuilds overlayBoxes on every draw, and the parent's touch handling reads that list to find
 * which block was tapped. All touches are intercepted. A short, still tap hits the close button or
 * a text block. A mostly upward swipe of more than 150 px exits. Holding still for 300 ms hides
 * the drawn text until release. The close button is added after construction through a posted
 * callback.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.TextBlock;
import com.evvabex.activity.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * TranslationOverlayView
 *
 * Full-screen overlay that:
 *  1. Shows a dimmed ARGB overlay
 *  2. Draws translated text blocks
 *
 * Font size is binary-searched so all text fits inside the bounding box.
 */
public final class TranslationOverlayView extends FrameLayout {

    // ── State ─────────────────────────────────────────────────────────────────
    private List<TextBlock> textBlocks = new ArrayList<>();
    /** Hit-test list rebuilt while [OverlayDrawView] draws; used for text taps */
    private final List<Pair<RectF, TextBlock>> overlayBoxes = new ArrayList<>();
    /**
     * Null until the posted addCloseButton runs. isInsideCloseButton treats null as a miss.
     */
    private ImageView closeButton;

    /**
     * Fills the whole view for the dim background. It is separate from the text paint in the child
     * view.
     */
    private final Paint paint;
    /**
     * Either listener may be null, and every call site checks before invoking it.
     */
    @Nullable private OnTextBlockClickListener onTextBlockClickListener;
    @Nullable private OnExitListener onExitListener;

    // ── Touch tracking ────────────────────────────────────────────────────────
    private float touchDownX     = 0f;
    /**
     * Position and time of the last ACTION_DOWN. ACTION_MOVE and ACTION_UP measure distance and
     * duration against them.
     */
    private float touchDownY     = 0f;
    private long  touchDownTime  = 0L;
    /**
     * Set by the delayed runnable after 300 ms. While it is true the text layer is hidden, and the
     * next UP or CANCEL restores it.
     */
    private boolean isLongPressed = false;
    /**
     * Pending long-press action. It is removed when movement passes 20 px or the gesture ends, so
     * a moving or short touch never hides the text.
     */
    @Nullable private Runnable longPressRunnable = null;

    private OverlayDrawView overlayDrawView;

    // ── Inner Draw View ───────────────────────────────────────────────────────
    private final class OverlayDrawView extends View {

        /**
         * Shared by measuring and drawing. fitTextSize leaves it at its last probe size, which is
         * why onDraw sets the chosen size again before drawing.
         */
        private final Paint paint;
        private final List<TextBlock> blocks = new ArrayList<>();

        /**
         * Font search bounds of 12 dp and 40 dp converted to pixels. lineSpacing is 4 px between
         * lines and is not scaled by density.
         */
        private final float minTextSize;
        private final float maxTextSize;
        private final float lineSpacing;

        public OverlayDrawView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(android.graphics.Color.parseColor("#FFFFFF"));
            paint.setTextSize(36F);
            paint.setAntiAlias(true);
            paint.setFakeBoldText(true);

            minTextSize = DensityUtils.dpToPx(context, 12F);
            maxTextSize = DensityUtils.dpToPx(context, 40F);
            lineSpacing = 4F;
        }

        // ── Auto-fit text size ─────────────────────────────────────────────────
        private float fitTextSize(String text, float maxWidth, float maxHeight) {
            // Bisects between the bounds, keeping lo as a size whose wrapped lines fit maxHeight,
            // and stops once the gap is 0.5 px or less. lo itself is never tested, so if even the
            // minimum overflows, the minimum is returned. Example: with bounds 36 px and 120 px
            // the first probe is 78. If 78 fits, lo becomes 78; otherwise hi becomes 78.
            float lo = minTextSize;
            float hi = maxTextSize;
            while (hi - lo > 0.5f) {
                float mid = (lo + hi) / 2;
                paint.setTextSize(mid);
                final List<String> line = wrapText(text, maxWidth);
                Paint.FontMetrics fm = paint.getFontMetrics();
                float lineHeight = -fm.ascent + fm.descent;
                // Line count times line height, plus spacing between lines. Three lines of 50 px
                // give 150 + 2 * 4 = 158. Empty text gives -4, which always fits.
                float totalH = line.size() * lineHeight + (line.size() - 1) * lineSpacing;
                if (totalH <= maxHeight) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            return clamp(lo, minTextSize, maxTextSize);
        }

        // ── Draw text centered in box ──────────────────────────────────────────
        private void drawWrappedText(
                Canvas canvas, String text,
                float left, float top,
                float maxWidth, float maxHeight) {

            // Wraps with the paint's current size, so callers must set the size first.
            List<String> lines = wrapText(text, maxWidth);
            if (lines.isEmpty()) return;

            Paint.FontMetrics fm = paint.getFontMetrics();
            float lineHeight = -fm.ascent + fm.descent;
            float totalHeight = lines.size() * lineHeight + (lines.size() - 1) * lineSpacing;

            // Vertically center, or start from top if the box has no height
            float startY;
            if (maxHeight > 0) {
                float offset = (maxHeight - totalHeight) / 2;
                // First baseline is top, plus half the spare height, plus one line height minus
                // descent. This places the block's glyph bottom at the bottom of the centered
                // area. When the text overflows, the offset is negative and the text starts above
                // the box.
                startY = top + offset + lineHeight - paint.getFontMetrics().descent;
            } else {
                // The first baseline sits one full line height below top, with no centering.
                startY = top + lineHeight;
            }

            for (String line : lines) {
                canvas.drawText(line, left, startY, paint);
                startY += lineHeight + lineSpacing;
            }
        }

        /**
         * Breaks per character, not per word. Each character is appended while the measured line
         * stays within maxWidth, and a character that would overflow starts a new line. A line
         * always keeps at least one character, so a character wider than maxWidth still gets its
         * own line. Empty text yields an empty list.
         */
        private List<String> wrapText(String text, float maxWidth) {
            final List<String> lines = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                String candidate = current + String.valueOf(c);
                float w = paint.measureText(candidate);
                if (w > maxWidth && current.length() > 0) {
                    lines.add(current.toString());
                    current = new StringBuilder();
                    current.append(c);
                } else {
                    current.append(c);
                }
            }
            if (current.length() > 0) lines.add(current.toString());
            return lines;
        }

        /**
         * Copies the given list, so later changes to the caller's list don't show until the next
         * call.
         */
        public void setBlocks(List<TextBlock> blocks) {
            this.blocks.clear();
            this.blocks.addAll(blocks);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Cleared before drawing so that taps only match boxes drawn in this pass. Skipped
            // blocks get no hit area.
            overlayBoxes.clear();

            for (TextBlock block : blocks) {
                if (block.getTranslation().isEmpty()) continue;
                // Only blocks with confidence up to 0.4 are drawn
                if (block.getConfidence() > 0.4f) continue;

                Rect box = block.getBoundingBox();

                // ── Binary search for a fitting font size ─────────────────────────
                float fontSize = fitTextSize(block.getTranslation(), box.width(), box.height());
                paint.setTextSize(fontSize);

                // ── Draw the wrapped translation ──────────────────────────────────
                drawWrappedText(
                        canvas,
                        block.getTranslation(),
                        box.left,
                        box.top,
                        box.width(),
                        box.height()
                );
                // The hit area is the whole bounding box, not only the drawn lines.
                RectF boxF =
                        new RectF(box.left, box.top, box.right, box.bottom);

                overlayBoxes.add(new Pair<>(boxF, block));
            }
        }

        /**
         * Returns v limited to the range min to max.
         */
        private float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }
    }

    public TranslationOverlayView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public TranslationOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // ── Dim background paint ──────────────────────────────────────────────
        paint = new Paint();
        paint.setColor(Color.parseColor("#80000000"));   // 50% transparent black
        paint.setStyle(Paint.Style.FILL);

        // A FrameLayout skips its own onDraw by default. Clearing that flag lets the dim fill be
        // drawn.
        setWillNotDraw(false);

        overlayDrawView =
                new OverlayDrawView(context);

        // Renders the text child in its own hardware layer. This is the view whose alpha the long
        // press toggles.
        overlayDrawView.setLayerType(
                LAYER_TYPE_HARDWARE,
                null
        );

        // ✅ FULL SCREEN CHILD
        LayoutParams drawParams =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                );

        // Added first, so the close button added later sits above it.
        addView(overlayDrawView, drawParams);
        // Close button is added in a posted callback
        post(this::addCloseButton);
    }

    // ── Close button ──────────────────────────────────────────────────────────

    private void addCloseButton() {
        // Prevents adding a second button if this runs again.
        if (closeButton != null) return;

        // Margins come from raw density, while the button size goes through DensityUtils: 40 dp
        // square, 40 dp from the top and 16 dp from the end.
        final float density = getResources().getDisplayMetrics().density;
        int sizePx = DensityUtils.dpToPx(getContext(), 40f);

        closeButton = new ImageView(getContext());
        closeButton.setImageResource(R.drawable.screen_translate_close);
        closeButton.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onExitListener != null) onExitListener.onExit();
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.END | Gravity.TOP;
        lp.topMargin = (int) (40 * density);
        lp.rightMargin = (int) (16 * density);
        addView(closeButton, lp);
    }

    /**
     * Returns true if event coordinates fall inside the close button's on-screen bounds,
     * false if there is no close button yet.
     */
    private boolean isInsideCloseButton(float x, float y) {
        View btn = closeButton;
        if (btn == null) return false;
        int[] btnPos  = new int[2];
        int[] rootPos = new int[2];
        btn.getLocationOnScreen(btnPos);
        this.getLocationOnScreen(rootPos);
        // Converts the button's screen position into this view's coordinates, the space of the
        // event's getX and getY. All edges count as inside.
        int left   = btnPos[0] - rootPos[0];
        int top    = btnPos[1] - rootPos[1];
        int right  = left + btn.getWidth();
        int bottom = top  + btn.getHeight();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The parent draws itself before its children, so the text and the close button appear
        // over this fill.
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
    }

    // ── Touch events ──────────────────────────────────────────────────────────

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches, so close-button and block taps are resolved by
        // coordinates in onTouchEvent.
        return true; // Capture all touches
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any exception is printed, and the event is still reported as handled.
        try {

            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    touchDownX = x;
                    touchDownY = y;
                    touchDownTime = System.currentTimeMillis();
                    isLongPressed = false;

                    // ── detect touched text block ────────────────────────────────────────

                    boolean touchedTextBlock = false;

                    // A down on a text block or the close button returns before the long press is
                    // scheduled, so those spots never hide the text.
                    for (Pair<RectF, TextBlock> pair : overlayBoxes) {

                        RectF rect = pair.component1();

                        if (rect.contains(x, y)) {
                            touchedTextBlock = true;
                            break;
                        }
                    }

                    // ── ignore close button + textbox only ────────────────────────────────

                    if (isInsideCloseButton(x, y) || touchedTextBlock) {

                        return true;
                    }

                    // If the long press is not cancelled within 300 ms, the text layer becomes
                    // fully transparent, leaving only the dim fill and the close button.
                    longPressRunnable = () -> {
                        isLongPressed = true;
                        overlayDrawView.setAlpha(0f);
                    };

                    postDelayed(
                            longPressRunnable,
                            300L
                    );

                    return true;

                case MotionEvent.ACTION_MOVE:

                    float movedX = x - touchDownX;
                    float movedY = y - touchDownY;

                    float distance = (float) Math.sqrt(movedX * movedX + movedY * movedY);

                    // Moving more than 20 px before the long press fires cancels it. After it
                    // fires, movement is ignored.
                    if (distance > 20f && !isLongPressed) {

                        if (longPressRunnable != null) {
                            removeCallbacks(longPressRunnable);
                        }

                        longPressRunnable = null;
                    }

                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    if (longPressRunnable != null) {
                        removeCallbacks(longPressRunnable);
                    }

                    longPressRunnable = null;

                    // Ending a long press only restores the text and never counts as a tap or a
                    // swipe.
                    if (isLongPressed) {
                        isLongPressed = false;
                        overlayDrawView.setAlpha(1f);
                        return true;
                    }

                    // CANCEL stops here, and only UP goes on to the swipe and tap checks.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }

                    // Positive when the finger moved up. For example, down at y 900 and up at y
                    // 700 with x moved by 40 gives 200, which is over 150 and over 40, so exit is
                    // called.
                    float swipeDistance = touchDownY - y;
                    float dx = Math.abs(x - touchDownX);

                    if (swipeDistance > 150f && swipeDistance > dx) {

                        if (onExitListener != null) {
                            onExitListener.onExit();
                        }

                        return true;
                    }

                    long downDuration =
                            System.currentTimeMillis() - touchDownTime;

                    float movedDistance =
                            (float) Math.sqrt(
                                    (x - touchDownX)
                                            * (x - touchDownX)
                                            + (y - touchDownY)
                                            * (y - touchDownY)
                            );

                    // A tap lasts under 300 ms and moves under 20 px. The close button is checked
                    // before text blocks, and the first matching block in draw order wins.
                    if (downDuration < 300L && movedDistance < 20f) {

                        // ── Close button ──
                        if (isInsideCloseButton(x, y)) {

                            if (onExitListener != null) {
                                onExitListener.onExit();
                            }

                            return true;
                        }

                        // ── Text blocks ──
                        for (Pair<RectF, TextBlock> pair : overlayBoxes) {

                            RectF rect = pair.component1();
                            TextBlock block = pair.component2();

                            if (rect.contains(x, y)) {

                                if (onTextBlockClickListener != null) {

                                    onTextBlockClickListener.onTextBlockClick(
                                            block,
                                            x,
                                            y
                                    );
                                }

                                return true;
                            }
                        }
                    }

                    return true;

                default:
                    return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public interface OnTextBlockClickListener {
        void onTextBlockClick(@NonNull TextBlock textBlock, float x, float y);
    }
    /**
     * The same listener handles both the close-button tap and the upward swipe.
     */
    public void setOnExitListener(@Nullable OnExitListener listener) { this.onExitListener = listener; }

    public void setOnTextBlockClickListener(
            @Nullable OnTextBlockClickListener onTextBlockClickListener) {
        this.onTextBlockClickListener = onTextBlockClickListener;
    }

    public interface OnExitListener {
        void onExit();
    }

    /**
     * Update displayed text blocks and trigger redraw (resets any long-press hint).
     */
    public void setTextBlocks(@NonNull List<TextBlock> blocks) {
        // Hit boxes are cleared at once, so taps before the next draw match nothing. The draw view
        // keeps its own copy of the blocks.
        textBlocks.clear();
        overlayBoxes.clear();
        textBlocks.addAll(blocks);
        overlayDrawView.setAlpha(1f);
        overlayDrawView.setBlocks(blocks);
        invalidate();
    }
}
