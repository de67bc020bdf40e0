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

/**
 * Grid of emojis. Each tap is passed to the callback supplied at creation.
 */
public final class EmojiPageFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Created with the fragment, so submitEmojis can fill it before the view exists.
     */
    private EmojiAdapter adapter = new EmojiAdapter();

    public EmojiPageFragment() {}

    /**
     * Set only by Companion.create. An instance made through the public constructor, as on system
     * recreation, has none, and taps are then ignored.
     */
    private Function1 onEmojiClick;

    @Override
    public View t0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoji_page, container, false);
    }

    @Override public void O0(View view, Bundle savedInstanceState) {
        super.O0(view, savedInstanceState);

        recyclerView = view.findViewById(R.Id.emoji_recycler_view);
        // Six emojis per row.
        recyclerView.setLayoutManager(new GridLayoutManager(p(), 6));

        adapter.setListener(new Function1() {
            @Override
            public Object invoke(Object item) {
                // The cast is outside the try, so an item of another type still throws.
                CreateStyleViewModel.StyleEmoji emoji = (CreateStyleViewModel.StyleEmoji) item;
                // Exceptions from the callback are caught and printed, so a failing handler does
                // not propagate.
                try {
                    if(onEmojiClick != null) {
                        onEmojiClick.invoke(emoji);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Unit.INSTANCE;
            }
        });

        recyclerView.setAdapter(adapter);

    }

    @Override
    public void F0() {
        Tracker.onPause(this);
        super.F0();
    }

    @Override
    public void H1(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.H1(isVisibleToUser);
    }

    @Override
    public void K0() {
        Tracker.onResume(this);
        super.K0();
    }

    @Override
    public void z0(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.z0(hidden);
    }

    public final void submitEmojis(List emojis) {
        if(adapter != null) {
            adapter.setEmojis(emojis);
        }
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final EmojiPageFragment create(Function1 onEmojiClick) {
            EmojiPageFragment fragment = new EmojiPageFragment();
            fragment.onEmojiClick = onEmojiClick;

            return fragment;
        }

    }

}
