/*
 * Shows translate shortcuts as chips whose look and clickability depend on each shortcut's flags
 * and on a light or dark theme fixed at construction. bindItem sets the chip text and shows the
 * close icon when showClose is on. It then either disables the chip, dimmed and with no row
 * listener, or enables it and outlines it when isSelected is true. Taps go through onCloseClicked,
 * onItemClicked or onDarkItemClicked to the optional ShortcutItemListener, which receives the
 * position captured at bind time. setShortcuts and setShowClose change state and redraw all rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.TranslateShortcuts;
import com.evvabex.activity.utils.Logger;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder> {
    /**
     * Optional: every callback checks it for null, so taps before setItemClickListener do nothing.
     */
    private ShortcutItemListener itemClickListener;
    /**
     * The list passed to the constructor; setShortcuts clears and refills this same list object,
     * so the caller's list changes too.
     */
    private final List<TranslateShortcuts> shortcuts;
    private boolean showClose;
    private final Context context;
    /**
     * Fixed for the adapter's lifetime; it picks which drawables and which usability flag bindItem
     * uses.
     */
    private final boolean darkMode;

    public static final class ShortcutViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final ImageView closeView;
        private final TextView nameView;

        public ShortcutViewHolder(View view, Context context) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            Intrinsics.checkNotNullParameter(context, "context");
            View nameView = view.findViewById(R.id.translate_shortcut);
            Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
            this.nameView = (TextView) nameView;
            View closeView = view.findViewById(R.id.close_shortcut);
            Intrinsics.checkNotNullExpressionValue(closeView, "findViewById(...)");
            this.closeView = (ImageView) closeView;
            this.context = context;
        }

        public final ImageView getCloseView() {
            return this.closeView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }
    }

    /**
     * Close taps are reported for any bound shortcut, even a disabled one, because the close
     * icon's listener is set before the usability check.
     */
    private static final void onCloseClicked(ShortcutAdapter shortcutAdapter, int i, View view) {
        Tracker.onClick(view);
        ShortcutItemListener shortcutItemListener = shortcutAdapter.itemClickListener;
        if (shortcutItemListener != null) {
            shortcutItemListener.onItemClose(i);
        }
    }

    private static final void onItemClicked(TranslateShortcuts translateShortcuts, ShortcutAdapter shortcutAdapter, int i, View view) {
        Tracker.onClick(view);
        // Checked again at tap time: only a non-null shortcut whose is_valid equals true reaches
        // onItemSelected, and any other value blocks it.
        if (translateShortcuts != null ? Intrinsics.areEqual(translateShortcuts.is_valid(), true) : false) {
            ShortcutItemListener shortcutItemListener = shortcutAdapter.itemClickListener;
            if (shortcutItemListener != null) {
                shortcutItemListener.onItemSelected(i);
            }
        }
    }

    /**
     * Taps in dark mode are routed here; the test is the same is_valid check as in onItemClicked.
     */
    private static final void onDarkItemClicked(TranslateShortcuts translateShortcuts, ShortcutAdapter shortcutAdapter, int i, View view) {
        Tracker.onClick(view);
        if (translateShortcuts != null ? Intrinsics.areEqual(translateShortcuts.is_valid(), true) : false) {
            ShortcutItemListener shortcutItemListener = shortcutAdapter.itemClickListener;
            if (shortcutItemListener != null) {
                shortcutItemListener.onItemSelected(i);
            }
        }
    }

    public void bindItem(ShortcutViewHolder shortcutViewHolder, int i) {
        Intrinsics.checkNotNullParameter(shortcutViewHolder, "holder");
        final TranslateShortcuts shortcut = this.shortcuts.get(i);
        // A null entry shows no text, and the checks below then treat it as disabled.
        shortcutViewHolder.getNameView().setText(shortcut != null ? shortcut.getName() : null);
        // Visibility is set in both states, so a recycled holder never keeps the previous
        // close-icon state.
        if (this.showClose) {
            shortcutViewHolder.getCloseView().setVisibility(View.VISIBLE);
        } else {
            shortcutViewHolder.getCloseView().setVisibility(View.GONE);
        }
        final ShortcutAdapter shortcutAdapter = this;
        // Captures the bind-time position i, so the listener reports the index this holder had
        // when it was last bound.
        shortcutViewHolder.getCloseView().setOnClickListener(view -> onCloseClicked(shortcutAdapter, i, view));
        if (!this.darkMode) {
            // Disabled when the shortcut is null, or when is_valid or is_usable is not true. The
            // chip is dimmed to 0.4 and its click listener is cleared in this bind.
            if (shortcut == null || !Intrinsics.areEqual(shortcut.is_valid(), true) || shortcut == null || !Intrinsics.areEqual(shortcut.is_usable(), true)) {
                shortcutViewHolder.getNameView().setBackground(this.context.getDrawable(R.drawable.graye6_bt_bg_transparent_r8));
                shortcutViewHolder.getNameView().setAlpha(0.4f);
                shortcutViewHolder.itemView.setOnClickListener(null);
                return;
            }
            // The base background and full alpha are reset before the selected check, so a
            // recycled chip that was dimmed or outlined starts from the plain style.
            shortcutViewHolder.getNameView().setBackground(this.context.getDrawable(R.drawable.graye6_bt_bg_transparent_r8));
            shortcutViewHolder.getNameView().setAlpha(1.0f);
            shortcutViewHolder.itemView.setOnClickListener(view -> onItemClicked(shortcut, shortcutAdapter, i, view));
            // A selected chip swaps to the green outline drawable. Both returns end the light-mode
            // path, so the dark-mode code below never runs for it.
            if (shortcut != null ? shortcut.isSelected() : false) {
                shortcutViewHolder.getNameView().setBackground(this.context.getDrawable(R.drawable.green_outline_transparent_r8_bt));
                shortcutViewHolder.getNameView().setAlpha(1.0f);
                return;
            }
            return;
        }
        // In dark mode availability is judged by is_usable_in_page
        if (shortcut == null || !Intrinsics.areEqual(shortcut.is_valid(), true) || shortcut == null || !Intrinsics.areEqual(shortcut.is_usable_in_page(), true)) {
            shortcutViewHolder.getNameView().setBackground(this.context.getDrawable(R.drawable.dark_graye6_bt_bg_transparent_r8));
            shortcutViewHolder.getNameView().setAlpha(0.4f);
            shortcutViewHolder.itemView.setOnClickListener(null);
            return;
        }
        // Dark counterpart of the enabled light path, using the dark drawables and
        // onDarkItemClicked.
        shortcutViewHolder.getNameView().setBackground(this.context.getDrawable(R.drawable.dark_graye6_bt_bg_transparent_r8));
        shortcutViewHolder.getNameView().setAlpha(1.0f);
        shortcutViewHolder.itemView.setOnClickListener(view -> onDarkItemClicked(shortcut, shortcutAdapter, i, view));
        if (shortcut != null ? shortcut.isSelected() : false) {
            shortcutViewHolder.getNameView().setBackground(this.context.getDrawable(R.drawable.dark_green_outline_transparent_r8_bt));
            shortcutViewHolder.getNameView().setAlpha(1.0f);
        }
    }

    @Override
    public void onBindViewHolder(ShortcutViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public final void setShortcuts(List<TranslateShortcuts> list) {
        // A null list is ignored and the current rows stay; an empty list clears them.
        if (list == null) {
            return;
        }
        try {
            this.shortcuts.clear();
            this.shortcuts.addAll(list);
            notifyDataSetChanged();
        } catch (Exception e) {
            Logger.e("TranslateShortcutsAdapter", e.getMessage());
        }
    }

    public ShortcutAdapter(Context context, boolean darkMode, List<TranslateShortcuts> list) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(list, "data");
        this.context = context;
        this.darkMode = darkMode;
        this.shortcuts = list;
    }

    public interface ShortcutItemListener {
        void onItemClose(int i);

        void onItemSelected(int i);
    }

    public final void setItemClickListener(ShortcutItemListener shortcutItemListener) {
        Intrinsics.checkNotNullParameter(shortcutItemListener, "onItemClickListener");
        this.itemClickListener = shortcutItemListener;
    }

    /**
     * Redraws all rows because bindItem reads showClose for every chip.
     */
    public final void setShowClose(boolean showClose) {
        this.showClose = showClose;
        notifyDataSetChanged();
    }

    @Override
    public ShortcutViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_tranlsate_shortcuts, viewGroup, false);
        Intrinsics.checkNotNull(inflate);
        // The holder receives the adapter's context, not the parent's.
        return new ShortcutViewHolder(inflate, this.context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        List<TranslateShortcuts> shortcuts = this.shortcuts;
        if (shortcuts != null) {
            return shortcuts.size();
        }
        return 0;
    }
}
