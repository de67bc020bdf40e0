/*
 * Restyles the custom-shortcut URL field when its focus changes, finding views through the root
 * view in holder that AddShortcutWindow.onCreateView shares. When the field gains focus, the
 * pencil icon is removed and the field gets the stroked background. When it loses focus, the field
 * clears its focus, the pencil icon returns and the filled background comes back.
 * NameFocusListener does the same for the name field.
 */
package com.evvabex.activity.main.popwindow;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import kotlin.jvm.internal.Ref;

public final class UrlFocusListener implements View.OnFocusChangeListener {
    final Ref.ObjectRef holder;


    UrlFocusListener(Ref.ObjectRef holder) {
        this.holder = holder;
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        Tracker.onFocusChange(view, isFocus);
        if (isFocus) {
            ImageView urlEditIv = (ImageView) ((View) holder.element).findViewById(R.id.web_url_editiv);
            urlEditIv.setImageDrawable(null);
            View urlBg = ((View) holder.element).findViewById(R.id.web_url_bg);
            urlBg.setBackgroundResource(R.drawable.gray_stroke_r7_but);
        } else {
            EditText urlEditText = (EditText) ((View) holder.element).findViewById(R.id.web_url_edittext);
            urlEditText.clearFocus();
            ImageView urlEditIv = (ImageView) ((View) holder.element).findViewById(R.id.web_url_editiv);
            urlEditIv.setImageResource(R.drawable.edit_bt2);
            View urlBg = ((View) holder.element).findViewById(R.id.web_url_bg);
            urlBg.setBackgroundResource(R.drawable.gray_button_bg_r7_f5);
        }
    }
}
