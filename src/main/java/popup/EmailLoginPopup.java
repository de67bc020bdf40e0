/*
 * Shows a full-screen popup over the given activity where the user logs in either with an email
 * and an emailed code or with an email and a password. The constructor inflates the layout, wires
 * every listener and subscribes to the view model. Because the popup is its own lifecycle owner,
 * those subscriptions stay idle until show() raises it to STARTED, and they are dropped when the
 * popup is dismissed. Requesting a code and logging in with a password both go through a captcha
 * whose onValidate callback picks the request from the codeMode field. Code login goes straight to
 * the view model once the privacy check passes, and a positive login result closes both the popup
 * and the activity.
 */
package popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.network.ApiUrls;
import app.translate.LoginWindowViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.CommonWebActivity;
import com.evvabex.activity.activity.ForgetPasswordActivity;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.CustomEditText;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

/**
 * Acts as a LifecycleOwner so the LiveData observers registered here follow the popup's own show
 * and dismiss cycle rather than the activity's.
 */
public final class EmailLoginPopup implements LifecycleOwner {
    private final LoginWindowActivity activity;
    private final PopupWindow popupWindow;
    private CheckBox privacyCheck;
    private TextView privacyClauseContent;
    /**
     * True selects the email-code form and false the password form. The captcha callback and the
     * privacy dialog both read it to decide which request to send, so it must be set before
     * validation runs.
     */
    private boolean codeMode;
    @Nullable
    private Captcha captcha;
    /**
     * Sent with every view-model request and given to the captcha configuration.
     */
    private final String captchaId = "YOUR_CAPTCHA_ID";
    private final LifecycleRegistry lifecycleRegistry;
    private final View rootView;
    private LoginWindowViewModel viewModel;
    private String email;
    /**
     * Validation token from the latest successful captcha, forwarded with the code request or the
     * password login.
     */
    private String captchaValidate;

    public EmailLoginPopup(LoginWindowActivity activity) {
        this.activity = activity;
        // The registry starts out INITIALIZED. Observers added in the constructor get no values
        // until show() moves it to STARTED.
        lifecycleRegistry = new LifecycleRegistry(this);
        codeMode = true;
        // Inflated with no parent; the popup window below gives it the full-screen MATCH_PARENT
        // size.
        View view = LayoutInflater.from(activity).inflate(R.layout.email_login_popwindow, null);
        rootView = view;
        viewModel = new LoginWindowViewModel(activity);
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        privacyCheck = view.findViewById(R.id.privacy_check);
        privacyClauseContent = view.findViewById(R.id.privacy_clause_content);
        popupWindow.setOutsideTouchable(true);
        // A PopupWindow only reacts to outside touches when it has a background, so an empty
        // drawable is set to make setOutsideTouchable take effect.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Focusable lets the inputs inside receive the soft keyboard and lets the back key dismiss
        // the popup.
        popupWindow.setFocusable(true);
        codeMode = true;
        // This only fires while the lifecycle is at least STARTED, so a login result can close the
        // popup and the activity only after show(). Observers are dropped at DESTROYED on
        // dismiss.
        viewModel.getLoginSuccessData().observe(this, value -> {
            if (value) {
                popupWindow.dismiss();
                activity.dismiss(value);
            }
        });
        // Popup events are bound first; bindInputEvents then calls switchLoginMode(codeMode), so
        // the code form is the one visible at first.
        bindPopupEvents();
        bindInputEvents();
        bindPasswordEvents();
    }

