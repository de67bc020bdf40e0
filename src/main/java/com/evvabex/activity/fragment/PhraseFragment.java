/*
 * Shows a phrase and its target text and lets the user share both together. onCreateView inflates
 * the layout and passes it to initViews, which binds the share icon and the two text views and
 * attaches the share click handler. The lifecycle overrides report visibility, hide, pause and
 * resume changes to Tracker before calling the superclass methods.
 */
package com.evvabex.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.ShareUtils;
import com.evvabex.activity.utils.UserManager;
import com.umeng.analytics.MobclickAgent;

public class PhraseFragment extends Fragment {
    private ImageView share;
    private TextView phrase;
    private TextView target;
    private String queryString;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phrase,container,false);
        initViews(view);
        return view;
    }

    /**
     * Must run on the freshly inflated view, before any click, because the share handler reads
     * both text views at click time.
     */
    private void initViews(View view){
        share = view.findViewById(R.id.iv_share);
        phrase = view.findViewById(R.id.tv_phrase);
        target = view.findViewById(R.id.tv_target);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // The share event is logged before sharing. The shared text is whatever phrase
                // currently shows, a newline, then whatever target currently shows.
                MobclickAgent.onEvent(getActivity(), "dict_word_share");
                ShareUtils.shareText(getContext(),phrase.getText() + "\n" + target.getText(),
                        "", UserManager.getInstance().getUserId());
            }
        });
    }

    /**
     * The tracker is told about visibility before the superclass updates its state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
    }

}
