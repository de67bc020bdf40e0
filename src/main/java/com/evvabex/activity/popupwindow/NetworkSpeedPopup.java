/*
 * Shows a full-screen popup where the user picks between two translator network lines, sees each
 * line's measured delay, and sees results of automatic line selection. The constructor inflates
 * the layout and saves the current interpreter base. It then wires every control through
 * initSelection, starts both timing requests with measureSpeeds, and registers a UrlManager speed
 * listener before showing the window. Network and UrlManager callbacks are posted onto contentView
 * so their view updates run on the UI thread. On dismiss, the speed listener is cleared, data tied
 * to the line is reloaded if the base changed, and the caller is told the outcome through
 * onPopupClosed.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import app.core.AppInitializer;
import app.network.ApiClient;
import app.network.ApiUrls;
import app.network.UserLoader;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

//网络线路选择与测速

public final class NetworkSpeedPopup {
    private final Activity activity;
    private final OnPopupClosedListener listener;
    private final String title;
    private final boolean showBack;
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Interpreter base captured when the popup opens; the dismiss listener compares it with the
     * current base to decide whether line-dependent data must be reloaded. It starts non-null so
     * that comparison never sees null even if reading the base throws.
     */
    private String savedBase;
    /**
     * Set only by the close button; the dismiss listener passes its negation, so the close button
     * reports false while the back button or an outside touch reports true.
     */
    private boolean networkChanged;
    /**
     * The check-mark view currently shown; selectCheck hides it before showing a new one, and
     * applyNetworkResult reassigns it so manual clicks and automatic results agree on which mark
     * is current.
     */
    private View selectedCheck;

    /**
     * Invoked from the dismiss listener after any reload work has been started.
     */
    public interface OnPopupClosedListener { void onPopupClosed(boolean shouldRestart); }

    /**
     * Builds and shows the popup at once; title is only forwarded to the feedback dialog, and
     * showBack chooses between showing the back button and setting a background on pop_layout.
     */
    public NetworkSpeedPopup(Activity activity, boolean showBack, OnPopupClosedListener listener, String title) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.activity = activity;
        this.showBack = showBack;
        this.listener = listener;
        this.title = title;
        savedBase = "";

        View inflated = LayoutInflater.from(activity).inflate(R.layout.set_network_window, null);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(...)");
        contentView = inflated;
        // Covers the whole window; outside touches can dismiss it, which runs the dismiss listener
        // set in initSelection.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        // If any step here throws, the remaining steps are skipped and the window is not shown.
        try {
            UrlManager holder = UrlManager.getInstance();
            String interpreter_base = holder.getInterpreterBase();
            Intrinsics.checkNotNullExpressionValue(interpreter_base, "<get-interpreter_base>(...)");
            savedBase = interpreter_base;
            // initSelection marks the line matching the base just saved; measureSpeeds then resets
            // both labels to the measuring state and starts both requests.
            initSelection();
            measureSpeeds();
            // UrlManager reports automatic speed tests through this listener; each callback is
            // posted onto contentView so its view work runs on the UI thread. The dismiss listener
            // clears this registration.
            holder.setSpeedListener(new UrlManager.SpeedListener() {
                @Override
                public void onSpeedTestStarted() {
                    // A speed test started by UrlManager resets both labels to the measuring
                    // state.
                    contentView.post(() -> showMeasuringSpeeds());
                }
                @Override
                public void onSpeedResult(String interpreter_base, long api_cost, long lingo_cloud_cost) {
                    // The result carries the chosen base plus the measured cost of each line.
                    Intrinsics.checkNotNullParameter(interpreter_base, "interpreter_base");
                    contentView.post(() -> applyNetworkResult(interpreter_base, NetworkSpeedPopup.this, api_cost, lingo_cloud_cost));
                }
            });
            // Centred over the activity's decor view; with match-parent size it fills the window.
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception ignored) {
        }
    }

    public final Activity getActivity() { return activity; }

    // 自动选线结果：切换选中的线路并显示两条线路的延迟
    private static void applyNetworkResult(String interpreter_base, NetworkSpeedPopup popup, long api_cost, long lingo_cloud_cost) {
        if (TextUtils.equals(interpreter_base, ApiUrls.lingoCloudUrl)) {
            ((ImageView) popup.contentView.findViewById(R.id.net1_check)).setVisibility(View.GONE);
            ((ImageView) popup.contentView.findViewById(R.id.net2_check)).setVisibility(View.VISIBLE);
            ((TextView) popup.contentView.findViewById(R.id.net2)).setTextColor(popup.getActivity().getColor(R.color.web_text_normally));
            ((TextView) popup.contentView.findViewById(R.id.net1)).setTextColor(popup.getActivity().getColor(R.color.web_txc_feedback));
            popup.selectedCheck = popup.contentView.findViewById(R.id.net2_check);
        } else {
            ((ImageView) popup.contentView.findViewById(R.id.net2_check)).setVisibility(View.GONE);
            ((ImageView) popup.contentView.findViewById(R.id.net1_check)).setVisibility(View.VISIBLE);
            ((TextView) popup.contentView.findViewById(R.id.net1)).setTextColor(popup.getActivity().getColor(R.color.web_text_normally));
            ((TextView) popup.contentView.findViewById(R.id.net2)).setTextColor(popup.getActivity().getColor(R.color.web_txc_feedback));
            popup.selectedCheck = popup.contentView.findViewById(R.id.net1_check);
        }
        // Both costs go through showSpeedText, so for example an api_cost of 150 shows "150ms" on
        // the good background.
        View net1Speed = popup.contentView.findViewById(R.id.net1_speed);
        Intrinsics.checkNotNullExpressionValue(net1Speed, "findViewById(...)");
        popup.showSpeedText((TextView) net1Speed, api_cost);
        View net2Speed = popup.contentView.findViewById(R.id.net2_speed);
        Intrinsics.checkNotNullExpressionValue(net2Speed, "findViewById(...)");
        popup.showSpeedText((TextView) net2Speed, lingo_cloud_cost);
    }

    /**
     * Moves the check mark to check and returns true only when it was not already the selected
     * one; callers use this to skip recolouring, the domain type change and the tracking event on
     * a repeated tap.
     */
    private boolean selectCheck(View check) {
        if (!Intrinsics.areEqual(selectedCheck, check)) {
            View visibleV = selectedCheck;
            if (visibleV != null) visibleV.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
            selectedCheck = check;
            return true;
        }
        return false;
    }
    private void initSelection() {
        UrlManager holder = UrlManager.getInstance();
        if (TextUtils.equals(holder.getInterpreterBase(), ApiUrls.lingoCloudUrl)) {
            ((ImageView) contentView.findViewById(R.id.net2_check)).setVisibility(View.VISIBLE);
            selectedCheck = contentView.findViewById(R.id.net2_check);
            ((TextView) contentView.findViewById(R.id.net2)).setTextColor(activity.getColor(R.color.web_text_normally));
        } else if (TextUtils.equals(holder.getInterpreterBase(), ApiUrls.apiDevelopUrl)) {
            ((ImageView) contentView.findViewById(R.id.net_dev_check)).setVisibility(View.VISIBLE);
            selectedCheck = contentView.findViewById(R.id.net_dev_check);
        } else {
            ((TextView) contentView.findViewById(R.id.net1)).setTextColor(activity.getColor(R.color.web_text_normally));
            ((ImageView) contentView.findViewById(R.id.net1_check)).setVisibility(View.VISIBLE);
            selectedCheck = contentView.findViewById(R.id.net1_check);
        }
        ((TextView) contentView.findViewById(R.id.net1)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            View target = contentView.findViewById(R.id.net1_check);
            Intrinsics.checkNotNullExpressionValue(target, "findViewById(...)");
            // Only a real change of selection recolours the labels, sets domain type 0 and records
            // the tracking event.
            if (selectCheck(target)) {
                ((TextView) contentView.findViewById(R.id.net1)).setTextColor(activity.getColor(R.color.web_text_normally));
                ((TextView) contentView.findViewById(R.id.net2)).setTextColor(activity.getColor(R.color.web_txc_feedback));
                UrlManager.getInstance().setDomainType(0);
                DataTrackingUtil.trackEvent("select_network_line", "line", "line_1_interpreter_cyapi");
            }
        });
        ((TextView) contentView.findViewById(R.id.net2)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            View target = contentView.findViewById(R.id.net2_check);
            Intrinsics.checkNotNullExpressionValue(target, "findViewById(...)");
            if (selectCheck(target)) {
                ((TextView) contentView.findViewById(R.id.net2)).setTextColor(activity.getColor(R.color.web_text_normally));
                ((TextView) contentView.findViewById(R.id.net1)).setTextColor(activity.getColor(R.color.web_txc_feedback));
                UrlManager.getInstance().setDomainType(1);
                DataTrackingUtil.trackEvent("select_network_line", "line", "line_2_lingcloud_caiyunapp");
            }
        });
        ((DrawableTextView) contentView.findViewById(R.id.txc_feedback)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            // The callback is built before the dialog exists, so the dialog is passed through this
            // holder and filled in right after creation; DialogCallback reads it when a button is
            // clicked.
            Ref.ObjectRef<Dialog> dialogHolder = new Ref.ObjectRef<>();
            Dialog dialog = FeedbackDialog.showFeedbackDialog(activity, null, title, new DialogCallback(dialogHolder, NetworkSpeedPopup.this));
            dialogHolder.element = dialog;
            Window win = dialog.getWindow();
            // The dialog must have a window here; checkNotNull throws otherwise, before the
            // transparent background is applied and the dialog is shown.
            Intrinsics.checkNotNull(win);
            win.setBackgroundDrawableResource(R.color.transparant);
            ((AlertDialog) dialogHolder.element).show();
        });
        ((ImageView) contentView.findViewById(R.id.close)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            // Only this path sets the flag, so the caller receives false from onPopupClosed for
            // the close button and true for every other dismissal.
            networkChanged = true;
            popupWindow.dismiss();
        });
        if (showBack) {
            ((ImageButton) contentView.findViewById(R.id.back_bt)).setVisibility(View.VISIBLE);
            ((ImageButton) contentView.findViewById(R.id.back_bt)).setOnClickListener((View v) -> {
                Tracker.onClick(v);
                // Dismisses without touching networkChanged, so the caller receives true.
                popupWindow.dismiss();
            });
        } else {
            ((FrameLayout) contentView.findViewById(R.id.pop_layout)).setBackgroundResource(R.color.popupwindow_background);
        }
        ((ImageView) contentView.findViewById(R.id.net_refresh)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            // Re-runs both requests, first resetting the labels to the measuring state.
            measureSpeeds();
        });
        ((AppCompatCheckBox) contentView.findViewById(R.id.start_net_switch)).setChecked(AppInitializer.netAutoChoiceStart);
        ((AppCompatCheckBox) contentView.findViewById(R.id.net_change_switch)).setChecked(AppInitializer.netAutoChoiceChange);
        ((AppCompatCheckBox) contentView.findViewById(R.id.start_net_switch)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            // The checkbox has already toggled when the click arrives, so its new state is copied
            // into the global flag and persisted to preferences.
            AppInitializer.netAutoChoiceStart = ((AppCompatCheckBox) contentView.findViewById(R.id.start_net_switch)).isChecked();
            PreferenceHelper.putBoolean(activity, "net_auto_choice_start", AppInitializer.netAutoChoiceStart);
        });
        ((AppCompatCheckBox) contentView.findViewById(R.id.net_change_switch)).setOnClickListener((View v) -> {
            Tracker.onClick(v);
            AppInitializer.netAutoChoiceChange = ((AppCompatCheckBox) contentView.findViewById(R.id.net_change_switch)).isChecked();
            PreferenceHelper.putBoolean(activity, "net_auto_choice_change", AppInitializer.netAutoChoiceChange);
        });
        // 关闭时若线路已切换，重新加载依赖线路的数据
        popupWindow.setOnDismissListener(() -> {
            UrlManager urlManager = UrlManager.getInstance();
            // Unregistering first stops later automatic results from posting into a dismissed
            // view.
            urlManager.setSpeedListener(null);
            // A changed base means data fetched from the old line may be stale: glossaries are
            // reloaded, user info is reloaded on a background thread when a user id is known, and
            // VIP products are reloaded with no callback.
            if (!TextUtils.equals(savedBase, urlManager.getInterpreterBase())) {
                GlossaryManager.Companion.getInstance().loadGlossaries();
                String uid = UserManager.getInstance().resolveUserId(activity);
                if (!TextUtils.isEmpty(uid)) {
                    new Thread(() -> applyBaseUrl(NetworkSpeedPopup.this, uid)).start();
                }
                UserLoader.loadVipProductsForCurrentUser(null);
            }
            // Runs on every dismissal, whether or not the base changed.
            listener.onPopupClosed(!networkChanged);
        });
    }
    /**
     * Runs on the plain Thread started by the dismiss listener, keeping loadUserInfo off the UI
     * thread.
     */
    private static void applyBaseUrl(NetworkSpeedPopup popup, String uid) {
        UserLoader.loadUserInfo(popup.activity, uid, "", false);
    }
    /**
     * Puts both speed labels into the pending state; called before each measurement and when
     * UrlManager reports a test start.
     */
    private void showMeasuringSpeeds() {
        ((TextView) contentView.findViewById(R.id.net1_speed)).setText(R.string.measuring_speed);
        ((TextView) contentView.findViewById(R.id.net1_speed)).setBackgroundResource(R.drawable.net_speed_bg_ping);
        ((TextView) contentView.findViewById(R.id.net2_speed)).setText(R.string.measuring_speed);
        ((TextView) contentView.findViewById(R.id.net2_speed)).setBackgroundResource(R.drawable.net_speed_bg_ping);
    }
    /**
     * Times the same translation request against both lines in parallel. Each delay runs from just
     * before enqueue to the response callback and is taken before the body is read, so body
     * download time is not counted.
     */
    private void measureSpeeds() {
        showMeasuringSpeeds();
        // One body is shared by both requests, so both lines are timed on identical input; if a
        // put throws, the partly filled body is still sent.
        JSONObject body = new JSONObject();
        try {
            body.put("trans_type", "en2zh");
            body.put("source", "net speed");
            body.put("replaced", "true");
            body.put("cached", "true");
            String deviceId = SdkUtil.getDeviceId(EvvaBex.getInstance().getContext());
            body.put("device_id", deviceId);
            // Joins the device id and the current time in milliseconds so each run gets a new id;
            // both calls share it.
            body.put("request_id", deviceId + "_" + System.currentTimeMillis());
            body.put("dict", false);
            body.put("media", AppConstant.MEDIA_TEXT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url1 = ApiUrls.apiBaseUrl + "/v1/translator";
        // 5000 is handed to the client as the timeout for this call; a failure, timeout or not,
        // arrives through onFailure.
        Call call1 = ApiClient.getInstance().postJsonWithTimeout(url1, body, 5000L);
        Intrinsics.checkNotNullExpressionValue(call1, "postCall(...)");
        Ref.LongRef startTime1 = new Ref.LongRef();
        startTime1.element = System.currentTimeMillis();
        call1.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(e, "e");
                contentView.post(() -> showNet1Timeout(NetworkSpeedPopup.this));
            }
            @Override
            public void onResponse(Call call, Response response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                try {
                    // Taken as soon as the response arrives, before the body is read.
                    long delay = System.currentTimeMillis() - startTime1.element;
                    ResponseBody responseBody = response.body();
                    Intrinsics.checkNotNull(responseBody);
                    String bodyText = responseBody.string();
                    JSONObject reply = new JSONObject(bodyText);
                    // A reply counts as a success only with a non-empty target; an empty target
                    // posts nothing and leaves the measuring text, while a missing key or
                    // unparsable body throws into the catch and shows the timeout state.
                    if (!TextUtils.isEmpty(reply.getString("target"))) {
                        contentView.post(() -> showNet1Speed(NetworkSpeedPopup.this, delay));
                    }
                } catch (Exception e) {
                    contentView.post(() -> showNet1Failure(NetworkSpeedPopup.this));
                }
            }
        });
        // Second line, timed the same way but updating net2_speed.
        String url2 = ApiUrls.lingoCloudUrl + "/v1/translator";
        Call call2 = ApiClient.getInstance().postJsonWithTimeout(url2, body, 5000L);
        Intrinsics.checkNotNullExpressionValue(call2, "postCall(...)");
        Ref.LongRef startTime2 = new Ref.LongRef();
        startTime2.element = System.currentTimeMillis();
        call2.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(e, "e");
                contentView.post(() -> showNet2Timeout(NetworkSpeedPopup.this));
            }
            @Override
            public void onResponse(Call call, Response response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                try {
                    long delay = System.currentTimeMillis() - startTime2.element;
                    ResponseBody responseBody = response.body();
                    Intrinsics.checkNotNull(responseBody);
                    String bodyText = responseBody.string();
                    JSONObject reply = new JSONObject(bodyText);
                    if (!TextUtils.isEmpty(reply.getString("target"))) {
                        contentView.post(() -> showNet2Speed(NetworkSpeedPopup.this, delay));
                    }
                } catch (Exception e) {
                    contentView.post(() -> showNet2Failure(NetworkSpeedPopup.this));
                }
            }
        });
    }
    /**
     * A network failure shows the timeout text on the out background.
     */
    private static void showNet1Timeout(NetworkSpeedPopup popup) {
        ((TextView) popup.contentView.findViewById(R.id.net1_speed)).setText(R.string.timeout);
        ((TextView) popup.contentView.findViewById(R.id.net1_speed)).setBackgroundResource(R.drawable.net_speed_bg_out);
    }
    private static void showNet1Speed(NetworkSpeedPopup popup, long delay) {
        View speedView = popup.contentView.findViewById(R.id.net1_speed);
        Intrinsics.checkNotNullExpressionValue(speedView, "findViewById(...)");
        popup.showSpeedText((TextView) speedView, delay);
    }
    /**
     * A reply that cannot be read or parsed shows the same state as a network failure.
     */
    private static void showNet1Failure(NetworkSpeedPopup popup) {
        ((TextView) popup.contentView.findViewById(R.id.net1_speed)).setText(R.string.timeout);
        ((TextView) popup.contentView.findViewById(R.id.net1_speed)).setBackgroundResource(R.drawable.net_speed_bg_out);
    }
    private static void showNet2Timeout(NetworkSpeedPopup popup) {
        ((TextView) popup.contentView.findViewById(R.id.net2_speed)).setText(R.string.timeout);
        ((TextView) popup.contentView.findViewById(R.id.net2_speed)).setBackgroundResource(R.drawable.net_speed_bg_out);
    }
    private static void showNet2Speed(NetworkSpeedPopup popup, long delay) {
        View speedView = popup.contentView.findViewById(R.id.net2_speed);
        Intrinsics.checkNotNullExpressionValue(speedView, "findViewById(...)");
        popup.showSpeedText((TextView) speedView, delay);
    }
    private static void showNet2Failure(NetworkSpeedPopup popup) {
        ((TextView) popup.contentView.findViewById(R.id.net2_speed)).setText(R.string.timeout);
        ((TextView) popup.contentView.findViewById(R.id.net2_speed)).setBackgroundResource(R.drawable.net_speed_bg_out);
    }
    /**
     * Buckets a delay in milliseconds: up to 200 is good, up to 5000 is slow, anything above shows
     * the timeout text. For example 150 gives "150ms" on the good background, 800 gives "800ms" on
     * the slow one, and 6000 gives the timeout text on the out background.
     */
    private void showSpeedText(TextView view, long cost) {
        if (cost <= 200) {
            view.setText(cost + "ms");
            view.setBackgroundResource(R.drawable.net_speed_bg_good);
        } else if (cost <= 5000) {
            view.setText(cost + "ms");
            view.setBackgroundResource(R.drawable.net_speed_bg_slow);
        } else {
            view.setText(R.string.timeout);
            view.setBackgroundResource(R.drawable.net_speed_bg_out);
        }
    }

    /**
     * Handles the two feedback dialog buttons; both dismiss the dialog, and the positive button
     * also calls AppUtils.openWechatCustomerService with the popup's activity.
     */
    public static final class DialogCallback implements FeedbackDialog.DialogActionListener {
        final Ref.ObjectRef<Dialog> holder;
        final NetworkSpeedPopup popup;

        DialogCallback(Ref.ObjectRef<Dialog> h, NetworkSpeedPopup p) {
            holder = h;
            popup = p;
        }

        @Override
        public void onPositiveClick() {
            // holder.element is filled right after the dialog is created; the null check skips
            // both actions if it is still unset.
            AlertDialog dlg = (AlertDialog) holder.element;
            if (dlg != null) {
                dlg.dismiss();
                AppUtils.openWechatCustomerService(popup.getActivity());
            }
        }
        @Override
        public void onNegativeClick() {
            // Only dismisses; no other action is taken.
            AlertDialog dlg = (AlertDialog) holder.element;
            if (dlg != null) {
                dlg.dismiss();
            }
        }
    }
}
