/*
 * Runs a two-step password reset in one container: VerifyAccountFragment is added first, and when
 * its listener reports the verified account, SetPasswordFragment replaces it with the account and
 * the verification id and token.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.fragment.SetPasswordFragment;
import com.evvabex.activity.fragment.VerifyAccountFragment;
import com.evvabex.activity.view.CommonToolbar;

/**
 * Forgotten password: the account (phone or email, from the "login_type" extra) is verified by a
 * code first, then SetPasswordFragment resets the password with that verification.
 */
public class ForgetPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        final String loginType = getIntent().getStringExtra("login_type");
        CommonToolbar toolbar = findViewById(R.id.title_bar);
        toolbar.setTitle(R.string.forget_password);
        toolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        VerifyAccountFragment verifyFragment = VerifyAccountFragment.Companion.newInstance(loginType);
        verifyFragment.setListener((account, countryCode, verifyId, verifyToken) -> {
            // Only login_type "email" puts the account in the email slot; any other value, or a
            // missing extra, puts it in the phone slot.
            boolean byEmail = TextUtils.equals(loginType, "email");
            SetPasswordFragment setFragment = SetPasswordFragment.Companion.newInstance(account,
                    byEmail ? null : account, byEmail ? account : null, verifyId, verifyToken);
            // replace is committed without addToBackStack, so back leaves the screen instead of
            // returning to verification.
            getSupportFragmentManager().beginTransaction().replace(R.id.set_password_fragment, setFragment).commit();
        });
        // The verify fragment fills the container at start; the listener above swaps it out later.
        getSupportFragmentManager().beginTransaction().add(R.id.set_password_fragment, verifyFragment).commit();
    }
}