    /**
     * Returns true when the privacy box is ticked. Otherwise it shows a confirm dialog and returns
     * false so the caller stops, and agreeing in that dialog resumes the flow by itself. Example:
     * box unticked in code mode, the user taps positive, the box becomes checked and login() runs
     * without the click handler firing again.
     */
    private boolean checkPrivacyAgreed() {

        if (privacyCheck.isChecked() == false) {
            // holds the dialog so the click listener can dismiss it
            final Dialog[] holder = new Dialog[1];
            // The result is cast to AlertDialog for both dismiss and show, so the factory must
            // return an AlertDialog here.
            holder[0] = DialogHelper2.factory.createCustomDialog(
                    activity,
                    activity.getResources().getString(R.string.alert_title),
                    activity.getResources().getString(R.string.privacy_clause_alert) + "<font color=\"#00BD58\"><u>" + activity.getResources().getString(R.string.privacy_clause_alert_title) + "</u></font>",
                    new DialogHelper2.DialogClickListener() {

                        @Override
                        public void onPositiveClick() {
                            if (holder[0] != null) {

                                ((AlertDialog) holder[0]).dismiss();

                                // Ticked before resuming, so later clicks pass the check without
                                // showing the dialog again.
                                privacyCheck.setChecked(true);
                                if (codeMode == true) {
                                    login();
                                } else {
                                    // In password mode the login happens only in the captcha
                                    // callback, which reads the password form's inputs after
                                    // validation succeeds.
                                    initCaptcha();
                                    if (captcha != null) {
                                        captcha.validate();
                                    }
                                }

                            }


                        }

                        @Override
                        public void onNegativeClick() {

                            if (holder[0] != null) {

                                ((AlertDialog) holder[0]).dismiss();

                            }
                        }

                        @Override
                        public void onContentClick() {

                            // The dialog is not dismissed here, so it is still showing when the
                            // user comes back from the privacy page.
                            Intent intent = new Intent(activity, CommonWebActivity.class);
                            intent.putExtra("webview_url", ApiUrls.getPrivacyUrl(KeyboardUtils2.getLanguageCode(activity)));
                            intent.putExtra("webview_title", activity.getString(R.string.privacy_clause_title));
                            activity.startActivity(intent);
                        }
                    });
            // Swaps the window background for the rounded white card drawable before the dialog is
            // shown.
            Window window = holder[0].getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.white_card_bg_r12);
            }
            ((AlertDialog) holder[0]).show();
            return false; // 阻止继续
        } else {
            return true; // 继续登录
        }
    }

    /**
     * Code login reads the email and code fields and sends them with captchaId. The code is not
     * checked here, because its watcher enables the login button only while it holds non-blank
     * text. An empty or malformed email shows a format toast and sends nothing.
     */
    private void login() {
        String emailStr = ((CustomEditText) rootView.findViewById(R.id.email_input)).getEditText();
        String codeStr = ((CustomEditText) rootView.findViewById(R.id.code_input)).getEditText();
        // Emptiness is tested first, and the || short-circuits, so the validator never sees a null
        // or empty string.
        if (TextUtils.isEmpty(emailStr) || StringUtils.isEmailValid(emailStr) == false) {
            ToastUtils.showLongToast(activity, activity.getString(R.string.login_email_format));
        } else {
            viewModel.loginWithEmailCode(emailStr, codeStr, captchaId);
        }
    }

    /**
     * Only hides the keyboard from each of the four inputs; it does not touch their text.
     */
    private void clearAllInputs() {

        ((CustomEditText) rootView.findViewById(R.id.code_input)).hideKeyboard();
        ((CustomEditText) rootView.findViewById(R.id.email_input)).hideKeyboard();
        ((CustomEditText) rootView.findViewById(R.id.password_email_input)).hideKeyboard();
        ((CustomEditText) rootView.findViewById(R.id.password_input)).hideKeyboard();
    }

    /**
     * Builds a new captcha configuration in the intelligent no-sense mode and initialises the
     * shared captcha instance with it, replacing any earlier configuration. Callers then call
     * validate(). Only onValidate acts: it stores the token, then either requests an emailed code
     * with purpose "login" or logs in with the password form's email and password.
     */
    private void initCaptcha() {
        final CaptchaConfiguration config = new CaptchaConfiguration.Builder()
                .captchaId(captchaId)
                .mode(CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE)
                .listener(new CaptchaListener() {
                    @Override
                    public void onCaptchaShow() {
                    }

                    @Override
                    public void onValidate(String result, String validate, String msg) {
                        captchaValidate = validate;
                        // codeMode is read when the callback fires, not when validation started,
                        // so switching tabs in between changes which request is sent.
                        if (codeMode) {
                            viewModel.requestEmailCode(((CustomEditText) rootView.findViewById(R.id.email_input)).getEditText(), captchaValidate, captchaId, "login");
                        } else {
                            viewModel.loginWithPassword(null, ((CustomEditText) rootView.findViewById(R.id.password_email_input)).getEditText(), ((CustomEditText) rootView.findViewById(R.id.password_input)).getEditText(), null, captchaValidate, captchaId);
                        }
                    }

                    // Errors and closes are ignored, so a failed or cancelled captcha sends no
                    // request and shows nothing to the user.
                    @Override
                    public void onError(int code, String msg) {
                    }

                    @Override
                    public void onClose(Captcha.CloseType type) {
                    }

                })
                .build(activity);
        // The field keeps the initialised instance for validate() and for destroy() on dismiss.
        captcha = Captcha.getInstance().init(config);
    }

    /**
     * Wires the code form. The login button and the send-code text start disabled, and watchers
     * then enable them from the fields' contents. View-model observers drive the send-code text,
     * its enabled state and its colour, and two click handlers start the code request and the
     * login.
     */
    private void bindInputEvents() {

        ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(false);
        ((Button) rootView.findViewById(R.id.login_code_button)).setEnabled(false);
        // Runs here so the form that matches the initial codeMode is shown before the user
        // interacts.
        switchLoginMode(codeMode);
        ((CustomEditText) rootView.findViewById(R.id.email_input)).setTextWatcherListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-blank email enables the send-code text in green, and the full format
                // check waits until it is clicked. Example: "  " trims to length 0, so it stays
                // disabled and grey.
                boolean hasZimu = String.valueOf(s).trim().length() > 0;
                if (hasZimu) {
                    ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(true);
                    ((CustomEditText) rootView.findViewById(R.id.code_input)).getPhoneCodeText().setTextColor(ContextCompat.getColor(getActivity(), R.color.text_green));
                } else {
                    ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(false);
                    ((CustomEditText) rootView.findViewById(R.id.code_input)).getPhoneCodeText().setTextColor(ContextCompat.getColor(getActivity(), R.color.text88));
                }

            }

            public void afterTextChanged(Editable s) {
            }
        });
        ((CustomEditText) rootView.findViewById(R.id.code_input)).setTextWatcherListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-blankness counts; the code's length and characters are not checked.
                if (String.valueOf(s).trim().length() > 0) {
                    ((Button) rootView.findViewById(R.id.login_code_button)).setEnabled(true);
                    ((Button) rootView.findViewById(R.id.login_code_button)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.green_radius26_but));
                    ((Button) rootView.findViewById(R.id.login_code_button)).setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    ((Button) rootView.findViewById(R.id.login_code_button)).setEnabled(false);
                    ((Button) rootView.findViewById(R.id.login_code_button)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.garyc4_bg_r26));
                    ((Button) rootView.findViewById(R.id.login_code_button)).setTextColor(ContextCompat.getColor(getActivity(), R.color.login_bt_unable));
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // These observers deliver only while the popup is STARTED. Both this flag and the email
        // watcher set the send-code enabled state, so whichever updates last wins.
        viewModel.getPhoneButtonEnabledData().observe(this, value -> {
            if (value) {
                ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(true);
            } else {
                ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(false);
            }

        });
        viewModel.getPhoneButtonTextData().observe(this, value -> {
            ((CustomEditText) rootView.findViewById(R.id.code_input)).getPhoneCodeText().setText(value);
        });
        // The pending-state value is applied directly as a colour int.
        viewModel.getPendingStateData().observe(this, value -> {
            ((CustomEditText) rootView.findViewById(R.id.code_input)).getPhoneCodeText().setTextColor(value);
        });
        ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeClickListener(new View.OnClickListener() {
            // Send-code click: an email that fails the format check shows a toast. A valid one
            // starts a fresh captcha, whose callback sends the code request because the code form
            // is only visible while codeMode is true. The tracking event is logged on both paths.
            public final void onClick(View v) {
                Tracker.onClick(v);
                email = ((CustomEditText) rootView.findViewById(R.id.email_input)).getEditText();
                if (StringUtils.isEmailValid(email) == false) {
                    ToastUtils.showLongToast(getActivity(), getActivity().getString(R.string.login_email_format));
                } else {
                    initCaptcha();
                    if (captcha != null) {
                        captcha.validate();
                    }
                }

                DataTrackingUtil.trackSimpleEvent("click_get_phone_validcode");
            }
        });

        ((Button) rootView.findViewById(R.id.login_code_button)).setOnClickListener(v -> {
            Tracker.onClick(v);
            if (checkPrivacyAgreed()) {//检查隐私协议框
                login();
            }
            // Logged whether or not the privacy check passed.
            DataTrackingUtil.trackSimpleEvent("click_login_btn");
        });
    }

    /**
     * Enables the password login button only while both the email and the password hold text. Each
     * watcher trims its own new text and reads the other field as it is stored.
     */
    private void bindPasswordEvents() {

        ((CustomEditText) rootView.findViewById(R.id.password_email_input)).setTextWatcherListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (String.valueOf(s).trim().length() > 0 && ((CustomEditText) rootView.findViewById(R.id.password_input)).getEditText().length() > 0) {
                    ((Button) rootView.findViewById(R.id.login_password_button)).setEnabled(true);
                    ((Button) rootView.findViewById(R.id.login_password_button)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.green_radius26_but));
                    ((Button) rootView.findViewById(R.id.login_password_button)).setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    ((Button) rootView.findViewById(R.id.login_password_button)).setEnabled(false);
                    ((Button) rootView.findViewById(R.id.login_password_button)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.garyc4_bg_r26));
                    ((Button) rootView.findViewById(R.id.login_password_button)).setTextColor(ContextCompat.getColor(getActivity(), R.color.login_bt_unable));
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        ((CustomEditText) rootView.findViewById(R.id.password_input)).setTextWatcherListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (String.valueOf(s).trim().length() > 0 && ((CustomEditText) rootView.findViewById(R.id.password_email_input)).getEditText().length() > 0) {
                    ((Button) rootView.findViewById(R.id.login_password_button)).setEnabled(true);
                    ((Button) rootView.findViewById(R.id.login_password_button)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.green_radius26_but));
                    ((Button) rootView.findViewById(R.id.login_password_button)).setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    ((Button) rootView.findViewById(R.id.login_password_button)).setEnabled(false);
                    ((Button) rootView.findViewById(R.id.login_password_button)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.garyc4_bg_r26));
                    ((Button) rootView.findViewById(R.id.login_password_button)).setTextColor(ContextCompat.getColor(getActivity(), R.color.login_bt_unable));
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        ((Button) rootView.findViewById(R.id.login_password_button)).setOnClickListener(v -> {
            Tracker.onClick(v);
            if (checkPrivacyAgreed() == false) {//检查隐私协议框
                return;
            }
            // Only the email is validated here; the password is read later by the captcha
            // callback, once the captcha succeeds.
            email = ((CustomEditText) rootView.findViewById(R.id.password_email_input)).getEditText();
            if (TextUtils.isEmpty(email) || StringUtils.isEmailValid(email) == false) {
                ToastUtils.showLongToast(activity, activity.getString(R.string.login_email_format));
            } else {
                initCaptcha();
                if (captcha != null) {
                    captcha.validate();

                }
            }
        });
        ((TextView) rootView.findViewById(R.id.forget_password)).setOnClickListener(v -> {
            Tracker.onClick(v);
            // Tells the reset screen that it was opened from email login.
            Intent intent = new Intent(activity, ForgetPasswordActivity.class);
            intent.putExtra("login_type", "email");
            activity.startActivity(intent);
        });
    }

    private void bindPopupEvents() {

        ((ConstraintLayout) rootView.findViewById(R.id.popupwindow_layout)).setOnTouchListener(new View.OnTouchListener() {
            // Gets the touches that no child consumed. Returning true claims the whole gesture,
            // and only ACTION_DOWN hides the keyboards.
            public final boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clearAllInputs();
                }
                return true;
            }
        });
        TextView privacyClause = privacyClauseContent;
        if (privacyClause != null) {
            // Opens the privacy page in the in-app web screen, with the URL chosen by the current
            // language code; the privacy dialog's content link does the same.
            privacyClause.setOnClickListener(v -> {
                Tracker.onClick(v);
                Intent intent = new Intent(activity, CommonWebActivity.class);
                intent.putExtra("webview_url", ApiUrls.getPrivacyUrl(KeyboardUtils2.getLanguageCode(activity)));
                intent.putExtra("webview_title", activity.getString(R.string.privacy_clause_title));
                activity.startActivity(intent);
            });
        }
        privacyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Tracker.onCheckedChanged(buttonView, isChecked);
            // Only ticking the box is tracked, not unticking it.
            if (isChecked) {
                DataTrackingUtil.trackSimpleEvent("click_agree_protocal");
            }
        });

        // Runs for every way the popup closes: back button, background view, outside touch,
        // successful login and dismiss(). It frees the captcha and moves the lifecycle to
        // DESTROYED, which detaches every observer registered in this class, so a dismissed
        // instance no longer reacts to view-model updates.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (captcha != null) {
                    captcha.destroy();
                }
                lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
            }
        });

        ((ImageView) rootView.findViewById(R.id.backbutton)).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
        });

        rootView.findViewById(R.id.bg_view).setOnClickListener(v -> {
            Tracker.onClick(v);
            popupWindow.dismiss();
        });

        ((TextView) rootView.findViewById(R.id.login_code)).setOnClickListener(v -> {
            Tracker.onClick(v);
            // The field is set before redrawing because it also steers the captcha callback and
            // the privacy dialog.
            codeMode = true;
            switchLoginMode(codeMode);
        });
        ((TextView) rootView.findViewById(R.id.login_password)).setOnClickListener(v -> {
            Tracker.onClick(v);
            codeMode = false;
            switchLoginMode(codeMode);
        });
    }

    /**
     * Hides the keyboard, then shows one form and sets the other to GONE so it takes no space. The
     * active tab gets the normal text colour and the underline drawable, and the other tab a
     * different colour and no background. The parameter shadows the field, so callers set the
     * field first.
     */
    private void switchLoginMode(boolean codeMode) {
        KeyboardUtils2.hideCurrentKeyboard(activity);
        if (codeMode) {
            ((TextView) rootView.findViewById(R.id.login_code)).setTextColor(activity.getResources().getColor(R.color.web_text_normally));
            ((TextView) rootView.findViewById(R.id.login_password)).setTextColor(activity.getResources().getColor(R.color.ai_model_name));
            ((LinearLayout) rootView.findViewById(R.id.email_code_input_layout)).setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.password_input_layout)).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.login_code)).setBackground(ContextCompat.getDrawable(activity, R.drawable.text_underline));
            ((TextView) rootView.findViewById(R.id.login_password)).setBackground(null);
        } else {
            ((TextView) rootView.findViewById(R.id.login_code)).setTextColor(activity.getResources().getColor(R.color.ai_model_name));
            ((TextView) rootView.findViewById(R.id.login_password)).setTextColor(activity.getResources().getColor(R.color.web_text_normally));
            ((LinearLayout) rootView.findViewById(R.id.email_code_input_layout)).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.password_input_layout)).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.login_password)).setBackground(ContextCompat.getDrawable(activity, R.drawable.text_underline));
            ((TextView) rootView.findViewById(R.id.login_code)).setBackground(null);
        }
    }

    /**
     * Hides the keyboard, centres the popup over the activity's decor view, then raises the
     * lifecycle to STARTED. At that point the LiveData observers become active and receive the
     * view model's latest values. If showing throws, the exception is swallowed and the lifecycle
     * lines are never reached.
     */
    public final void show() {
        try {
            KeyboardUtils2.hideCurrentKeyboard(activity);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
            lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        } catch (Exception e) {
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Returns the popup's own registry, so observers follow show and dismiss rather than the
        // activity.
        return lifecycleRegistry;
    }

    public final void dismiss() {
        // Goes through the dismiss listener, so the captcha is freed and the observers are
        // dropped.
        popupWindow.dismiss();
    }

    public final LoginWindowActivity getActivity() {
        // Used by the listeners as the context for colours, drawables and toasts.
        return activity;
    }
}
