/*
 * A floating bottom toolbar for the web translation screen. It inflates its layout, sends each
 * button press to one OnActionListener (after a Tracker click call) and lets the host slide the
 * bar with scroll deltas. scrollBy moves translationY between 0 and the bar height plus bottom
 * margin, and settleAfterFling or setBarVisible then snaps it through updateBarPosition, which
 * sets visibility, resets translation and reports only real changes of barShown. dispatchDraw
 * paints a shadowed rounded card behind each child of the first child before the children draw.
 * Other setters switch between the action row, the no-translation card and the login card, and
 * spin a loading icon on the more button.
 */
package com.evvabex.activity.view.webtranslate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.view.DrawableTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.NoWhenBranchMatchedException;

public final class WebBottomBarView extends ConstraintLayout {
    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;
    private boolean animating;
    private boolean tmpStyleEnabled;
    private RotateAnimation loadingAnimation;
    private WebBottomBarView.OnActionListener actionListener;
    /**
     * Logical shown state. Only updateBarPosition changes it; scrollBy and setBarVisible read it,
     * so a bar slid off screen by scrollBy still counts as shown until it is settled.
     */
    private boolean barShown = true;
    private final Paint shadowPaint;
    private final float cornerRadius;
    /**
     * Pulls each card edge in by 1dp and shrinks the corner radius by the same amount, so the card
     * sits just inside the child's bounds.
     */
    private final float rectInset;
    /**
     * Reused for each child on every draw, so drawing allocates no new rectangle.
     */
    private final Rect tmpRect;

    private final ImageButton backButton;
    private final ImageButton forwardButton;
    private final ImageButton translateModeButton;
    private final LinearLayout modelContainer;
    private final SimpleDraweeView modelIconView;
    private final SimpleDraweeView publicGlossaryIconView;
    private final DrawableTextView glossaryTextView;
    private final DrawableTextView styleButton;
    private final LinearLayout noTransCardLayout;
    private final FrameLayout noTransLayout;
    private final DrawableTextView noTransText;
    private final RelativeLayout moreContainer;
    private final ImageButton moreButton;
    private final LinearLayout bottomActionLayout;
    private final LinearLayout loginCardLayout;

    public WebBottomBarView(Context context, AttributeSet attrs) {
        // Mask 4 replaces defStyleAttr with 0 and keeps attrs as given.
        this(context, attrs, 0, 4, null);
    }

