/*
 * Hosts three child screens in a swipeable pager, with a custom row of three text tabs above it.
 * Both tab clicks and page swipes end in selectTab, which highlights the active tab and shows the
 * search button only on the collection and history pages. The "type" intent extra is read before
 * initView and applied after it to pick the opening page. The clear-all dialog and the refresh on
 * returning to this screen both act on the history fragment, whichever page is showing.
 */
package com.evvabex.activity.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.fragment.MyCollectionFragment;
import com.evvabex.activity.fragment.MyHistoryFragment;
import com.evvabex.activity.fragment.MyOfflineFragment;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

import androidx.core.content.ContextCompat;

/**
 * 翻译历史（收藏）功能界面。
 * <p>
 * 该界面分为三部分：离线（Offline）、收藏（Collection）和历史（History）。
 * 三者由 ViewPager 管理，每个标签对应一个子 Fragment。
 * </p>
 *
 * - isFirstResume 用于跳过首次 onResume 时的历史刷新。
 * - initialTabType 默认值为 "offline"，由传入的 type 参数覆盖，决定首次展示的标签页。
 */
public class MyHistoryCollectionActivity extends BaseActivity {
    private ViewPager viewPager;
    private TextView collectionTab, historyTab, offlineTab;
    /**
     * addFavoritesView is hidden in initView, and searchView opens web history search.
     */
    private View tabLayout, removeAllButton, addFavoritesView, searchView;
    private MyCollectionFragment collectionFragment;
    private MyHistoryFragment historyFragment;
    private MyOfflineFragment offlineFragment;
    private PagerAdapter pagerAdapter;
    /**
     * Array order fixes the page indices: 0 offline, 1 collection, 2 history. The tab click
     * handlers and selectTab rely on this order.
     */
    private Fragment[] fragments = new Fragment[3];
    /**
     * The first onResume comes right after onCreate has built the fragments, so only later resumes
     * refresh history.
     */
    private boolean isFirstResume = true;

    private String initialTabType = "offline";

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                finish();
            }
        });

        removeAllButton = findViewById(R.id.remove_all);
        removeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // Confirming clears history through historyFragment. Cancel only records the click
                // for tracking.
                AlertDialog.Builder builder = new AlertDialog.Builder(MyHistoryCollectionActivity.this, R.style.dialog);
                builder.setMessage(getString(R.string.areYouSureClearAll));
                builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.onClick(dialog, which);
                        historyFragment.clearAllHistory();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.onClick(dialog, which);
                    }
                });
                builder.show();
            }
        });

        addFavoritesView = findViewById(R.id.add_favorites);
        // Always hidden on this screen.
        addFavoritesView.setVisibility(View.GONE);

        searchView = findViewById(R.id.search);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                startActivity(new Intent(MyHistoryCollectionActivity.this, WebHistorySearchActivity.class));
                // The analytics event is sent after the search screen is started.
                DataTrackingUtil.trackSimpleEvent("click_into_search_web_translation_page");
            }
        });

        collectionTab = (TextView) findViewById(R.id.collection_tab);
        historyTab = (TextView) findViewById(R.id.history_tab);
        offlineTab = (TextView) findViewById(R.id.offline_tab);

        // All three tabs share the app's typeface.
        Typeface face = AppUtils.getAppTypeface(this);
        collectionTab.setTypeface(face);
        historyTab.setTypeface(face);
        offlineTab.setTypeface(face);

        tabLayout = (View) findViewById(R.id.tab_layout);
        // Tab clicks only move the pager. The highlight changes through onPageSelected.
        collectionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                viewPager.setCurrentItem(1);
            }
        });
        historyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                viewPager.setCurrentItem(2);
            }
        });
        offlineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                viewPager.setCurrentItem(0);
            }
        });

        viewPager = findViewById(R.id.history_collection_viewpage);

        collectionFragment = new MyCollectionFragment();
        historyFragment = new MyHistoryFragment();
        offlineFragment = new MyOfflineFragment();
        fragments[0] = offlineFragment;
        fragments[1] = collectionFragment;
        fragments[2] = historyFragment;
        // Returns the instances built above instead of new ones. The fixed count of 3 matches the
        // array length.
        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments[i];
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.d("onPageScrolled:" + position);
            }

            @Override
            public void onPageSelected(int i) {
                Logger.d("onPageSelected:" + i);
                selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Initial highlight for page 0. onCreate sets the real starting tab after initView
        // returns.
        selectTab(0);
    }

    /**
     * Gives the chosen tab the title color and the white rounded background, and turns the other
     * two gray with no background. Any index other than 0 or 1 is handled as the history page.
     * Pages 1 and 2 also log an analytics event.
     */
    private void selectTab(int i) {
        if (i == 0) {
            searchView.setVisibility(View.GONE);
            offlineTab.setTextColor(ContextCompat.getColor(this, R.color.web_popwindow_title));
            offlineTab.setBackground(getDrawable(R.drawable.white_bg_r8));
            collectionTab.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
            historyTab.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
            collectionTab.setBackground(null);
            historyTab.setBackground(null);
        } else if (i == 1) {
            searchView.setVisibility(View.VISIBLE);
            collectionTab.setTextColor(ContextCompat.getColor(this, R.color.web_popwindow_title));
            collectionTab.setBackground(getDrawable(R.drawable.white_bg_r8));
            offlineTab.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
            historyTab.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
            offlineTab.setBackground(null);
            historyTab.setBackground(null);
            MobclickAgent.onEvent(this, "history_tab");
        } else {
            searchView.setVisibility(View.VISIBLE);
            historyTab.setTextColor(ContextCompat.getColor(this, R.color.web_popwindow_title));
            historyTab.setBackground(getDrawable(R.drawable.white_bg_r8));
            offlineTab.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
            collectionTab.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
            collectionTab.setBackground(null);
            offlineTab.setBackground(null);
            MobclickAgent.onEvent(this, "collection_tab");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_history_collection);
        StatusBarUtil.setDefaultNavigationBar(this);
        // Overrides the default opening page only when the extra is present.
        if (getIntent().getStringExtra("type") != null) {
            initialTabType = getIntent().getStringExtra("type");
        }
        initView();
        // Matching ignores case, so "History" opens page 2 and "collection" opens page 1. Anything
        // else, including the default, opens page 0. selectTab is also called directly because
        // onPageSelected is not raised when the pager is already on that page, as with page 0.
        if (initialTabType != null && !initialTabType.equalsIgnoreCase("") && initialTabType.equalsIgnoreCase("history")) {
            viewPager.setCurrentItem(2);
            selectTab(2);
        } else if (initialTabType != null && !initialTabType.equalsIgnoreCase("") && initialTabType.equalsIgnoreCase("collection")) {
            viewPager.setCurrentItem(1);
            selectTab(1);
        } else {
            viewPager.setCurrentItem(0);
            selectTab(0);
        }
        MobclickAgent.onEvent(this, "HistoryCollection");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the history fragment is refreshed on return. The offline and collection pages are
        // left as they are.
        if (isFirstResume) isFirstResume = false;
        else {
            historyFragment.refreshHistory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
