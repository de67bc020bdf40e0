/*
 * Handles the reply to a favorite-update request. Failures show an edit-failed toast, and one
 * specific error_code gets its own fixed message instead. Success closes the popup and passes the
 * edited values to the listener.
 */
package com.evvabex.activity.popupwindow;

import android.text.TextUtils;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.ToastUtils;

import kotlin.jvm.internal.Ref.ObjectRef;

import org.json.JSONObject;

import app.network.JsonUtils;
import app.network.RawApiClient;

public final class UpdateFavoriteCallback extends RawApiClient.StatusCallback {
    final FavoriteEditPopup popup;
    final ObjectRef holder;

    UpdateFavoriteCallback(FavoriteEditPopup favoriteEditPopup, ObjectRef holder) {
        this.popup = favoriteEditPopup;
        this.holder = holder;
    }

    @Override
    public void onFailure3() {
        super.onFailure3();
        ToastUtils.showLongToastRes(this.popup.getActivity(), R.string.edit_failed);
    }

    @Override
    public void onError(int code, JSONObject result) {
        // error_code is read from the error body. Any other or absent code falls back to the
        // generic edit-failed message.
        if (TextUtils.equals("426002", JsonUtils.optString(result, "error_code"))) {
            ToastUtils.showLongToast(this.popup.getActivity(), "该网址已存在");
        } else {
            ToastUtils.showLongToastRes(this.popup.getActivity(), R.string.edit_failed);
        }
    }

    @Override
    public void onSuccess(JSONObject resultJson) {
        super.onSuccess(resultJson);
        ToastUtils.showLongToastRes(this.popup.getActivity(), R.string.edit_successfully);
        this.popup.dismiss();
        FavoriteEditPopup.OnFavoriteListener listener = this.popup.getListener();
        if (listener != null) {
            // Passes the submitted name and URL, the category id held before the last picker
            // change (null if no change was made), and the currently selected collection.
            listener.onFavoriteUpdated((String) this.holder.element, FavoriteEditPopup.getUrl(this.popup), FavoriteEditPopup.getCategoryId(this.popup), FavoriteEditPopup.getCollection(this.popup));
        }
    }
}
