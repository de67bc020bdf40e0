/*
 * Runs a popup with a text field for renaming a user glossary. showForEdit records the old name,
 * dictionary id and translation type, fills the field and shows the popup; an input filter caps
 * the name length and a text watcher dims the confirm button while the trimmed text is empty.
 * Confirm sends the trimmed name to the update endpoint and, on success, notifies the listener and
 * renames the matching in-memory glossary, also replacing the session's selected text glossary
 * when it was the one renamed. The confirm button is disabled during a request and enabled again
 * on failure, error, or the next showForEdit.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import app.network.JsonUtils;
import app.network.RawApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * 修改词库名称
 */
public final class GlossaryNameEditPopup extends BasePopup {
    /**
     * These three fields are set by showForEdit and read by the confirm handler, so showForEdit
     * must run before a submit.
     */
    private String dictId = "";
    private String glossaryName = "";
    /**
     * Kept when showForEdit gets an empty type, so it holds "all2all" or the last non-empty type
     * passed in.
     */
    private String transType = "all2all";
    private final NameSubmitListener listener;

    public GlossaryNameEditPopup(final Activity activity, NameSubmitListener onEventListener) {
        super(activity, R.layout.card_pop_window_edittext);
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onEventListener, "onEventListener");
        listener = onEventListener;

