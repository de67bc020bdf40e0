/*
 * Keeps the commit button in step with the verification-code field. On every change it trims
 * leading and trailing blank characters from the text. If nothing is left, it disables the button
 * with the garyc4_bg_r26 background and login_bt_unable text colour; otherwise it enables the
 * button with green_radius26_but and white. The root view supplies the button and the fragment
 * supplies the Activity and Context for those resources.
 */
package com.evvabex.activity.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.evvabex.activity.R;

import androidx.core.content.ContextCompat;

// Enables and restyles the commit button once a verification code has been entered.
public final class CommitButtonWatcher implements TextWatcher {

    final View rootView;

    final VerifyAccountFragment fragment;

    CommitButtonWatcher(View view, VerifyAccountFragment verifyAccountFragment) {
        this.rootView = view;
        this.fragment = verifyAccountFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int changeStart, int before, int count) {
        try {
            String text = String.valueOf(charSequence);
            // Hand-rolled trim: start walks forward past blanks, then end walks back, stopping
            // once both sit on non-blank characters or cross.
            int end = text.length() - 1;
            int start = 0;
            boolean startFound = false;
            while (start <= end) {
                // Checks start until a non-blank is found, then end; any character at or below
                // space (32) counts as blank.
                boolean isBlank = text.charAt(!startFound ? start : end) <= 32;
                if (!startFound) {
                    if (!isBlank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else if (!isBlank) {
                    break;
                } else {
                    end--;
                }
            }
            // Example: "  12 " gives start 2, end 3 and "12", so the button is enabled. "   "
            // pushes start to 3 past end 2 and yields an empty string, as does "", where the loop
            // never runs.
            if (text.subSequence(start, end + 1).toString().length() <= 0) {
                ((Button) rootView.findViewById(R.id.commit_button)).setEnabled(false);
                rootView.findViewById(R.id.commit_button).setBackground(this.fragment.getActivity() == null ? null : ContextCompat.getDrawable(this.fragment.getActivity(), R.drawable.garyc4_bg_r26));
                ((Button) rootView.findViewById(R.id.commit_button)).setTextColor(ContextCompat.getColor(this.fragment.getContext(), R.color.login_bt_unable));
                return;
            }
            ((Button) rootView.findViewById(R.id.commit_button)).setEnabled(true);
            rootView.findViewById(R.id.commit_button).setBackground(this.fragment.getActivity() == null ? null : ContextCompat.getDrawable(this.fragment.getActivity(), R.drawable.green_radius26_but));
            ((Button) rootView.findViewById(R.id.commit_button)).setTextColor(ContextCompat.getColor(this.fragment.getContext(), R.color.white));
        } catch (Exception e) {
            // Any exception while looking up or restyling the button is printed and swallowed, so
            // the styling steps after it are skipped for that change.
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
