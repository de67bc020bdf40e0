/*
 * Lays out a grid of web shortcuts in a fixed order: an optional Favorites tile, an optional
 * Offline tile, the user's shortcuts, an optional More tile that previews overflow shortcuts, and
 * an optional Add tile. Counts and positions come from the show flags and the list size, and
 * getItemViewType maps each position to a type 0–4 that bindItem dispatches on. Long-pressing a
 * shortcut or the More tile enters an edit mode that shows delete buttons. While edit mode is on,
 * the next tile click only leaves edit mode. Clicks on Favorites and Offline open screens
 * directly; the others report through ShortcutListener.
 */
package app.adapter2;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.activity.MyHistoryCollectionActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.model.PortalShortcut;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.Ao3HostManager;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.PortalShortcutManager;
import com.evvabex.activity.utils.UserManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class ShortcutAdapter extends RecyclerView.Adapter {
    /**
     * Holds no members; it is created once here.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * When true, position 0 is the Favorites tile. That shifts every later position by one.
     */
    private final boolean showFavorites;
    private final boolean showOffline;
    private final boolean showAddButton;
    /**
     * When true and there are at least 8 shortcuts, only the first 6 are shown and a More tile
     * stands in for the rest.
     */
    private final boolean showMoreEntry;
    /**
     * Controls whether shortcut and More tiles react to long-press, and so whether edit mode and
     * delete buttons can ever appear.
     */
    private final boolean longPressEnabled;
    private Activity activity;
    /**
     * Read by position in bindItem, so it must not change without a matching notify call, or
     * positions and counts drift apart.
     */
    private List shortcuts;
    private final ShortcutListener listener;
    /**
     * Set by a long-press on a shortcut or the More tile. Cleared by exitEditMode, directly or
     * through consumeEditMode on the next tile click.
     */
    private boolean editMode;

    public ShortcutAdapter(Activity context, List datas, ShortcutListener onClickListener, boolean showFavorites, boolean showOffline, boolean showAddButton, boolean showMoreEntry, boolean longPressEnabled) {
        super();
        this.shortcuts = datas;
        this.listener = onClickListener;
        this.showFavorites = showFavorites;
        this.showOffline = showOffline;
        this.showAddButton = showAddButton;
        this.showMoreEntry = showMoreEntry;
        this.longPressEnabled = longPressEnabled;
        this.activity = context;
    }

    private final int getFavoritesCount() {
        return this.showFavorites ? 1 : 0;
    }

    /**
     * Header tiles sit before the shortcuts: 0, 1 or 2 of them, with Favorites first.
     */
    private final int getHeaderCount() {
        return this.getFavoritesCount() + (this.showOffline ? 1 : 0);
    }

    /**
     * With the More tile active the shortcut run is capped at 6. Otherwise it is the whole list,
     * so 7 shortcuts all show and there is no More tile.
     */
    private final int getShortcutCount() {
        return this.hasMoreItem() ? 6 : this.shortcuts.size();
    }

    /**
     * The threshold is 8, so a list of exactly 7 never collapses into a More tile even though 6
     * would then be shown.
     */
    private final boolean hasMoreItem() {
        return this.showMoreEntry && this.shortcuts.size() >= 8;
    }

    /**
     * Width is zero until the row is laid out, so the resize runs after the current layout pass
     * through view.post.
     */
    private final void resizeIconsLater(View view) {
        view.post(() -> ShortcutAdapter.resizeIcons(view, this));
    }

    private final void setViewSize(View view, int size) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        // Skipping when the size already matches avoids calling setLayoutParams and starting a
        // fresh layout on every rebind.
        if (layoutParams.width == size && layoutParams.height == size) {
            return;
        }
        layoutParams.width = size;
        layoutParams.height = size;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Returns true when the click was used to leave edit mode, so the caller must not go on with
     * its normal action.
     */
    private final boolean consumeEditMode() {
        if (!this.editMode) {
            return false;
        }
        exitEditMode();
        return true;
    }

    private final void bindFavoritesItem(ShortcutViewHolder holder) {
        ImageView deleteView = (ImageView) holder.itemView.findViewById(R.id.delete);
        if (deleteView != null) {
            deleteView.setVisibility(View.GONE);
        }
        ((TextView) holder.itemView.findViewById(R.id.name)).setText(R.string.favorites);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon_bg)).setImageResource(R.drawable.shortcut_icon_circle_bg);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon)).setImageResource(R.drawable.shortcut_collect);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
        // Header, shortcut and Add tiles share one layout and holders are recycled, so a
        // long-press listener left by an earlier shortcut binding has to be cleared here.
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnClickListener(view -> ShortcutAdapter.onFavoritesClick(this, view));
    }

    private final void bindOfflineItem(ShortcutViewHolder holder) {
        ImageView deleteView = (ImageView) holder.itemView.findViewById(R.id.delete);
        if (deleteView != null) {
            deleteView.setVisibility(View.GONE);
        }
        ((TextView) holder.itemView.findViewById(R.id.name)).setText(R.string.offline_clipboard);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon_bg)).setImageResource(R.drawable.shortcut_icon_circle_bg);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon)).setImageResource(R.drawable.shortcut_saved);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnClickListener(view -> ShortcutAdapter.onOfflineClick(this, view));
    }

    private final void bindAddItem(ShortcutViewHolder holder, PortalShortcut shortcut) {
        ImageView deleteView = (ImageView) holder.itemView.findViewById(R.id.delete);
        if (deleteView != null) {
            deleteView.setVisibility(View.GONE);
        }
        ((TextView) holder.itemView.findViewById(R.id.name)).setText(R.string.add);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon_bg)).setImageResource(R.drawable.shortcut_icon_circle_bg);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon)).setImageResource(R.drawable.shortcut_add);
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setOnClickListener(view -> ShortcutAdapter.onAddClick(this, holder, view));
    }

    private final void bindMoreItem(ShortcutViewHolder holder) {
        // The overflow is everything past index 6, including index 6 itself. With 10 shortcuts
        // that is indices 6–9, filling all four preview icons; with 8 it is indices 6–7, filling
        // two.
        List moreItems = this.shortcuts.size() > 6 ? this.shortcuts.subList(6, this.shortcuts.size()) : CollectionsKt.emptyList();
        int[] iconIds = new int[]{R.id.more_icon_0, R.id.more_icon_1, R.id.more_icon_2, R.id.more_icon_3};
        int idx = 0;
        while (idx < 4) {
            SimpleDraweeView icon = (SimpleDraweeView) holder.itemView.findViewById(iconIds[idx]);
            if (idx < moreItems.size()) {
                icon.setVisibility(View.VISIBLE);
                PortalShortcut moreShortcut = (PortalShortcut) moreItems.get(idx);
                if (TextUtils.isEmpty(moreShortcut.getImageUrl())) {
                    icon.setImageResource(R.drawable.shortcut_web_icon);
                } else {
                    icon.setImageURI(moreShortcut.getImageUrl());
                }
            } else {
                // INVISIBLE rather than GONE keeps each unused preview slot taking up its place,
                // so the filled icons don't shift.
                icon.setVisibility(View.INVISIBLE);
            }
            ++idx;
        }
        if (this.longPressEnabled) {
            holder.itemView.setOnLongClickListener(view -> ShortcutAdapter.onMoreLongClick(this, view));
        } else {
            holder.itemView.setOnLongClickListener(null);
        }
        holder.itemView.setOnClickListener(view -> ShortcutAdapter.onMoreClick(this, view));
    }

    private final void bindShortcutItem(ShortcutViewHolder holder, PortalShortcut shortcut) {
        ImageView deleteView = (ImageView) holder.itemView.findViewById(R.id.delete);
        // The delete button shows only when long-press is enabled and edit mode is on. Its click
        // listener is attached either way, but it can only be tapped while visible.
        if (this.longPressEnabled && this.editMode) {
            if (deleteView != null) {
                deleteView.setVisibility(View.VISIBLE);
            }
        } else if (deleteView != null) {
            deleteView.setVisibility(View.GONE);
        }
        if (deleteView != null) {
            deleteView.setOnClickListener(view -> ShortcutAdapter.onDeleteClick(this, shortcut, view));
        }
        ((TextView) holder.itemView.findViewById(R.id.name)).setText(shortcut.getName());
        ((SimpleDraweeView) holder.itemView.findViewById(R.id.icon_bg)).setImageResource(R.drawable.shortcut_icon_circle_bg);
        SimpleDraweeView simpleDraweeView = (SimpleDraweeView) holder.itemView.findViewById(R.id.icon);
        SimpleDraweeView iconBgView = (SimpleDraweeView) holder.itemView.findViewById(R.id.icon_bg);
        String url = shortcut.getUrl();
        // Icon choice by priority: a link to the AO3 host gets its logo. With no image URL, a
        // nonzero image id gets the Bing drawable, otherwise the generic web icon. An image URL
        // with a nonzero image id is loaded into the background circle and the foreground icon is
        // hidden. Any other image URL containing bing.com, ignoring case, gets the Bing drawable;
        // otherwise the URL itself is loaded.
        if (Ao3HostManager.instance.isAo3Url(url == null ? "" : url)) {
            simpleDraweeView.setImageResource(R.drawable.archiveofourown_logo);
            simpleDraweeView.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(shortcut.getImageUrl())) {
            if (shortcut.getImageId() != 0) {
                simpleDraweeView.setImageResource(R.drawable.shortcut_bing);
                simpleDraweeView.setVisibility(View.VISIBLE);
            } else {
                simpleDraweeView.setImageResource(R.drawable.shortcut_web_icon);
                simpleDraweeView.setVisibility(View.VISIBLE);
            }
        } else if (shortcut.getImageId() != 0) {
            iconBgView.setImageURI(shortcut.getImageUrl());
            simpleDraweeView.setVisibility(View.GONE);
        } else {
            String imageUrl = shortcut.getImageUrl();
            String lowerUrl = imageUrl.toLowerCase(Locale.ROOT);
            if (StringsKt.contains(lowerUrl, "bing.com", false)) {
                simpleDraweeView.setImageResource(R.drawable.shortcut_bing);
                simpleDraweeView.setVisibility(View.VISIBLE);
            } else {
                simpleDraweeView.setImageURI(shortcut.getImageUrl());
                simpleDraweeView.setVisibility(View.VISIBLE);
            }
        }
        if (this.longPressEnabled) {
            holder.itemView.setOnLongClickListener(view -> ShortcutAdapter.onShortcutLongClick(this, view));
        } else {
            holder.itemView.setOnLongClickListener(null);
        }
        holder.itemView.setOnClickListener(view -> ShortcutAdapter.onShortcutClick(this, shortcut, view));
    }

    /**
     * Caps the background circle at 56dp and keeps it 12dp narrower than the row. Example at
     * density 3 with a 150px row: min(168, 150 − 36) = 114px for both backgrounds and 57px for the
     * icon. A row of 12dp or less leaves sizes unchanged.
     */
    private static final void resizeIcons(View itemView, ShortcutAdapter adapter) {
        int width = itemView.getWidth();
        if (width <= 0) {
            return;
        }
        float density = itemView.getResources().getDisplayMetrics().density;
        int iconBgSize = Math.min((int) (56.0f * density), width - (int) (density * 12.0f));
        if (iconBgSize <= 0) {
            return;
        }
        adapter.setViewSize(itemView.findViewById(R.id.icon_bg), iconBgSize);
        adapter.setViewSize(itemView.findViewById(R.id.more_icon_bg), iconBgSize);
        adapter.setViewSize(itemView.findViewById(R.id.icon), iconBgSize / 2);
    }

    private static final void onFavoritesClick(ShortcutAdapter adapter, View view) {
        Tracker.onClick(view);
        if (adapter.consumeEditMode()) {
            return;
        }
        if (UserManager.getInstance().getUserInfo() == null) {
            Intent intent = new Intent(adapter.activity, LoginWindowActivity.class);
            // Users who are not logged in are sent to login instead, using request code
            // LOGIN_COLLECTION for the result.
            adapter.activity.startActivityForResult(intent, AppConstant.LOGIN_COLLECTION);
        } else {
            Intent intent = new Intent(adapter.activity, MyHistoryCollectionActivity.class);
            intent.putExtra("type", "collection");
            adapter.activity.startActivity(intent);
        }
        // This event is sent in both branches, whether login was required or not.
        DataTrackingUtil.trackEvent("click_web_shortcut", "url", "favoriate");
    }

    private static final void onOfflineClick(ShortcutAdapter adapter, View view) {
        Tracker.onClick(view);
        if (adapter.consumeEditMode()) {
            return;
        }
        AppUtils.openOffline(adapter.activity);
        DataTrackingUtil.trackEvent("click_web_shortcut", "url", "offline");
    }

    /**
     * Enters edit mode only once. Rebinding every row brings up delete buttons on all shortcuts,
     * and returning true consumes the long-press so no click follows.
     */
    private static final boolean onMoreLongClick(ShortcutAdapter adapter, View view) {
        if (!adapter.editMode) {
            adapter.editMode = true;
            adapter.notifyDataSetChanged();
            adapter.listener.onEditModeEntered();
        }
        return true;
    }

    /**
     * Does not check or leave edit mode. The listener decides what deletion means and must update
     * the list and notify the adapter itself.
     */
    private static final void onDeleteClick(ShortcutAdapter adapter, PortalShortcut shortcut, View view) {
        Tracker.onClick(view);
        adapter.listener.onShortcutDeleteClicked(shortcut);
    }

    private static final boolean onShortcutLongClick(ShortcutAdapter adapter, View view) {
        if (!adapter.editMode) {
            adapter.editMode = true;
            adapter.notifyDataSetChanged();
            adapter.listener.onEditModeEntered();
        }
        return true;
    }

    private static final void onShortcutClick(ShortcutAdapter adapter, PortalShortcut shortcut, View view) {
        Tracker.onClick(view);
        if (adapter.consumeEditMode()) {
            return;
        }
        Intent intent = new Intent(adapter.activity, WebContainerActivity.class);
        intent.putExtra("web_url", shortcut.getUrl());
        adapter.activity.startActivity(intent);
        DataTrackingUtil.trackEvent("click_web_shortcut", "url", shortcut.getUrl());
    }

    private static final void onMoreClick(ShortcutAdapter adapter, View view) {
        Tracker.onClick(view);
        if (adapter.consumeEditMode()) {
            return;
        }
        adapter.listener.onMoreClicked();
    }

    private static final void onAddClick(ShortcutAdapter adapter, ShortcutViewHolder holder, View view) {
        Tracker.onClick(view);
        if (adapter.consumeEditMode()) {
            return;
        }
        PortalShortcutManager.Companion shortcutManager = PortalShortcutManager.Companion;
        // If the shortcut-try flag is set, it is marked as shown on this first Add tap before the
        // listener gets the tile view.
        if (shortcutManager.getInstance().isShortcutTry()) {
            shortcutManager.getInstance().markTryShown();
        }
        adapter.listener.onAddClicked(holder.itemView);
    }

    @NonNull
    @Override
    public ShortcutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only type 3 uses the More layout; types 0, 1, 2 and 4 share the list-item layout, and
        // each bind method resets what the others change.
        int layoutId = viewType == 3 ? R.layout.portal_shortcut_more_item : R.layout.portal_shortcut_list_item;
        View view = LayoutInflater.from(this.activity).inflate(layoutId, parent, false);
        return new ShortcutViewHolder(view);
    }

    public final boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Rebinds all rows so delete buttons hide again; does nothing if edit mode is already off.
     */
    public final void exitEditMode() {
        if (!this.editMode) {
            return;
        }
        this.editMode = false;
        this.notifyDataSetChanged();
    }

    /**
     * Example with both headers, Add shown and 10 shortcuts: 2 + 6 + 1 + 1 = 10 items. Positions 0
     * and 1 are headers, 2–7 shortcuts, 8 More and 9 Add.
     */
    @Override
    public int getItemCount() {
        int headerCount = this.getHeaderCount();
        int shortcutCount = this.getShortcutCount();
        int moreCount = this.hasMoreItem() ? 1 : 0;
        int addCount = this.showAddButton ? 1 : 0;
        return headerCount + shortcutCount + moreCount + addCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (this.showFavorites && position == 0) {
            return 0;
        }
        // Offline sits at position 1 when Favorites is shown and at 0 otherwise.
        if (this.showOffline && position == this.getFavoritesCount()) {
            return 1;
        }
        int shortcutsEnd = this.getHeaderCount() + this.getShortcutCount();
        if (position < shortcutsEnd) {
            return 2;
        }
        if (this.hasMoreItem() && position == shortcutsEnd) {
            return 3;
        }
        // Anything after the shortcuts and the optional More tile is the Add tile. getItemCount
        // adds it only when showAddButton is set, so that position exists only then.
        return 4;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindItem((ShortcutViewHolder) holder, position);
    }

    /**
     * Any exception while binding is caught and dropped, so the row keeps whatever state it had
     * reached instead of crashing the list.
     */
    public void bindItem(@NonNull ShortcutViewHolder holder, int position) {
        try {
            View view = holder.itemView;
            this.resizeIconsLater(view);
            int viewType = this.getItemViewType(position);
            if (viewType != 0) {
                if (viewType != 1) {
                    if (viewType != 3) {
                        if (viewType != 4) {
                            // Shortcut tiles map to list index position − headerCount. With both
                            // headers, position 2 binds shortcuts[0].
                            this.bindShortcutItem(holder, (PortalShortcut) this.shortcuts.get(position - this.getHeaderCount()));
                            return;
                        }
                        // At the Add position this index equals the list size when there is no
                        // More tile, so getOrNull yields null. bindAddItem ignores the shortcut
                        // either way.
                        this.bindAddItem(holder, (PortalShortcut) CollectionsKt.getOrNull(this.shortcuts, position - this.getHeaderCount()));
                        return;
                    }
                    this.bindMoreItem(holder);
                    return;
                }
                this.bindOfflineItem(holder);
                return;
            }
            this.bindFavoritesItem(holder);
        } catch (Exception ignored) {
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * onEditModeEntered and onMoreClicked default to doing nothing. onAddClicked receives the Add
     * tile's view, and onShortcutDeleteClicked receives the shortcut whose delete button was
     * tapped.
     */
    public static interface ShortcutListener {
        default public void onEditModeEntered() {
        }

        default public void onMoreClicked() {
        }

        public void onAddClicked(View view);

        public void onShortcutDeleteClicked(PortalShortcut shortcut);
    }

    public final class ShortcutViewHolder
    extends RecyclerView.ViewHolder {
        public ShortcutViewHolder(View view) {
            super(view);
        }
    }
}
