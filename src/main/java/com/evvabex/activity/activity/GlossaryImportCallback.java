/*
 * Handles the response to the glossary import request sent from AddGlossaryCodeActivity's second
 * step. Errors become toasts chosen from the error code and from flags in the response body. On
 * success it reports RESULT_OK, closes the import screen and opens GlossaryActivity for the new
 * glossary, using the name held in the shared holder.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.evvabex.activity.R;
import com.evvabex.activity.utils.ToastUtils;

import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient3;
import app.network.JsonUtils;

public final class GlossaryImportCallback extends ApiClient3.ResultCallback {
    /**
     * The holder is filled with the trimmed name before the request is posted, and it is read only
     * in onSuccess.
     */
    final Ref.ObjectRef<String> dictNameHolder;
    final AddGlossaryCodeActivity activity;

    GlossaryImportCallback(AddGlossaryCodeActivity activity, Ref.ObjectRef<String> dictNameHolder) {
        this.activity = activity;
        this.dictNameHolder = dictNameHolder;
    }

    @Override
    public void onFailure2() {
        super.onFailure2();
        ToastUtils.showNetErrorToast(activity);
    }

    @Override
    public void onErrorWithBody(String code, JSONObject object) {
        super.onErrorWithBody(code, object);
        // Checks run in order: code "1" wins over the body flags, and has_expired wins over
        // dict_not_found. Anything else gets the generic failure toast.
        if (TextUtils.equals("1", code)) {
            ToastUtils.showLongToastRes(activity, R.string.dict_already_exists);
        } else if (JsonUtils.optBoolean(object, "has_expired")) {
            ToastUtils.showLongToast(activity, activity.getString(R.string.share_code_has_expired));
        } else if (JsonUtils.optBoolean(object, "dict_not_found")) {
            ToastUtils.showLongToast(activity, activity.getString(R.string.glossary_not_exist_or_deleted));
        } else {
            ToastUtils.showLongToast(activity, activity.getString(R.string.glossary_import_failed));
        }
    }

    @Override
    public void onSuccess(JSONObject result) {
        super.onSuccess(result);
        ToastUtils.showLongToast(activity, activity.getString(R.string.glossary_successfully_imported));
        // Stays null when result is null. A result without dict_id makes getString throw, and that
        // exception is rethrown unchecked.
        String dict_id = null;
        if (result != null) {
            try {
                dict_id = result.getString("dict_id");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // GlossaryActivity is started with request code 3002 and receives the name and the id,
        // which may be null.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
        Intent intent = new Intent(activity, GlossaryActivity.class);
        intent.putExtra("dict_name", dictNameHolder.element);
        intent.putExtra("dict_id", dict_id);
        activity.startActivityForResult(intent, 3002);
    }
}
