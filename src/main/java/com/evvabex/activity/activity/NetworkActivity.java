/*
 * Lets the user pick between two translation server lines, shows each line's measured response
 * time, and toggles two auto-selection settings. onCreate saves the current interpreter base,
 * wires the views in initView, starts a speed test in measureSpeeds, and registers a UrlManager
 * listener so that background speed tests update the labels and the check mark. selectedView
 * tracks the one visible check mark, and both taps and listener results move it. On leaving,
 * finishActivity drops the listener and sets RESULT_OK only when the interpreter base differs from
 * the one saved at start.
 */
package com.evvabex.activity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.popupwindow.FeedbackDialog;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.CacheCleaner;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.DrawableTextView;

import java.io.IOException;

import app.core.AppInitializer;
import app.network.ApiClient;
import app.network.ApiUrls;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkActivity extends BaseActivity {

    private final Lazy netLabel;
    private final Lazy line1Label;
    private final Lazy line1Check;
    private final Lazy line1Speed;
    private final Lazy line2Label;
    private final Lazy line2Check;
    private final Lazy line2Speed;
    private final Lazy changeLabel;
    private final Lazy changeSwitch;
    private final Lazy settingLabel;
    private final Lazy startNetLabel;
    private final Lazy startNetSwitch;
    private final Lazy titleBar;
    private final Lazy feedbackButton;

    /**
     * Each lazy runs findViewById on its first getValue, so no getter below may be reached before
     * setContentView in onCreate.
     */
    public NetworkActivity() {
        NetworkActivity owner = this;
        netLabel = LazyKt.lazy(() -> owner.findViewById(R.id.net));
        line1Label = LazyKt.lazy(() -> owner.findViewById(R.id.net1));
        line1Check = LazyKt.lazy(() -> owner.findViewById(R.id.net1_check));
        line1Speed = LazyKt.lazy(() -> owner.findViewById(R.id.net1_speed));
        line2Label = LazyKt.lazy(() -> owner.findViewById(R.id.net2));
        line2Check = LazyKt.lazy(() -> owner.findViewById(R.id.net2_check));
        line2Speed = LazyKt.lazy(() -> owner.findViewById(R.id.net2_speed));
        changeLabel = LazyKt.lazy(() -> owner.findViewById(R.id.net_change));
        changeSwitch = LazyKt.lazy(() -> owner.findViewById(R.id.net_change_switch));
        settingLabel = LazyKt.lazy(() -> owner.findViewById(R.id.setting));
        startNetLabel = LazyKt.lazy(() -> owner.findViewById(R.id.start_net));
        startNetSwitch = LazyKt.lazy(() -> owner.findViewById(R.id.start_net_switch));
        titleBar = LazyKt.lazy(() -> owner.findViewById(R.id.title_bar));
        feedbackButton = LazyKt.lazy(() -> owner.findViewById(R.id.txc_feedback));
    }

    private View selectedView;

    /**
     * Interpreter base captured in onCreate; finishActivity compares the current base against it
     * to decide whether to report a change.
     */
    private String savedBase = "";

    /**
     * Hides the previous check, shows the given one and records it. Returns false when the view is
     * already selected, so tapping the current line does not set the domain type or log a
     * duplicate event.
     */
    private boolean selectView(View view) {
        if (!Intrinsics.areEqual(selectedView, view)) {
            if (selectedView != null) {
                selectedView.setVisibility(View.GONE);
            }
            view.setVisibility(View.VISIBLE);
            selectedView = view;
            return true;
        }
        return false;
    }

    /**
     * Buckets a latency in milliseconds. Up to 200 shows the number on the good background, 201 to
     * 5000 on the slow background, and anything above shows the timeout text. For example, 350
     * shows "350ms" on the slow background.
     */
    private void showSpeed(TextView speed, long ms) {
        if (ms <= 200) {
            speed.setText(ms + "ms");
            speed.setBackgroundResource(R.drawable.net_speed_bg_good);
        } else if (ms <= 5000) {
            speed.setText(ms + "ms");
            speed.setBackgroundResource(R.drawable.net_speed_bg_slow);
        } else {
            speed.setText(R.string.timeout);
            speed.setBackgroundResource(R.drawable.net_speed_bg_out);
        }
    }

    /**
     * Each getter unwraps its lazy view; the null check fails at once if the id is absent from the
     * layout.
     */
    private TextView getLine1Label() {
        Object value = line1Label.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    private ImageView getLine1Check() {
        Object value = line1Check.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (ImageView) value;
    }

    private TextView getLine1Speed() {
        Object value = line1Speed.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    private TextView getLine2Label() {
        Object value = line2Label.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    private ImageView getLine2Check() {
        Object value = line2Check.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (ImageView) value;
    }

    private TextView getLine2Speed() {
        Object value = line2Speed.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    private AppCompatCheckBox getChangeSwitch() {
        Object value = changeSwitch.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (AppCompatCheckBox) value;
    }

    private AppCompatCheckBox getStartNetSwitch() {
        Object value = startNetSwitch.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (AppCompatCheckBox) value;
    }

    private CommonToolbar getTitleBar() {
        Object value = titleBar.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (CommonToolbar) value;
    }

    private DrawableTextView getFeedbackButton() {
        Object value = feedbackButton.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (DrawableTextView) value;
    }

    /**
     * Shared by the back key and the toolbar's left button. The listener is cleared first so
     * UrlManager stops posting updates to a closing screen; a result is set only when the selected
     * base changed during the visit.
     */
    private void finishActivity() {
        UrlManager.Companion.getInstance().setSpeedListener(null);
        if (!TextUtils.equals(savedBase, UrlManager.Companion.getInstance().getInterpreterBase())) {
            setResult(RESULT_OK);
        }

        this.finish();
    }

    private void initView() {
        // Shows the check for whichever line matches the current base. If neither matches, no
        // check is shown and selectedView stays null until the first tap or speed result.
        if (TextUtils.equals(UrlManager.Companion.getInstance().getInterpreterBase(), ApiUrls.lingoCloudUrl)) {
            getLine2Check().setVisibility(View.VISIBLE);
            selectedView = getLine2Check();
        } else if (TextUtils.equals(UrlManager.Companion.getInstance().getInterpreterBase(), ApiUrls.apiBaseUrl)) {
            getLine1Check().setVisibility(View.VISIBLE);
            selectedView = getLine1Check();
        }

        NetworkActivity owner = this;
        getLine1Label().setOnClickListener(view -> {
            Tracker.onClick(view);
            if (selectView(getLine1Check())) {
                UrlManager.Companion.getInstance().setDomainType(0);
                DataTrackingUtil.trackEvent("select_network_line", "line",
                        "line_1_interpreter_cyapi");
            }
        });

        getLine2Label().setOnClickListener(view -> {
            Tracker.onClick(view);
            if (selectView(getLine2Check())) {
                UrlManager.Companion.getInstance().setDomainType(1);
                DataTrackingUtil.trackEvent("select_network_line", "line",
                        "line_2_lingcloud_caiyunapp");
            }
        });

        getFeedbackButton().setOnClickListener(view -> {
            Tracker.onClick(view);
            // The ref lets the dialog's button callbacks reach the dialog returned by the same
            // call that registers them.
            Ref.ObjectRef<Dialog> holder = new Ref.ObjectRef<>();
            holder.element = FeedbackDialog.Companion.createFeedbackDialog(owner, null,
                    null, new FeedbackDialog.DialogActionListener() {
                        @Override
                        public void onNegativeClick() {
                            if (holder.element != null) {
                                ((AlertDialog) holder.element).dismiss();
                            }
                        }

                        @Override
                        public void onPositiveClick() {
                            // The positive button dismisses the dialog, opens customer service,
                            // and then runs the session reset.
                            if (holder.element != null) {
                                ((AlertDialog) holder.element).dismiss();
                                AppUtils.openWechatCustomerService(owner);
                                CacheCleaner.sessionResetter.reset();
                            }
                        }
                    });
            // The window exists once the dialog is created; its background is made transparent
            // before show.
            Window w = ((AlertDialog) holder.element).getWindow();
            Intrinsics.checkNotNull(w);
            w.setBackgroundDrawableResource(R.color.transparant);
            ((AlertDialog) holder.element).show();
        });
        getTitleBar().setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                super.onLeftClick(v);
                finishActivity();
            }

            @Override
            public void onRightClick(View v) {
                super.onRightClick(v);
                // The right toolbar button reruns the speed test on both lines.
                measureSpeeds();
            }
        });

        // The switches start from the static flags in AppInitializer. Each click copies the new
        // checked state into the flag and saves it under its preference key, so the flag and the
        // stored value stay equal.
        getStartNetSwitch().setChecked(AppInitializer.netAutoChoiceStart);
        getChangeSwitch().setChecked(AppInitializer.netAutoChoiceChange);

        getStartNetSwitch().setOnClickListener(view -> {
            Tracker.onClick(view);
            AppInitializer.netAutoChoiceStart = getStartNetSwitch().isChecked();
            PreferenceHelper.put(owner, "net_auto_choice_start",
                    AppInitializer.netAutoChoiceStart);
        });

        getChangeSwitch().setOnClickListener(view -> {
            Tracker.onClick(view);
            AppInitializer.netAutoChoiceChange = getChangeSwitch().isChecked();
            PreferenceHelper.put(owner, "net_auto_choice_change",
                    AppInitializer.netAutoChoiceChange);
        });
    }

    // Sends a test translation to both lines and shows each line's response time.
    private void measureSpeeds() {
        // Both labels enter the measuring state before the requests go out, so earlier results are
        // not left showing while the test runs.
        getLine1Speed().setText(R.string.measuring_speed);
        getLine1Speed().setBackgroundResource(R.drawable.net_speed_bg_ping);
        getLine2Speed().setText(R.string.measuring_speed);
        getLine2Speed().setBackgroundResource(R.drawable.net_speed_bg_ping);
        // One body is built and sent to both lines; request_id joins the device id and the current
        // time in milliseconds.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trans_type", "en2zh");
            jsonObject.put("source", "net speed");
            jsonObject.put("replaced", "true");
            jsonObject.put("cached", "true");
            String deviceId = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext());
            jsonObject.put("device_id", deviceId);
            jsonObject.put("request_id", deviceId + "_" + System.currentTimeMillis());
            jsonObject.put("dict", false);
            jsonObject.put("media", AppConstant.MEDIA_TEXT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String interpreterBase1 = ApiUrls.apiBaseUrl;
        Call postCall1 = ApiClient.getInstance()
                .postJsonWithTimeout(interpreterBase1 + "/v1/translator",
                        jsonObject, 5000L);
        Intrinsics.checkNotNullExpressionValue(postCall1, "postCall(...)");
        Ref.LongRef start1 = new Ref.LongRef();
        start1.element = System.currentTimeMillis();
        postCall1.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(e, "e");
                // OkHttp callbacks run off the main thread, so every view update goes through
                // runOnUiThread.
                runOnUiThread(() -> {
                    getLine1Speed().setText(R.string.timeout);
                    getLine1Speed().setBackgroundResource(R.drawable.net_speed_bg_out);
                });
            }

            public void onResponse(Call call, Response response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                try {
                    // Cost is measured when onResponse runs, before the body is read, so body
                    // download time is not included.
                    long cost = System.currentTimeMillis() - start1.element;
                    ResponseBody body = response.body();
                    Intrinsics.checkNotNull(body);

                    String data = body.string();
                    // A time is shown only when the reply carries a non-empty target. A null body,
                    // non-JSON text or a missing target throws and shows timeout; an empty target
                    // leaves the label in the measuring state.
                    String target = new JSONObject(data).getString("target");
                    if (!TextUtils.isEmpty(target)) {
                        runOnUiThread(() -> showSpeed(getLine1Speed(), cost));
                    }

                } catch (Exception e) {
                    runOnUiThread(() -> {
                        getLine1Speed().setText(R.string.timeout);
                        getLine1Speed().setBackgroundResource(R.drawable.net_speed_bg_out);
                    });
                }

            }
        });

        String interpreterBase2 = ApiUrls.lingoCloudUrl;
        Call postCall2 = ApiClient.getInstance()
                .postJsonWithTimeout(interpreterBase2 + "/v1/translator",
                        jsonObject, 5000L);
        Intrinsics.checkNotNullExpressionValue(postCall2, "postCall(...)");
        Ref.LongRef start2 = new Ref.LongRef();
        start2.element = System.currentTimeMillis();
        postCall2.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(e, "e");
                runOnUiThread(() -> {
                    getLine2Speed().setText(R.string.timeout);
                    getLine2Speed().setBackgroundResource(R.drawable.net_speed_bg_out);
                });
            }

            public void onResponse(Call call, Response response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                try {
                    long cost = System.currentTimeMillis() - start2.element;
                    ResponseBody body = response.body();
                    Intrinsics.checkNotNull(body);

                    String data = body.string();
                    String target = new JSONObject(data).getString("target");
                    if (!TextUtils.isEmpty(target)) {
                        runOnUiThread(() -> showSpeed(getLine2Speed(), cost));
                    }

                } catch (Exception e) {
                    runOnUiThread(() -> {
                        getLine2Speed().setText(R.string.timeout);
                        getLine2Speed().setBackgroundResource(R.drawable.net_speed_bg_out);
                    });
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // finishActivity already calls finish; super then runs the default back handling.
        finishActivity();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setDefaultNavigationBar(this);
        setContentView(R.layout.activity_network);
        // Any exception from these steps is caught and dropped, so the steps after a throwing one
        // are skipped without ending the screen.
        try {
            // Saved before any tap or speed result can change the base, so finishActivity compares
            // against the starting value.
            savedBase = UrlManager.Companion.getInstance().getInterpreterBase();
            initView();
            measureSpeeds();
            // Receives speed tests run inside UrlManager. A start resets both labels to measuring;
            // a result moves the check to the chosen base and shows both times.
            UrlManager.Companion.getInstance().setSpeedListener(
                    new UrlManager.SpeedListener() {
                        @Override
                        public void onSpeedTestStarted() {
                            runOnUiThread(() -> {
                                getLine1Speed().setText(R.string.measuring_speed);
                                getLine1Speed().setBackgroundResource(R.drawable.net_speed_bg_ping);
                                getLine2Speed().setText(R.string.measuring_speed);
                                getLine2Speed().setBackgroundResource(R.drawable.net_speed_bg_ping);
                            });
                        }

                        @Override
                        public void onSpeedResult(String interpreter_base,
                                                  long base1_speed, long base2_speed) {
                            Intrinsics.checkNotNullParameter(interpreter_base, "interpreter_base");
                            runOnUiThread(() -> {
                                if (TextUtils.equals(interpreter_base, ApiUrls.lingoCloudUrl)) {
                                    getLine1Check().setVisibility(View.GONE);
                                    getLine2Check().setVisibility(View.VISIBLE);
                                    selectedView = getLine2Check();
                                } else {
                                    getLine2Check().setVisibility(View.GONE);
                                    getLine1Check().setVisibility(View.VISIBLE);
                                    selectedView = getLine1Check();
                                }
                                showSpeed(getLine1Speed(), base1_speed);
                                showSpeed(getLine2Speed(), base2_speed);
                            });
                        }
                    });
        } catch (Exception ignored) {
        }
    }
}
