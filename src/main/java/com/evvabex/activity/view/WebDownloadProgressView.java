/*
 * Inflates a download-progress layout into a constraint layout. It keeps private, lazily resolved
 * references to six of the layout's child views: an all-text label, a coupon edit field, cancel
 * and confirm labels, a progress label and a title label. Each lookup runs findViewById on first
 * access, so access must come after the inflate at the end of the constructor. Every later access
 * returns the same cached view.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvabex.activity.R;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WebDownloadProgressView extends ConstraintLayout {
    /**
     * Each Lazy caches the result of its first lookup. A missing id yields null, and the cast
     * passes it through.
     */
    private final Lazy allTextView;
    private final Lazy couponEditText;
    private final Lazy editCancel;
    private final Lazy editConfirm;
    private final Lazy progressText;
    private final Lazy titleTips;

    public WebDownloadProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        allTextView = LazyKt.lazy(() -> (TextView) findViewById(R.id.all_text));
        couponEditText = LazyKt.lazy(() -> (EditText) findViewById(R.id.coupon_edittext));
        editCancel = LazyKt.lazy(() -> (TextView) findViewById(R.id.edit_cancel));
        editConfirm = LazyKt.lazy(() -> (TextView) findViewById(R.id.edit_confirm));
        progressText = LazyKt.lazy(() -> (TextView) findViewById(R.id.progress_text));
        titleTips = LazyKt.lazy(() -> (TextView) findViewById(R.id.title_tips));

        // Adds the layout's views as children of this view, which makes the ids above findable.
        LayoutInflater.from(getContext()).inflate(R.layout.web_download_progress, this);
    }

    private final TextView getAllTextView() {
        return (TextView) allTextView.getValue();
    }

    private final EditText getCouponEditText() {
        return (EditText) couponEditText.getValue();
    }

    private final TextView getEditCancel() {
        return (TextView) editCancel.getValue();
    }

    private final TextView getEditConfirm() {
        return (TextView) editConfirm.getValue();
    }

    private final TextView getProgressText() {
        return (TextView) progressText.getValue();
    }

    private final TextView getTitleTips() {
        return (TextView) titleTips.getValue();
    }
}
