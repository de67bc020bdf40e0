/*
 * Shows a list of SupportingLanguage entries as text rows, highlights the row whose language code
 * equals selectedCode, and passes a CLanguage built from the tapped entry to the
 * LanguageClickListener. The selection is held only as a code string. Callers change it through
 * updateData or setSelectedCode and then call refresh to redraw, because neither setter notifies
 * RecyclerView by itself. Unselected rows choose their text colour by comparing the
 * dark_mode_judge string resource with "1".
 */
package app.adapter;

import android.annotation.SuppressLint;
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

import kotlin.jvm.internal.Ref.ObjectRef;

public final class LanguageAdapter2 extends RecyclerView.Adapter<LanguageAdapter2.LanguageViewHolder> {
    private final LanguageClickListener listener;
    /**
     * Assigned whenever the row whose code matches selectedCode is bound.
     */
    private LanguageViewHolder selectedHolder;
    private String selectedCode;
    private List languages;
    private Activity activity;

    public LanguageAdapter2(Activity activity, List datas, LanguageClickListener onClickListener) {
        super();
        this.listener = onClickListener;
        this.activity = activity;
        this.languages = datas;
        this.selectedCode = "";
    }
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        this.bindItem(holder, position);
    }

    public void bindItem(
        LanguageViewHolder holder,
        int posi

    ) {
        try {
            // The entry is wrapped in an ObjectRef so the click lambda below reads the entry bound
            // to this row, not whatever sits at that position later.
            final ObjectRef languageRef = new ObjectRef();
            languageRef.element = languages.get(posi);

            holder.getTitleView().setText(
                ((SupportingLanguage) (languageRef.element)).getLanguage_name()
            );
            // TextUtils.equals treats two nulls as equal, so an entry with a null code is drawn as
            // selected while selectedCode is also null.
            if (TextUtils.equals(((SupportingLanguage) (languageRef.element)).getLanguage_code(), selectedCode)) {
                selectedHolder = holder;
                holder.getTitleView().setTextColor(Color.parseColor("#00BD58"));
                holder.getTitleView().setBackgroundResource(R.drawable.light_green_bt_r5);
            } else {
                // With no activity the comparison is made against null and falls through to the
                // other colour.
                if(TextUtils.equals(activity == null?null:activity.getString(R.string.dark_mode_judge), "1")) {
                    holder.getTitleView().setTextColor(Color.parseColor("#9B9E9C"));
                }
                else{
                    holder.getTitleView().setTextColor(Color.parseColor("#666666"));
                }
                // Clears any selected background left on a recycled holder.
                holder.getTitleView().setBackground(null);



            }

            holder.itemView.setOnClickListener((view) -> onItemClick(this, languageRef, view));
        }
        catch (Exception e) {

        }
    }


    @Override
    public LanguageAdapter2.LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.activity).inflate(R.layout.supporting_language_item, parent, false);
        return new LanguageViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return this.languages.size();
    }

    /**
     * Replaces both the list and the selected code without notifying; call refresh afterwards.
     */
    public final void updateData(String selected_code, List list) {
        this.selectedCode = selected_code;
        this.languages = list;
    } 

    public final void refresh() {
        notifyDataSetChanged();
    }

    public final void setSelectedCode(String selected_code) {
        this.selectedCode = selected_code;
    }

    private static final void onItemClick(LanguageAdapter2 adapter, ObjectRef languageRef, View view) {
        Tracker.onClick(view);
        // Wraps the bound SupportingLanguage in a new CLanguage for the listener; selectedCode is
        // left unchanged here, so the caller decides whether to update it.
        adapter.listener.onLanguageSelected(new CLanguage((SupportingLanguage)languageRef.element));
    }

    public static final class LanguageViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public LanguageViewHolder(View view) {
            super(view);
            View found = view.findViewById(R.id.language_tv);
            this.titleView = (TextView)found;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }
    }
    
    public interface LanguageClickListener {
        public void onLanguageSelected(CLanguage language);
    }
}