        ((TextView) (getContentView().findViewById(R.id.title_tv))).setText(R.string.modify_glossary_name);
        ((EditText) (getContentView().findViewById(R.id.edittext))).setHint(R.string.glossary_enter_new_name);
        ((EditText) (getContentView().findViewById(R.id.edittext))).setMinHeight(DensityUtils.dpToPx(getContext(), 21.0f));
        ((EditText) (getContentView().findViewById(R.id.edittext))).setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Intrinsics.checkNotNullParameter(source, "source");
                try {
                    if (source.toString().contentEquals("\n")) {
                        return "";
                    }
                    if (dest != null) {
                        // Counts the whole inserted text plus the whole current text, not
                        // subtracting a replaced selection. For example 14 existing plus 2 typed
                        // gives 16: rejected with the 15-word toast if either part has a Chinese
                        // character, otherwise accepted until the sum passes 30.
                        int len = source.length() + dest.length();
                        if (len > 15) {
                            if (SdkUtil.containsChineseChar(source.toString()) ||
                                    SdkUtil.containsChineseChar(dest.toString())) {
                                ToastUtils.showLongToastRes(getContext(), R.string.length_not_exceed_15_words);
                                return "";
                            } else if (len > 30) {
                                ToastUtils.showLongToastRes(getContext(), R.string.length_not_exceed_30_letters);
                                return "";
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
                return null;
            }
        }});
        ((EditText) (getContentView().findViewById(R.id.edittext))).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(s, "s");
                String charSequence = s.toString();
                int length = charSequence.length() - 1;
                int i = 0;
                boolean startFound = false;
                // trim leading and trailing characters <= ' '
                while (i <= length) {
                    // Reads from the front until the first character above a space, then from the
                    // back; for "  ab " the loop ends with i = 2 and length = 3, so the trimmed
                    // text is "ab".
                    boolean isBlankChar = Intrinsics.compare((int) charSequence.charAt(!startFound ? i : length), 32) <= 0;
                    if (startFound) {
                        if (!isBlankChar) {
                            break;
                        }
                        length--;
                    } else if (isBlankChar) {
                        i++;
                    } else {
                        startFound = true;
                    }
                }
                String trimmed = charSequence.subSequence(i, length + 1).toString();
                // Only the alpha changes here; the button stays clickable, and an empty trimmed
                // name is caught again in the click handler.
                if (TextUtils.isEmpty(trimmed)) {
                    ((TextView) getContentView().findViewById(R.id.confirm)).setAlpha(0.7f);
                } else {
                    ((TextView) getContentView().findViewById(R.id.confirm)).setAlpha(1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Intrinsics.checkNotNullParameter(s, "s");
            }
        });
        ((TextView) getContentView().findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                dismissDelayed();
            }
        });
        ((TextView) getContentView().findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                ObjectRef holder = new ObjectRef();
                Editable text = ((EditText) getContentView().findViewById(R.id.edittext)).getText();
                // Stored in a holder because the async callback below needs the same trimmed name
                // after this method returns.
                holder.element = StringsKt.trim(text);
                if (TextUtils.isEmpty((CharSequence) holder.element)) {
                    return;
                }
                ((TextView) getContentView().findViewById(R.id.confirm)).setEnabled(false);
                JSONObject addGlossaryObj = new JSONObject();
                try {
                    addGlossaryObj.put("name", holder.element);
                    addGlossaryObj.put("user_id", UserManager.getInstance().getUserId());
                    addGlossaryObj.put("dict_id", dictId);
                    addGlossaryObj.put("trans_type", transType);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                String url = UrlManager.Companion.getInstance().getUserUrl(UserManager.getInstance().getUserId()) + "/dict/update";
                RawApiClient.postDefaultCode(url, addGlossaryObj, new RawApiClient.StatusCallback() {
                    @Override
                    public void onFailure3() {
                        super.onFailure3();
                        ((TextView) getContentView().findViewById(R.id.confirm)).setEnabled(true);
                        ToastUtils.showNetErrorToast(activity);
                    }

                    @Override
                    public void onError(int status, JSONObject def) {
                        super.onError(status, def);
                        ((TextView) getContentView().findViewById(R.id.confirm)).setEnabled(true);
                        String errorCode = JsonUtils.optString(def, "error_code");
                        // Each known server error code maps to its own message: already exists,
                        // does not exist, or illegal name; any other code shows the generic
                        // edit-failed message.
                        if (TextUtils.equals(errorCode, "423002")) {
                            ToastUtils.showLongToastRes(activity, R.string.dict_already_exists);
                        } else if (TextUtils.equals(errorCode, "423001")) {
                            ToastUtils.showLongToastRes(activity, R.string.glossary_does_not_exist);
                        } else if (TextUtils.equals(errorCode, "423004")) {
                            ToastUtils.showLongToastRes(activity, R.string.glossary_name_illegal);
                        } else {
                            ToastUtils.showLongToastRes(activity, R.string.edit_failed);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject def) {
                        super.onSuccess(def);
                        dismissDelayed();
                        listener.onNameSubmitted(holder.element.toString());
                        ToastUtils.showLongToastRes(activity, R.string.modify_successful);
                        // Matches by the old name from showForEdit and renames only the first
                        // glossary with that name; the break stops the scan there.
                        for (Glossary userDict:
                                GlossaryManager.Companion.getInstance().getUserGlossaries()) {
                            if (TextUtils.equals(glossaryName, userDict.getName())) {
                                userDict.setName(holder.element.toString());
                                Glossary selected = AppSession.Companion.getInstance().getSelectedTextGlossary();
                                // The session's selected glossary is compared by name too, and
                                // when it matches it is replaced by the renamed object.
                                if (TextUtils.equals(glossaryName, selected != null ? selected.getName() : null)) {
                                    AppSession.Companion.getInstance().setTextCustomDict(userDict);
                                }
                                break;
                            }
                        }
                    }
                });
                // Tracked when the request is sent, not when it succeeds.
                DataTrackingUtil.trackEvent("submit_modify_glossary_name", "user_id", UserManager.getInstance().getUserId());
            }
        });
    }

    public final void showForEdit(String name, String dictId, String transType) {
        this.glossaryName = name;
        this.dictId = dictId;
        if (!TextUtils.isEmpty(transType)) {
            this.transType = transType;
        }
        ((EditText) getContentView().findViewById(R.id.edittext)).setText(name);
        // Confirm is enabled again after showing because a previous submit may have left it
        // disabled.
        super.show();
        ((TextView) getContentView().findViewById(R.id.confirm)).setEnabled(true);
        // A new Handler binds to the calling thread's looper, so this must be called on a thread
        // with one, normally the main thread; the keyboard is requested 200 ms after the popup is
        // shown.
        new Handler().postDelayed(() -> KeyboardUtils2.showKeyboard(((EditText) getContentView().findViewById(R.id.edittext))), 200L);
    }

    public final void dismissDelayed() {
        // With zero delay the body still runs after the current message finishes, hiding the
        // keyboard before the window is dismissed.
        new Handler().postDelayed(() -> {
            KeyboardUtils2.hideKeyboard(((EditText) getContentView().findViewById(R.id.edittext)));
            getPopupWindow().dismiss();
        }, 0L);
    }

    public final NameSubmitListener getListener() {
        return listener;
    }

    public interface NameSubmitListener {
        void onNameSubmitted(String name);
    }
}
