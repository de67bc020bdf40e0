/*
 * Full-screen translucent dialog that lays out behind the status and navigation bars and holds a
 * caller-supplied view together with a shadow view whose opacity callers read and set. The content
 * and shadow views are only looked up in onCreate. Until the dialog has been created,
 * addZoomableView does nothing and getShadowAlpha returns 0. Back and outside touches cannot
 * cancel it, so callers must dismiss it themselves.
 */
package popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evvabex.activity.R;

import kotlin.jvm.internal.Intrinsics;

public final class ScaleDialog extends Dialog {
    private ViewGroup contentLayout;
    private View shadowView;

    public ScaleDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final void addZoomableView(View zoomableView, FrameLayout.LayoutParams params) {
        Intrinsics.checkNotNullParameter(zoomableView, "zoomableView");
        ViewGroup content = this.contentLayout;
        if (content != null) {
            content.addView(zoomableView, params);
        }
    }

    public final float getShadowAlpha() {
        View view = this.shadowView;
        return view != null ? view.getAlpha() : 0.0f;
    }

    /**
     * LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw beneath the status bar while the
     * insets stay constant as the bars show or hide.
     */
    protected final int getSystemUiFlags() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    public final void setShadowAlpha(float alpha) {
        View view = this.shadowView;
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    @Override // android.app.Dialog
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scale);
        this.contentLayout = findViewById(R.id.content_layout);
        this.shadowView = findViewById(R.id.shadow_view);
        Window window = getWindow();
        Intrinsics.checkNotNull(window);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(getSystemUiFlags());
        // Let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Together with the transparent navigation bar color below, this lets the dialog content
        // show through both system bars.
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowManager.LayoutParams lpDecor = window.getAttributes();
        lpDecor.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lpDecor.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        // The MATCH_PARENT size set on lpDecor only takes effect once it is written back here.
        window.setAttributes(lpDecor);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
