/*
 * Displays one page of emoji in a six-column grid and forwards taps to a callback supplied through
 * Companion.create. The adapter exists from construction, so submitEmojis can fill it before or
 * after the view is built. The callback is held only in a field, so an instance made with the
 * no-argument constructor has none, and taps then do nothing.
 */
package com.evvabex.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.EmojiAdapter;

import app.translate.CreateStyleViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class EmojiPageFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * The adapter is created with the fragment rather than with the view, so emoji submitted
     * earlier survive a view being rebuilt.
     */
    private EmojiAdapter adapter = new EmojiAdapter();

    public EmojiPageFragment() {}

    private Function1 onEmojiClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoji_page, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.emoji_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 6));

        // The adapter hands back an Object, which is cast to StyleEmoji. Any exception thrown by
        // the callback is caught and printed, so it does not escape into the RecyclerView's click
        // handling.
        adapter.setListener(new Function1() {
            @Override
            public Object invoke(Object item) {
                CreateStyleViewModel.StyleEmoji emoji = (CreateStyleViewModel.StyleEmoji) item;
                try {
                    if(onEmojiClick != null) {
                        onEmojiClick.invoke(emoji);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unit is returned to satisfy Function1 for a callback that has no result.
                return Unit.INSTANCE;
            }
        });

        recyclerView.setAdapter(adapter);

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

    /**
     * The list is handed straight to the adapter without being stored here.
     */
    public final void submitEmojis(List emojis) {
        if(adapter != null) {
            adapter.setEmojis(emojis);
        }
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * The callback is assigned directly to the field instead of going through the arguments
         * bundle.
         */
        public final EmojiPageFragment create(Function1 onEmojiClick) {
            EmojiPageFragment fragment = new EmojiPageFragment();
            fragment.onEmojiClick = onEmojiClick;

            return fragment;
        }

    }

}
