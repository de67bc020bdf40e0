/*
 * Collects a coupon code and redeems it. The field's border turns green when it has text and gray
 * when empty. Cancel hides the keyboard and the panel, and confirm posts the trimmed code with the
 * user id to the voucher endpoint. Confirm stays disabled while the request runs.
 * CouponRequestCallback re-enables it on failure, or on success hides the panel and notifies the
 * CouponCompleteListener. resetForm clears the field, re-enables confirm and shows the panel again
 * for the next code.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import app.network.RawApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

public final class CouponAddView extends ConstraintLayout {

    private CouponCompleteListener eventListener;
    /**
     * Each Lazy finds its child on first access and caches the result, so none may be read before
     * the inflate call in the constructor.
     */
    private final Lazy couponEdittextLazy;
    private final Lazy editCancelLazy;
    private final Lazy editConfirmLazy;
    private final Lazy titleTipsLazy;

    public CouponAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
        couponEdittextLazy = LazyKt.lazy(() -> {
            return findCouponEdittext(this);
        });
        editCancelLazy = LazyKt.lazy(() -> {
            return findEditCancel(this);
        });
        editConfirmLazy = LazyKt.lazy(() -> {
            return findEditConfirm(this);
        });
        titleTipsLazy = LazyKt.lazy(() -> {
            return findTitleTips(this);
        });
        LayoutInflater.from(getContext()).inflate(R.layout.coupon_add_window, this);
        // Any exception during setup is caught and dropped, so a failure leaves the panel partly
        // wired instead of propagating out of the constructor.
        try {
            SpannableString spannableString = new SpannableString(getResources().getString(R.string.enter_coupon_code));
            // The hint size is in dp, set by the span's second argument: 14 for Chinese locales
            // and 11 otherwise, applied across the whole hint.
            int txtSize = KeyboardUtils2.isChineseLocale(context) ? 14 : 11;
            spannableString.setSpan(new AbsoluteSizeSpan(txtSize, true), 0, spannableString.length(), 33);
            getCouponEdittext().setHint(new SpannedString(spannableString));

            View editCancel = getEditCancel();
            if (editCancel != null) {
                editCancel.setOnClickListener((view) -> {
                    onCancelClick(this, view);
                });
            }
            TextView couponEditText = getCouponEdittext();
            if (couponEditText != null) {
                couponEditText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable editable) {
                    }

                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    // Only emptiness matters here: any character, even a space, turns the border
                    // green, and clearing the field turns it gray.
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        View view;
                        if (TextUtils.isEmpty(charSequence)) {
                            view = CouponAddView.couponEditTextOf(CouponAddView.this);
                            if (view != null) {
                                view.setBackgroundResource(R.drawable.add_coupon_gray_border9);
                                return;
                            } else {
                                return;
                            }
                        }
                        view = CouponAddView.couponEditTextOf(CouponAddView.this);
                        if (view != null) {
                            view.setBackgroundResource(R.drawable.add_coupon_green_border9);
                        }
                    }
                });
            }
            View editConfirm = getEditConfirm();
            if (editConfirm != null) {
                editConfirm.setOnClickListener((view) -> {
                    // A JSON error from the click is rethrown as unchecked, unlike errors during
                    // setup, which are caught and dropped.
                    try {
                        onConfirmClick(this, view);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    private static final EditText findCouponEdittext(CouponAddView thiz) {
        return thiz.findViewById(R.id.coupon_edittext);
    }

    private static final TextView findEditCancel(CouponAddView thiz) {
        return thiz.findViewById(R.id.edit_cancel);
    }

    private static final TextView findEditConfirm(CouponAddView thiz) {
        return thiz.findViewById(R.id.edit_confirm);
    }

    private static final TextView findTitleTips(CouponAddView thiz) {
        return thiz.findViewById(R.id.title_tips);
    }

    private final EditText getCouponEdittext() {
        Object value = this.couponEdittextLazy.getValue();
        return (EditText) value;
    }

    private final TextView getEditCancel() {
        Object value = this.editCancelLazy.getValue();
        return (TextView) value;
    }

    private final TextView getEditConfirm() {
        Object value = this.editConfirmLazy.getValue();
        return (TextView) value;
    }

    private final TextView getTitleTips() {
        Object value = this.titleTipsLazy.getValue();
        return (TextView) value;
    }

    private static final void onCancelClick(CouponAddView thiz, View view) {
        Tracker.onClick(view);
        KeyboardUtils2.hideKeyboard(thiz.getCouponEdittext());
        thiz.setVisibility(GONE);
    }

    private static final void onConfirmClick(CouponAddView thiz, View view) throws JSONException {
        Tracker.onClick(view);
        EditText couponEditText = thiz.getCouponEdittext();
        Editable text;
        // The code is trimmed first, so input of only spaces counts as empty and shows the prompt
        // as a toast. For example, "  AB12 " is sent as "AB12".
        CharSequence trim = (couponEditText == null || (text = couponEditText.getText()) == null) ? null : StringsKt.trim(text);
        if (TextUtils.isEmpty(trim)) {
            ToastUtils.showLongToastRes(thiz.getContext(), R.string.enter_coupon_code);
            return;
        }
        View editConfirm = thiz.getEditConfirm();
        if (editConfirm != null) {
            // Disabled before the request is posted so repeated taps cannot send the same code
            // again; the callback's failure paths or resetForm turn it back on.
            editConfirm.setEnabled(false);
        }
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("code", trim);
        String userId = UserManager.getInstance().getUserId();
        jSONObject.put("user_id", userId);
        // The callback holds this view so it can update it when the response arrives.
        RawApiClient.postDefaultCode(UrlManager.Companion.getInstance().getApiVersionUrl() + "/voucher/code/receive", jSONObject, new CouponRequestCallback(thiz));
        JSONObject jSONObject2 = new JSONObject();
        jSONObject2.put("user_id", UserManager.getInstance().getUserId());
        jSONObject2.put("coupons", trim);
        // This event is sent right after posting, before any response, so it records attempts
        // whatever the outcome.
        DataTrackingUtil.trackEventObject("submit_coupons_exchange", jSONObject2);
    }

    /**
     * These static accessors let CouponRequestCallback reach the private lazy views.
     */
    public static final EditText couponEditTextOf(CouponAddView couponAddView) {
        return couponAddView.getCouponEdittext();
    }

    public static final TextView editConfirmOf(CouponAddView couponAddView) {
        return couponAddView.getEditConfirm();
    }

    /**
     * Prepares the panel for another entry; clearing the text also resets the border to gray
     * through the watcher.
     */
    public final void resetForm() {
        getCouponEdittext().setText("");
        getEditConfirm().setEnabled(true);
        setVisibility(VISIBLE);
    }

    public final CouponCompleteListener getOnEventListener() {
        return this.eventListener;
    }

    /**
     * The listener is read only when a success response arrives, so it can be set any time before
     * then.
     */
    public final void setOnEventListener(CouponCompleteListener cCouponCompleteListener) {
        this.eventListener = cCouponCompleteListener;
    }

    public interface CouponCompleteListener {
        void onCompleted();
    }
}
