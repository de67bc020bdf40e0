/*
 * Runs an account verification screen for either a phone number or an email, chosen by the
 * "arg_from" argument. Tapping the send-code text inside the code field first checks the typed
 * account locally, then asks the captcha to validate, and its onValidate callback requests a code
 * from LoginWindowViewModel. LiveData from that view model drives the send-code text's enabled
 * state, label and colour, while CommitButtonWatcher enables the commit button once a code is
 * typed. Committing calls verifyCodes, and when the verify-code LiveData emits true the listener
 * receives the account, country code and the view model's verify id and token.
 */
package com.evvabex.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.CustomEditText;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

import androidx.core.content.ContextCompat;

import popup.CountryPickerPopup;

import app.translate.LoginWindowViewModel;

public final class VerifyAccountFragment extends Fragment {
    public static final Companion Companion = new Companion();

    /**
     * Null until initCaptcha runs; replaced on each send-code click and destroyed in
     * onDestroyView.
     */
    private Captcha captcha;
    /**
     * Account text captured by the last send-code click; commit and onSubmit use this, not the
     * current input text.
     */
    private String account;
    /**
     * Validate string from the most recent successful captcha callback.
     */
    private String validateCode;
    private VerifyListener listener;
    private LoginWindowViewModel loginViewModel;
    private View rootView;
    private final String captchaId = "YOUR_CAPTCHA_ID";
    /**
     * Only "email" selects email mode; every other value shows the phone input.
     */
    private String accountType = "phone";
    /**
     * Calling code without a leading plus, replaced by CountrySelectionListener.
     */
    private String countryCode = "86";

    public static final class Companion {
        private Companion() {}

        /**
         * The from value is stored under "arg_from", which onCreate reads into accountType; pass
         * "email" for email mode, anything else gives phone mode.
         */
        public final VerifyAccountFragment newInstance(String from) {
            VerifyAccountFragment fragment = new VerifyAccountFragment();
            Bundle args = new Bundle();
            args.putString("arg_from", from);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Receives the final result once the view model reports the codes verified; verifyId and
     * verifyToken come from the view model.
     */
    public interface VerifyListener {
        void onSubmit(String account, String countryCode, String verifyId, String verifyToken);
    }

    /**
     * Must be set before the verify-code LiveData emits true; with no listener a successful
     * verification is dropped.
     */
    public final void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing "arg_from" key keeps the "phone" default.
            accountType = arguments.getString("arg_from", "phone");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before setupViews, whose show*Input helpers read the field
        // rather than the parameter.
        rootView = inflater.inflate(R.layout.fragment_verify_account, container, false);
        Context context = getContext();
        // The view model must exist before setupViews, which registers observers on it.
        loginViewModel = new LoginWindowViewModel(context);

        setupViews(rootView);
        initCaptcha();
        setupCommitButton();

        // Observed with the fragment as lifecycle owner; each value goes to onLoginReady, which
        // acts only on true.
        loginViewModel.getVerifyCodeData().observe(this, loginReady -> onLoginReady(this, (Boolean) loginReady));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the captcha before the view is torn down; the field itself is not cleared.
        Captcha captcha = this.captcha;
        if (captcha != null) {
            captcha.destroy();
        }
        super.onDestroyView();
    }

    private void initCaptcha() {
        // The listener reads the fragment's fields when the callback fires, so accountType and
        // countryCode are those current at validation time.
        CaptchaConfiguration configuration = new CaptchaConfiguration.Builder()
                .captchaId(captchaId)
                .mode(CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE)
                .listener(new CaptchaListener() {
                    @Override
                    public void onCaptchaShow() {}

                    @Override
                    public void onClose(Captcha.CloseType closeType) {}

                    @Override
                    public void onError(int errorInfo, String s) {}

                    @Override
                    public void onValidate(String result, String validate, String msg) {
                        // On success the validate string is kept and sent with captchaId to
                        // request a code; show, close and error events are ignored.
                        validateCode = validate;

                        if (accountType.equals("email")) {
                            String email = ((CustomEditText) rootView.findViewById(R.id.email_input)).getEditText();
                            // Email mode requests an email code tagged "reset_password", reading
                            // the email field's current text.
                            loginViewModel.requestEmailCode(email, validateCode, captchaId, "reset_password");
                            return;
                        }
                        String phone = ((CustomEditText) rootView.findViewById(R.id.phone_input)).getEditText();
                        // Phone mode sends the phone field's current text with the current calling
                        // code.
                        loginViewModel.requestVerifyPhoneCode(phone, countryCode, validateCode, captchaId);
                    }
                })
                .build(getActivity());

        // The returned object replaces the captcha field that validate() and onDestroyView use.
        captcha = Captcha.getInstance().init(configuration);
    }

