/*
 * Handles the response to the share-code search. On success it switches AddGlossaryCodeActivity
 * into its confirm step by filling in and showing the glossary details. Failures only show toasts
 * and leave the code entry step as it was.
 */
package com.evvabex.activity.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

import app.network.ApiClient3;
import app.network.JsonUtils;

public final class ShareCodeSearchCallback extends ApiClient3.ResultCallback {
    /**
     * This is the same holder the submit handler filled with the trimmed code; its element is
     * shown again in the result view.
     */
    final Ref.ObjectRef<CharSequence> shareCodeHolder;
    final AddGlossaryCodeActivity activity;

    ShareCodeSearchCallback(AddGlossaryCodeActivity activity, Ref.ObjectRef<CharSequence> shareCodeHolder) {
        this.activity = activity;
        this.shareCodeHolder = shareCodeHolder;
    }

    @Override
    public void onFailure2() {
        super.onFailure2();
        ToastUtils.showNetErrorToast(activity);
    }

    /**
     * A body flagged dict_not_found gets its own message; every other error shows the share-code
     * error toast.
     */
    @Override
    public void onErrorWithBody(String code, JSONObject object) {
        super.onErrorWithBody(code, object);
        if (JsonUtils.optBoolean(object, "dict_not_found")) {
            ToastUtils.showLongToast(activity, activity.getString(R.string.glossary_not_exist_or_deleted));
        } else {
            ToastUtils.showLongToast(activity, activity.getString(R.string.share_code_error));
        }
    }

    @Override
    public void onSuccess(JSONObject result) {
        super.onSuccess(result);
        KeyboardUtils2.hideKeyboard(activity.getSubmitButton());
        activity.getBackButton().setVisibility(View.VISIBLE);
        activity.getInformationGroup().setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the code field's space in the layout while the details
        // are shown.
        activity.getGlossaryCodeEdit().setVisibility(View.INVISIBLE);
        activity.getTitleText().setText(activity.getString(R.string.confirmation_glossary_import));
        activity.getGlossaryCodeResult().setText(shareCodeHolder.element);
        activity.getUserName().setText(JsonUtils.optString(result, "sharer_name"));
        // setText passes through the name field's length filter, which treats the whole name as
        // new input. A name over the limit is replaced by empty text and a toast appears.
        activity.getNameEdit().setText(JsonUtils.optString(result, "dict_name"));
        String userIconPath = JsonUtils.optString(result, "sharer_avatar");
        // An empty or missing avatar path falls back to the bundled default head image.
        if (TextUtils.isEmpty(userIconPath)) {
            activity.getUserIcon().setImageResource(R.drawable.default_head);
        } else {
            activity.getUserIcon().setImageURI(Uri.parse(userIconPath));
        }
        // The count sits between two string resources. Example: with word_count 42, the text is
        // the entry_count prefix, then 42, then the glossary_count suffix.
        activity.getEntriesNumberText().setText(activity.getString(R.string.entry_count) + JsonUtils.optString(result, "word_count") + activity.getString(R.string.glossary_count));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        // updated_at is read as seconds and multiplied by 1000, because Date takes milliseconds.
        // The formatter uses the device's default time zone.
        activity.getUpdateTimeText().setText(activity.getString(R.string.glossary_updated_time) + ": " + formatter.format(new Date(JsonUtils.optLong(result, "updated_at") * 1000L)));
    }
}
