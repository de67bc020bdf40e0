/*
 * Screen for creating a personal glossary. The user types a name and confirms, or leaves through
 * one of three import routes: file, share code or AI extraction. Views are found lazily and
 * cached, and click listeners are wired in initView. updateConfirmState keeps the confirm button
 * enabled only while the trimmed name is non-empty. Confirming posts the name to the
 * user-dictionary "add" endpoint. On success the new Glossary goes to the front of
 * GlossaryManager's user list, the name is returned to the caller, and GlossaryActivity is opened
 * for it.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.popupwindow.AIGlossaryEditorPopupWindow;
import com.evvabex.activity.utils.AiGlossaryTaskManager;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import app.network.ApiClient3;
import app.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddGlossaryNewActivity extends BaseActivity {
    public static final Companion Companion = new Companion();
    public static final int $stable = 8;
    /**
     * Each view field is a lazy lookup that runs findViewById once, on first access, and keeps the
     * result. The getters must therefore only be used after setContentView in onCreate; initView
     * is the first caller.
     */
    private final Lazy nameEditText;
    private final Lazy aiExtractItem;
    private final Lazy fileImportItem;
    private final Lazy shareCodeImportItem;
    private final Lazy titleTv;
    private final Lazy aiExtractTv;
    private final Lazy cancelTv;
    private final Lazy confirmTv;

    public AddGlossaryNewActivity() {
        final AddGlossaryNewActivity activity = this;
        nameEditText = LazyKt.lazy(() -> findNameEditText(activity));
        aiExtractItem = LazyKt.lazy(() -> findAiExtractItem(activity));
        fileImportItem = LazyKt.lazy(() -> findFileImportItem(activity));
        shareCodeImportItem = LazyKt.lazy(() -> findShareCodeImportItem(activity));
        titleTv = LazyKt.lazy(() -> findTitleTv(activity));
        aiExtractTv = LazyKt.lazy(() -> findAiExtractTv(activity));
        cancelTv = LazyKt.lazy(() -> findCancelTv(activity));
        confirmTv = LazyKt.lazy(() -> findConfirmTv(activity));
    }

    private final EditText getNameEditText() {
        Object value = nameEditText.getValue();
        return (EditText) value;
    }

    private final RelativeLayout getAiExtractItem() {
        Object value = aiExtractItem.getValue();
        return (RelativeLayout) value;
    }

    private final RelativeLayout getFileImportItem() {
        Object value = fileImportItem.getValue();
        return (RelativeLayout) value;
    }

    private final RelativeLayout getShareCodeImportItem() {
        Object value = shareCodeImportItem.getValue();
        return (RelativeLayout) value;
    }

    private final TextView getAiExtractTv() {
        Object value = aiExtractTv.getValue();
        return (TextView) value;
    }

    private final TextView getCancelTv() {
        Object value = cancelTv.getValue();
        return (TextView) value;
    }

    private final TextView getConfirmTv() {
        Object value = confirmTv.getValue();
        return (TextView) value;
    }

    private static final EditText findNameEditText(AddGlossaryNewActivity activity) {
        return (EditText) activity.findViewById(R.id.glossary_name_edittext);
    }

    private static final void onFileImportClick(AddGlossaryNewActivity activity, View view) {
        Tracker.onClick(view);
        // AddGlossaryActivity handles the import, and the "type" extra set to "file" picks the
        // file route. Request code 400 is what onActivityResult checks to close this screen after
        // a successful import.
        Intent intent = new Intent(activity, AddGlossaryActivity.class);
        intent.putExtra("type", "file");
        activity.startActivityForResult(intent, 400);
        activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fake_anim);
        DataTrackingUtil.trackSimpleEvent("click_import_file_glossary");
    }

    private static final void onShareCodeImportClick(AddGlossaryNewActivity activity, View view) {
        Tracker.onClick(view);
        // Request code 300 is matched in onActivityResult the same way as the file import's 400.
        activity.startActivityForResult(new Intent(activity, AddGlossaryCodeActivity.class), 300);
        activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fake_anim);
        DataTrackingUtil.trackSimpleEvent("click_import_share_code_glossary");
    }

    private static final void onAiExtractClick(AddGlossaryNewActivity activity, View view) {
        Tracker.onClick(view);
        // The listener stays attached even while updateAiExtractState has disabled the item, so
        // the enabled flag is checked again here before the editor opens.
        if (activity.getAiExtractItem().isEnabled()) {
            AIGlossaryEditorPopupWindow.Companion.startEditor(activity);
        }
    }

    private static final void onCancelClick(AddGlossaryNewActivity activity, View view) {
        Tracker.onClick(view);
        // Finishing without setResult leaves the caller's result at RESULT_CANCELED.
        activity.finish();
    }

    private static final void onConfirmClick(AddGlossaryNewActivity activity, View view) {
        Tracker.onClick(view);
        activity.submitGlossary();
    }

    // 判断触摸点是否落在 view 的屏幕区域之外
    private final boolean isOutsideView(MotionEvent event, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        // The rectangle from getLocationOnScreen and the getRawX/getRawY point are both in screen
        // coordinates, so they compare directly. For a view at (100, 200) sized 300 by 50, the
        // rectangle spans 100..400 by 200..250, and a tap at (410, 220) is outside. Rect.contains
        // treats the right and bottom edges as exclusive.
        return !new Rect(left, location[1], view.getWidth() + left, location[1] + view.getHeight())
                .contains((int) event.getRawX(), (int) event.getRawY());
    }

    private static final RelativeLayout findAiExtractItem(AddGlossaryNewActivity activity) {
        return (RelativeLayout) activity.findViewById(R.id.item_ai_extract);
    }

    private static final RelativeLayout findFileImportItem(AddGlossaryNewActivity activity) {
        return (RelativeLayout) activity.findViewById(R.id.item_file_import);
    }

    private static final RelativeLayout findShareCodeImportItem(AddGlossaryNewActivity activity) {
        return (RelativeLayout) activity.findViewById(R.id.item_share_code_import);
    }

    private final void submitGlossary() {
        CharSequence trimmed;
        String name;
        Editable text = getNameEditText().getText();
        // A null Editable falls through to an empty name, so the empty check below covers both
        // missing text and whitespace-only text. For example, "  " trims to "" and only shows the
        // toast.
        if (text != null && (trimmed = StringsKt.trim(text)) != null) {
            name = trimmed.toString();
        } else {
            name = null;
        }
        if (name == null) {
            name = "";
        }
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(this, R.string.glossary_title_can_not_empty);
            return;
        }
        // Confirm is disabled while the request runs, so a second tap cannot send a second add.
        // onFailure2 and onError turn it back on through updateConfirmState; on success the screen
        // closes instead.
        getConfirmTv().setEnabled(false);
        JSONObject body = new JSONObject();
        JSONObject eventParams = new JSONObject();
        try {
            body.put("user_id", UserManager.getInstance().getUserId());
            body.put("name", name);
            eventParams.put("user_id", UserManager.getInstance().getUserId());
            eventParams.put("glossary_name", name);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so no request is sent with a partial body.
            throw new IllegalStateException(e);
        }
        // The tracking event is sent when the request is made, before its outcome is known.
        DataTrackingUtil.trackEventObject("submit_add_person_glossary", eventParams);
        final String glossaryName = name;
        ApiClient3.post(UrlManager.Companion.getInstance().getOwnUserDictUrl() + "add", body, new ApiClient3.ResultCallback() {
            @Override
            public void onFailure2() {
                super.onFailure2();
                ToastUtils.showNetError(AddGlossaryNewActivity.this);
                AddGlossaryNewActivity.this.updateConfirmState();
            }

            @Override
            public void onError(String result) {
                super.onError(result);
                AddGlossaryNewActivity.this.updateConfirmState();
                // The error string "1" is the only result mapped to the already-exists message;
                // any other error shows the generic add-failed message.
                if (TextUtils.equals(result, "1")) {
                    ToastUtils.showToast(AddGlossaryNewActivity.this, R.string.dict_already_exists);
                    return;
                }
                ToastUtils.showToast(AddGlossaryNewActivity.this, R.string.add_failed);
            }

            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                String id = JsonUtils.getString(data, "id");
                ToastUtils.showToast(AddGlossaryNewActivity.this, R.string.add_success);
                String newName = JsonUtils.getString(data, "name");
                String transType = JsonUtils.getString(data, "trans_type");
                // The creation time is taken locally in whole seconds (milliseconds divided by
                // 1000) rather than from the response.
                long createdAt = System.currentTimeMillis() / 1000;
                Glossary glossary = new Glossary(newName, "", id, transType, "", createdAt, 0, false);
                // Inserting at index 0 places the new glossary first in the user list held by
                // GlossaryManager, without reloading it from the server.
                GlossaryManager.Companion.getInstance().getUserGlossaries().add(0, glossary);
                Activity activity = AddGlossaryNewActivity.this;
                Intent intent = new Intent();
                // The result carries the name returned by the server, while the GlossaryActivity
                // launch below uses the name that was submitted.
                intent.putExtra("glossary_name", glossary.getName());
                // The caller reads the new name under "glossary_name".
                activity.setResult(RESULT_OK, intent);
                AddGlossaryNewActivity.this.finish();
                Intent glossaryIntent = new Intent(AddGlossaryNewActivity.this, GlossaryActivity.class);
                glossaryIntent.putExtra("dict_name", glossaryName);
                glossaryIntent.putExtra("dict_id", id);
                // GlossaryActivity receives the submitted name under "dict_name" and the server id
                // under "dict_id", with request code 3002.
                AddGlossaryNewActivity.this.startActivityForResult(glossaryIntent, 3002);
            }
        });
    }

    private static final TextView findTitleTv(AddGlossaryNewActivity activity) {
        return (TextView) activity.findViewById(R.id.title_tv);
    }

    private static final TextView findAiExtractTv(AddGlossaryNewActivity activity) {
        return (TextView) activity.findViewById(R.id.tv_ai_extract);
    }

    private static final TextView findCancelTv(AddGlossaryNewActivity activity) {
        return (TextView) activity.findViewById(R.id.tv_cancel);
    }

    private static final TextView findConfirmTv(AddGlossaryNewActivity activity) {
        return (TextView) activity.findViewById(R.id.tv_confirm);
    }

    private final void updateAiExtractState() {
        // The AI extract entry is disabled and drawn in the tip color while AiGlossaryTaskManager
        // reports a pending task; otherwise it is enabled and drawn in green.
        boolean running = AiGlossaryTaskManager.hasPendingTask();
        boolean enabled = !running;
        getAiExtractItem().setEnabled(enabled);
        getAiExtractItem().setClickable(enabled);
        getAiExtractTv().setEnabled(enabled);
        getAiExtractTv().setClickable(enabled);
        getAiExtractTv().setTextColor(ContextCompat.getColor(this, !running ? R.color.text_green : R.color.style_tip_text));
    }

    private final void updateConfirmState() {
        Editable text = getNameEditText().getText();
        // Because the text is trimmed first, whitespace-only input counts as empty, so "   "
        // leaves confirm disabled and grey.
        boolean empty = TextUtils.isEmpty(text != null ? StringsKt.trim(text) : null);
        boolean enabled = !empty;
        getConfirmTv().setEnabled(enabled);
        getConfirmTv().setClickable(enabled);
        getConfirmTv().setTextColor(ContextCompat.getColor(this, !empty ? R.color.web_popwindow_title : R.color.style_tip_text));
    }

    private final void initView() {
        final AddGlossaryNewActivity activity = this;
        getCancelTv().setOnClickListener(view -> onCancelClick(activity, view));
        getConfirmTv().setOnClickListener(view -> onConfirmClick(activity, view));
        getFileImportItem().setOnClickListener(view -> onFileImportClick(activity, view));
        getShareCodeImportItem().setOnClickListener(view -> onShareCodeImportClick(activity, view));
        getAiExtractItem().setOnClickListener(view -> onAiExtractClick(activity, view));
        // The filter drops a typed newline and caps the length by script. The cap is 15 characters
        // when SdkUtil.containsChineseChar finds a Chinese character in the inserted or current
        // text, and 30 otherwise. Under the InputFilter contract, returning null keeps the input
        // as typed and returning "" drops it.
        getNameEditText().setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence existing = dest;
                try {
                    if (source.toString().equals("\n")) {
                        return "";
                    }
                    if (dest == null) {
                        existing = "";
                    }
                    // The length is the inserted text plus the whole current text. For example, 12
                    // existing letters plus 4 typed is 16. That passes when neither part has a
                    // Chinese character, since 16 is within 30. If either part has one, the input
                    // is dropped with the 15-limit toast.
                    int length = source.length() + existing.length();
                    if (length > 15) {
                        if (!SdkUtil.containsChineseChar(source.toString())
                                && !SdkUtil.containsChineseChar(existing.toString())) {
                            if (length > 30) {
                                ToastUtils.showToast(AddGlossaryNewActivity.this, R.string.length_not_exceed_30_letters);
                                return "";
                            }
                            return null;
                        }
                        ToastUtils.showToast(AddGlossaryNewActivity.this, R.string.length_not_exceed_15_words);
                        return "";
                    }
                } catch (Exception e) {
                    // 出错时不拦截输入
                }
                return null;
            }
        }});
        // Only onTextChanged does work, so the confirm state follows every edit.
        getNameEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AddGlossaryNewActivity.this.updateConfirmState();
            }
        });
        // Both states are set once here, so the buttons match the empty name and any pending AI
        // task before the first edit.
        updateConfirmState();
        updateAiExtractState();
    }

    @Override // android.app.Activity
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A tap outside the focused EditText clears focus and hides the keyboard, and the event is
        // still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if ((currentFocus instanceof EditText) && isOutsideView(ev, currentFocus)) {
                EditText editText = (EditText) currentFocus;
                editText.clearFocus();
                KeyboardUtils2.hideKeyboard(editText);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An import that returns RESULT_OK passes RESULT_OK on and closes this screen.
        if ((requestCode == 400 || requestCode == 300) && resultCode == RESULT_OK) {
            // Only RESULT_OK is passed back here, without the "glossary_name" extra that the
            // manual add path sets.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_glossary_new);
        initView();
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        // The state is rechecked on each resume, so the AI extract entry reflects a task that
        // started or finished while another screen was in front.
        updateAiExtractState();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
