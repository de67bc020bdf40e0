/*
 * Shows a two-page glossary picker, with private glossaries on the first page and public ones on
 * the second, and only the two tabs switch between them. Both pages are GlossaryListFragment
 * instances created in onCreate and handed to a TabPagerAdapter in setupPager. Item clicks, the
 * create button and page changes are forwarded to a shared TranslateConfigViewModel. LiveData
 * observers push the model's lists and current selections back into the pages as list contents and
 * keywords. For non-VIP users the pager is dimmed, and item clicks and the create button lead to
 * the VIP screen.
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
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.TabPagerAdapter;
import app.translate.TranslateConfigViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.AddGlossaryActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.main.popwindow.TranslationSettingWindow;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Objects;

public final class TermFragment extends Fragment {

    /**
     * Shared factory instance; use newInstance so the text/web mode flag travels in the arguments
     * bundle and survives recreation.
     */
    public static final Factory Companion = new Factory();

    /**
     * True for text mode and false otherwise, which picks the web dictionaries instead. It decides
     * which AppSession common and custom dictionaries seed the selection in onCreateView, and
     * defaults to true when no arguments are set.
     */
    private boolean isTextArg = true;

    private ViewPager2 pager;
    private TextView tab1, tab2;
    private DrawableTextView createButton;
    private GlossaryListFragment pageOneFragment, pageTwoFragment;
    /**
     * Null until setViewModel is called or onViewCreated fetches the activity-scoped one. Every
     * use is guarded, so while it is missing those calls simply do nothing.
     */
    private TranslateConfigViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) isTextArg = args.getBoolean("arg_is_text", true);

        // Page one lists private glossaries. A VIP click clears any shortcut selection and then
        // selects the tapped glossary; a non-VIP click only asks the view model to go to the VIP
        // screen.
        pageOneFragment = GlossaryListFragment.Companion.create(new GlossaryListFragment.OnItemClickListener() {
            @Override
            public void onItemClick(Glossary glossary) {
                if (UserManager.getInstance().isVip()) {
                    if (viewModel != null) {
                        viewModel.resetShortcutSelection();
                    }
                    if (viewModel != null) {
                        viewModel.selectGlossary(glossary);
                    }
                } else {
                    if (viewModel != null)
                        viewModel.navigateToVip();
                }
            }
        });
        // Page two lists public glossaries. It uses the same VIP gate, but the tap toggles the
        // glossary's public selection instead of selecting it outright.
        pageTwoFragment = GlossaryListFragment.Companion.create(new GlossaryListFragment.OnItemClickListener() {
            @Override
            public void onItemClick(Glossary glossary) {
                if (UserManager.getInstance().isVip()) {
                    if (viewModel != null) {
                        viewModel.resetShortcutSelection();
                    }
                    if (viewModel != null) {
                        viewModel.toggleGlossaryPublic(glossary);
                    }
                } else {
                    if (viewModel != null)
                        viewModel.navigateToVip();
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_term, container, false);

        pager = view.findViewById(R.id.view_pager);
        // With state saving off, ViewPager2 does not restore its own saved state, so after
        // recreation it starts from the adapter built fresh in setupPager.
        if (pager != null) pager.setSaveEnabled(false);
        tab1 = view.findViewById(R.id.tab1);
        tab2 = view.findViewById(R.id.tab2);
        createButton = view.findViewById(R.id.glossary_create);

        // 初始化vip相关内容
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // Non-VIP or logged-out users get the create button restyled as an open-VIP prompt and the
        // pager dimmed to 40% opacity. VIP users get the green create label at full opacity. This
        // is decided once per view creation, not on later VIP changes.
        if (userInfo == null || !UserManager.getInstance().isVip()) {
            if (createButton != null) createButton.setText(getResources().getString(R.string.file_ask_ai_open_vip));
            if (createButton != null) createButton.setTextColor(getResources().getColor(R.color.style_vip_yellow));
            if (createButton != null) createButton.setRightDrawable(R.drawable.icon_vip_more);
            if (pager != null) pager.setAlpha(0.4f);
        } else {
            if (createButton != null) createButton.setText(getResources().getString(R.string.create));
            if (createButton != null) createButton.setTextColor(getResources().getColor(R.color.text_green));
            if (createButton != null) createButton.setRightDrawable(null);
            if (pager != null) pager.setAlpha(1f);
        }

        if (createButton != null) createButton.setOnClickListener(TermFragment.this::onCreateGlossaryClick);
        // Order matters: the adapter is set before the tab clicks that call setCurrentItem, and
        // disableUserInput relies on the pager found above.
        setupPager();
        bindTabClicks();
        disableUserInput(); // 禁用手动左右滑动
        // ===== 观察VM关键LiveData =====
        observeGlossaries();

        // Both lists are requested up front and then the selection is seeded. All of this is
        // skipped when the view model is not yet set, because onViewCreated fetches it only
        // afterwards and then only subscribes observers.
        if (viewModel != null) viewModel.loadPrivateGlossaries();
        if (viewModel != null) viewModel.loadPublicGlossaries();
        Glossary temp = viewModel != null ? viewModel.getPrivateGlossaryState().getValue() : null;
        // With no private selection and no unsaved edits, a pending change is marked and the
        // mode's common dictionary from AppSession is preselected; for example, text mode uses
        // getTextCommonDict. Otherwise page one's keyword is set from the current private
        // selection.
        if (temp == null && (viewModel == null || !viewModel.isDirty())) {
            if (viewModel != null)
                viewModel.setPendingChange(true);
            if (isTextArg) {
                if (AppSession.Companion.getInstance().getTextCommonDict() != null && viewModel != null) {
                    viewModel.selectGlossary(AppSession.Companion.getInstance().getTextCommonDict());
                }
            } else {
                if (AppSession.Companion.getInstance().getWebCommonDict() != null && viewModel != null) {
                    viewModel.selectGlossary(AppSession.Companion.getInstance().getWebCommonDict());
                }
            }
        } else {
            if (pageOneFragment != null) {
                pageOneFragment.setKeyword(String.valueOf(viewModel != null ?
                        viewModel.getPrivateGlossaryState().getValue() : null));
            }
        }
        // The second page follows the same pattern. An existing private selection puts the
        // selected glossary into page two's keyword. With none, text mode selects the default
        // public glossary and web mode restores the previous selection, each only when the
        // matching custom dictionary exists in AppSession.
        if ((viewModel != null ? viewModel.getPrivateGlossaryState().getValue() : null) != null) {
            if (pageTwoFragment != null) {
                pageTwoFragment.setKeyword(String.valueOf(viewModel != null ?
                        viewModel.getSelectedGlossaryState().getValue() : null));
            }
        } else {
            // 处理二级页面的ui
            if (isTextArg) {
                if (AppSession.Companion.getInstance().getTextCustomDict() != null && viewModel != null) {
                    viewModel.selectDefaultPublicGlossary();
                }
            } else {
                if (AppSession.Companion.getInstance().getWebCustomDict() != null && viewModel != null)
                    viewModel.restoreSelectedGlossary();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 未设置ViewModel时从Activity获取，失败则保持为空
        if (viewModel == null) {
            try {
                FragmentActivity activity = requireActivity();
                viewModel = new ViewModelProvider(activity).get(TranslateConfigViewModel.class);
                observeGlossaries();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPause() {
        // Lifecycle and visibility events are forwarded to the analytics tracker before the
        // framework handles them.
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
     * 禁用ViewPager2的手动滑动
     * 用户只能通过点击Tab切换页面
     */
    private void disableUserInput() {
        // Precondition: onCreateView found the pager. The assert checks this only when assertions
        // are enabled; otherwise a missing pager fails on the next line.
        assert pager != null;
        pager.setUserInputEnabled(false);
    }

    /**
     * 订阅数据更新，只负责更新UI
     */
    private void observeGlossaries() {
        // 观察个人词典列表
        if (viewModel != null) {
            LiveData<List<Glossary>> glossaryListState = viewModel.getGlossaryListState();
            if (glossaryListState != null) {
                // Observers are tied to the view lifecycle, so they stop when the view is
                // destroyed. They are added again on each onCreateView or onViewCreated that has a
                // view model.
                glossaryListState.observe(getViewLifecycleOwner(), glossaries -> {
                    if (pageOneFragment != null) pageOneFragment.setGlossaries(glossaries);
                });
            }
        }
        // 观察公共词典列表
        if (viewModel != null) {
            LiveData<List<Glossary>> publicGlossaryListState = viewModel.getPublicGlossaryListState();
            if (publicGlossaryListState != null) {
                publicGlossaryListState.observe(getViewLifecycleOwner(), glossaries -> {
                    if (pageTwoFragment != null) pageTwoFragment.setGlossaries(glossaries);
                });
            }
        }
        // 观察回显数据
        if (viewModel != null) {
            LiveData<Glossary> selectedGlossaryState = viewModel.getSelectedGlossaryState();
            if (selectedGlossaryState != null) {
                selectedGlossaryState.observe(getViewLifecycleOwner(), glossary -> {
                    if (pageTwoFragment != null) {
                        // Page two matches on getName1 while page one below matches on getName; a
                        // null selection clears the keyword.
                        pageTwoFragment.setKeyword(glossary == null ? null : glossary.getName1());
                    }
                });
            }
        }
        if (viewModel != null) {
            LiveData<Glossary> privateGlossaryState = viewModel.getPrivateGlossaryState();
            if (privateGlossaryState != null) {
                privateGlossaryState.observe(getViewLifecycleOwner(), glossary -> {
                    if (pageOneFragment != null) {
                        pageOneFragment.setKeyword(glossary == null ? null : glossary.getName());
                    }
                });
            }
        }
    }

    /**
     * 新建术语按钮点击事件
     */
    private void onCreateGlossaryClick(View v) {
        Tracker.onClick(v);
        // Both activities are started from the host activity, so results arrive in its
        // onActivityResult, not in this fragment. CreateGlossaryCode and 200 tell the two results
        // apart.
        if (UserManager.getInstance().isVip()) {
            Intent intent = new Intent(getActivity(), AddGlossaryActivity.class);
            intent.putExtra("from", "term_fragment");
            ComponentActivity act = getActivity();
            if (act != null)
                act.startActivityForResult(intent, TranslationSettingWindow.CreateGlossaryCode);
        } else {
            Intent intent = new Intent(getActivity(), VIPCenterActivity.class);
            ComponentActivity act = getActivity();
            if (act != null) act.startActivityForResult(intent, 200);
        }
    }

    /**
     * 选择词典
     */
    public void selectGlossaryByName(String glossary_name) {
        // Clears the shortcut selection first, then toggles every public glossary whose name
        // equals glossary_name. Several matches are each toggled, and nothing happens if the
        // public list has not loaded yet.
        if (viewModel != null)
            viewModel.resetShortcutSelection();

        if (viewModel != null) {
            // 选择公共词典
            LiveData<List<Glossary>> publicGlossaryListState = viewModel.getPublicGlossaryListState();
            if (publicGlossaryListState != null) {
                List<Glossary> list = publicGlossaryListState.getValue();
                if (list != null) {
                    for (Glossary temp :
                            list) {
                        if (Objects.equals(temp.getName(), glossary_name)) {
                            if (viewModel != null)
                                viewModel.toggleGlossaryPublic(temp);
                        }
                    }
                }
            }
        }
    }

    /**
     * 绑定界面内（TAB）点击事件
     */
    private void bindTabClicks() {
        // With swiping disabled, the tabs are the only way to change pages; each tab animates to
        // its fixed index.
        assert tab1 != null;
        tab1.setOnClickListener(v -> {
            Tracker.onClick(v);
            pager.setCurrentItem(0, true);
        });

        assert tab2 != null;
        tab2.setOnClickListener(v -> {
            Tracker.onClick(v);
            pager.setCurrentItem(1, true);
        });
    }

    private void setupPager() {
        TabPagerAdapter adapter = new TabPagerAdapter(this);
        // Insertion order fixes the positions: the private list is at 0 and the public list at 1,
        // matching the tab indices.
        adapter.addFragment(pageOneFragment, "Page 1");
        adapter.addFragment(pageTwoFragment, "Page 2");
        if (pager != null) pager.setAdapter(adapter);

        if (pager != null) {
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Each page switch reloads that page's list: position 0 refreshes private
                    // glossaries and any other position refreshes public ones.
                    updateTabColors(position);
                    if (position == 0) {
                        if (viewModel != null)
                            viewModel.loadPrivateGlossaries();
                    } else {
                        if (viewModel != null)
                            viewModel.loadPublicGlossaries();
                    }
                }
            });
        }
    }

    /**
     * 更新Tab标签页
     * @param position 位置(0,1)
     */
    private void updateTabColors(int position) {
        // For VIPs the create button shows only on the public page, position 1. Non-VIPs always
        // see it because it serves as the VIP prompt.
        if (UserManager.getInstance().isVip()) {
            if (createButton != null) createButton.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        } else {
            if (createButton != null)
                createButton.setVisibility(View.VISIBLE);
        }
        if (tab1 != null)
            tab1.setTextColor(position == 0 ? ContextCompat.getColor(requireContext(), R.color.web_popwindow_title) : ContextCompat.getColor(requireContext(), R.color.ai_model_name));
        if (tab2 != null)
            tab2.setTextColor(position == 1 ? ContextCompat.getColor(requireContext(), R.color.web_popwindow_title) : ContextCompat.getColor(requireContext(), R.color.ai_model_name));
    }

    public void switchToPage(int position) {
        // Animates to the given page and does nothing before the view exists.
        if (pager != null) pager.setCurrentItem(position, true);
    }

    /**
     * Call this before the view is created so that onCreateView can load the lists and seed the
     * selections. A model set later is used by the click handlers but is never observed.
     */
    public void setViewModel(TranslateConfigViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public static final class Factory {

        private Factory() {
        }

        /**
         * Stores the mode under arg_is_text, the key that onCreate reads.
         */
        public TermFragment newInstance(boolean isTextMode) {
            TermFragment fragment = new TermFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("arg_is_text", isTextMode);
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
