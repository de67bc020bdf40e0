/*
 * Hosts a two-page settings screen: a ViewPager2 shows a text settings page and a voice settings
 * page, and two tab labels both select a page and show which page is current. onCreate inflates
 * the layout and builds two view models. It then calls initView to find the views and mark tab 0
 * as selected, setListener to wire the back button and tab clicks, and setupViewPager to install
 * the pages and a page-change callback that restyles the tabs. On every resume both view models
 * are asked to reload, and a JSONException from either is only printed.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.fragment.TextSetFragment;
import com.evvabex.activity.fragment.VoiceSetFragment;
import com.evvabex.activity.utils.StatusBarUtil;

import app.translate.TranslationViewModel3;
import app.translate.VoiceSettingsViewModel;

import androidx.core.content.ContextCompat;

public final class TextVoiceSetActivity extends BaseActivity {
    public static final int $stable = 8;
    private ImageButton backButton;
    private TextView displayTab;
    private TextView voiceTab;
    private ViewPager2 viewPager;
    /**
     * Created in onCreate and used only in onResume to reload saved state.
     */
    private TranslationViewModel3 textPresenter;
    private VoiceSettingsViewModel voicePresenter;

    /**
     * The adapter always reports two pages and builds each fragment on demand. The callback is the
     * single place tab styles change, whether the user swipes or taps a tab.
     */
    private final void setupViewPager() {
        if (viewPager != null) {
            viewPager.setAdapter(new androidx.viewpager2.adapter.FragmentStateAdapter(this) {
                @Override
                public int getItemCount() {
                    // Must match the number of cases in createFragment. Raising it without adding
                    // a case makes createFragment throw for the new position.
                    return 2;
                }

                @Override
                public Fragment createFragment(int position) {
                    switch (position) {
                        case 0:
                            return TextSetFragment.Companion.newInstance();
                        case 1:
                            return VoiceSetFragment.Companion.newInstance();
                        default:
                            // Not reached while getItemCount returns 2.
                            throw new IllegalArgumentException("Invalid position: " + position);
                    }
                }
            });
        }

        if (viewPager != null) {
            viewPager.registerOnPageChangeCallback(new androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Runs for swipes and for the setCurrentItem calls made by the tab click
                    // listeners, so both paths restyle the tabs the same way.
                    updateTabStyle(position);
                }
            });
        }
    }

    /**
     * The selected tab gets the title colour and the white rounded background, and the other tab
     * gets light gray text and no background. Any position other than 0 or 1 leaves both tabs
     * unchanged.
     */
    private final void updateTabStyle(int position) {
        switch (position) {
            case 0:
                // Display tab selected
                if (displayTab != null) {
                    displayTab.setTextColor(ContextCompat.getColor(this,R.color.web_popwindow_title));
                }
                if (displayTab != null) {
                    displayTab.setBackground(getDrawable(R.drawable.white_bg_r8));
                }
                if (voiceTab != null) {
                    voiceTab.setTextColor(ContextCompat.getColor(this,R.color.text_light_gray));
                }
                if (voiceTab != null) {
                    voiceTab.setBackground(null);
                }
                break;
            case 1:
                // Voice tab selected
                if (voiceTab != null) {
                    voiceTab.setTextColor(ContextCompat.getColor(this,R.color.web_popwindow_title));
                }
                if (voiceTab != null) {
                    voiceTab.setBackground(getDrawable(R.drawable.white_bg_r8));
                }
                if (displayTab != null) {
                    displayTab.setTextColor(ContextCompat.getColor(this,R.color.text_light_gray));
                }
                if (displayTab != null) {
                    displayTab.setBackground(null);
                }
                break;
        }
    }

    private final void finishActivity() {
        finish();
    }

    private final void initView() {
        backButton = (ImageButton) findViewById(R.id.back);
        displayTab = (TextView) findViewById(R.id.display_set_tab);
        voiceTab = (TextView) findViewById(R.id.voice_set_tab);
        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        // Marks the display tab as selected before the pager exists, so the tabs already match
        // page 0 when the screen first appears.
        updateTabStyle(0);
    }

    /**
     * Tab clicks only move the pager, and the callback registered in setupViewPager handles the
     * styling. The viewPager field is read when a click happens, not when the listener is
     * registered.
     */
    private final void setListener() {
        if (backButton != null) {
            backButton.setOnClickListener((view -> {
                // Reports the click to the app-log tracker before acting on it.
                Tracker.onClick(view);
                finishActivity();
            }));
        }
        if (displayTab != null) {
            displayTab.setOnClickListener((view -> {
                Tracker.onClick(view);
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }
            }));
        }
        if (voiceTab != null) {
            voiceTab.setOnClickListener((view -> {
                Tracker.onClick(view);
                if (viewPager != null) {
                    viewPager.setCurrentItem(1);
                }
            }));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_voice_set);
        StatusBarUtil.setDefaultNavigationBar(this);
        // 初始化TranslationViewModel3
        this.textPresenter = new TranslationViewModel3(this);
        // 初始化VoiceSettingsViewModel
        this.voicePresenter = new VoiceSettingsViewModel(this);
        // initView must run first, because setListener and setupViewPager read the fields it
        // assigns. A null field would make them skip their wiring without any error.
        initView();
        setListener();
        setupViewPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means changes made elsewhere appear when the user returns. If
        // loadDialogueState throws, refresh is skipped for that resume.
        try {
            if (textPresenter != null) {
                textPresenter.loadDialogueState();
            }
            if (voicePresenter != null) {
                voicePresenter.refresh();
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

}
