/*
 * Lists supporting languages and highlights the one whose code equals selectedCode. bindLanguage
 * colors each row as selected or not and wires a click that wraps the row's SupportingLanguage in
 * a CLanguage for the listener. setSelectedCode only stores the code. The caller must follow it
 * with refresh, which rebinds every row, for the highlight to move.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.model.SupportingLanguage;

import java.util.List;

public final class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
    private final LanguageClickListener listener;
    private Activity activity;
    /**
     * Elements are cast to SupportingLanguage when bound.
     */
    private List languages;
    private String selectedCode;
    /**
     * Holds the most recently bound holder whose language matched the selected code.
     */
    private LanguageViewHolder selectedHolder;

    public static final class LanguageViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;

        public LanguageViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.language_tv);
        }

        public final TextView getNameView() {
            return this.nameView;
        }
    }

    public interface LanguageClickListener {
        void onLanguageClick(CLanguage language);
    }

    public LanguageAdapter(Activity activity, List datas, LanguageClickListener onClickListener) {
        this.listener = onClickListener;
        this.activity = activity;
        this.languages = datas;
        this.selectedCode = "";
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new LanguageViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.supporting_language_item, viewGroup, false));
    }

    public void bindLanguage(LanguageViewHolder languageViewHolder, int position) {
        try {
            // A failed cast or an out-of-range index is caught below, and the row keeps whatever
            // it showed before.
            SupportingLanguage language = (SupportingLanguage) this.languages.get(position);
            languageViewHolder.getNameView().setText(language.getLanguage_name());
            // Both branches set text color and background, so a recycled row never keeps another
            // row's highlight.
            if (TextUtils.equals(language.getLanguage_code(), this.selectedCode)) {
                this.selectedHolder = languageViewHolder;
                languageViewHolder.getNameView().setTextColor(Color.parseColor("#00BD58"));
                languageViewHolder.getNameView().setBackgroundResource(R.drawable.dark_green_bt_r5);
            } else {
                languageViewHolder.getNameView().setTextColor(Color.parseColor("#9B9E9C"));
                languageViewHolder.getNameView().setBackground(null);
            }
            languageViewHolder.itemView.setOnClickListener(view -> {
                Tracker.onClick(view);
                // Each click builds a new CLanguage from the captured SupportingLanguage. The
                // listener is final, comes from the constructor and is called without a null
                // check, so the constructor must receive a non-null listener.
                this.listener.onLanguageClick(new CLanguage(language));
            });
        } catch (Exception unused) {
        }
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    public final void setSelectedCode(String selected_code) {
        this.selectedCode = selected_code;
    }

    @Override
    public int getItemCount() {
        return this.languages.size();
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        bindLanguage(holder, position);
    }
}
