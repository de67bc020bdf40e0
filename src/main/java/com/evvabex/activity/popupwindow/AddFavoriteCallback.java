/*
 * Handles the server reply to an add-favorite request sent from FavoriteEditPopup. Both failure
 * paths show the same collection-failure toast. Success shows a success toast, may add a home
 * shortcut, closes the popup and tells the popup's listener which URL was added.
 */
package com.evvabex.activity.popupwindow;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.ToastUtils;

import kotlin.jvm.internal.Ref.ObjectRef;

import org.json.JSONObject;

import app.network.ApiClient3;

public final class AddFavoriteCallback extends ApiClient3.ResultCallback {
    final FavoriteEditPopup popup;
    /**
     * Holds the name read from the name field when save was pressed, so the shortcut gets the
     * submitted name even if the field changes while the request runs.
     */
    final ObjectRef holder;

    AddFavoriteCallback(FavoriteEditPopup favoriteEditPopup, ObjectRef holder) {
        this.popup = favoriteEditPopup;
        this.holder = holder;
    }

    @Override
    public void onFailure2() {
        super.onFailure2();
        ToastUtils.showLongToastRes(this.popup.getActivity(), R.string.collection_failure);
    }

    @Override
    public void onError(String error) {
        super.onError(error);
        ToastUtils.showLongToastRes(this.popup.getActivity(), R.string.collection_failure);
    }

    @Override
    public void onSuccess(JSONObject resultJson) {
        super.onSuccess(resultJson);
        ToastUtils.showLongToastRes(this.popup.getActivity(), R.string.collection_success);
        // saveShortcut inserts a shortcut only when the popup's shortcut checkbox is ticked. The
        // URL is the one onSaveClick stored in the popup before sending the request.
        FavoriteEditPopup.addShortcut(this.popup, FavoriteEditPopup.getUrl(this.popup), (String) this.holder.element);
        this.popup.dismiss();
        FavoriteEditPopup.OnFavoriteListener listener = this.popup.getListener();
        if (listener != null) {
            listener.onFavoriteAdded(FavoriteEditPopup.getUrl(this.popup));
        }
    }
}
