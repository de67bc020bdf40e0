/*
 * A screen that shows the text from the "text" extra in an editable field. On the done button it
 * sends the edited text for translation, using source and target languages taken from the
 * "trans_Type" extra. When a non-empty translation comes back, it returns the original text and
 * the translation as a RESULT_OK result and finishes; otherwise it shows a toast and stays open.
 * The back button finishes with no result set. Views are found lazily on first use, so they must
 * only be read after setContentView in onCreate. The network callback hands all UI work to
 * runOnUiThread.
 */
package com.evvabex.activity.ocr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class OCREditActivity extends BaseActivity {
    public static final int $stable = 8;
    /**
     * Each Lazy runs its findViewById once, on first access, and caches the outcome. If it were
     * read before setContentView, the lookup would return null and the getter's null check would
     * throw.
     */
    private final Lazy contentEdit$delegate;
    private final Lazy pictureTransLayout$delegate;
    private final Lazy backButton$delegate;
    private final Lazy doneButton$delegate;
    private final Lazy instanceHolder$delegate;
    /**
     * Holds a value such as "xx2yy", which updatesTranslation splits on "2" into a source and a
     * target language. It starts empty until onCreate reads the extra.
     */
    private String transType;

    /**
     * Only the lambdas are created here. No view lookup happens until a getter is first called.
     */
    public OCREditActivity() {
        OCREditActivity activity = this;
        this.contentEdit$delegate = LazyKt.lazy(() -> findContentEdit(activity));
        this.pictureTransLayout$delegate = LazyKt.lazy(() -> findPictureTransLayout(activity));
        this.backButton$delegate = LazyKt.lazy(() -> findBackButton(activity));
        this.doneButton$delegate = LazyKt.lazy(() -> findDoneButton(activity));
        // Resolves to this same activity, so getInstance hands the activity itself to the toast
        // helpers.
        this.instanceHolder$delegate = LazyKt.lazy(() -> provideInstance(activity));
        this.transType = "";
    }

    private static final EditText findContentEdit(OCREditActivity activity) {
        return (EditText) activity.findViewById(R.id.content_edit);
    }

    /**
     * Throws NullPointerException if the lookup found no view with the content_edit id.
     */
    private final EditText getContentEdit() {
        Object value = this.contentEdit$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (EditText) value;
    }

    private final ImageButton getBackButton() {
        Object value = this.backButton$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (ImageButton) value;
    }

    private final TextView getDoneButton() {
        Object value = this.doneButton$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    /**
     * Back records the click with Tracker and finishes without calling setResult, so the caller
     * receives Android's default canceled result.
     */
    private static final void initView$lambda$0(OCREditActivity activity, View view) {
        Tracker.onClick(view);
        activity.finish();
    }

    /**
     * Done records the click and starts a translation of whatever is currently in the edit field.
     */
    private static final void initView$lambda$1(OCREditActivity activity, View view) {
        Tracker.onClick(view);
        activity.updatesTranslation();
    }

    private static final OCREditActivity provideInstance(OCREditActivity activity) {
        return activity;
    }

    private static final LinearLayout findPictureTransLayout(OCREditActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.picture_trans_layout);
    }

    private static final ImageButton findBackButton(OCREditActivity activity) {
        return (ImageButton) activity.findViewById(R.id.titlebar_back);
    }

    private static final TextView findDoneButton(OCREditActivity activity) {
        return (TextView) activity.findViewById(R.id.titlebar_done);
    }

    /**
     * Must run after setContentView, because it triggers the lazy view lookups. A null "text"
     * extra leaves the field empty, since TextView treats null text as empty.
     */
    private final void initView() {
        getContentEdit().setText(getIntent().getStringExtra("text"));
        OCREditActivity activity = this;
        getBackButton().setOnClickListener(view -> initView$lambda$0(activity, view));
        getDoneButton().setOnClickListener(view -> initView$lambda$1(activity, view));
    }

    public final OCREditActivity getInstance() {
        return (OCREditActivity) this.instanceHolder$delegate.getValue();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // The layout is set first so the lazy view lookups that follow can find their views.
            setContentView((int) R.layout.activity_ocr_edittext);
            getWindow().setBackgroundDrawableResource(R.color.black_background);
            StatusBarUtil.setTranslucentStatusBar(this);
            String stringExtra = getIntent().getStringExtra("trans_Type");
            // A missing "trans_Type" extra makes this throw, and the empty catch then ends
            // onCreate before initView runs, so neither button gets a listener.
            Intrinsics.checkNotNull(stringExtra);
            this.transType = stringExtra;
            initView();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a request object with mode "normal" plus source_lang and target_lang, then hands the
     * edited text and that object to Translator. Any exception raised while building the request
     * is only logged.
     */
    public final void updatesTranslation() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("mode", "normal");
            // the translation type has the form <source>2<target>
            List langs = StringsKt.split(this.transType, new String[]{"2"}, false, 0);
            // The split uses limit 0, so it splits on every "2". For "xx2yy" it gives ["xx",
            // "yy"], and only the first two parts are used. A value with no "2" yields a single
            // element, so get(1) throws and the outer catch logs it without showing anything to
            // the user.
            jSONObject.put("source_lang", langs.get(0));
            jSONObject.put("target_lang", langs.get(1));
            Translator.getInstance().translate(getContentEdit().getText().toString(), jSONObject, new Callback() {

                // Runs on the UI thread and shows the network-error toast; no result is set and
                // the screen stays open.
                private static final void onResponse$lambda$3$lambda$1(OCREditActivity activity) {
                    ToastUtils.showNetError(activity.getInstance());
                }

                // Runs on the UI thread. The original text is read from the edit field now, at
                // response time, so edits made while the request was pending are included. An
                // empty result shows the translate_failure toast instead.
                private static final void onResponse$lambda$3$lambda$2(ObjectRef result, OCREditActivity activity) {
                    if (!TextUtils.isEmpty((CharSequence) result.element)) {
                        Intent intent = new Intent();
                        intent.putExtra("original_text", activity.getContentEdit().getText().toString());
                        intent.putExtra("trans", (String) result.element);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                        return;
                    }
                    ToastUtils.showLongToastRes(activity.getInstance(), R.string.translate_failure);
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(e, "e");
                    OCREditActivity activity = OCREditActivity.this;
                    activity.runOnUiThread(() -> onResponse$lambda$3$lambda$1(activity));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(response, "response");
                    // ObjectRef lets the UI-thread lambda read the result built here. It starts as
                    // "", so a null body, malformed JSON or a missing "target" all end in the
                    // failure toast.
                    ObjectRef result = new ObjectRef();
                    result.element = "";
                    try {
                        ResponseBody body = response.body();
                        Intrinsics.checkNotNull(body);
                        String bodyText = body.string();
                        JSONObject responseJson = new JSONObject(bodyText);
                        // "target" is either one string or an array of lines
                        if (responseJson.get("target") instanceof JSONArray) {
                            JSONArray targetArray = responseJson.getJSONArray("target");
                            int length = targetArray.length();
                            // Joins the array elements with a newline placed only before each
                            // element after the first. For example, ["a", "b"] becomes "a\nb". An
                            // empty array leaves "", which counts as a failure.
                            for (int i = 0; i < length; i++) {
                                if (i != 0) {
                                    result.element = (String) result.element + "\n";
                                }
                                result.element = (String) result.element + targetArray.getString(i);
                            }
                        } else {
                            String target = responseJson.getString("target");
                            Intrinsics.checkNotNullExpressionValue(target, "getString(...)");
                            result.element = target;
                        }
                    } catch (Exception e) {
                    }
                    OCREditActivity activity = OCREditActivity.this;
                    // Whatever happened while parsing, the outcome is always passed to the UI
                    // thread, and the lambda there chooses between returning a result and showing
                    // the failure toast.
                    activity.runOnUiThread(() -> onResponse$lambda$3$lambda$2(result, activity));
                }
            });
        } catch (Exception e) {
            // Only logs the error; the user sees no toast, and the screen stays open.
            Logger.d("OCREditActivity", e.toString());
        }
    }
}
