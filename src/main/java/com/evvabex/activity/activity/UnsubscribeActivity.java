/*
 * Runs the account deactivation screen. It shows the signed-in user's login channel, name or phone
 * number and registration date, then lets the user request an SMS code and submit it to delete the
 * account. Pressing the send button reads the phone number and starts the captcha. When the
 * captcha listener hands back a validate token, sendVerificationCode posts it, keeps the returned
 * verify_id and starts a 60-second countdown that locks the button. The delete button shows only
 * while both the phone and code fields hold text, and DeleteAccountCallback handles its result,
 * clearing the local session after a successful deactivation.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.popupwindow.SingleButtonCardWindow;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

import app.network.ApiClient;
import app.network.RawApiClient;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnsubscribeActivity extends BaseActivity {
    public static final int $stable = 8;

    /**
     * Each Lazy resolves its view with findViewById the first time its getter runs and then caches
     * it, so getters must not run before setContentView in onCreate or the cached result would be
     * null.
     */
    private final Lazy areaCodeInput$delegate;
    private final Lazy passwordInput$delegate;
    private final Lazy passwordClean$delegate;
    private final Lazy passwordLayout$delegate;

    /**
     * Country code without the "+", read from the area code field each time a code is sent and set
     * to "86" when that field is empty.
     */
    private String areaCode;

    private final Lazy phoneInput$delegate;
    private final Lazy phoneClean$delegate;
    private final Lazy phoneInputLayout$delegate;
    private final Lazy sendCodeButton$delegate;
    private final Lazy titleBar$delegate;
    private final Lazy unsubscribeButton$delegate;
    private final Lazy unsubscribeTips$delegate;
    private final Lazy userChannel$delegate;
    private final Lazy userInforLayout$delegate;
    private final Lazy userName$delegate;
    private final Lazy userTime$delegate;

    /**
     * Used both to configure the captcha in onCreate and as captcha_id in the send_code request
     * body.
     */
    private final String captchaId = "YOUR_CAPTCHA_ID";
    /**
     * Built in onCreate; if setup throws before the assignment it stays null, and the send button
     * then only performs the empty-phone check.
     */
    private Captcha captcha;
    /**
     * Token from the captcha's onValidate callback, sent as "validate" with the SMS request.
     */
    private String validate;
    /**
     * Written from the send_code response's verify_id, on the main thread through the handler.
     */
    private String verifyId;

    /**
     * Captured when the send button is clicked; the delete request uses this captured value, so
     * edits to the phone field after sending are not what gets submitted.
     */
    private String phoneNum;
    /**
     * Timer driving the current countdown; each sendVerificationCode call replaces it with a new
     * one.
     */
    private Timer timer;
    /**
     * Seconds left before the send button re-enables; decremented on the Timer thread and read on
     * the UI thread.
     */
    private int countdown;

    /**
     * Only registers the lazy view lookups; no view exists yet because the layout is set later in
     * onCreate.
     */
    public UnsubscribeActivity() {
        UnsubscribeActivity unsubscribeActivity = this;

        this.areaCodeInput$delegate = LazyKt.lazy(() -> findAreaCodeInput(unsubscribeActivity));
        this.passwordInput$delegate = LazyKt.lazy(() -> findPasswordInput(unsubscribeActivity));
        this.passwordClean$delegate = LazyKt.lazy(() -> findPasswordClean(unsubscribeActivity));
        this.passwordLayout$delegate = LazyKt.lazy(() -> findPasswordLayout(unsubscribeActivity));
        this.phoneInput$delegate = LazyKt.lazy(() -> findPhoneInput(unsubscribeActivity));
        this.phoneClean$delegate = LazyKt.lazy(() -> findPhoneClean(unsubscribeActivity));
        this.phoneInputLayout$delegate = LazyKt.lazy(() -> findPhoneInputLayout(unsubscribeActivity));
        this.sendCodeButton$delegate = LazyKt.lazy(() -> findSendCodeButton(unsubscribeActivity));
        this.titleBar$delegate = LazyKt.lazy(() -> findTitleBar(unsubscribeActivity));
        this.unsubscribeButton$delegate = LazyKt.lazy(() -> findUnsubscribeButton(unsubscribeActivity));
        this.unsubscribeTips$delegate = LazyKt.lazy(() -> findUnsubscribeTips(unsubscribeActivity));
        this.userChannel$delegate = LazyKt.lazy(() -> findUserChannel(unsubscribeActivity));
        this.userInforLayout$delegate = LazyKt.lazy(() -> findUserInforLayout(unsubscribeActivity));
        this.userName$delegate = LazyKt.lazy(() -> findUserName(unsubscribeActivity));
        this.userTime$delegate = LazyKt.lazy(() -> findUserTime(unsubscribeActivity));
    }

    private static final EditText findAreaCodeInput(UnsubscribeActivity activity) {
        return (EditText) activity.findViewById(R.id.areacode_input);
    }

    private final EditText getAreaCodeInput() {
        return (EditText) this.areaCodeInput$delegate.getValue();
    }

    private final EditText getPasswordInput() {
        return (EditText) this.passwordInput$delegate.getValue();
    }

    private final ImageButton getPasswordClean() {
        return (ImageButton) this.passwordClean$delegate.getValue();
    }

    /**
     * Called from the captcha's onValidate. It posts the phone number, area code and validate
     * token, then starts the countdown at once without waiting for the reply. For example, area
     * "86" and phone "5551234" give phone_num "+86 5551234".
     */
    private final void sendVerificationCode() {
        this.areaCode = getAreaCodeInput().getText().toString();
        if (TextUtils.isEmpty(this.areaCode)) {
            this.areaCode = "86";
        }

        JSONObject requestBody = new JSONObject();

        // A JSONException is only printed, and the request is still sent with whatever fields were
        // added before it.
        try {
            requestBody.put("phone_num", "+" + this.areaCode + " " + this.phoneNum);
            requestBody.put("area_code", this.areaCode);
            requestBody.put("captcha_id", this.captchaId);
            requestBody.put("validate", this.validate);
            requestBody.put("app_name", "xiaoyi");
            requestBody.put("os_type", "android");
            requestBody.put("type", "delete");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // OkHttp runs its callbacks on a background thread, so every toast and the verifyId write
        // are posted to the main looper through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());

        try {
            String sendCodeUrl = UrlManager.Companion.getInstance().getThirdBaseUrl() + "api/v1/sms/send_code";
            // Enqueued asynchronously, so the button lock and countdown below start whether or not
            // the request later succeeds.
            ApiClient.getInstance().postJsonWithTimeout(sendCodeUrl, requestBody, 0L).enqueue(new Callback() {
                // Runs on the main thread via handler.post; stores the verify id for this send and
                // confirms with a short toast.
                private static final void showCodeSent(UnsubscribeActivity activity, String verifyId) {
                    activity.verifyId = verifyId;
                    Toast.makeText(activity, activity.getString(R.string.send_has_code), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection failures only show the network error toast; the countdown already
                    // started keeps running.
                    UnsubscribeActivity.this.showNetError(handler);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        ResponseBody body = response.body();
                        // Reads the whole body as text; a null body throws here and ends in the
                        // catch below as a network error.
                        String responseText = body.string();
                        if (TextUtils.isEmpty(responseText)) {
                            UnsubscribeActivity.this.showNetError(handler);
                            return;
                        }

                        // getString throws when verify_id is absent, which also lands in the
                        // catch; an empty value shows no toast at all.
                        String receivedVerifyId = new JSONObject(responseText).getString("verify_id");
                        if (!TextUtils.isEmpty(receivedVerifyId)) {
                            UnsubscribeActivity activity = UnsubscribeActivity.this;
                            handler.post(() -> showCodeSent(activity, receivedVerifyId));
                        }
                    } catch (Exception e) {
                        UnsubscribeActivity.this.showNetError(handler);
                    }
                }
            });
        } catch (Exception e) {
            this.showNetError(handler);
        }

        // Disabled and greyed immediately so the user cannot start a second captcha while a code
        // is in flight.
        this.getSendCodeButton().setEnabled(false);
        this.getSendCodeButton().setTextColor(ContextCompat.getColor(this, R.color.text88));
        // Countdown length in seconds; one tick per second brings it to 0 after 60 ticks.
        this.countdown = 60;
        // ticks once a second until the send button can be used again
        TimerTask countdownTask = new TimerTask() {
            // Runs on the UI thread. At 0 it restores the enabled state, colour and original
            // label; above 0 it shows the seconds followed by the reacquire text, e.g. 59 becomes
            // "59" plus that string.
            private static final void updateCountdownText(UnsubscribeActivity activity) {
                if (activity.countdown == 0) {
                    activity.getSendCodeButton().setEnabled(true);
                    activity.getSendCodeButton().setTextColor(ContextCompat.getColor(activity, R.color.color1));
                    activity.getSendCodeButton().setText(activity.getString(R.string.get_verification_code));
                    return;
                }
                if (activity.countdown > 0) {
                    activity.getSendCodeButton().setText(activity.countdown + activity.getString(R.string.reacquire));
                }
            }

            @Override
            public void run() {
                try {
                    int current = UnsubscribeActivity.this.countdown;
                    UnsubscribeActivity.this.countdown = current - 1;
                    if (UnsubscribeActivity.this.countdown == 0) {
                        this.cancel();
                        Timer currentTimer = UnsubscribeActivity.this.timer;
                        currentTimer.cancel();
                        Timer timerToPurge = UnsubscribeActivity.this.timer;
                        timerToPurge.purge();
                    }
                } catch (Exception e) {
                }

                // Views may only be touched on the UI thread, so the label update is handed over
                // from the Timer thread.
                UnsubscribeActivity activity = UnsubscribeActivity.this;
                activity.runOnUiThread(() -> updateCountdownText(activity));
            }
        };
        Timer newTimer = new Timer();
        this.timer = newTimer;
        newTimer.schedule(countdownTask, 0L, 1000L);
    }

    private final EditText getPhoneInput() {
        return (EditText) this.phoneInput$delegate.getValue();
    }

    private final ImageButton getPhoneClean() {
        return (ImageButton) this.phoneClean$delegate.getValue();
    }

    private final TextView getSendCodeButton() {
        return (TextView) this.sendCodeButton$delegate.getValue();
    }

    private final CommonToolbar getTitleBar() {
        return (CommonToolbar) this.titleBar$delegate.getValue();
    }

    private final TextView getUnsubscribeButton() {
        return (TextView) this.unsubscribeButton$delegate.getValue();
    }

    private final TextView getUserChannel() {
        return (TextView) this.userChannel$delegate.getValue();
    }

    private final TextView getUserName() {
        return (TextView) this.userName$delegate.getValue();
    }

    private final TextView getUserTime() {
        return (TextView) this.userTime$delegate.getValue();
    }

    /**
     * Emptying the field fires its TextWatcher, which hides this clear button and the delete
     * button.
     */
    private static final void onPasswordCleanClick(UnsubscribeActivity activity, View view) {
        Tracker.onClick(view);
        activity.getPasswordInput().setText("");
    }

    /**
     * Clearing the phone triggers the phone watcher, which hides its clear button and the delete
     * button.
     */
    private static final void onPhoneCleanClick(UnsubscribeActivity activity, View view) {
        Tracker.onClick(view);
        activity.getPhoneInput().setText("");
    }

    /**
     * Stops with a toast when the phone field is empty; otherwise it only starts captcha
     * validation, and the SMS is sent later from onValidate. Any exception is ignored, so nothing
     * visible happens on failure.
     */
    private static final void onSendCodeClick(UnsubscribeActivity activity, View view) {
        Tracker.onClick(view);
        try {
            activity.phoneNum = activity.getPhoneInput().getText().toString();
            if (TextUtils.isEmpty(activity.phoneNum)) {
                ToastUtils.showLongToast(activity, activity.getString(R.string.fill_in_phone_number));
                return;
            }
            Captcha captcha = activity.captcha;
            if (captcha != null) {
                captcha.validate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts the text of the code field as sms_code, with the phone number captured at send time,
     * to the user-specific "/account/delete" URL. The outcome goes to DeleteAccountCallback, and
     * an exception while building the request is ignored.
     */
    private static final void onUnsubscribeClick(UnsubscribeActivity activity, View view) {
        Tracker.onClick(view);
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("sms_code", activity.getPasswordInput().getText().toString());
            requestBody.put("phone_num", activity.phoneNum);
            String deleteUrl = UrlManager.Companion.getInstance().getUserUrl(UserManager.getInstance().getUserId()) + "/account/delete";
            RawApiClient.postJsonWithCode(deleteUrl, requestBody, new DeleteAccountCallback(activity));
        } catch (Exception e) {
        }
    }

    private static final ImageButton findPasswordClean(UnsubscribeActivity activity) {
        return (ImageButton) activity.findViewById(R.id.password_input_clean);
    }

    private static final EditText findPasswordInput(UnsubscribeActivity activity) {
        return (EditText) activity.findViewById(R.id.password_input);
    }

    private static final LinearLayout findPasswordLayout(UnsubscribeActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.password_input_layout);
    }

    private static final ImageButton findPhoneClean(UnsubscribeActivity activity) {
        return (ImageButton) activity.findViewById(R.id.phone_input_clean);
    }

    /**
     * Fills in the user summary, wires the field watchers and connects the four click handlers; it
     * expects the layout and user info to be available already.
     */
    private final void initView() {
        this.getTitleBar().setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                UnsubscribeActivity.this.finish();
            }
        });

        // A switch on a null String throws, so a missing platform name is mapped to "" and ends in
        // the default branch.
        String platformName = UserManager.getInstance().getUserInfo().getPlatform_name();
        // third-party logins show the nickname, everything else the phone number
        switch (platformName == null ? "" : platformName) {
            case "Wechat":
            case "weixin":
                this.getUserChannel().setText(this.getString(R.string.platform_name_weixin));
                this.getUserName().setText(this.getString(R.string.unsubscribe_nickname) + UserManager.getInstance().getUserInfo().getName());
                break;
            case "QQ":
            case "qq":
                this.getUserChannel().setText(this.getString(R.string.platform_name_qq));
                this.getUserName().setText(this.getString(R.string.unsubscribe_nickname) + UserManager.getInstance().getUserInfo().getName());
                break;
            case "weibo":
            case "SinaWeibo":
                this.getUserChannel().setText(this.getString(R.string.platform_name_weibo));
                this.getUserName().setText(this.getString(R.string.unsubscribe_nickname) + UserManager.getInstance().getUserInfo().getName());
                break;
            // Covers phone logins and any platform name not listed above, showing the phone number
            // instead of a nickname.
            default:
                this.getUserChannel().setText(this.getString(R.string.platform_name_phone));
                this.getUserName().setText(this.getString(R.string.unsubscribe_phone) + UserManager.getInstance().getUserInfo().getPhone_num());
                break;
        }

        // created_at is treated as seconds and multiplied by 1000 for Date's millisecond
        // constructor, then printed as year/month/day.
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        this.getUserTime().setText(this.getString(R.string.unsubscribe_registration_time)
                + format.format(new Date(UserManager.getInstance().getUserInfo().getCreated_at() * 1000)));
        // The delete button appears only when the code field and the phone field both hold text;
        // emptying either one hides it again.
        this.getPasswordInput().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    UnsubscribeActivity.this.getPasswordClean().setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(UnsubscribeActivity.this.getPhoneInput().getText().toString())) {
                        UnsubscribeActivity.this.getUnsubscribeButton().setVisibility(View.VISIBLE);
                    }
                } else {
                    UnsubscribeActivity.this.getPasswordClean().setVisibility(View.GONE);
                    UnsubscribeActivity.this.getUnsubscribeButton().setVisibility(View.GONE);
                }

            }
        });
        // Mirrors the code-field watcher, with the roles of the two fields swapped.
        this.getPhoneInput().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    UnsubscribeActivity.this.getPhoneClean().setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(UnsubscribeActivity.this.getPasswordInput().getText().toString())) {
                        UnsubscribeActivity.this.getUnsubscribeButton().setVisibility(View.VISIBLE);
                    }
                } else {
                    UnsubscribeActivity.this.getPhoneClean().setVisibility(View.GONE);
                    UnsubscribeActivity.this.getUnsubscribeButton().setVisibility(View.GONE);
                }

            }
        });
        this.getPasswordClean().setOnClickListener((v) -> {
            onPasswordCleanClick(this, v);
        });
        this.getPhoneClean().setOnClickListener((v) -> {
            onPhoneCleanClick(this, v);
        });
        this.getSendCodeButton().setOnClickListener((v) -> {
            onSendCodeClick(this, v);
        });
        this.getUnsubscribeButton().setOnClickListener((v) -> {
            onUnsubscribeClick(this, v);
        });
    }

    private static final EditText findPhoneInput(UnsubscribeActivity activity) {
        return (EditText) activity.findViewById(R.id.phone_input);
    }

    private static final LinearLayout findPhoneInputLayout(UnsubscribeActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.phone_inputlayout);
    }

    private static final TextView findSendCodeButton(UnsubscribeActivity activity) {
        return (TextView) activity.findViewById(R.id.send_code);
    }

    /**
     * Safe to call from the OkHttp thread, because the toast is posted through the main-looper
     * handler.
     */
    private final void showNetError(Handler handler) {
        UnsubscribeActivity activity = this;
        handler.post(() -> showNetErrorToast(activity));
    }

    private static final void showNetErrorToast(UnsubscribeActivity activity) {
        Toast.makeText(activity, activity.getString(R.string.net_error), Toast.LENGTH_SHORT).show();
    }

    private static final CommonToolbar findTitleBar(UnsubscribeActivity activity) {
        return (CommonToolbar) activity.findViewById(R.id.title_bar);
    }

    private static final TextView findUnsubscribeButton(UnsubscribeActivity activity) {
        return (TextView) activity.findViewById(R.id.unsubscribe_bt);
    }

    private static final TextView findUnsubscribeTips(UnsubscribeActivity activity) {
        return (TextView) activity.findViewById(R.id.unsubscribe_tips);
    }

    private static final TextView findUserChannel(UnsubscribeActivity activity) {
        return (TextView) activity.findViewById(R.id.user_channel);
    }

    private static final LinearLayout findUserInforLayout(UnsubscribeActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.user_infor_layout);
    }

    private static final TextView findUserName(UnsubscribeActivity activity) {
        return (TextView) activity.findViewById(R.id.user_name);
    }

    private static final TextView findUserTime(UnsubscribeActivity activity) {
        return (TextView) activity.findViewById(R.id.user_time);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            StatusBarUtil.setDefaultNavigationBar(this);
            this.setContentView(R.layout.activity_unsubscribe);
            CaptchaConfiguration configuration = (new CaptchaConfiguration.Builder()).captchaId(this.captchaId).mode(CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE).listener(new CaptchaListener() {
                @Override
                public void onCaptchaShow() {
                }

                @Override
                public void onClose(Captcha.CloseType closeType) {
                }

                @Override
                public void onError(int code, String msg) {
                }

                // Stores the token first because sendVerificationCode reads it; each successful
                // validation sends a new code and restarts the countdown.
                @Override
                public void onValidate(String result, String validate, String msg) {
                    UnsubscribeActivity.this.validate = validate;
                    UnsubscribeActivity.this.sendVerificationCode();
                }
            }).build(this);
            this.captcha = Captcha.getInstance().init(configuration);
            this.initView();
        } catch (Exception e) {
        }
    }

    /**
     * Handles the delete result. A network error shows a toast; an error response opens a
     * single-button dialog with the failure text and no dismiss action; success opens a dialog
     * whose dismissal logs the user out.
     */
    public static final class DeleteAccountCallback extends RawApiClient.StatusCallback {
        final UnsubscribeActivity activity;

        DeleteAccountCallback(UnsubscribeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onNetworkError() {
            super.onNetworkError();
            ToastUtils.showNetError(this.activity);
        }

        @Override
        public void onError(int code, JSONObject response) {
            super.onError(code, response);
            SingleButtonCardWindow window = new SingleButtonCardWindow(this.activity, null);
            String tip = this.activity.getString(R.string.account_deactivated_failed);
            window.showTip(tip);
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            UnsubscribeActivity currentActivity = this.activity;
            SingleButtonCardWindow window = new SingleButtonCardWindow(currentActivity, new LogoutListener(currentActivity));
            String tip = this.activity.getString(R.string.account_deactivated);
            window.showTip(tip);
        }

        // clears the local session once the deactivation notice is closed
        public static final class LogoutListener implements SingleButtonCardWindow.DismissListener {
            final UnsubscribeActivity activity;

            LogoutListener(UnsubscribeActivity activity) {
                this.activity = activity;
            }

            /**
             * Runs when the success dialog closes. It unbinds the user, zeroes both coupon window
             * preferences, clears the tracking id, API user id, stored uuid and cached user info,
             * then broadcasts "com.evvabex.userlog", opens MainActivity and finishes this screen.
             */
            @Override
            public void dismiss() {
                EvvaBex.getInstance().unbindUser();
                Long zero = 0L;
                PreferenceHelper.put(this.activity, "app_indexCouponWindowT", zero);
                PreferenceHelper.put(this.activity, "user_centerCouponWindowT", zero);
                DataTrackingUtil.setUserUniqueId(null);
                ApiClient.setUserId("");
                PreferenceHelper.put(this.activity, "uuid", "");
                UserManager.getInstance().setUserInfo(null);
                Intent intent = new Intent();
                intent.setAction("com.evvabex.userlog");
                this.activity.sendBroadcast(intent);
                this.activity.startActivity(new Intent(this.activity, MainActivity.class));
                this.activity.finish();
            }
        }
    }
}
