/*
 * Asks the signed-in user to re-enter their password, with a title built from their phone number
 * or, when that is blank, their email. Typing enables and greens the submit button while the input
 * holds non-blank text, and a tap sends the text to a LoginWindowViewModel created in
 * onCreateView. When that view model's verify LiveData emits true, the input text is handed to the
 * host's PasswordListener; false does nothing. Lifecycle callbacks are reported to Tracker.
 */
package com.evvabex.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.translate.LoginWindowViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CustomEditText;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class VerifyPasswordFragment extends Fragment {

    /**
     * Optional; when it is unset, a successful check leads nowhere.
     */
    private PasswordListener listener;

    /**
     * Created fresh in each onCreateView from the fragment's context, so getContext() must not be
     * null at that point.
     */
    private LoginWindowViewModel loginViewModel;
    private View rootView;

    // 定义一个内部接口，用于通知父组件密码已验证通过
    public interface PasswordListener {
        void onPasswordSubmitted(String password);
    }

    /**
     * 构造器
     */
    public VerifyPasswordFragment() {
    }

    /**
     * Throws at once if given a null listener.
     */
    public final void setListener(PasswordListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        this.rootView = inflater.inflate(R.layout.fragment_verify_password, container, false);
        Context context = getContext();
        Intrinsics.checkNotNull(context);
        this.loginViewModel = new LoginWindowViewModel(context);

        bindTitle(this.rootView);
        setupPasswordInput();

        // observe
        this.loginViewModel.getVerifyPasswordData().observe(this,
                result -> onPasswordVerified(this, (Boolean) result));

        return this.rootView != null ? this.rootView : null;
    }

    /**
     * Unboxes the result, so a null emission would throw. On true, the listener gets the text read
     * back from the input at that moment.
     */
    private static void onPasswordVerified(VerifyPasswordFragment fragment, Boolean result) {
        boolean verified = result;
        if (verified) {
            PasswordListener listener = fragment.listener;
            if (listener != null) {
                listener.onPasswordSubmitted(((CustomEditText) fragment.rootView.findViewById(R.id.password_input)).getEditText().toString());
            }
        }
    }

    private void bindTitle(View view) {
        String accountTitle;
        // The phone number is preferred, and the email is used only when StringUtils.isBlank says
        // the phone is blank. Whichever value is chosen must be non-null, or the check throws.
        if (StringUtils.isBlank(UserManager.getInstance().getUserInfo().getPhone_num())) {
            accountTitle = UserManager.getInstance().getUserInfo().getEmail();
            Intrinsics.checkNotNullExpressionValue(accountTitle, "getEmail(...)");
        } else {
            accountTitle = UserManager.getInstance().getUserInfo().getPhone_num();
            Intrinsics.checkNotNullExpressionValue(accountTitle, "getPhone_num(...)");
        }
        TextView titleView = view.findViewById(R.id.set_password_title);
        // With title strings A and B and phone 123, the title reads "A 123 B".
        String title = getString(R.string.set_password_title1) + " " + accountTitle + " " + getString(R.string.update_login_password);
        titleView.setText(title);
    }

    private void setupPasswordInput() {
        this.rootView.findViewById(R.id.set_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap reads the field again and starts a new verification.
                Tracker.onClick(v);

                LoginWindowViewModel viewModel = getLoginViewModel(VerifyPasswordFragment.this);
                if (viewModel != null) {
                    View rootView = getRootView(VerifyPasswordFragment.this);
                    if (rootView != null) {
                        String password = ((CustomEditText) rootView.findViewById(R.id.password_input)).getEditText().toString();
                        viewModel.verifyPassword(password);
                    }
                }
            }
        });

        ((CustomEditText)this.rootView.findViewById(R.id.password_input))
                .setTextWatcherListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // String.valueOf turns a null sequence into the text "null", which counts as
                // non-blank.
                String text = String.valueOf(s);

                // Trimming means whitespace-only input, such as three spaces, disables the button
                // and gives it the grey background and the disabled text color.
                if (text.trim().length() > 0) {
                    getRootView(VerifyPasswordFragment.this).findViewById(R.id.set_password_button).setEnabled(true);
                    Context context = getContext();
                    Intrinsics.checkNotNull(context);
                    getRootView(VerifyPasswordFragment.this).findViewById(R.id.set_password_button).setBackground(
                            ContextCompat.getDrawable(context, R.drawable.green_radius26_but));
                    ((Button) getRootView(VerifyPasswordFragment.this).findViewById(R.id.set_password_button))
                            .setTextColor(getResources().getColor(R.color.white));
                } else {
                    getRootView(VerifyPasswordFragment.this).findViewById(R.id.set_password_button).setEnabled(false);
                    Context context = getContext();
                    Intrinsics.checkNotNull(context);
                    getRootView(VerifyPasswordFragment.this).findViewById(R.id.set_password_button).setBackground(
                            ContextCompat.getDrawable(context, R.drawable.garyc4_bg_r26));
                    ((Button) getRootView(VerifyPasswordFragment.this).findViewById(R.id.set_password_button))
                            .setTextColor(getResources().getColor(R.color.login_bt_unable));
                }
            }
        });
    }

    /**
     * Static accessors the anonymous listeners use to read the fragment's fields.
     */
    private static LoginWindowViewModel getLoginViewModel(VerifyPasswordFragment fragment) {
        return fragment.loginViewModel;
    }

    private static View getRootView(VerifyPasswordFragment fragment) {
        return fragment.rootView;
    }

    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
}
