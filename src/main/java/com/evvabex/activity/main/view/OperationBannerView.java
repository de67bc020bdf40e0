/*
 * Shows a carousel of operation banners loaded from the API, with a close button that hides it for
 * the rest of this instance's life. loadBanner stores an optional visibility callback, posts base
 * params plus code Y004 to v1/opevent and passes the parsed reply to showResult. showResult shows
 * the carousel when the result list is non-empty and hides it otherwise, reporting true or false
 * to the callback. Once closed, the dismissed flag turns every later load or result into a hide.
 * While visible, the height is measured as two fifths of the width.
 */
package com.evvabex.activity.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import adapter.OperationBannerHolderCreator;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.OperationEventBean;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.GsonUtils;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;
import com.ms.banner.Banner;

import java.util.Collection;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.network.ApiClient3;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperationBannerView extends ConstraintLayout {

    /**
     * Child lookups are deferred to first use; the constructor inflates the layout before calling
     * getClose, so the lookups find the inflated children.
     */
    private final Lazy bannerLazy;
    private final Lazy closeLazy;
    /**
     * Set only by the close button and never cleared, so a closed banner stays hidden for this
     * instance.
     */
    private boolean dismissed;
    /**
     * Receives Boolean.TRUE when the carousel is shown and Boolean.FALSE when it is hidden; it is
     * replaced on every loadBanner call, possibly with null.
     */
    private Function1 visibilityListener;

    public OperationBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    /**
     * Default-argument bridge: mask bit value 2 replaces attrs with null and bit value 4 replaces
     * defStyle with 0. The two-argument constructor passes 4, so defStyle becomes 0.
     */
    public OperationBannerView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    public OperationBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OperationBannerView operationBannerView = this;
        this.bannerLazy = LazyKt.lazy(() -> OperationBannerView.findBanner(operationBannerView));
        this.closeLazy = LazyKt.lazy(() -> OperationBannerView.findClose(operationBannerView));
        LayoutInflater.from(context).inflate(R.layout.operation_banner_view, this);
        getClose().setOnClickListener(clicked -> onCloseClicked(operationBannerView, clicked));
    }

    private final Banner getBanner() {
        Object value = this.bannerLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (Banner) value;
    }

    private final ImageView getClose() {
        Object value = this.closeLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (ImageView) value;
    }

    /**
     * Marks the view dismissed before hiding it, so later loadBanner and showResult calls hide it
     * as well.
     */
    private static final void onCloseClicked(OperationBannerView view, View clicked) {
        Tracker.onClick(clicked);
        view.dismissed = true;
        view.hideBanner();
    }

    public final void showResult(OperationEventBean data) {
        if (this.dismissed) {
            hideBanner();
            return;
        }
        List banners;
        if (data != null) {
            banners = data.getResult();
        } else {
            banners = null;
        }
        // A null bean, a null list and an empty list all hide the view.
        Collection collection = banners;
        if (collection == null || collection.isEmpty()) {
            hideBanner();
            return;
        }
        setVisibility(VISIBLE);
        getBanner().setVisibility(VISIBLE);
        getClose().setVisibility(VISIBLE);
        // Autoplay runs only when there is more than one page: a single banner stays still, while
        // two or more rotate.
        getBanner().setAutoPlay(collection.size() > 1).setPages(banners, new OperationBannerHolderCreator()).start();
        DataTrackingUtil.trackSimpleEvent("show_app_index_banner");
        if (this.visibilityListener != null) {
            Function1 listener = this.visibilityListener;
            if (listener != null) {
                listener.invoke(Boolean.TRUE);
            }
        }
    }

    public final void hideBanner() {
        getBanner().setVisibility(GONE);
        getClose().setVisibility(GONE);
        setVisibility(GONE);
        if (this.visibilityListener != null) {
            Function1 listener = this.visibilityListener;
            if (listener != null) {
                listener.invoke(Boolean.FALSE);
            }
        }
    }

    /**
     * Default-argument bridge: mask bit value 1 replaces the listener with null before loading.
     */
    public static void loadBanner$default(OperationBannerView view, Function1 listener, int mask, Object object) {
        if ((mask & 1) != 0) {
            listener = null;
        }
        view.loadBanner(listener);
    }

    public final void loadBanner(Function1 listener) {
        this.visibilityListener = listener;
        if (this.dismissed) {
            hideBanner();
            return;
        }
        // A JSONException while adding the code is only logged, and the request is still sent.
        JSONObject params = ApiClient3.buildBaseParams(getContext());
        try {
            params.put("code", "Y004");
        } catch (JSONException e) {
            Logger.d("OperationBannerView build body error: " + e.getMessage());
        }
        ApiClient3.postJson(UrlManager.Companion.getInstance().getApiBaseUrl() + "v1/opevent", params, new ApiClient3.ResultCallback(){

            @Override
            public void onRaw(String resultJson) {
                Intrinsics.checkNotNullParameter(resultJson, "resultJson");
                super.onRaw(resultJson);
                OperationBannerView operationBannerView = OperationBannerView.this;
                // The reply is parsed into OperationEventBean and handed to showResult, which
                // hides the view if the parse yields null.
                Object object = GsonUtils.fromJson(resultJson, OperationEventBean.class);
                operationBannerView.showResult((OperationEventBean)object);
            }
        });
    }

    /**
     * When the view is not GONE and the width is positive, the height is forced to exactly 2/5 of
     * the width; for example, 1080 px wide gives 432 px tall. Otherwise the given specs are used
     * unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rawW;
        int visibility = getVisibility();
        if (visibility != GONE && (rawW = View.MeasureSpec.getSize(widthMeasureSpec)) > 0) {
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(rawW * 2 / 5, View.MeasureSpec.EXACTLY));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static final Banner findBanner(OperationBannerView view) {
        return (Banner)view.findViewById(R.id.operation_banner_carousel);
    }

    private static final ImageView findClose(OperationBannerView view) {
        return (ImageView)view.findViewById(R.id.operation_banner_close);
    }
}