    public WebBottomBarView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of the mask replaces attrs with null, and bit 4 replaces defStyleAttr with 0.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public WebBottomBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The paint is opaque white with a soft shadow 4dp below and a 12dp blur at alpha 40 of
        // 255.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(DensityUtils.dpToPx(context, 12.0F), 0.0F, DensityUtils.dpToPx(context, 4.0F), Color.argb(40, 0, 0, 0));
        this.shadowPaint = paint;
        this.cornerRadius = DensityUtils.dpToPx(context, 24.0F);
        this.rectInset = DensityUtils.dpToPx(context, 1.0F);
        this.tmpRect = new Rect();
        // Attaching to this view must come before the findViewById calls below, which look up the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_web_bottom_bar, this, true);
        this.backButton = (ImageButton) findViewById(R.id.btn_back);
        this.forwardButton = (ImageButton) findViewById(R.id.btn_forward);
        this.translateModeButton = (ImageButton) findViewById(R.id.btn_translate_mode);
        this.modelContainer = (LinearLayout) findViewById(R.id.btn_model_container);
        this.modelIconView = (SimpleDraweeView) findViewById(R.id.btn_model_icon);
        this.publicGlossaryIconView = (SimpleDraweeView) findViewById(R.id.btn_glossary_icon);
        this.glossaryTextView = (DrawableTextView) findViewById(R.id.btn_glossary_text);
        this.styleButton = (DrawableTextView) findViewById(R.id.btn_style);
        this.noTransCardLayout = (LinearLayout) findViewById(R.id.no_trans_card_layout);
        this.noTransLayout = (FrameLayout) findViewById(R.id.no_trans_layout);
        this.noTransText = (DrawableTextView) findViewById(R.id.no_trans_tv);
        this.moreContainer = (RelativeLayout) findViewById(R.id.btn_more_container);
        this.moreButton = (ImageButton) findViewById(R.id.btn_more);
        this.bottomActionLayout = (LinearLayout) findViewById(R.id.bottom_action_layout);
        this.loginCardLayout = (LinearLayout) findViewById(R.id.login_card_layout);
        // Runs last, because the listeners are set on the fields assigned just above.
        this.setupClickListeners();
    }

    // Draws a rounded, shadowed card behind every visible child that has a background.
    private final void drawChildBackgrounds(Canvas canvas) {
        // Only the first child is looked at, and cards go behind its direct children. If there are
        // no children, getChildAt returns null, the instanceof test fails and nothing is drawn.
        View firstChild = this.getChildAt(0);
        Object container;
        if (firstChild instanceof ViewGroup) {
            container = firstChild;
        } else {
            container = null;
        }

        ViewGroup viewGroup = (ViewGroup) container;
        if (viewGroup != null) {
            int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                View child = viewGroup.getChildAt(i);
                // Children that are not visible, have no background or have zero size get no card.
                if (child.getVisibility() == View.VISIBLE && child.getBackground() != null && child.getWidth() != 0 && child.getHeight() != 0) {
                    this.tmpRect.set(0, 0, child.getWidth(), child.getHeight());
                    // Converts the child-local rectangle into this view's coordinates, so the card
                    // lines up even though the child sits inside the container.
                    this.offsetDescendantRectToMyCoords(child, this.tmpRect);
                    // Example: a child whose rect maps to 10,6,110,54 with a 1px inset gets a card
                    // from 11,7 to 109,53.
                    float left = (float) this.tmpRect.left + this.rectInset;
                    float top = (float) this.tmpRect.top + this.rectInset;
                    float right = (float) this.tmpRect.right - this.rectInset;
                    float bottom = (float) this.tmpRect.bottom - this.rectInset;
                    canvas.drawRoundRect(left, top, right, bottom, this.cornerRadius - this.rectInset, this.cornerRadius - this.rectInset, this.shadowPaint);
                }
            }

        }
    }

    /**
     * Snaps to one of the two end states rather than animating. Any target below totalHeight - 1
     * counts as shown. Both branches reset translation to 0, and the listener hears only a real
     * change of barShown.
     */
    private final void updateBarPosition(float targetTranslation) {
        float totalHeight = this.getBarTotalHeight();
        this.animating = false;
        // Within 1px of the full height counts as hidden.
        if (targetTranslation >= totalHeight - 1.0F) {
            this.setVisibility(View.GONE);
            // Clearing the offset means a later show starts fully in place, unless scrollBy first
            // moves it to totalHeight.
            this.setTranslationY(0.0F);
            boolean wasShown = this.barShown;
            this.barShown = false;
            if (wasShown) {
                WebBottomBarView.OnActionListener listener = this.actionListener;
                if (listener != null) {
                    listener.onBarVisibilityChanged(false);
                }
            }
        } else {
            this.setVisibility(View.VISIBLE);
            this.setTranslationY(0.0F);
            boolean wasShown = this.barShown;
            this.barShown = true;
            if (!wasShown) {
                WebBottomBarView.OnActionListener listener = this.actionListener;
                if (listener != null) {
                    listener.onBarVisibilityChanged(true);
                }
            }
        }

    }

    /**
     * The distance the bar must move to be fully off screen. Example: height 180px plus bottom
     * margin 24px gives 204.
     */
    private final float getBarTotalHeight() {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        ViewGroup.MarginLayoutParams marginParams;
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
        } else {
            marginParams = null;
        }

        int bottomMargin = marginParams != null ? marginParams.bottomMargin : 0;
        return (float) this.getMeasuredBarHeight() + (float) bottomMargin;
    }

    /**
     * Falls back from the laid-out height to the measured height, then to the 60dp default, so the
     * offsets above work before the first layout.
     */
    private final int getMeasuredBarHeight() {
        int height = this.getHeight();
        if (height > 0) {
            return height;
        } else {
            int measuredHeight = this.getMeasuredHeight();
            if (measuredHeight > 0) {
                return measuredHeight;
            }

            return this.getBarHeightPx();
        }
    }

    /**
     * Returning true consumes the long press, even when no listener is set.
     */
    private static final boolean onStyleLongClick(WebBottomBarView barView, View v) {
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onStyleLongClicked();
        }

        return true;
    }

    /**
     * Both the glossary icon and the glossary text report onGlossaryClicked. The style long press
     * is not wired here; setTmpStyleStatus wires it.
     */
    private final void setupClickListeners() {
        WebBottomBarView barView = this;
        this.backButton.setOnClickListener(v -> onBackClick(barView, v));
        this.forwardButton.setOnClickListener(v -> onForwardClick(barView, v));
        this.translateModeButton.setOnClickListener(v -> onTranslateModeClick(barView, v));
        this.modelIconView.setOnClickListener(v -> onModelIconClick(barView, v));
        this.publicGlossaryIconView.setOnClickListener(v -> onPublicGlossaryIconClick(barView, v));
        this.glossaryTextView.setOnClickListener(v -> onGlossaryTextClick(barView, v));
        this.styleButton.setOnClickListener(v -> onStyleClick(barView, v));
        this.moreButton.setOnClickListener(v -> onMoreClick(barView, v));
        this.noTransText.setOnClickListener(v -> onNoTransClick(barView, v));
        this.loginCardLayout.setOnClickListener(v -> onLoginCardClick(barView, v));
    }

    /**
     * Each handler below follows the same pattern: record the click with Tracker, then forward it
     * if a listener is set, or drop it if none is.
     */
    private static final void onBackClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onBackClicked();
        }
    }

    private static final void onLoginCardClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onLoginClicked();
        }
    }

    private static final void onForwardClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onForwardClicked();
        }
    }

    private static final void onTranslateModeClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onTranslateModeClicked();
        }
    }

    private static final void onModelIconClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onModelIconClicked();
        }
    }

    private static final void onPublicGlossaryIconClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onGlossaryClicked();
        }
    }

    private static final void onGlossaryTextClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onGlossaryClicked();
        }
    }

    private static final void onStyleClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onStyleClicked();
        }
    }

    private static final void onMoreClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onMoreClicked();
        }
    }

    private static final void onNoTransClick(WebBottomBarView barView, View v) {
        Tracker.onClick(v);
        WebBottomBarView.OnActionListener listener = barView.actionListener;
        if (listener != null) {
            listener.onNoTransClicked();
        }
    }

    /**
     * A positive dy slides the bar down (off screen) and a negative dy slides it up. The result is
     * clamped to 0..totalHeight. barShown is not changed and no callback fires; settleAfterFling
     * does that.
     */
    public final void scrollBy(float dy) {
        if (dy == 0.0F) {
            return;
        }

        this.animating = false;
        float totalHeight = this.getBarTotalHeight();
        if (!(totalHeight <= 0.0F)) {
            // When the bar is hidden, a downward dy is ignored. An upward dy first puts the bar at
            // totalHeight, fully off screen, and the delta then pulls it in. Example: total 200,
            // dy -50 gives visible at 200, then 150.
            if (!this.barShown && this.getVisibility() != View.VISIBLE) {
                if (dy >= 0.0F) {
                    return;
                }

                this.setVisibility(View.VISIBLE);
                this.setTranslationY(totalHeight);
            }

            if (this.getVisibility() == View.VISIBLE) {
                this.setTranslationY(RangesKt.coerceIn(this.getTranslationY() + dy, 0.0F, totalHeight));
            }

        }
    }

    public final void clearGlossaryIcon() {
        this.glossaryTextView.setLeftDrawable((Drawable) null);
    }

    public final void clearStyleIcon() {
        this.styleButton.setLeftDrawable((Drawable) null);
    }

    /**
     * Example: translation 50 of a 200 total gives 1 - 0.25 = 0.75.
     */
    public final float getVisibleRatio() {
        if (this.getVisibility() != View.VISIBLE) {
            return 0.0F;
        }

        float totalHeight = this.getBarTotalHeight();
        // Returns the shown fraction of the bar, from 0 to 1. The height has a floor of 1 to avoid dividing by zero.
        return 1.0F - RangesKt.coerceIn(this.getTranslationY() / RangesKt.coerceAtLeast(totalHeight, 1.0F), 0.0F, 1.0F);
    }

    /**
     * Leaves the login card untouched; setLoginState controls that one.
     */
    public final void showBottomActionLayout() {
        this.noTransCardLayout.setVisibility(View.GONE);
        this.bottomActionLayout.setVisibility(View.VISIBLE);
    }

    // A fast fling decides the direction; otherwise the bar hides once it is more than 38% off screen.
    public final void settleAfterFling(float velocityY) {
        float totalHeight = this.getBarTotalHeight();
        if (!(totalHeight <= 0.0F)) {
            if (this.getVisibility() == View.VISIBLE) {
                float translation = RangesKt.coerceIn(this.getTranslationY(), 0.0F, totalHeight);
                boolean shouldHide;
                if (velocityY < -900.0F) {
                    shouldHide = true;
                } else {
                    shouldHide = velocityY > 900.0F ? false : translation > totalHeight * 0.38F;
                }

                this.updateBarPosition(shouldHide ? totalHeight : 0.0F);
            } else if (velocityY > 900.0F) {
                this.updateBarPosition(0.0F);
            }

        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The cards are drawn before super so the children paint on top of them.
        this.drawChildBackgrounds(canvas);
        super.dispatchDraw(canvas);
    }

    /**
     * 60dp, the fallback height used before the bar has been measured.
     */
    public final int getBarHeightPx() {
        Context context = this.getContext();
        return DensityUtils.dpToPx(context, 60.0F);
    }

    public final DrawableTextView getGlossaryTextView() {
        return this.glossaryTextView;
    }

    public final SimpleDraweeView getModelIconView() {
        return this.modelIconView;
    }

    public final SimpleDraweeView getPublicGlossaryIconView() {
        return this.publicGlossaryIconView;
    }

    public final DrawableTextView getStyleButton() {
        return this.styleButton;
    }

    public final ImageButton getTranslateModeButton() {
        return this.translateModeButton;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless rotation and restores the menu icon before the view leaves the window.
        this.clearLoadingAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * The string is parsed as HTML. The no-translation card replaces the action row, and the login
     * card is left as it is.
     */
    public final void showNoTransText(String html) {
        Intrinsics.checkNotNullParameter(html, "html");
        this.noTransText.setText(Html.fromHtml(html));
        this.bottomActionLayout.setVisibility(View.GONE);
        this.noTransCardLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Repeated calls are no-ops while the same animation is still attached to the button.
     * Otherwise any old one is cleared and a new one starts: a linear full turn every 1000ms.
     */
    public final void startLoadingAnimation() {
        RotateAnimation animation = this.loadingAnimation;
        if (animation != null && this.moreButton.getAnimation() == animation) {
            return;
        }

        this.clearLoadingAnimation();
        this.moreButton.setImageResource(R.drawable.web_more_loading);
        // The rotation pivots around the button's center.
        animation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(1000L);
        // Only clearLoadingAnimation stops it.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        // With no fill after, clearing the animation leaves the button unrotated.
        animation.setFillAfter(false);
        this.loadingAnimation = animation;
        this.moreButton.startAnimation(animation);
    }

    /**
     * Can be called when nothing is running; it still resets the icon to the menu drawable.
     */
    public final void clearLoadingAnimation() {
        this.moreButton.clearAnimation();
        this.moreButton.setImageResource(R.drawable.icon_web_menu);
        RotateAnimation animation = this.loadingAnimation;
        if (animation != null) {
            animation.setAnimationListener(null);
        }

        this.loadingAnimation = null;
    }

    public final void setBackEnabled(boolean enabled) {
        this.backButton.setEnabled(enabled);
    }

    /**
     * Calls updateBarPosition only when the state differs from the target: for showing, shown and
     * visible with translation within 0.5px of zero counts as done. The hide path passes the full
     * height, which meets the hide test in updateBarPosition.
     */
    public final void setBarVisible(boolean isVisible) {
        if (isVisible) {
            if (!this.barShown || this.getVisibility() != View.VISIBLE || !(Math.abs(this.getTranslationY()) < 0.5F)) {
                this.updateBarPosition(0.0F);
            }
        } else if (this.barShown || this.getVisibility() != View.GONE) {
            this.updateBarPosition(this.getBarTotalHeight());
        }

    }

    public final void setForwardEnabled(boolean enabled) {
        this.forwardButton.setEnabled(enabled);
    }

    /**
     * Shows the icon alone: the view is forced visible and its text emptied.
     */
    public final void setGlossaryDefaultIcon(int iconResId) {
        this.glossaryTextView.setLeftDrawable(iconResId);
        this.glossaryTextView.setVisibility(View.VISIBLE);
        this.glossaryTextView.setText((CharSequence) "");
    }

    /**
     * Text equal to "" hides the view. Null and any other text make it visible and are set as the
     * text.
     */
    public final void setGlossaryText(CharSequence text) {
        if (text != null && text.equals("")) {
            this.glossaryTextView.setVisibility(View.GONE);
        } else {
            this.glossaryTextView.setVisibility(View.VISIBLE);
            this.glossaryTextView.setText(text);
        }

    }

    /**
     * Only sets the text; visibility is left as it is.
     */
    public final void setGlossaryTextHtml(String html) {
        Intrinsics.checkNotNullParameter(html, "html");
        this.glossaryTextView.setText(Html.fromHtml(html));
    }

    /**
     * Swaps the action row and the login card; the no-translation card is not touched.
     */
    public final void setLoginState(boolean isLogged) {
        if (isLogged) {
            this.bottomActionLayout.setVisibility(View.VISIBLE);
            this.loginCardLayout.setVisibility(View.GONE);
        } else {
            this.bottomActionLayout.setVisibility(View.GONE);
            this.loginCardLayout.setVisibility(View.VISIBLE);
        }

    }

    public final void setModelContainerVisibility(int visibility) {
        this.modelContainer.setVisibility(visibility);
    }

    public final void setModelIcon(String imageUri) {
        this.modelIconView.setImageURI(imageUri);
    }

    public final void setMoreAlertVisibility(int visibility) {
    }

    /**
     * Holds a single listener, replacing any earlier one. Null is rejected, so the listener cannot
     * be cleared here.
     */
    public final void setOnActionListener(WebBottomBarView.OnActionListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.actionListener = listener;
    }

    public final void setPublicGlossaryIcon(String imageUri) {
        this.publicGlossaryIconView.setImageURI(imageUri);
    }

    public final void setPublicGlossaryIconVisibility(int visibility) {
        this.publicGlossaryIconView.setVisibility(visibility);
    }

    /**
     * Unlike setGlossaryDefaultIcon, this does not change visibility.
     */
    public final void setStyleDefaultIcon(int iconResId) {
        this.styleButton.setLeftDrawable(iconResId);
        this.styleButton.setText((CharSequence) "");
    }

    public final void setStyleText(CharSequence text) {
        this.styleButton.setText(text);
    }

    /**
     * When enabled, shows the temporary style icon with no text and forwards long presses to
     * onStyleLongClicked.
     */
    public final void setTmpStyleStatus(boolean isEnabled) {
        this.tmpStyleEnabled = isEnabled;
        if (isEnabled) {
            this.styleButton.setLeftDrawable(R.drawable.icon_web_style_tmp);
            this.styleButton.setText((CharSequence) "");
            final WebBottomBarView barView = this;
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return WebBottomBarView.onStyleLongClick(barView, v);
                }
            };

            this.styleButton.setOnLongClickListener(longClickListener);
        } else {
            // Setting a non-null long-click listener turns long-clickable on, and clearing it does
            // not turn it off, hence the explicit call. The icon and text are left as they were.
            View.OnLongClickListener noListener = (View.OnLongClickListener) null;
            this.styleButton.setOnLongClickListener(noListener);
            this.styleButton.setLongClickable(false);
        }

    }

    /**
     * Each handled mode maps to one icon; any other value throws.
     */
    public final void setTranslateMode(TranslateMode mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        int iconRes;
        switch (mode) {
            case TRANSLATED:
                iconRes = R.drawable.icon_web_show_trs;
                break;
            case BILINGUAL:
                iconRes = R.drawable.icon_web_show_bilingual;
                break;
            case ORIGINAL:
                iconRes = R.drawable.icon_web_show_original;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        this.translateModeButton.setImageResource(iconRes);
    }

    public final void setTranslateModeVisibility(int visibility) {
        this.translateModeButton.setVisibility(visibility);
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Every click callback comes from a view click listener. onBarVisibilityChanged comes only
     * from updateBarPosition, and only when the shown state flips.
     */
    public interface OnActionListener {
        void onModelIconClicked();

        void onBarVisibilityChanged(boolean visible);

        void onNoTransClicked();

        void onMoreClicked();

        void onStyleLongClicked();

        void onStyleClicked();

        void onGlossaryClicked();

        void onTranslateModeClicked();

        void onBackClicked();

        void onForwardClicked();

        void onLoginClicked();
    }
}
