/*
 * Builds the domestic login panel: fixed image buttons for email, WeChat, QQ and Weibo, plus a
 * last-used button whose icon, action and visibility depend on the login method stored in the
 * arguments. Every tap is first reported to the Tracker analytics library and then passed as a
 * method key to the LoginPagerAdapter.LoginMethodListener held in loginCallback.
 * Companion.newInstance sets that listener directly and writes the method into the arguments
 * bundle. onCreate reads the bundle back, and onCreateView then inflates the layout, wires the
 * fixed buttons and configures the last-used slot from that value.
 */
package com.evvabex.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import app.adapter.LoginPagerAdapter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.translate.LoginWindowViewModel;

/**
 * 国内登录 fragment
 */
public final class ChinaLoginFragment extends Fragment {

    /**
     * Holder for the factory; creating the fragment through Companion.newInstance, rather than the
     * bare constructor, is what sets both the listener and the arguments bundle that onCreate
     * expects.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Receives the chosen method key from every button. It is written only through
     * setLoginCallback, and each click handler checks it for null, so without a listener taps are
     * tracked but otherwise ignored.
     */
    private LoginPagerAdapter.LoginMethodListener loginCallback;

    /**
     * Last used login method, read from the arguments in onCreate before onCreateView runs. It
     * stays null when there are no arguments or no such key, and the last-used slot is then
     * hidden.
     */
    private String loginMethod;

    /**
     * The inflated layout, assigned at the top of onCreateView; every view lookup in this class
     * goes through it, and each read throws UninitializedPropertyAccessException if it has not
     * been set.
     */
    private View rootView;

