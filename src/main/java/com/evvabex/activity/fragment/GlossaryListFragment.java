/*
 * Lists Glossary entries, highlights a keyword, shows an empty state, and shows a scroll container
 * only to users who are not VIP. The list, keyword and item listener can be set before the view
 * exists. They are kept in fields and pushed into the adapter in setupRecycler, while the setters
 * also update the adapter right away once it has been built in onCreate. Item clicks come back
 * from the adapter as positions, which are mapped to entries in the stored list.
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

import app.adapter.GlossaryAdapter2;

import app.core.AppInitializer;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

public final class GlossaryListFragment extends Fragment {

    private GlossaryAdapter2 adapter;
    private DrawableTextView emptyView;
    private View listContainer;
    private String keyword;
    /**
     * Starts as an empty list so the empty-state check in onViewCreated works before setGlossaries
     * is called. setGlossaries replaces a null argument with a new list, so this field stays
     * non-null.
     */
    private List glossaries = new ArrayList();
    private OnItemClickListener listener;

    public GlossaryListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the application-wide context when getContext() returns null, so the adapter can
        // always be built here.
        Context context = getContext();
        if (context == null) {
            context = AppInitializer.getContext();
        }
        Intrinsics.checkNotNull(context);
        this.adapter = new GlossaryAdapter2(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.style_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.emptyView = view.findViewById(R.id.ly_empty);
        this.listContainer = view.findViewById(R.id.list_scroll_layout);
        if (listContainer != null) {
            // Clicks on the container are only reported to Tracker.
            listContainer.setOnClickListener(GlossaryListFragment::handleListClick);
        }

        // The empty view reflects the list as it stands when the view is created. Later calls to
        // setGlossaries update it again.
        if (glossaries.isEmpty()) {
            if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
        } else {
            if (emptyView != null) emptyView.setVisibility(View.GONE);
        }

        // VIP users get the container hidden and everyone else sees it. UserManager is read only
        // here, so a later change in VIP status does not show until the view is recreated.
        if (!UserManager.getInstance().isVip()) {
            if (this.listContainer != null) {
                this.listContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.listContainer != null) {
                this.listContainer.setVisibility(View.GONE);
            }
        }

        setupRecycler(view);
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

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    private void setupRecycler(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.scroll_view);
        // The adapter is non-null here because onCreate, which builds it, always runs before
        // onViewCreated.
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        if (adapter != null) {
            adapter.setOnItemClickListener(new GlossaryAdapter2.GlossaryClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (listener != null) {
                        // The position is looked up in this fragment's glossaries field, so it
                        // depends on the adapter showing that list in the same order. For example,
                        // position 2 gives the third glossary.
                        listener.onItemClick((Glossary) glossaries.get(position));
                    }
                }
            });
        }

        // Pushes the list and keyword stored before the view existed, so values set early are not
        // lost.
        if (adapter != null) {
            adapter.setGlossaries(this.glossaries);
        }
        if (adapter != null) {
            adapter.setKeyword(this.keyword);
        }
    }

    private static final void handleListClick(View v) {
        Tracker.onClick(v);
        // Only records the click; the listener created here is not attached
        new EmptyClickListener();
    }

    public final OnItemClickListener getOnItemClickListener() {
        return this.listener;
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public final void setKeyword(String keyword) {
        // The keyword is stored so setupRecycler can apply it again after the view is built. The
        // adapter is null only before onCreate.
        this.keyword = keyword;
        if (this.adapter != null) {
            this.adapter.setKeyword(keyword);
        }
    }

    public final List getGlossaries() {
        return this.glossaries;
    }

    public final void setGlossaries(List glossaries) {
        // A null argument becomes a new empty list for the field, while the adapter gets Kotlin's
        // emptyList. For example, setGlossaries(null) leaves both empty and shows the empty view,
        // provided it has been bound.
        this.glossaries = glossaries == null ? new ArrayList() : glossaries;
        if (this.adapter != null) {
            GlossaryAdapter2 adapter = this.adapter;
            if (glossaries == null) {
                glossaries = CollectionsKt.emptyList();
            }
            adapter.setGlossaries(glossaries);
        }
        // emptyView is null before onViewCreated. In that case, onViewCreated runs the same check
        // itself when the view is built.
        if (this.glossaries.isEmpty()) {
            if (this.emptyView != null) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.emptyView != null) {
                this.emptyView.setVisibility(View.GONE);
            }
        }
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * The listener is set through the setter right after construction, before any view or
         * adapter exists.
         */
        public final GlossaryListFragment create(OnItemClickListener onItemClickListener) {
            GlossaryListFragment fragment = new GlossaryListFragment();
            fragment.setOnItemClickListener(onItemClickListener);
            return fragment;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Glossary glossary);
    }
}
