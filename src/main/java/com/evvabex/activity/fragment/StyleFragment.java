/*
 * Hosts a two-page style picker: page 0 shows custom styles and page 1 official styles, each a
 * StyleListFragment built in onCreate and fed by LiveData observers on a shared
 * TranslateConfigViewModel. The view model is either injected through setViewModel before the view
 * is built or fetched from the activity in onViewCreated. Every use of it is null-guarded, so
 * without one nothing loads or updates. Swiping is disabled, so the pager changes page only
 * through the tab labels and selectPage, and each page change reloads that page's list and
 * recolors the tabs. The create button's label, color and visibility follow VIP status and a style
 * flag from the view model.
 */
package com.evvabex.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.TabPagerAdapter;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.EditStyleActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.main.popwindow.TranslationSettingWindow;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.translate.TranslateConfigViewModel;

public final class StyleFragment extends Fragment {

    public static final Companion Companion = new Companion();
    public static final int $stable = 8;

    private ViewPager2 viewPager;
    private TextView firstTab;
    private TextView secondTab;
    private DrawableTextView createButton;
    private TranslateConfigViewModel viewModel;

    /**
     * Read from the arg_is_text argument in onCreate, defaulting to true when the fragment has no
     * arguments or the key is missing; onCreateClick sends its negation to the editor as
     * isFromWeb.
     */
    private boolean isTextMode = true;

    /**
     * Page 0, fed the custom style list. Both page fragments are created in onCreate, which runs
     * before onCreateView adds them to the adapter, so setupPager and the observers find them
     * non-null.
     */
    private StyleListFragment firstPageFragment;
    /**
     * Page 1, fed the official list from getStyleListState; the selected style goes to both pages.
     */
    private StyleListFragment secondPageFragment;

    private final void disableUserInput() {
        // Turns off swipe and touch paging, so the pager moves only through the tab clicks and
        // selectPage.
        this.viewPager.setUserInputEnabled(false);
    }

    /**
     * Registers four observers owned by the view lifecycle, so LiveData drops them when the view
     * is destroyed and the next onCreateView registers them again. Each observer routes one state
     * into the page fragments or the create button. With no view model nothing is registered, and
     * the onViewCreated fallback covers that case.
     */
    private final void observeViewModel() {
        TranslateConfigViewModel translateConfigViewModel = this.viewModel;
        if (translateConfigViewModel != null) {
            LiveData styleFlagState = translateConfigViewModel.getStyleFlagState();
            if (styleFlagState != null) {
                styleFlagState.observe(getViewLifecycleOwner(), value -> onStyleFlagChanged(this, (Boolean) value));
            }
        }

        TranslateConfigViewModel translateConfigViewModel2 = this.viewModel;
        if (translateConfigViewModel2 != null) {
            LiveData styleListState = translateConfigViewModel2.getStyleListState();
            if (styleListState != null) {
                styleListState.observe(getViewLifecycleOwner(), value -> onStyleListChanged(this, (List) value));
            }
        }

        TranslateConfigViewModel translateConfigViewModel3 = this.viewModel;
        if (translateConfigViewModel3 != null) {
            LiveData styleModelState = translateConfigViewModel3.getSelectedStyleState();
            if (styleModelState != null) {
                styleModelState.observe(getViewLifecycleOwner(), value -> onSelectedStyleChanged(this, (TranslationStyleModel) value));
            }
        }

        TranslateConfigViewModel translateConfigViewModel4 = this.viewModel;
        if (translateConfigViewModel4 != null) {
            LiveData customStyleListState = translateConfigViewModel4.getCustomStyleListState();
            if (customStyleListState != null) {
                customStyleListState.observe(getViewLifecycleOwner(), value -> onCustomStyleListChanged(this, (List) value));
            }
        }
    }

