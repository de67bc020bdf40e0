/*
 * Glide target that shows a comic page in a caller-supplied ImageView and resizes the view's
 * height to the page's aspect ratio. Before the load, on clear and on failure, the height is set
 * to 4/3 of the width as a placeholder size. When the drawable arrives, showResource recomputes
 * the height from the drawable's intrinsic size and reports success through loadCallback with the
 * current url, while onLoadFailed reports false. setUrl has to be called before the load so that
 * the callback and the failure log carry the right url.
 */
package com.evvabex.activity.utils;

import com.bumptech.glide.request.transition.Transition;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;

/**
 * 漫画图片适配 Glide 的 Target。
 * <p>
 * 不修改外部 ImageView 的 ScaleType，图片内容由外部 scaleType 控制：
 * CENTER_CROP：填满视图裁剪；CENTER_INSIDE：保持比例适配。
 * <p>
 * 高度策略：先按宽度的 4/3 预估高度，加载完成后按图片 intrinsic 尺寸校正。
 */
public final class GlideComicImageTarget extends CustomTarget {

    public static final Companion COMPANION = new Companion(null);

    public static final int SCALE_LIMIT = 8;

    private final ImageView imageView;

    private String url;
    private final kotlin.jvm.functions.Function2 loadCallback;

    public void setUrl(String url) {
        this.url = url;
    }

    public GlideComicImageTarget(ImageView imageView, kotlin.jvm.functions.Function2 loadCallback) {
        super();
        this.imageView = imageView;
        this.loadCallback = loadCallback;
    }

    /**
     * Falls back to the screen width when the view has not been laid out yet (width 0), so the
     * first estimate is still positive.
     */
    private int getTargetWidth() {
        int w = imageView.getWidth();
        if (w <= 0) w = imageView.getContext().getResources().getDisplayMetrics().widthPixels;
        return w;
    }

    /**
     * Skips zero or negative heights and an unchanged height, so no layout request is made when
     * nothing would change. Nothing happens if the view has no LayoutParams yet.
     */
    private void setViewHeight(int height) {
        if (height <= 0) return;
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            imageView.setLayoutParams(lp);
        }
    }

    public void showResource(@NonNull Drawable resource, Transition transition) {
        int intrinsicW = resource.getIntrinsicWidth();
        int intrinsicH = resource.getIntrinsicHeight();
        int width = getTargetWidth();
        int height;
        // Example: a 1080 px wide view and an 800×1200 drawable give 1080*1200/800 = 1620 px. A
        // drawable reporting -1 for either size uses the 4/3 estimate instead, 1440 px.
        if (intrinsicW > 0 && intrinsicH > 0) {
            height = width * intrinsicH / intrinsicW;
        } else {
            height = (int) (width * 1.3333334f);
        }
        setViewHeight(height);
        imageView.setImageDrawable(resource);
        if (loadCallback != null) loadCallback.invoke(true, url);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        setViewHeight((int) (getTargetWidth() * 1.3333334f));
        imageView.setImageDrawable(placeholder);
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        setViewHeight((int) (getTargetWidth() * 1.3333334f));
        imageView.setImageDrawable(placeholder);
    }

    @Override
    public void onResourceReady(@NonNull Object resource, Transition transition) {
        showResource((Drawable) resource, transition);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable fallback) {
        Logger.e("ComicGlideTarget", "漫画图片加载失败 | url=" + url);
        setViewHeight((int) (getTargetWidth() * 1.3333334f));
        imageView.setImageDrawable(fallback);
        if (loadCallback != null) loadCallback.invoke(false, url);
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