    /**
     * Created afresh from the fragment's context on each onCreateView call.
     */
    private LoginWindowViewModel loginHelper;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // getArguments returns null for an instance made with the plain constructor, and
        // loginMethod is then left null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The key must match the one newInstance writes; with any other key getString returns
            // null and the last-used slot is hidden.
            this.loginMethod = arguments.getString("arg_login_method");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it a second time.
        this.rootView = inflater.inflate(R.layout.fragment_china_login, container, false);
        Context context = getContext();
        // checkNotNull throws when the fragment has no host context, so this method must only run
        // while attached, as the fragment lifecycle ensures.
        Intrinsics.checkNotNull(context);
        this.loginHelper = new LoginWindowViewModel(context);
        View view = this.rootView;
        View fragmentView = null;
        // Each rootView read repeats this check: the Kotlin intrinsic throws when the field is
        // null, so the assignment after it does not run and the lookup below always sees the
        // inflated layout.
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            view = null;
        }
        ((ImageView) view.findViewById(R.id.loginEmail)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // The listener is fetched through the static accessor at click time, not captured
                // when the view is built, so a listener set later is still used.
                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                if (loginCallback != null) {
                    loginCallback.onLoginMethodSelected("email");
                }
            }
        });

        view = this.rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            view = null;
        }
        ((ImageView) view.findViewById(R.id.loginWeixin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                if (loginCallback != null) {
                    String NAME = Wechat.NAME;
                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                    loginCallback.onLoginMethodSelected(NAME);
                }
            }
        });

        view = this.rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            view = null;
        }
        ((ImageView) view.findViewById(R.id.loginQQ)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                if (loginCallback != null) {
                    String NAME = QQ.NAME;
                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                    loginCallback.onLoginMethodSelected(NAME);
                }
            }
        });

        view = this.rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            view = null;
        }
        ((ImageView) view.findViewById(R.id.loginWeibo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                if (loginCallback != null) {
                    String NAME = SinaWeibo.NAME;
                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                    loginCallback.onLoginMethodSelected(NAME);
                }
            }
        });

        // The labeled block lets each recognized case jump past the hide step at its end with
        // break lastLogin. A recognized key sets the last-used icon, hides one fixed button and
        // gives the last-used button a tap action. For example, with loginMethod "qq" the slot
        // shows icon_login_qq, loginQQ disappears and a tap sends QQ.NAME; with null or an unknown
        // key such as "line", control falls through and both loginLast and last_auth_title are
        // hidden.
        String method = this.loginMethod;
        lastLogin:
        {
            // The null check is required because a switch on a null String throws
            // NullPointerException.
            if (method != null) {
                // Matching uses String.equals, so keys are case-sensitive: "QQ" or "Email" match
                // no case and take the hiding path.
                switch (method) {
                    // Twitter has no fixed button in this row; this case hides the Weibo button,
                    // shows icon_login_x and makes the slot send Twitter.NAME.
                    case "twitter": {
                        View root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginWeibo)).setVisibility(View.GONE);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginLast)).setImageResource(R.drawable.icon_login_x);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                        } else {
                            view = root;
                        }
                        ((ImageView) view.findViewById(R.id.loginLast)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tracker.onClick(v);
                                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                                if (loginCallback != null) {
                                    String NAME = Twitter.NAME;
                                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                                    loginCallback.onLoginMethodSelected(NAME);
                                }
                            }
                        });
                        // Leaves the labeled block so the hide step at its end is skipped and the
                        // configured slot stays visible.
                        break lastLogin;
                    }
                    // QQ case: the matching fixed button is hidden so QQ appears only once, in the
                    // last-used slot.
                    case "qq": {
                        View root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginLast)).setImageResource(R.drawable.icon_login_qq);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginQQ)).setVisibility(View.GONE);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                        } else {
                            view = root;
                        }
                        ((ImageView) view.findViewById(R.id.loginLast)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tracker.onClick(v);
                                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                                if (loginCallback != null) {
                                    String NAME = QQ.NAME;
                                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                                    loginCallback.onLoginMethodSelected(NAME);
                                }
                            }
                        });
                        break lastLogin;
                    }
                    // Email case: hides the fixed email button and makes the slot send the same
                    // "email" literal that button sends.
                    case "email": {
                        View root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginLast)).setImageResource(R.drawable.icon_login_email);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginEmail)).setVisibility(View.GONE);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                        } else {
                            view = root;
                        }
                        ((ImageView) view.findViewById(R.id.loginLast)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tracker.onClick(v);
                                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                                if (loginCallback != null) {
                                    loginCallback.onLoginMethodSelected("email");
                                }
                            }
                        });
                        break lastLogin;
                    }
                    // The key matched here is the literal "weixin", while the slot sends
                    // Wechat.NAME; the stored key and the sent key come from separate sources.
                    case "weixin": {
                        View root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginLast)).setImageResource(R.drawable.icon_login_weixin);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginWeixin)).setVisibility(View.GONE);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                        } else {
                            view = root;
                        }
                        ((ImageView) view.findViewById(R.id.loginLast)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tracker.onClick(v);
                                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                                if (loginCallback != null) {
                                    String NAME = Wechat.NAME;
                                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                                    loginCallback.onLoginMethodSelected(NAME);
                                }
                            }
                        });
                        break lastLogin;
                    }
                    // Facebook, like Twitter, has no fixed button here; the Weibo button is hidden
                    // and the slot sends Facebook.NAME.
                    case "facebook": {
                        View root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginWeibo)).setVisibility(View.GONE);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginLast)).setImageResource(R.drawable.icon_login_facebook);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                        } else {
                            view = root;
                        }
                        ((ImageView) view.findViewById(R.id.loginLast)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tracker.onClick(v);
                                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                                if (loginCallback != null) {
                                    String NAME = Facebook.NAME;
                                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                                    loginCallback.onLoginMethodSelected(NAME);
                                }
                            }
                        });
                        break lastLogin;
                    }
                    // Google follows the same pattern, hiding the Weibo button and sending
                    // GooglePlus.NAME from the slot.
                    case "google": {
                        View root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginWeibo)).setVisibility(View.GONE);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginLast)).setImageResource(R.drawable.icon_login_google);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                        } else {
                            view = root;
                        }
                        ((ImageView) view.findViewById(R.id.loginLast)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tracker.onClick(v);
                                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                                if (loginCallback != null) {
                                    String NAME = GooglePlus.NAME;
                                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                                    loginCallback.onLoginMethodSelected(NAME);
                                }
                            }
                        });
                        break lastLogin;
                    }
                    // Weibo case: hides its own fixed button and sends SinaWeibo.NAME, the same
                    // key that button sends.
                    case "weibo": {
                        View root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginLast)).setImageResource(R.drawable.icon_login_weibo);

                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                            root = null;
                        }
                        ((ImageView) root.findViewById(R.id.loginWeibo)).setVisibility(View.GONE);
                        root = this.rootView;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootView");
                        } else {
                            view = root;
                        }
                        ((ImageView) view.findViewById(R.id.loginLast)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tracker.onClick(v);
                                LoginPagerAdapter.LoginMethodListener loginCallback = getLoginCallback(ChinaLoginFragment.this);
                                if (loginCallback != null) {
                                    String NAME = SinaWeibo.NAME;
                                    Intrinsics.checkNotNullExpressionValue(NAME, "NAME");
                                    loginCallback.onLoginMethodSelected(NAME);
                                }
                            }
                        });
                        break lastLogin;
                    }
                    // Unknown keys leave the switch with a plain break, which stays inside the
                    // labeled block, so the hide step below runs.
                    default:
                        break;
                }
            }
            // 没有可识别的上次登录方式时隐藏“上次登录”入口
            View root = this.rootView;
            if (root == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rootView");
                root = null;
            }
            ((ImageView) root.findViewById(R.id.loginLast)).setVisibility(View.GONE);
            // Both views are hidden, so neither the slot nor its title shows when no last method
            // applies.
            root = this.rootView;
            if (root == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rootView");
            } else {
                view = root;
            }
            ((TextView) view.findViewById(R.id.last_auth_title)).setVisibility(View.GONE);
        }
        // Returns the inflated layout; the checked read throws rather than returning null, so
        // callers never receive a null view from this method.
        view = this.rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
        } else {
            fragmentView = view;
        }
        return fragmentView;
    }

    /**
     * Static accessor used by every click handler; it returns the current listener, possibly null.
     */
    public static final LoginPagerAdapter.LoginMethodListener getLoginCallback(ChinaLoginFragment fragment) {
        return fragment.loginCallback;
    }

    /**
     * Only writer of loginCallback. The listener lives in this field alone, not in the arguments
     * bundle, so an instance the framework re-creates from saved state starts with no listener
     * until this is called again.
     */
    public static final void setLoginCallback(ChinaLoginFragment fragment, LoginPagerAdapter.LoginMethodListener onLoginMethodSelectListener) {
        fragment.loginCallback = onLoginMethodSelectListener;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Accepts the Kotlin default-constructor marker, which is ignored; the static field passes
         * null.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * The listener may be null, but a null loginMethod throws before the fragment is created.
         * For example, newInstance(listener, "email") stores "email" under arg_login_method, so
         * the view later hides the email button and shows icon_login_email in the last-used slot.
         */
        public final ChinaLoginFragment newInstance(LoginPagerAdapter.LoginMethodListener onLoginMethodSelectListener, String loginMethod) {
            Intrinsics.checkNotNullParameter(loginMethod, "loginMethod");
            ChinaLoginFragment fragment = new ChinaLoginFragment();
            ChinaLoginFragment.setLoginCallback(fragment, onLoginMethodSelectListener);

            Bundle bundle = new Bundle();
            bundle.putString("arg_login_method", loginMethod);
            fragment.setArguments(bundle);

            return fragment;
        }
    }

    @Override
    public void onPause() {
        // Each lifecycle override reports to Tracker before delegating to the superclass, so the
        // analytics page state follows this fragment's pause, resume, visibility and hidden
        // changes.
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The visibility hint is forwarded to Tracker with the same flag before the superclass
        // records it.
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
}