    /**
     * Switches to email mode: the email field is shown, the phone field is removed from layout,
     * and both the send-code text and the commit button start disabled.
     */
    private void showEmailInput() {
        ((CustomEditText) rootView.findViewById(R.id.email_input)).setVisibility(View.VISIBLE);
        ((CustomEditText) rootView.findViewById(R.id.phone_input)).setVisibility(View.GONE);
        ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(false);
        ((Button) rootView.findViewById(R.id.commit_button)).setEnabled(false);

        ((CustomEditText) rootView.findViewById(R.id.email_input)).setTextWatcherListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-blank email text enables send-code in text_green; clearing it disables
                // send-code in text88. The colour change is skipped while detached from a Context.
                if (String.valueOf(s).trim().length() > 0) {
                    ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(true);
                    if (getContext() != null) {
                        TextView phoneCodeText = ((CustomEditText) rootView.findViewById(R.id.code_input))
                                .getPhoneCodeText();
                        phoneCodeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_green));
                    }
                } else {
                    ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(false);
                    if (getContext() != null) {
                        TextView phoneCodeText = ((CustomEditText) rootView.findViewById(R.id.code_input))
                                .getPhoneCodeText();
                        phoneCodeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text88));
                    }
                }
            }
        });
    }

    /**
     * Switches to phone mode like showEmailInput, and also shows the current calling code and
     * wires the country-code area to the picker popup.
     */
    private void showPhoneInput() {
        ((CustomEditText) rootView.findViewById(R.id.phone_input)).setVisibility(View.VISIBLE);
        ((CustomEditText) rootView.findViewById(R.id.email_input)).setVisibility(View.GONE);
        ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(false);
        ((Button) rootView.findViewById(R.id.commit_button)).setEnabled(false);
        ((CustomEditText) rootView.findViewById(R.id.phone_input)).setCountryCodeText(countryCode);

        ((CustomEditText) rootView.findViewById(R.id.phone_input)).setTextWatcherListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (String.valueOf(s).trim().length() > 0) {
                    ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(true);
                    if (getContext() != null) {
                        TextView phoneCodeText = ((CustomEditText) rootView.findViewById(R.id.code_input))
                                .getPhoneCodeText();
                        phoneCodeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_green));
                    }
                } else {
                    ((CustomEditText) rootView.findViewById(R.id.code_input)).setPhoneCodeEnabled(false);
                    if (getContext() != null) {
                        TextView phoneCodeText = ((CustomEditText) rootView.findViewById(R.id.code_input))
                                .getPhoneCodeText();
                        phoneCodeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text88));
                    }
                }
            }
        });

        ((CustomEditText) rootView.findViewById(R.id.phone_input))
                .setCountryCodeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            // The picker opens on the current calling code, and
                            // CountrySelectionListener writes the choice back. Nothing opens while
                            // the fragment has no activity.
                            new CountryPickerPopup(activity, countryCode,
                                    new CountrySelectionListener(VerifyAccountFragment.this)).showPopup();
                        }
                    }
                });
    }

    /**
     * Called with rootView as view. Selects the input mode, hooks CommitButtonWatcher to the code
     * field, wires the send-code click and subscribes the send-code text to three view-model
     * LiveData streams.
     */
    private void setupViews(final View view) {
        if (accountType.equals("email")) {
            showEmailInput();
        } else {
            showPhoneInput();
        }

        ((CustomEditText) view.findViewById(R.id.code_input))
                .setTextWatcherListener(new CommitButtonWatcher(view, this));

        ((CustomEditText) view.findViewById(R.id.code_input)).setPhoneCodeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                Tracker.onClick(clicked);
                // Phone numbers must pass the format check and, for the "86" calling code, be
                // exactly 11 characters; emails only the format check.
                if (!accountType.equals("email")) {
                    account = ((CustomEditText) view.findViewById(R.id.phone_input)).getEditText();
                    // Example: with calling code "86", "1380013800" (10 digits) is rejected, while
                    // with "44" any non-empty all-digit text passes. A rejected account has still
                    // overwritten the account field.
                    if (TextUtils.isEmpty(account) || !StringUtils.isAllDigits(account)
                            || ("86".equals(countryCode) && account.length() != 11)) {
                        if (getActivity() != null) {
                            ToastUtils.showLongToast(getActivity(),
                                    getActivity().getString(R.string.login_phone_format));
                        }
                        return;
                    }
                } else {
                    account = ((CustomEditText) view.findViewById(R.id.email_input)).getEditText();
                    if (!StringUtils.isEmailValid(account)) {
                        if (getActivity() != null) {
                            ToastUtils.showLongToast(getActivity(),
                                    getActivity().getString(R.string.login_email_format));
                        }
                        return;
                    }
                }
                // Reached only after the format check; the captcha is rebuilt, then validate()
                // starts the flow that ends in onValidate.
                initCaptcha();
                Captcha captcha = VerifyAccountFragment.this.captcha;
                if (captcha != null) {
                    captcha.validate();
                }
            }
        });

        // The view model can change the send-code text at any time: its enabled state, its label,
        // and a resolved colour int.
        loginViewModel.getPhoneButtonEnabledData().observe(this, enabled -> setPhoneCodeEnabled(view, (Boolean) enabled));
        loginViewModel.getPhoneButtonTextData().observe(this, text -> setPhoneCodeText(view, (String) text));
        loginViewModel.getPendingStateData().observe(this, state -> setPhoneCodeColor(view, (Integer) state));
    }

    private static void setPhoneCodeEnabled(View view, Boolean enabled) {
        if (enabled) {
            ((CustomEditText) view.findViewById(R.id.code_input)).getPhoneCodeText().setEnabled(true);
            return;
        }
        ((CustomEditText) view.findViewById(R.id.code_input)).getPhoneCodeText().setEnabled(false);
    }

    private static void setPhoneCodeText(View view, String text) {
        ((CustomEditText) view.findViewById(R.id.code_input)).getPhoneCodeText().setText(text);
    }

    /**
     * The Integer is applied directly as a colour value, not as a resource id.
     */
    private static void setPhoneCodeColor(View view, Integer color) {
        TextView phoneCodeText = ((CustomEditText) view.findViewById(R.id.code_input)).getPhoneCodeText();
        phoneCodeText.setTextColor(color.intValue());
    }

    /**
     * Commit sends the account stored by the last send-code click. Email mode passes null as the
     * first two arguments and the account third. Phone mode passes the account and calling code
     * first and null third.
     */
    private void setupCommitButton() {
        ((Button) rootView.findViewById(R.id.commit_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                if (accountType.equals("email")) {
                    String code = ((CustomEditText) rootView.findViewById(R.id.code_input)).getEditText();
                    loginViewModel.verifyCodes(null, null, account, code);
                    return;
                }
                String code = ((CustomEditText) rootView.findViewById(R.id.code_input)).getEditText();
                loginViewModel.verifyCodes(account, countryCode, null, code);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each lifecycle hook below reports the event to Tracker before delegating to the
        // superclass.
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    /**
     * False emissions are ignored. On true the listener, if set, gets the stored account and
     * calling code plus the view model's verify id and token, read at that moment.
     */
    private static void onLoginReady(VerifyAccountFragment fragment, Boolean ready) {
        if (ready) {
            VerifyListener listener = fragment.listener;
            if (listener != null) {
                listener.onSubmit(fragment.account, fragment.countryCode,
                        fragment.loginViewModel.getVerifyId(), fragment.loginViewModel.getVerifyToken());
            }
        }
    }

    // Static accessors used by the helper classes in this package.
    public static final String getAccount(VerifyAccountFragment fragment) {
        return fragment.account;
    }

    public static final String getCountryCode(VerifyAccountFragment fragment) {
        return fragment.countryCode;
    }

    public static final Captcha getCaptcha(VerifyAccountFragment fragment) {
        return fragment.captcha;
    }

    public static final String getCaptchaId(VerifyAccountFragment fragment) {
        return fragment.captchaId;
    }

    public static final String getAccountType(VerifyAccountFragment fragment) {
        return fragment.accountType;
    }

    public static final LoginWindowViewModel getLoginViewModel(VerifyAccountFragment fragment) {
        return fragment.loginViewModel;
    }

    public static final View getRootView(VerifyAccountFragment fragment) {
        return fragment.rootView;
    }

    public static final String getValidateCode(VerifyAccountFragment fragment) {
        return fragment.validateCode;
    }

    /**
     * Lets package helpers rebuild the captcha through the private initCaptcha.
     */
    public static final void callInitCaptcha(VerifyAccountFragment fragment) {
        fragment.initCaptcha();
    }

    public static final void setAccount(VerifyAccountFragment fragment, String account) {
        fragment.account = account;
    }

    /**
     * Called by CountrySelectionListener; later format checks, captcha requests and commits use
     * the new value.
     */
    public static final void setCountryCode(VerifyAccountFragment fragment, String countryCode) {
        fragment.countryCode = countryCode;
    }

    public static final void setValidateCode(VerifyAccountFragment fragment, String validateCode) {
        fragment.validateCode = validateCode;
    }
}
