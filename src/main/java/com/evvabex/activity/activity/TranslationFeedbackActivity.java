/*
 * Collects a user's report about a translation and posts it to the server. onCreate reads the
 * source text, translated text and translation type from the launching intent, then initView wires
 * up the toolbar back button, four error-type toggles and the submit button, and fills the
 * suggestion box with the translation. Each toggle flips its own boolean and restyles its label
 * through updateErrorTypeStyle. submitFeedback reads those same booleans, so the selection state
 * lives only in these fields. Submission builds a JSON body and posts it, and the screen closes
 * only when the post succeeds.
 */
package com.evvabex.activity.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient3;

import com.bytedance.applog.tracker.Tracker;

public final class TranslationFeedbackActivity extends BaseActivity {

    /**
     * Toggle states for the four error types. All start false, and submitFeedback refuses to send
     * while every one is false.
     */
    private boolean grammarSelected;
    private boolean wordingSelected;
    private boolean qualitySelected;
    private boolean otherSelected;
    /**
     * Empty by default, but onCreate replaces them with getStringExtra results, which are null
     * when the intent lacks that extra.
     */
    private String translatedText = "";
    private String sourceText = "";
    private String transType = "";

    /**
     * 错误类型，语法错误
     */
    private void onGrammarClicked(View view) {
        Tracker.onClick(view);
        // Flip first and then restyle from the new value, so the label always matches the stored
        // state.
        grammarSelected = !grammarSelected;
        TextView textView = findViewById(R.id.error_type_grammar);
        updateErrorTypeStyle(grammarSelected, textView);
    }

    /**
     * 错误类型，用词不妥
     */
    private void onWordingClicked(View view) {
        Tracker.onClick(view);
        wordingSelected = !wordingSelected;

        // Looked up by id on each click; the id must match the view this handler is attached to in
        // initView.
        TextView textView = findViewById(R.id.error_type_wording);
        updateErrorTypeStyle(wordingSelected, textView);
    }

    /**
     * 错误类型，译文质量不佳
     */
    private void onQualityClicked(View view) {
        Tracker.onClick(view);
        qualitySelected = !qualitySelected;

        TextView textView = findViewById(R.id.error_type_quality);
        updateErrorTypeStyle(qualitySelected, textView);
    }

    /**
     * 错误类型，其他
     */
    private void onOtherClicked(View view) {
        Tracker.onClick(view);
        otherSelected = !otherSelected;

        TextView textView = findViewById(R.id.error_type_other);
        updateErrorTypeStyle(otherSelected, textView);
    }

    /**
     * 提交反馈
     */
    private void submitFeedback(View view) {
        Tracker.onClick(view);
        // Any exception while building or sending the request is caught and dropped, so the screen
        // shows no message in that case.
        try {
            // With no error type chosen, show a prompt and send nothing; a suggestion alone is not
            // enough.
            if (!grammarSelected && !wordingSelected && !qualitySelected && !otherSelected) {
                ToastUtils.showToast(TranslationFeedbackActivity.this, getString(R.string.select_wrong_type));
                return;
            }

            JSONObject feedbackParams = new JSONObject();
            feedbackParams.put("os_type", "android");
            feedbackParams.put("user_id", UserManager.getInstance().getUserId());
            feedbackParams.put("device_id", SdkUtil.getDeviceId(TranslationFeedbackActivity.this));
            feedbackParams.put("source_text", sourceText);
            feedbackParams.put("translated_text", translatedText);
            feedbackParams.put("trans_type", transType);

            // The suggestion is optional: an empty box leaves out the suggest_text key rather than
            // sending an empty string. initView fills this box with the translation, so it is
            // non-empty unless the user clears it.
            String suggest = ((EditText) findViewById(R.id.feedback_edittext)).getText().toString();
            if (!TextUtils.isEmpty(suggest)) {
                feedbackParams.put("suggest_text", suggest);
            }

            // Reasons are added in a fixed order: grammar, wording, quality, other. For example,
            // grammar plus other gives ["wrong_syntax","generic"].
            JSONArray multiReason = new JSONArray();
            if (grammarSelected) {
                multiReason.put("wrong_syntax");
            }
            if (wordingSelected) {
                multiReason.put("bad_phrase");
            }
            if (qualitySelected) {
                multiReason.put("bad_quality");
            }
            if (otherSelected) {
                multiReason.put("generic");
            }

            // Set to 1 only for two or more reasons, e.g. one reason gives 0 and three give 1. The
            // count is never 0 here because of the check above.
            if (multiReason.length() > 1) { //超过1个，就是1
                feedbackParams.put("is_multi_reason", 1);
            } else {
                feedbackParams.put("is_multi_reason", 0);
            }

            feedbackParams.put("multi_reason", multiReason);

            // Posts to the /user/suggest/add path on the API host; the callback reports the
            // outcome with a toast.
            ApiClient3.postJson(UrlManager.Companion.getInstance().getApiHost() + "/user/suggest/add", feedbackParams, new ApiClient3.ResultCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure(String error) {
                    // On failure the screen stays open with its selections intact, so the user can
                    // submit again.
                    ToastUtils.showToast(TranslationFeedbackActivity.this, getString(R.string.translation_feed_failed));
                }

                @Override
                public void onSuccess(JSONObject result) {
                    super.onSuccess(result);
                    ToastUtils.showToast(TranslationFeedbackActivity.this, getString(R.string.translation_feed_success));
                    finish();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Selected labels get white text on the green rounded background; unselected labels get
     * #333333 text on the light gray rounded background.
     */
    private void updateErrorTypeStyle(boolean isSelected, TextView textView) {
        if (isSelected) {
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundResource(R.drawable.green_radius24_but);
        } else {
            textView.setTextColor(Color.parseColor("#333333"));
            textView.setBackgroundResource(R.drawable.grayf5_radius24_but);
        }
    }

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout; a
     * missing view would throw, and onCreate's catch would then close the screen.
     */
    private void initView() {
        CommonToolbar titleBarTitle = findViewById(R.id.title_bar);
        titleBarTitle.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                TranslationFeedbackActivity.this.finish();
            }
        });

        ((TextView) findViewById(R.id.error_type_grammar)).setOnClickListener(view -> onGrammarClicked(view));
        ((TextView) findViewById(R.id.error_type_wording)).setOnClickListener(view -> onWordingClicked(view));
        ((TextView) findViewById(R.id.error_type_quality)).setOnClickListener(view -> onQualityClicked(view));
        ((TextView) findViewById(R.id.error_type_other)).setOnClickListener(view -> onOtherClicked(view));
        ((TextView) findViewById(R.id.submit)).setOnClickListener(view -> submitFeedback(view));

        ((EditText) findViewById(R.id.feedback_edittext)).setText(translatedText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup closes the screen instead of leaving it half built.
        try {
            setContentView(R.layout.activity_translation_feedback);
            StatusBarUtil.setDefaultStatusBar(this);
            getWindow().setBackgroundDrawableResource(R.color.white);
            // The extras read here are "source", "transType" and "translation"; they must be set
            // before initView copies the translation into the suggestion box.
            sourceText = getIntent().getStringExtra("source");
            transType = getIntent().getStringExtra("transType");
            translatedText = getIntent().getStringExtra("translation");

            initView();
        } catch (Exception e) {
            finish();
        }
    }
}
