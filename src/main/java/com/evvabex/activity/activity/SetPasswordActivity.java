/*
 * Hosts a password flow in one fragment container. A plain run shows a SetPasswordFragment. An
 * update run, chosen by the isUpdatePassword extra, first shows a VerifyPasswordFragment, and once
 * the old password is submitted it replaces that with the set-password fragment carrying the old
 * password. Both fragments are looked for in the container first, so a restored one is reused and
 * not added again. When setting succeeds, the cached user info is marked as having a password.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.fragment.SetPasswordFragment;
import com.evvabex.activity.fragment.VerifyPasswordFragment;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;

import kotlin.jvm.internal.Ref.ObjectRef;

import kotlin.LazyKt;
import kotlin.Lazy;

public final class SetPasswordActivity extends BaseActivity {
    public static final int $stable = 8;
    private final Lazy self = LazyKt.lazy(() -> {
        return this;
    });
    private final Lazy toolbar = LazyKt.lazy(() -> {
        return (CommonToolbar) findViewById(R.id.title_bar);
    });
    private boolean updatingPassword;
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Begun when the activity is constructed and committed once at the end of showPasswordStep;
     * later fragment swaps open their own transactions.
     */
    private final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    private final CommonToolbar getToolbar() {
        return (CommonToolbar) this.toolbar.getValue();
    }

    @Override
    public void onBackPressed() {
        // Finishes outright, instead of letting the default handling pop the back stack entry
        // added in showPasswordStep.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        StatusBarUtil.setDefaultNavigationBar(this);
        // Missing extra means a first-time set rather than an update.
        this.updatingPassword = getIntent().getBooleanExtra("isUpdatePassword", false);
        showPasswordStep();
        setListener();
    }

    private final void setListener() {
        getToolbar().setOnEventListener((CommonToolbar.ToolbarListener) new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View v) {
                SetPasswordActivity.this.finish();
            }

            @Override
            public void onRightClick(View v) {
            }
        });
    }

    // When updating, the old password is verified first and then replaced by the set-password step
    private final void showPasswordStep() {
        final ObjectRef dialogHolder = new ObjectRef();
        // Whatever fragment the container already holds, or null on a fresh start; it decides
        // below whether anything is added.
        final Fragment restored = this.fragmentManager.findFragmentById(R.id.set_password_fragment);
        // Created up front (or taken from the restored state) and held in the holder so the verify
        // listener below can configure and show this same instance.
        dialogHolder.element = restored instanceof SetPasswordFragment ? (SetPasswordFragment) restored : SetPasswordFragment.Companion.newInstance(null, null, null, null, null);
        // Once set, the signed-in user has a password: the settings' password row then opens the
        // change form (old password first).
        ((SetPasswordFragment) dialogHolder.element).setOnSetPasswordListener(() -> {
            UserInfo user = UserManager.getInstance().getUserInfo();
            // With no cached user there is nothing to mark, and the listener does nothing.
            if (user != null) {
                user.setHas_password(true);
                UserManager.getInstance().setUserInfo(user);
            }
        });
        // Reused only when the container already holds a verify fragment; otherwise a new one is
        // made, though it is added only in update mode.
        final VerifyPasswordFragment verifyPasswordFragment = restored instanceof VerifyPasswordFragment ? (VerifyPasswordFragment) restored : new VerifyPasswordFragment();
        verifyPasswordFragment.setListener((VerifyPasswordFragment.PasswordListener) new VerifyPasswordFragment.PasswordListener() {
            @Override
            public void onPasswordSubmitted(String oldPassword) {
                // A fresh transaction is needed because the field transaction was already
                // committed when the screen was set up.
                FragmentTransaction beginTransaction = SetPasswordActivity.this.fragmentManager.beginTransaction();
                ((SetPasswordFragment) dialogHolder.element).setOldPassword(oldPassword);
                // Replaces the verify step with the set-password fragment in the same container,
                // so both steps are never shown together.
                beginTransaction.replace(R.id.set_password_fragment, (Fragment) dialogHolder.element);
                beginTransaction.commit();
            }
        });
        if (this.updatingPassword) {
            getToolbar().setTitle(R.string.update_password);
            // Skipped when a fragment was restored, which keeps a second copy from being stacked
            // in the container.
            if (restored == null) {
                this.fragmentTransaction.add(R.id.set_password_fragment, verifyPasswordFragment).addToBackStack(null);
            }
        } else {
            if (restored == null) {
                this.fragmentTransaction.add(R.id.set_password_fragment, (Fragment) dialogHolder.element).addToBackStack(null);
            }
            getToolbar().setTitle(R.string.set_password);
        }
        // Committed on every path, even when a restored fragment meant nothing was added.
        this.fragmentTransaction.commit();
    }
}
