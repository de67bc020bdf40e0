/*
 * Shows one list of styles in a RecyclerView through a GlossaryAdapter5 created in onCreate, with
 * an empty-state view shown when the list is null or empty. The parent pushes data through
 * setStyles and setSelectedStyle, which may run before the view exists. Both store their value and
 * forward it to the adapter, and setupRecyclerView replays them once the views are found so the
 * empty view ends up correct. A row tap becomes the style at that index in styles, which is handed
 * to the listener set through Companion.newInstance.
 */
package com.evvabex.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.GlossaryAdapter5;

import app.core.AppInitializer;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StyleListFragment extends Fragment {

    public static final Companion Companion = new Companion();
    public static final int $stable = 8;

    private GlossaryAdapter5 adapter;
    private DrawableTextView emptyView;
    /**
     * Never null, since setStyles replaces null with a new empty list. Otherwise it is the same
     * list given to the adapter, so adapter row indices map into it.
     */
    private List styles = new ArrayList();
    private TranslationStyleModel selectedStyle;
    /**
     * Set through setItemClickListener; while it is null, row taps are ignored.
     */
    private OnItemClickListener itemClickListener;
    private View listContainer;

    public static final class Companion {
        private Companion() {
        }

        public final StyleListFragment newInstance(OnItemClickListener onItemClickListener) {
            StyleListFragment styleListFragment = new StyleListFragment();
            styleListFragment.setItemClickListener(onItemClickListener);
            return styleListFragment;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(TranslationStyleModel translationStyleModel);
    }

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

    private static final void onContainerClick(View view) {
        Tracker.onClick(view);
        new ClickTrackingListener();
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.emptyView = view.findViewById(R.id.ly_empty);
        this.listContainer = view.findViewById(R.id.list_scroll_layout);
        View containerView = this.listContainer;
        if (containerView != null) {
            // Clicks on the container are only reported to Tracker.
            containerView.setOnClickListener(clicked -> onContainerClick(clicked));
        }
        // Hidden for VIP users and shown for others. The check runs once per view creation, so a
        // change in VIP status shows only after the view is recreated.
        if (UserManager.getInstance().isVip()) {
            View listContainer = this.listContainer;
            if (listContainer != null) {
                listContainer.setVisibility(8);
            }
        } else {
            View listContainer2 = this.listContainer;
            if (listContainer2 != null) {
                listContainer2.setVisibility(0);
            }
        }
        setupRecyclerView(view);
    }

    /**
     * The adapter was created in onCreate, so it exists here. Styles and a selection stored before
     * the view was created are applied at the end.
     */
    private final void setupRecyclerView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.scroll_view);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        GlossaryAdapter5 styleListAdapter = this.adapter;
        if (styleListAdapter != null) {
            styleListAdapter.setOnStyleClickListener(new GlossaryAdapter5.OnStyleClickListener() {
                @Override
                public boolean onItemLongClick(TranslationStyleModel translationStyleModel) {
                    return false;
                }

                @Override
                public void onItemClick(int i) {
                    StyleListFragment.OnItemClickListener itemClickListener = StyleListFragment.this.getItemClickListener();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick((TranslationStyleModel) StyleListFragment.this.getStyles().get(i));
                    }
                }
            });
        }
        // Replaying setStyles here sets the empty view, which calls made before onViewCreated
        // could not reach.
        setStyles(this.styles);
        GlossaryAdapter5 styleListAdapter2 = this.adapter;
        if (styleListAdapter2 != null) {
            styleListAdapter2.setSelectedStyle(this.selectedStyle);
        }
    }

    public final OnItemClickListener getItemClickListener() {
        return this.itemClickListener;
    }

    public final List getStyles() {
        return this.styles;
    }

    /**
     * Stored so setupRecyclerView can apply it again; null is passed to the adapter unchanged.
     */
    public final void setSelectedStyle(TranslationStyleModel selectedStyle) {
        this.selectedStyle = selectedStyle;
        GlossaryAdapter5 styleListAdapter = this.adapter;
        if (styleListAdapter != null) {
            styleListAdapter.setSelectedStyle(selectedStyle);
        }
    }

    public final void setStyles(List list) {
        // Example: setStyles(null) stores a new empty ArrayList, gives the adapter
        // Collections.emptyList and shows the empty view; a list of two styles is stored as given
        // and hides the empty view.
        this.styles = list == null ? new ArrayList() : list;
        GlossaryAdapter5 styleListAdapter = this.adapter;
        if (styleListAdapter != null) {
            styleListAdapter.setStyles(list == null ? Collections.emptyList() : list);
        }
        if (list != null && !list.isEmpty()) {
            View empty = this.emptyView;
            if (empty != null) {
                empty.setVisibility(View.GONE);
            }
        } else {
            View empty = this.emptyView;
            if (empty != null) {
                empty.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context context = getContext();
        // Falls back to the context from AppInitializer when getContext returns null, so the
        // adapter is not built with a null host context.
        if (context == null) {
            context = AppInitializer.getContext();
        }
        this.adapter = new GlossaryAdapter5(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.style_list_layout, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
}
