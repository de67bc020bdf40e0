package com.evvabex.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

/**
 * Only inflates its layout and forwards visibility, hidden, pause and resume changes to Tracker.
 */
public class StripepayFragment extends Fragment {

    private View rootView;
    @Override
    public View t0(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the view is not added to container here.
        rootView = inflater.inflate(R.layout.stripe_pay_fragment,
                container, false);
        return rootView;
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);
    }


    @Override
    public void O0(View view, Bundle savedInstanceState) {
        super.O0(view, savedInstanceState);

    }

    @Override
    public void H1(boolean isVisibleToUser) {
        // In each override below, Tracker is called before the superclass.
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.H1(isVisibleToUser);
    }

    @Override
    public void z0(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.z0(hidden);
    }

    @Override
    public void F0() {
        Tracker.onPause(this);
        super.F0();
    }

    @Override
    public void K0() {
        Tracker.onResume(this);
        super.K0();
    }

}
