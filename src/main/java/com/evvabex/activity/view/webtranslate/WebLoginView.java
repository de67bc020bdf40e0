/*
 * A login prompt for the web translation screen. It inflates its layout, forwards presses on the
 * login button to a single click listener set from outside (after a Tracker click call) and paints
 * the tips text with a horizontal two-colour gradient. The gradient is posted so that it is built
 * from the text view's width after construction, not during it.
 */
package com.evvabex.activity.view.webtranslate;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import kotlin.jvm.internal.Intrinsics;

public final class WebLoginView extends ConstraintLayout {
    private LinearLayout web_login_button;
    private TextView web_login_tips;
    private View.OnClickListener onEventListener;

    public WebLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    private final void initViews(final Context context) {
        // With a non-null root this attaches the inflated views to this view, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.web_login_layout, this);

        this.web_login_button = findViewById(R.id.web_login_button);
        if (this.web_login_button != null) {
            final WebLoginView loginView = this;
            this.web_login_button.setOnClickListener(v -> onLoginButtonClick(loginView, v));
        }

        this.web_login_tips = findViewById(R.id.web_login_tips);
        if (this.web_login_tips != null) {
            // Posted rather than run now, because the width is still 0 during construction.
            this.web_login_tips.post(new Runnable() {
                @Override
                public void run() {
                    TextView tipsView = WebLoginView.this.getWeb_login_tips();
                    float mWidth = tipsView != null ? (float) tipsView.getWidth() : 0.0F;
                    // The gradient runs from x 0 to the text width. Null positions spread the two
                    // colours evenly, and CLAMP holds the end colours past either edge.
                    final LinearGradient mLinearGradient = new LinearGradient(0.0F, 0.0F, mWidth, 0.0F,
                            new int[]{context.getColor(R.color.web_translation_login_title1), context.getColor(R.color.web_translation_login_title2)},
                            null, Shader.TileMode.CLAMP);
                    tipsView = WebLoginView.this.getWeb_login_tips();
                    if (tipsView != null) {
                        Paint paint = tipsView.getPaint();
                        if (paint != null) {
                            paint.setShader(mLinearGradient);
                        }
                    }

                    tipsView = WebLoginView.this.getWeb_login_tips();
                    if (tipsView != null) {
                        // Redraws so the new shader shows.
                        tipsView.invalidate();
                    }

                }
            });
        }

    }

    /**
     * Without a listener, the click is only recorded by Tracker.
     */
    private static final void onLoginButtonClick(WebLoginView loginView, View v) {
        Tracker.onClick(v);
        View.OnClickListener listener = loginView.onEventListener;
        if (listener != null) {
            listener.onClick(v);
        }
    }

    public final View.OnClickListener getOnEventListener() {
        return this.onEventListener;
    }

    public final LinearLayout getWeb_login_button() {
        return this.web_login_button;
    }

    public final TextView getWeb_login_tips() {
        return this.web_login_tips;
    }

    /**
     * Accepts null, which clears the listener. setonEventListener below rejects null.
     */
    public final void setOnEventListener(View.OnClickListener listener) {
        this.onEventListener = listener;
    }

    /**
     * Replacing the view does not move the click handler onto the new one.
     */
    public final void setWeb_login_button(LinearLayout linearLayout) {
        this.web_login_button = linearLayout;
    }

    /**
     * Replacing the view does not move the gradient shader onto the new one.
     */
    public final void setWeb_login_tips(TextView textView) {
        this.web_login_tips = textView;
    }

    public final void setonEventListener(View.OnClickListener onEventListener) {
        Intrinsics.checkNotNullParameter(onEventListener, "onEventListener");
        this.onEventListener = onEventListener;
    }
}