    /**
     * True makes the create button VISIBLE and false makes it GONE; updateTabStates sets its
     * visibility again on every page change.
     */
    private static final void onStyleFlagChanged(StyleFragment fragment, Boolean isShow) {
        View view = fragment.createButton;
        if (view != null) {
            view.setVisibility(isShow.booleanValue() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Official styles go to page 1 only; StyleListFragment.setStyles treats a null list as empty.
     */
    private static final void onStyleListChanged(StyleFragment fragment, List styles) {
        StyleListFragment styleListFragment = fragment.secondPageFragment;
        if (styleListFragment != null) {
            styleListFragment.setStyles(styles);
        }
    }

    /**
     * The one selection is pushed to both pages; each page stores it and forwards it to its
     * adapter, so it takes effect even before that page's view exists.
     */
    private static final void onSelectedStyleChanged(StyleFragment fragment, TranslationStyleModel model) {
        StyleListFragment secondPage = fragment.secondPageFragment;
        if (secondPage != null) {
            secondPage.setSelectedStyle(model);
        }
        StyleListFragment firstPage = fragment.firstPageFragment;
        if (firstPage != null) {
            firstPage.setSelectedStyle(model);
        }
    }

    /**
     * Custom styles go to page 0 only.
     */
    private static final void onCustomStyleListChanged(StyleFragment fragment, List styles) {
        StyleListFragment styleListFragment = fragment.firstPageFragment;
        if (styleListFragment != null) {
            styleListFragment.setStyles(styles);
        }
    }

    // VIP users open the style editor, everyone else is sent to the VIP center
    private static final void onCreateClick(StyleFragment fragment, View view) {
        Tracker.onClick(view);
        if (UserManager.getInstance().isVip()) {
            Intent intent = new Intent(fragment.getActivity(), EditStyleActivity.class);
            // The editor gets isFromWeb as the inverse of text mode and isCreated set to true; its
            // result returns to the host activity under TranslationSettingWindow.CreateStyleCode.
            intent.putExtra("isFromWeb", !fragment.isTextMode);
            intent.putExtra("isCreated", true);
            ComponentActivity activity = fragment.getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, TranslationSettingWindow.CreateStyleCode);
            }
            // The tracking event is built after the launch attempt, so a JSONException is printed
            // and swallowed without affecting the launch. Both paths return, so the VIP center
            // code below never runs for VIP users.
            try {
                JSONObject object = new JSONObject();
                object.put("from", "translation_config_component");
                DataTrackingUtil.trackEvent("enter_debug_translation_style", object);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        // Non-VIP path: the VIP center result comes back to the host activity's result callback
        // with request code 200.
        Intent intent = new Intent(fragment.getActivity(), VIPCenterActivity.class);
        ComponentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, 200);
        }
    }

    private final void setupTabListeners() {
        // Tab clicks use an animated setCurrentItem, which fires onPageSelected in setupPager when
        // the page actually changes, and so triggers the recoloring and the reload.
        this.firstTab.setOnClickListener(clicked -> onFirstTabClick(this, clicked));
        this.secondTab.setOnClickListener(clicked -> onSecondTabClick(this, clicked));
    }

    private static final void onFirstTabClick(StyleFragment fragment, View view) {
        Tracker.onClick(view);
        fragment.viewPager.setCurrentItem(0, true);
    }

    private static final void onSecondTabClick(StyleFragment fragment, View view) {
        Tracker.onClick(view);
        fragment.viewPager.setCurrentItem(1, true);
    }

    private final void setupPager() {
        // Fragments are added in page order, so index 0 is the custom list and index 1 the
        // official list, matching the tab indices and the position checks in onPageSelected.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(this);
        pagerAdapter.addFragment(this.firstPageFragment, "Page 1");
        pagerAdapter.addFragment(this.secondPageFragment, "Page 2");
        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 != null) {
            viewPager2.setAdapter(pagerAdapter);
        }
        ViewPager2 viewPager22 = this.viewPager;
        if (viewPager22 != null) {
            viewPager22.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Tabs and the create button are updated before the reload. Position 0 returns
                    // after loading custom styles, so only one list reloads per page change.
                    // Example: tapping the second tab gives position 1, colors tab 2 as current
                    // and calls loadOfficialStyles.
                    updateTabStates(position);
                    if (position == 0) {
                        TranslateConfigViewModel viewModel = StyleFragment.this.viewModel;
                        if (viewModel != null) {
                            viewModel.loadCustomStyles();
                            return;
                        }
                    } else {
                        TranslateConfigViewModel viewModel = StyleFragment.this.viewModel;
                        if (viewModel != null) {
                            viewModel.loadOfficialStyles();
                        }
                    }
                }
            });
        }
    }

    /**
     * For VIP users the create button shows only on page 0 (0 is View.VISIBLE, 8 is View.GONE) and
     * is hidden on any page when the style flag holds exactly FALSE; a null flag does not count as
     * off. Non-VIP users see the button on every page. Example: a VIP user on position 0 with the
     * flag FALSE gets VISIBLE, then GONE; on position 1 the button is GONE whatever the flag.
     */
    private final void updateTabStates(int position) {
        boolean styleFlagOff = false;
        if (UserManager.getInstance().isVip()) {
            View view = this.createButton;
            if (view != null) {
                view.setVisibility(position == 0 ? 0 : 8);
            }
            TranslateConfigViewModel translateConfigViewModel = this.viewModel;
            if (translateConfigViewModel != null) {
                LiveData styleFlagState = translateConfigViewModel.getStyleFlagState();
                if (styleFlagState != null) {
                    styleFlagOff = Boolean.FALSE.equals(styleFlagState.getValue());
                }
            }
            if (styleFlagOff) {
                View view2 = this.createButton;
                if (view2 != null) {
                    view2.setVisibility(8);
                }
            }
        } else {
            View view3 = this.createButton;
            if (view3 != null) {
                view3.setVisibility(0);
            }
        }
        // The current tab gets the web_popwindow_title color and the other tab ai_model_name;
        // requireContext throws IllegalStateException if the fragment is not attached.
        TextView firstTabView = this.firstTab;
        if (firstTabView != null) {
            firstTabView.setTextColor(position == 0 ? ContextCompat.getColor(requireContext(), R.color.web_popwindow_title) : ContextCompat.getColor(requireContext(), R.color.ai_model_name));
        }
        TextView secondTabView = this.secondTab;
        if (secondTabView != null) {
            secondTabView.setTextColor(position == 1 ? ContextCompat.getColor(requireContext(), R.color.web_popwindow_title) : ContextCompat.getColor(requireContext(), R.color.ai_model_name));
        }
    }

    @Override
    public void onPause() {
        // Each lifecycle override reports to Tracker before calling super.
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
        // Both lists reload on every resume, whichever page is showing, for example when the user
        // comes back from the editor or the VIP center.
        TranslateConfigViewModel translateConfigViewModel = this.viewModel;
        if (translateConfigViewModel != null) {
            translateConfigViewModel.loadCustomStyles();
        }
        TranslateConfigViewModel translateConfigViewModel2 = this.viewModel;
        if (translateConfigViewModel2 != null) {
            translateConfigViewModel2.loadOfficialStyles();
        }
    }

    /**
     * Fallback that fetches the activity-scoped view model only when setViewModel was not called.
     * It runs after onCreateView, so the observers and first loads there used only a view model
     * passed in earlier. A model obtained here gets its observers registered here and serves later
     * calls such as onResume and page changes. Any failure is swallowed and leaves viewModel null.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The null guard keeps a model injected earlier from getting a second set of observers.
        if (this.viewModel == null) {
            try {
                this.viewModel = new ViewModelProvider(requireActivity()).get(TranslateConfigViewModel.class);
                observeViewModel();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Animated switch for callers. Like a tab click, it fires onPageSelected when the page
     * changes, and it does nothing before onCreateView has set viewPager.
     */
    public final void selectPage(int pageIndex) {
        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 != null) {
            viewPager2.setCurrentItem(pageIndex, true);
        }
    }

    /**
     * Only assigns the field. Observers and the first loads happen in onCreateView, so a model set
     * after the view exists serves later calls such as onResume and page changes, but is not
     * observed until the view is created again.
     */
    public final void setViewModel(TranslateConfigViewModel translateConfigViewModel) {
        this.viewModel = translateConfigViewModel;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.isTextMode = arguments.getBoolean("arg_is_text", true);
        }
        StyleListFragment.Companion companion = StyleListFragment.Companion;
        // Taps act only for VIP users: the shortcut selection is cleared first, then the tapped
        // style is applied along with its glossaries. Taps from other users change nothing here.
        StyleListFragment.OnItemClickListener onItemClickListener = new StyleListFragment.OnItemClickListener() {
            @Override
            public void onItemClick(TranslationStyleModel model) {
                if (UserManager.getInstance().isVip()) {
                    TranslateConfigViewModel translateConfigViewModel = StyleFragment.this.viewModel;
                    if (translateConfigViewModel != null) {
                        translateConfigViewModel.resetShortcutSelection();
                    }
                    TranslateConfigViewModel translateConfigViewModel2 = StyleFragment.this.viewModel;
                    if (translateConfigViewModel2 != null) {
                        translateConfigViewModel2.setStyleAndRestoreGlossaries(model);
                    }
                }
            }
        };
        this.secondPageFragment = companion.newInstance(onItemClickListener);
        // The page 0 listener behaves the same way for the custom list.
        this.firstPageFragment = companion.newInstance(new StyleListFragment.OnItemClickListener() {
            @Override
            public void onItemClick(TranslationStyleModel model) {
                if (UserManager.getInstance().isVip()) {
                    TranslateConfigViewModel translateConfigViewModel = StyleFragment.this.viewModel;
                    if (translateConfigViewModel != null) {
                        translateConfigViewModel.resetShortcutSelection();
                    }
                    TranslateConfigViewModel translateConfigViewModel2 = StyleFragment.this.viewModel;
                    if (translateConfigViewModel2 != null) {
                        translateConfigViewModel2.setStyleAndRestoreGlossaries(model);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        boolean vipFlag = false;
        View viewInflate = inflater.inflate(R.layout.fragment_style, viewGroup, false);
        ViewPager2 viewPager = (ViewPager2) viewInflate.findViewById(R.id.view_pager);
        this.viewPager = viewPager;
        if (viewPager != null) {
            // With save disabled, ViewPager2 does not save or restore its own state, such as the
            // current page, when the view is recreated.
            viewPager.setSaveEnabled(false);
        }
        this.firstTab = (TextView) viewInflate.findViewById(R.id.tab1);
        this.secondTab = (TextView) viewInflate.findViewById(R.id.tab2);
        this.createButton = (DrawableTextView) viewInflate.findViewById(R.id.create);
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // VIP styling needs both loaded user info and VIP status. A missing user info therefore
        // gets the open-VIP label, yellow text and the VIP arrow icon.
        if (userInfo != null && UserManager.getInstance().isVip()) {
            DrawableTextView drawableTextView = this.createButton;
            if (drawableTextView != null) {
                drawableTextView.setText(getResources().getString(R.string.create));
            }
            DrawableTextView drawableTextView2 = this.createButton;
            if (drawableTextView2 != null) {
                drawableTextView2.setTextColor(getResources().getColor(R.color.text_green));
            }
            DrawableTextView drawableTextView3 = this.createButton;
            if (drawableTextView3 != null) {
                drawableTextView3.setRightDrawable(null);
            }
            ViewPager2 viewPager2 = this.viewPager;
            if (viewPager2 != null) {
                viewPager2.setAlpha(1.0f);
            }
        } else {
            DrawableTextView drawableTextView4 = this.createButton;
            if (drawableTextView4 != null) {
                drawableTextView4.setText(getResources().getString(R.string.file_ask_ai_open_vip));
            }
            DrawableTextView drawableTextView5 = this.createButton;
            if (drawableTextView5 != null) {
                drawableTextView5.setTextColor(getResources().getColor(R.color.style_vip_yellow));
            }
            DrawableTextView drawableTextView6 = this.createButton;
            if (drawableTextView6 != null) {
                drawableTextView6.setRightDrawable(R.drawable.icon_vip_more);
            }
            // Non-VIP users see the style list dimmed
            ViewPager2 viewPager22 = this.viewPager;
            if (viewPager22 != null) {
                viewPager22.setAlpha(0.4f);
            }
        }
        DrawableTextView drawableTextView7 = this.createButton;
        if (drawableTextView7 != null) {
            drawableTextView7.setOnClickListener(clicked -> onCreateClick(this, clicked));
        }
        // The pager and tabs are wired first, then swiping is disabled and the observers are
        // registered. Observers get the current values once the view lifecycle reaches STARTED,
        // and the loads below then refresh both lists.
        setupPager();
        setupTabListeners();
        disableUserInput();
        observeViewModel();
        // Both lists are requested up front, not only page 0's, and onResume, which follows on
        // first display, requests them again.
        TranslateConfigViewModel translateConfigViewModel = this.viewModel;
        if (translateConfigViewModel != null) {
            translateConfigViewModel.loadCustomStyles();
        }
        TranslateConfigViewModel translateConfigViewModel2 = this.viewModel;
        if (translateConfigViewModel2 != null) {
            translateConfigViewModel2.loadOfficialStyles();
        }
        // Both pages are seeded with the current selection here because the selected-style
        // observer fires only once the view lifecycle is started. A null selection leaves the
        // pages unchanged.
        TranslateConfigViewModel translateConfigViewModel3 = this.viewModel;
        LiveData selectedStyleState;
        TranslationStyleModel selectedStyle;
        if (translateConfigViewModel3 != null && (selectedStyleState = translateConfigViewModel3.getSelectedStyleState()) != null) {
            selectedStyle = (TranslationStyleModel) selectedStyleState.getValue();
        } else {
            selectedStyle = null;
        }
        if (selectedStyle != null) {
            StyleListFragment styleListFragment = this.secondPageFragment;
            if (styleListFragment != null) {
                TranslateConfigViewModel translateConfigViewModel4 = this.viewModel;
                LiveData selectedStyleState2;
                TranslationStyleModel currentStyle;
                if (translateConfigViewModel4 != null && (selectedStyleState2 = translateConfigViewModel4.getSelectedStyleState()) != null) {
                    currentStyle = (TranslationStyleModel) selectedStyleState2.getValue();
                } else {
                    currentStyle = null;
                }
                styleListFragment.setSelectedStyle(currentStyle);
            }
        }
        // The second tab is hidden unless the VIP flag holds exactly TRUE, so a null value or a
        // missing view model hides it.
        TranslateConfigViewModel translateConfigViewModel5 = this.viewModel;
        if (translateConfigViewModel5 != null) {
            LiveData vipFlagState = translateConfigViewModel5.getVipFlagState();
            if (vipFlagState != null) {
                vipFlag = Boolean.TRUE.equals(vipFlagState.getValue());
            }
        }
        if (!vipFlag) {
            View view2 = this.secondTab;
            if (view2 != null) {
                view2.setVisibility(8);
            }
        }
        TranslateConfigViewModel translateConfigViewModel6 = this.viewModel;
        LiveData selectedStyleState3;
        TranslationStyleModel selectedStyle2;
        if (translateConfigViewModel6 != null && (selectedStyleState3 = translateConfigViewModel6.getSelectedStyleState()) != null) {
            selectedStyle2 = (TranslationStyleModel) selectedStyleState3.getValue();
        } else {
            selectedStyle2 = null;
        }
        if (selectedStyle2 != null) {
            StyleListFragment styleListFragment2 = this.firstPageFragment;
            if (styleListFragment2 != null) {
                TranslationStyleModel currentStyle2 = null;
                TranslateConfigViewModel translateConfigViewModel7 = this.viewModel;
                if (translateConfigViewModel7 != null) {
                    LiveData selectedStyleState4 = translateConfigViewModel7.getSelectedStyleState();
                    if (selectedStyleState4 != null) {
                        currentStyle2 = (TranslationStyleModel) selectedStyleState4.getValue();
                    }
                }
                styleListFragment2.setSelectedStyle(currentStyle2);
            }
        }
        return viewInflate;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The text-mode flag goes into the arguments bundle under arg_is_text, which onCreate
         * reads. Arguments are kept when the framework recreates the fragment, unlike the field
         * set by setViewModel.
         */
        public final StyleFragment newInstance(boolean isText) {
            StyleFragment styleFragment = new StyleFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("arg_is_text", isText);
            styleFragment.setArguments(bundle);
            return styleFragment;
        }
    }
}
