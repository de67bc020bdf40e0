/*
 * Shows recognised text from the "text" extra in an editable field and, on Done, sends the edited
 * lines to the translate endpoint, then returns the edited and translated text to the caller.
 * onCreate reads the "trans_Type" extra into transType and calls initView, which fills the field
 * and wires the back and Done buttons. updatesTranslation builds a JSON request and posts it
 * through ApiClient3. Its callback shows a loading indicator, shows a failure toast on error, and
 * on success joins the "target" lines, sets the result and finishes.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient3;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import kotlin.LazyKt;
import com.bytedance.applog.tracker.Tracker;
import kotlin.text.StringsKt;

public final class OCREditActivity extends BaseActivity {

    /**
     * Lazy holder that yields this activity; getInstance reads it, and the network callbacks pass
     * it as the context for loading and toast calls.
     */
    private final Lazy selfRef = LazyKt.lazy(new SelfProvider());

    /**
     * Translation type taken from the "trans_Type" extra. It stays empty unless onCreate gets that
     * far, and it is sent as "trans_type" in every request.
     */
    private String transType = "";

    // Lazily supplies this activity as the context for callbacks
    private final class SelfProvider extends Lambda implements Function0<OCREditActivity> {
        SelfProvider() {
            super(0);
        }

        @Override
        public final OCREditActivity invoke() {
            return OCREditActivity.this;
        }
    }

    private void initView() {

        EditText editText = findViewById(R.id.content_edit);

        // A missing "text" extra gives null, and TextView.setText treats null as empty text.
        editText.setText(getIntent().getStringExtra("text"));

        ((ImageButton) findViewById(R.id.titlebar_back)).setOnClickListener((view) -> onBackClick(this, view));

        ((TextView) findViewById(R.id.titlebar_done)).setOnClickListener((view) -> onDoneClick(this, view));

    }

    /**
     * Static handlers used by the button lambdas; each reports the click to the tracker before
     * acting.
     */
    private static final void onBackClick(OCREditActivity activity, View view) {
        Tracker.onClick(view);
        activity.finish();
    }

    /**
     * Done starts the network translation; the activity stays open until the success callback
     * finishes it.
     */
    private static final void onDoneClick(OCREditActivity activity, View view) {
        Tracker.onClick(view);
        activity.updatesTranslation();
    }

    public final OCREditActivity getInstance() {
        return (OCREditActivity)this.selfRef.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout, status bar and view setup share one try. If the "trans_Type" extra is absent,
        // checkNotNull throws, the catch stops setup there, and initView never runs.
        try {
            setContentView(R.layout.activity_ocr_edittext);

            getWindow().setBackgroundDrawableResource(R.color.black_background);

            StatusBarUtil.setTranslucentStatusBar(this);

            String extraTransType = getIntent().getStringExtra("trans_Type");
            Intrinsics.checkNotNull(extraTransType);
            transType = extraTransType;

            initView();
        } catch (Exception ignored) {

        }
    }

    /**
     * The request body carries the edited lines, the translation type, two string flags, the
     * device id and a request id.
     */
    public final void updatesTranslation() {
        JSONObject transObj = new JSONObject();

        JSONArray textList = new JSONArray();
        Editable text = ((EditText)findViewById(R.id.content_edit)).getText();
        // Splitting on newline with no limit keeps trailing empty parts, so "a\nb\n" yields "a",
        // "b" and "", and an empty field yields one empty string.
        for (String line : (List<String>) StringsKt.split(text, new String[]{"\n"}, false, 0)) {
            textList.put(line);
        }

        try {
            transObj.put("trans_type", this.transType);
            transObj.put("source", textList);
            transObj.put("replaced", "true");
            transObj.put("cached", "true");
            // The device id is read through the interpreter's context; request_id appends the
            // current millisecond time, giving ids of the form deviceId_millis.
            String deviceId = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext());
            transObj.put("device_id", deviceId);
            transObj.put("request_id", deviceId + "_" + System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // post returns at once and the outcome arrives through this callback; each override calls
        // its super method before its own handling.
        ApiClient3.post(UrlManager.Companion.getManager().getTranslateUrl(), transObj, new ApiClient3.ResultCallback() {
            @Override
            public void onStart() {
                super.onStart();
                ToastUtils.showLoading(OCREditActivity.this.getInstance());
            }

            @Override
            public void onError(String response) {
                super.onError(response);
                ToastUtils.showToast(OCREditActivity.this.getInstance(), R.string.translate_failure);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    super.onSuccess(response);
                    JSONArray textList;
                    if (response != null) {
                        // getJSONArray throws if "target" is absent. That JSONException is
                        // caught below and shown as a failure toast.
                        textList = response.getJSONArray("target");
                    } else {
                        textList = null;
                    }
                    // Each target entry is followed by a newline, so ["Hi", "There"] becomes
                    // "Hi\nThere\n".
                    StringBuilder transResult = new StringBuilder();
                    if (textList != null) {
                        int length = textList.length();
                        for (int i = 0; i < length; i++) {
                            transResult.append(textList.getString(i));
                            transResult.append("\n");
                        }

                        Intent result = new Intent();
                        // original_text is the field's current content, which may differ from the
                        // incoming "text" extra after editing.
                        result.putExtra("original_text",
                                ((EditText)OCREditActivity.this.findViewById(R.id.content_edit)).getText().toString());
                        result.putExtra("trans", transResult.toString());
                        // -1 is the value of Activity.RESULT_OK.
                        OCREditActivity.this.setResult(-1, result);
                        OCREditActivity.this.finish();
                    } else {
                        // A null response counts as a failure and leaves the screen open for
                        // another try.
                        ToastUtils.showToast(OCREditActivity.this.getInstance(), R.string.translate_failure);
                    }
                } catch (JSONException e) {
                    ToastUtils.showToast(OCREditActivity.this.getInstance(), R.string.translate_failure);
                }
            }

            // Rethrows the checked exception unchanged without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

}
