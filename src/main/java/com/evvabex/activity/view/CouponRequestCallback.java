/*
 * Handles the result of a coupon redemption request for one CouponAddView and updates that view.
 * Both failure paths re-enable the confirm button so the user can retry, then show a toast.
 * onError chooses its message from the response's error_code, while onFailure3 shows a network
 * error. Success hides the keyboard and the panel, notifies the view's listener, then shows a
 * success toast.
 */
package com.evvabex.activity.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;

import org.json.JSONObject;

import app.network.JsonUtils;
import app.network.RawApiClient;

public final class CouponRequestCallback extends RawApiClient.StatusCallback {
    final CouponAddView couponView;

    CouponRequestCallback(CouponAddView couponAddView) {
        this.couponView = couponAddView;
    }

    @Override
    public void onError(int i, JSONObject jSONObject) {
        super.onError(i, jSONObject);
        TextView editConfirmOf = CouponAddView.editConfirmOf(this.couponView);
        if (editConfirmOf != null) {
            editConfirmOf.setEnabled(true);
        }
        // Several error codes share a message: two show the expired text, one the wrong-code text,
        // and two the already-collected text. Any other code, or a missing one, falls back to the
        // generic failure text.
        String optString = JsonUtils.optString(jSONObject, "error_code");
        if (TextUtils.equals(optString, "421006") || TextUtils.equals(optString, "421011")) {
            ToastUtils.showLongToastRes(this.couponView.getContext(), R.string.coupon_has_expired);
        } else if (TextUtils.equals(optString, "421005")) {
            ToastUtils.showLongToastRes(this.couponView.getContext(), R.string.coupon_code_error);
        } else if (TextUtils.equals(optString, "421010") || TextUtils.equals(optString, "421013")) {
            ToastUtils.showLongToastRes(this.couponView.getContext(), R.string.coupons_collected);
        } else {
            ToastUtils.showLongToastRes(this.couponView.getContext(), R.string.coupon_failed_redeemed);
        }
    }

    @Override
    public void onFailure3() {
        super.onFailure3();
        TextView editConfirmOf = CouponAddView.editConfirmOf(this.couponView);
        if (editConfirmOf != null) {
            editConfirmOf.setEnabled(true);
        }
        ToastUtils.showNetError(this.couponView.getContext());
    }

    @Override
    public void onSuccess(JSONObject jSONObject) {
        super.onSuccess(jSONObject);
        KeyboardUtils2.hideKeyboard(CouponAddView.couponEditTextOf(this.couponView));
        this.couponView.setVisibility(View.GONE);
        // The listener is read here rather than when the request was sent, so one set after
        // confirm still fires.
        CouponAddView.CouponCompleteListener onEventListener = this.couponView.getOnEventListener();
        if (onEventListener != null) {
            onEventListener.onCompleted();
        }
        ToastUtils.showLongToastRes(this.couponView.getContext(), R.string.exchange_success);
    }
}
