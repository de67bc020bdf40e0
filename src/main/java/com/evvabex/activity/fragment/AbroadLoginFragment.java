/*
 * Fragment that shows social-login buttons and reports the platform the user taps to a listener.
 * Companion.newInstance stores the listener directly in a field and the login method in the
 * arguments bundle; onCreate reads the method back before onCreateView wires up the four buttons.
 * If a method is given, its button is hidden and the Weibo button is shown. Because the listener
 * is not in the arguments, it is not restored when the framework recreates the fragment, and the
 * null checks then turn clicks into no-ops. Lifecycle, visibility and click events are forwarded
 * to Tracker before the superclass handles them.
 */
package com.evvabex.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.adapter.LoginPagerAdapter;

import app.translate.LoginWindowViewModel;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

public final class AbroadLoginFragment extends Fragment {

    /**
     * Static holder of the factory; create instances through
     * AbroadLoginFragment.Companion.newInstance.
     */
    public static final Companion Companion = new Companion();

    public static final int $stable = 8;

    /**
     * Read from the arguments in onCreate; stays null without arguments, and then no button is
     * hidden.
     */
    private String loginMethod;

    private View rootView;

    /**
     * Set only through setLoginListener and possibly null, which every click handler checks.
     */
    private LoginPagerAdapter.LoginMethodListener loginListener;

    private LoginWindowViewModel authHelper;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_abroad_login, viewGroup, false);
        Context context = getContext();
        authHelper = new LoginWindowViewModel(context);
        ImageView googleButton = (ImageView) rootView.findViewById(R.id.loginGoogle);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // The listener is fetched when the click happens, so one replaced after the view
                // was built is still used.
                LoginPagerAdapter.LoginMethodListener listener = AbroadLoginFragment.getLoginListener(AbroadLoginFragment.this);
                if (listener != null) {
                    listener.onLoginMethodSelected(GooglePlus.NAME);
                }
            }
        });
        ImageView facebookButton = (ImageView) rootView.findViewById(R.id.loginFacebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                LoginPagerAdapter.LoginMethodListener listener = AbroadLoginFragment.getLoginListener(AbroadLoginFragment.this);
                if (listener != null) {
                    listener.onLoginMethodSelected(Facebook.NAME);
                }
            }
        });
        ImageView xButton = (ImageView) rootView.findViewById(R.id.loginX);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                LoginPagerAdapter.LoginMethodListener listener = AbroadLoginFragment.getLoginListener(AbroadLoginFragment.this);
                if (listener != null) {
                    listener.onLoginMethodSelected(Twitter.NAME);
                }
            }
        });
        ImageView weiboButton = (ImageView) rootView.findViewById(R.id.loginWeibo);
        weiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                LoginPagerAdapter.LoginMethodListener listener = AbroadLoginFragment.getLoginListener(AbroadLoginFragment.this);
                if (listener != null) {
                    listener.onLoginMethodSelected(SinaWeibo.NAME);
                }
            }
        });
        // Hide the button of the requested login method and show Weibo in its place
        String method = loginMethod;
        // With a null method, all four buttons keep the visibility given in the layout.
        if (method != null) {
            // Each case still compares the string with equals, so another string sharing the hash
            // changes nothing.
            switch (method.hashCode()) {
                case -1240244679:
                    // The match is case-sensitive: "Google" hides nothing.
                    if (method.equals("google")) {
                        ImageView shownWeibo = (ImageView) rootView.findViewById(R.id.loginWeibo);
                        shownWeibo.setVisibility(View.VISIBLE);
                        ImageView hiddenButton = (ImageView) rootView.findViewById(R.id.loginGoogle);
                        hiddenButton.setVisibility(View.GONE);
                    }
                    break;
                case -916346253:
                    if (method.equals("twitter")) {
                        ImageView shownWeibo = (ImageView) rootView.findViewById(R.id.loginWeibo);
                        shownWeibo.setVisibility(View.VISIBLE);
                        ImageView hiddenButton = (ImageView) rootView.findViewById(R.id.loginX);
                        hiddenButton.setVisibility(View.GONE);
                    }
                    break;
                case 497130182:
                    if (method.equals("facebook")) {
                        ImageView shownWeibo = (ImageView) rootView.findViewById(R.id.loginWeibo);
                        shownWeibo.setVisibility(View.VISIBLE);
                        ImageView hiddenButton = (ImageView) rootView.findViewById(R.id.loginFacebook);
                        hiddenButton.setVisibility(View.GONE);
                    }
                    // Any other value, including a Weibo method, falls through and leaves every
                    // button as laid out.
                    break;
            }
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    /**
     * Runs before onCreateView, so loginMethod is already set when the view is built.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            loginMethod = arguments.getString("arg_login_method");
        }
    }

    /**
     * Static accessor that the anonymous click handlers use to read the private field.
     */
    public static final LoginPagerAdapter.LoginMethodListener getLoginListener(AbroadLoginFragment fragment) {
        return fragment.loginListener;
    }

    /**
     * Can be called again to swap the listener, and the swap takes effect on the next click.
     */
    public static final void setLoginListener(AbroadLoginFragment fragment, LoginPagerAdapter.LoginMethodListener loginMethodListener) {
        fragment.loginListener = loginMethodListener;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * A null loginMethod is stored as null, read back as null in onCreate, and leaves every
         * button visible as laid out.
         */
        public final AbroadLoginFragment newInstance(LoginPagerAdapter.LoginMethodListener loginMethodListener, String loginMethod) {
            AbroadLoginFragment abroadLoginFragment = new AbroadLoginFragment();
            AbroadLoginFragment.setLoginListener(abroadLoginFragment, loginMethodListener);
            Bundle bundle = new Bundle();
            bundle.putString("arg_login_method", loginMethod);
            abroadLoginFragment.setArguments(bundle);
            return abroadLoginFragment;
        }
    }
}
