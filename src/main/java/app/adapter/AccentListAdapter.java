/*
 * Shows a language's accents as a RecyclerView list and tracks which one is chosen. setLanguage
 * supplies the list and the current choice, value and name, from a CLanguage. bindItem then
 * highlights each row whose value equals the stored accentValue and records that row's holder in
 * selectedHolder. A tap goes through onAccentClicked, which notifies the AccentClickCallback,
 * overwrites accentValue and accentName, and moves the highlight from the recorded holder to the
 * tapped one. Callers read the final choice through getAccentValue and getAccentName.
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

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class AccentListAdapter extends RecyclerView.Adapter<AccentListAdapter.AccentViewHolder> {
    /**
     * Name and value of the chosen accent; both start as empty strings and are replaced by
     * setLanguage or by a row tap.
     */
    private String accentName;
    private String accentValue;
    /**
     * setLanguage stores the caller's list reference without copying, so later edits to that list
     * show up here.
     */
    private List<SupportingLanguage.Accent> accents;
    private Activity activity;
    private final AccentClickCallback listener;
    /**
     * Holder currently drawn as selected, kept so the next tap can undo its highlight; null until
     * a selected row is bound or a row is tapped.
     */
    private AccentViewHolder selectedHolder;

    public static final class AccentViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;

        public AccentViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View nameView = view.findViewById(R.id.language_tv);
            Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
            this.nameView = (TextView) nameView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }
    }

    /**
     * Called with the tapped accent before the adapter updates its own stored name and value.
     */
    public interface AccentClickCallback {
        void onAccentSelected(SupportingLanguage.Accent bean);
    }

    // Reports the accent, remembers it and moves the highlight from the previous holder to this one.
    private static final void onAccentClicked(AccentListAdapter accentListAdapter, Ref.ObjectRef accentRef, AccentViewHolder accentViewHolder, View view) {
        Tracker.onClick(view);
        accentListAdapter.listener.onAccentSelected((SupportingLanguage.Accent) accentRef.element);
        String value = ((SupportingLanguage.Accent) accentRef.element).value;
        Intrinsics.checkNotNullExpressionValue(value, "value");
        accentListAdapter.accentValue = value;
        String name = ((SupportingLanguage.Accent) accentRef.element).name;
        Intrinsics.checkNotNullExpressionValue(name, "name");
        accentListAdapter.accentName = name;
        // On the first tap no holder has been recorded yet, so there is no old highlight to undo.
        if (accentListAdapter.selectedHolder != null) {
            AccentViewHolder accentViewHolder2 = accentListAdapter.selectedHolder;
            Intrinsics.checkNotNull(accentViewHolder2);
            accentViewHolder2.getNameView().setTextColor(Color.parseColor("#666666"));
            AccentViewHolder accentViewHolder3 = accentListAdapter.selectedHolder;
            Intrinsics.checkNotNull(accentViewHolder3);
            accentViewHolder3.getNameView().setBackground(null);
        }
        // The tapped holder becomes the one whose style the next tap resets.
        accentListAdapter.selectedHolder = accentViewHolder;
        accentViewHolder.getNameView().setTextColor(Color.parseColor("#00BD58"));
        accentViewHolder.getNameView().setBackgroundResource(R.drawable.light_green_bt_r5);
    }

    public final String getAccentValue() {
        return this.accentValue;
    }

    public final String getAccentName() {
        return this.accentName;
    }

    public AccentListAdapter(Activity activity, AccentClickCallback accentClickCallback) {
        Intrinsics.checkNotNullParameter(accentClickCallback, "onClickListener");
        this.listener = accentClickCallback;
        this.activity = activity;
        this.accents = new ArrayList<>();
        this.accentValue = "";
        this.accentName = "";
    }

    @Override
    public AccentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "p0");
        View inflate = LayoutInflater.from(this.activity).inflate(R.layout.supporting_language_item, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        return new AccentViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return this.accents.size();
    }

    public void bindItem(final AccentViewHolder accentViewHolder, int i) {
        Intrinsics.checkNotNullParameter(accentViewHolder, "p0");
        try {
            // The accent is held in a Ref so the click listener created below reads the item bound
            // in this call.
            final Ref.ObjectRef accentRef = new Ref.ObjectRef();
            accentRef.element = this.accents.get(i);
            accentViewHolder.getNameView().setText(((SupportingLanguage.Accent) accentRef.element).name);
            // Both branches set text colour and background, so a recycled holder never keeps the
            // previous row's highlight; the comparison with TextUtils.equals is null-safe on the
            // accent's value.
            if (TextUtils.equals(((SupportingLanguage.Accent) accentRef.element).value, this.accentValue)) {
                this.selectedHolder = accentViewHolder;
                accentViewHolder.getNameView().setTextColor(Color.parseColor("#00BD58"));
                accentViewHolder.getNameView().setBackgroundResource(R.drawable.light_green_bt_r5);
            } else {
                accentViewHolder.getNameView().setTextColor(Color.parseColor("#666666"));
                accentViewHolder.getNameView().setBackground(null);
            }
            final AccentListAdapter accentListAdapter = this;
            // A new listener is attached on every bind, replacing the one the recycled holder
            // carried.
            accentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AccentListAdapter.onAccentClicked(accentListAdapter, accentRef, accentViewHolder, view);
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onBindViewHolder(AccentViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * cLanguage and its accent value and name must be non-null or the checks throw. No rebind is
     * triggered here, so the new list and highlight appear only once the RecyclerView rebinds, for
     * example after notifyDataSetChanged.
     */
    public final void setLanguage(CLanguage cLanguage, List<SupportingLanguage.Accent> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        Intrinsics.checkNotNull(cLanguage);
        String accent_value = cLanguage.getAccent_value();
        Intrinsics.checkNotNullExpressionValue(accent_value, "getAccent_value(...)");
        this.accentValue = accent_value;
        String accent_name = cLanguage.getAccent_name();
        Intrinsics.checkNotNullExpressionValue(accent_name, "getAccent_name(...)");
        this.accentName = accent_name;
        this.accents = list;
    }
}
