package com.evvabex.activity.view.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvabex.activity.R;
import com.evvabex.activity.model.Site;
import com.evvabex.activity.model.WatchClassBean;
import com.evvabex.activity.model.WatchWorldBean;
import com.evvabex.activity.utils.PreferenceHelper;
import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import l4.NewsListFragment;
import l4.SiteListFragment;
import l4.WebsitesFragment;

import y4.NewsPresenter;
import y4.NewsView;

/**
 * 网页：推荐页
 */

public class WebRecommendView extends LinearLayout implements NewsView {
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private Context context;
    private int currentTab;
    private String tabName;
    private NewsPresenter presenter;;

    public WebRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.web_recommend_view, this);
        initView();
    }

    private WebTranslationListener webTranslationListener = null;

    public interface WebTranslationListener {
        void onTranslationRequested(int type_of_input_method, String web_title, String web_url, String web_detail_url);
    }

    /**
     * 控件初始化
     */

    public void initView() {
        viewPager = findViewById(R.id.recommend_viewpager);
        // One page on each side of the current one stays alive.
        viewPager.setOffscreenPageLimit(1);
        tabLayout = findViewById(R.id.recommend_tabs);
        // Tabs scroll because their number comes from the data.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    /**
     * 对外接口，供activity调用进行翻译
     */
    public void setOnWebTranslationListener(WebTranslationListener listener) {
        webTranslationListener = listener;
    }

    /**
     * 设置网站列表
     */
    public void setSites(List<Site> site) {

        for (Site si : site) {
            titles.add(si.getType_name());
            fragments.add(new SiteListFragment().init(si.getSite_list(), new SiteListFragment.OnSiteClickListener() {
                @Override
                public void onSiteClick(String web_title, String web_url) {
                    if (webTranslationListener != null) {
                        // Type 1 marks a request from a site tap, which has no detail URL, so that
                        // argument is empty.
                        webTranslationListener.onTranslationRequested(1, web_title, web_url, "");
                    }
                }
            }));
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * 设置位置坐标
     */
    public void setTab(int tab) {
        // This is a page index read only by showNewsClass, so set it before data arrives. A
        // tabName match there overrides it.
        currentTab = tab;
    }

    public void setTabName(String name) {
        tabName = name;
    }

    /**
     * 展示网站类型
     */
    @Override
    public void showNewsClass(WatchClassBean NewsBeanClass) {
        try {
            // When no uuid is stored this is an empty string, and every page is built with that
            // same value.
            String uuid = (String) PreferenceHelper.get(getContext(), "uuid", "");
            // titles and fragments are appended in step, so index x gives both the tab title and
            // its page.
            for (int x = 0; x < NewsBeanClass.getType_list().size(); x++) {
                titles.add(NewsBeanClass.getType_list().get(x).getType_name());
                // tabName is compared with the type's abbr, not its display title. If several
                // types match, the last one wins. If none match, currentTab keeps the value from
                // setTab, or 0 by default.
                if (tabName != null && tabName.equals(NewsBeanClass.getType_list().get(x).getAbbr())) {
                    currentTab = x;
                }
                //判断是资讯还是网站
                if (NewsBeanClass.getType_list().get(x).getAbbr().equals("Websites")) {
                    fragments.add(new WebsitesFragment().init(NewsBeanClass.getType_list().get(x).getAbbr(), uuid, new WebsitesFragment.Listener() {
                    }));
                } else {
                    fragments.add(new NewsListFragment().init(NewsBeanClass.getType_list().get(x).getAbbr(), uuid, new NewsListFragment.Listener() {
                    }));
                }
            }


            // The context must be an AppCompatActivity. Otherwise the cast throws and the catch
            // below leaves the pager without an adapter.
            pagerAdapter = new FragmentPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager()) {

                @Override
                public Fragment getItem(int position) {
                    // This event is logged each time the adapter asks for a page, not once per tab
                    // tap.
                    MobclickAgent.onEvent(context, "click_theme_tag");
                    return fragments.get(position);
                }

                @Override
                public int getCount() {
                    return fragments.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return titles.get(position);
                }
            };
            viewPager.setAdapter(pagerAdapter);
            // Selection must come after setAdapter, because a ViewPager with no adapter has no
            // page to move to.
            viewPager.setCurrentItem(currentTab);
            tabLayout.getTabAt(currentTab).select();
        } catch (Exception e) {

        }
    }

    @Override
    public void setPresenter(NewsPresenter presenter) {
        this.presenter = presenter;
        this.presenter.start();
    }

    @Override
    public void showNewsData(WatchWorldBean newsBeans) {

    }

    @Override
    public void showErr(String error) {

    }
}
