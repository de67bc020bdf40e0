/*
 * Shows one text result, either the recognized text with its translation line by line or an error
 * panel. setContent stores the lines, order and status in fields, and onCreateView builds the view
 * from them once. setContent must therefore run before the view is created: later calls do not
 * refresh an existing view, and the fields are not kept in arguments or saved state.
 */
package com.evvabex.activity.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.view.DrawableTextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.text.StringsKt;

public final class TextContrastFragment extends Fragment {

    /**
     * 0 shows the content, -2 the no-text warning and any other value the failure panel.
     */
    private int status;
    private ArrayList sourceLines = new ArrayList();
    private ArrayList translationLines = new ArrayList();
    private boolean sourceFirst = true;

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

    public final void setContent(String text, String trans, int status, boolean sourceFirst) {

        sourceLines.clear();
        translationLines.clear();
        // Splits on newline with no limit. An empty string gives one empty line and a trailing
        // newline gives a trailing empty line; for example, "a\nb\n" becomes a, b and "".
        sourceLines.addAll((Collection) StringsKt.split(text, new String[]{"\n"}, false, 0));
        translationLines.addAll((Collection) StringsKt.split(trans, new String[]{"\n"}, false, 0));
        this.sourceFirst = sourceFirst;
        this.status = status;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        view = inflater.inflate(R.layout.text_contrast_fragment, container, false);
        if (this.status == 0) {
            TextView contentTV = view.findViewById(R.id.content_tv);
            StringBuilder stringBuilder = new StringBuilder();
            int j;
            int i;
            // Interleaved mode: each source line is shown in white, followed by the translation
            // line with the same index in grey. Translation lines beyond the source count are
            // dropped; for example, source a, b with translation x gives a, x, b.
            if (this.sourceFirst) {
                i = 0;

                for (int size = sourceLines.size(); i < size; ++i) {
                    stringBuilder.append("<font color='#FFFFFF'>");
                    // Escaping keeps characters such as < and & in the text from being parsed as
                    // markup by Html.fromHtml.
                    stringBuilder.append(TextUtils.htmlEncode((String) sourceLines.get(i)));
                    stringBuilder.append("</font><br><br>");
                    if (i < translationLines.size()) {
                        stringBuilder.append("<font color='#B2B2B2'>");
                        stringBuilder.append(TextUtils.htmlEncode((String) translationLines.get(i)));
                        stringBuilder.append("</font><br><br>");
                    }
                }
            } else
                for (i = 0, j = translationLines.size(); i < j; ++i) {
                    stringBuilder.append("<font color='#FFFFFF'>");
                    stringBuilder.append(TextUtils.htmlEncode((String) translationLines.get(i)));
                    stringBuilder.append("</font><br><br>");
                }

            contentTV.setText(Html.fromHtml(stringBuilder.toString()));
            // Text selection is enabled only from Android 8.0 up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                contentTV.setTextIsSelectable(true);
        } else {
            DrawableTextView errorTV = view.findViewById(R.id.error_tv);
            TextView errorDetailTV = view.findViewById(R.id.error_details_tv);
            errorTV.setTypeface(AppUtils.getAppTypeface(getContext()));
            if (this.status == -2) {
                errorTV.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_warning));
                errorTV.setText(R.string.ocr_no_text);
                errorTV.setLeftDrawable(R.drawable.error_blue);
                errorDetailTV.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_warning_description));
                errorDetailTV.setText(R.string.ocr_no_text_description);

            } else {
                errorTV.setLeftDrawable(R.drawable.file_fail);
                errorTV.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_error));
                errorTV.setText(R.string.ocr_fail);
                errorDetailTV.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_error_description));
                errorDetailTV.setText(R.string.ocr_fail_description);
            }
            View errorLayout = view.findViewById(R.id.error_layout);
            // The error layout becomes visible only on this branch, and content_tv is left empty
            // here.
            errorLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
}
