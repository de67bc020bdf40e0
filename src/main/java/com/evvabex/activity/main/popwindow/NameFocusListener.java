/*
 * Restyles the custom-shortcut name field when its focus changes, finding views through the root
 * view in holder that AddShortcutWindow.onCreateView shares. When the field gains focus, the
 * pencil icon is removed and the field gets the stroked background. When it loses focus, the field
 * clears its focus, the pencil icon returns and the filled background comes back. UrlFocusListener
 * does the same for the URL field.
 */
package com.evvabex.activity.main.popwindow;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import kotlin.jvm.internal.Ref;

public final class NameFocusListener implements View.OnFocusChangeListener {
    final Ref.ObjectRef holder;


    NameFocusListener(Ref.ObjectRef holder) {
        this.holder = holder;
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        Tracker.onFocusChange(view, isFocus);
        if (isFocus) {
            ImageView nameEditIv = (ImageView) ((View) holder.element).findViewById(R.id.web_name_editiv);
            nameEditIv.setImageDrawable(null);
            View nameBg = ((View) holder.element).findViewById(R.id.web_name_bg);
            nameBg.setBackgroundResource(R.drawable.gray_stroke_r7_but);
        } else {
            EditText nameEditText = (EditText) ((View) holder.element).findViewById(R.id.web_name_edittext);
            nameEditText.clearFocus();
            ImageView nameEditIv = (ImageView) ((View) holder.element).findViewById(R.id.web_name_editiv);
            nameEditIv.setImageResource(R.drawable.edit_bt2);
            View nameBg = ((View) holder.element).findViewById(R.id.web_name_bg);
            nameBg.setBackgroundResource(R.drawable.gray_button_bg_r7_f5);
        }
    }
}
