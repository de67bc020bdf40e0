package com.evvabex.activity.view.find;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.SeeWorldSearchActivity;
import com.evvabex.activity.model.WatchClassBean;
import com.evvabex.activity.model.WatchWorldBean;
import com.evvabex.activity.view.NoScrollViewPager;

import g4.SessionManager;

import java.util.ArrayList;
import java.util.List;

import l4.FollowFragment;
import l4.RecommendFragment;

import y4.NewsPresenter;
import y4.NewsView;

import com.bytedance.applog.tracker.Tracker;

import presenter.WatchWorldPresenter;

/**
 * 网页：看世界页面
 */

public class WebWatchWorldView extends LinearLayout implements NewsView {
    private ImageView firstImageView, secondImageView;
    private TextView firstTextView, secondTextView;
    private LinearLayout firstLayout, secondLayout;
    private NoScrollViewPager viewPager;
    private RecommendFragment recommendFragment;
    private FollowFragment followFragment;
    private TextView unreadCountView;
    private Context context;
    private NewsPresenter presenter;
    ArrayList<Fragment> fragments = new ArrayList<>();

    public WebWatchWorldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 初始化
     */
    private void initView(Context context) {
        this.context = context;
        // The presenter is created here. setPresenter below ignores any presenter passed in.
        presenter = new WatchWorldPresenter(this, context);
        LayoutInflater.from(context).inflate(R.layout.web_watch_world_view, this);
        firstImageView = findViewById(R.id.firstImageView);
        firstTextView = findViewById(R.id.firstTextView);
        secondImageView = findViewById(R.id.secondImageView);
        secondTextView = findViewById(R.id.secondTextView);
        firstLayout = findViewById(R.id.firstLinearLayout);
        secondLayout = findViewById(R.id.secondLinearLayout);
        viewPager = findViewById(R.id.fl_watch_content);
        unreadCountView =  findViewById(R.id.followed_unread_count);
        /**加载数据*/
        fragments = new ArrayList<>();
        recommendFragment = new RecommendFragment();
        followFragment = new FollowFragment();
        fragments.add(recommendFragment);
        fragments.add(followFragment);
        // The adapter holds this same list, so page 0 is recommend and page 1 is follow, matching
        // the positions used by selectTab. The context must be an AppCompatActivity, or the
        // constructor throws.
        WatchWorldPagerAdapter pagerAdapter = new WatchWorldPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        findViewById(R.id.web_input_edit_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                Intent intent = new Intent(context, SeeWorldSearchActivity.class);
                // The string is the shared-element name the scene transition matches on, paired
                // with the search box view.
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) getContext(), Pair.create(findViewById(R.id.web_input_edit_layout), "web_input_edit_layout"));
                context.startActivity(intent, options.toBundle());
            }
        });

        firstLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                selectTab(0);
            }
        });
        secondLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // The unread badge is hidden as soon as the follow tab is tapped, before the page
                // switches.
                unreadCountView.setVisibility(GONE);
                selectTab(1);
            }
        });

        //默认选中的是推荐
        selectTab(0);
    }

    /**
     * 设置选中的tab资源
     */
    private void selectTab(int position) {
        /**离开看世界监听*/
        SessionManager.getInstance().end();
        // The session above ends on every call, including the initial selection and re-tapping the
        // current tab.
        switch (position) {
            case 0:
                // The selected tab is drawn at 16.67sp in color1 and the other at 14.67sp in dark.
                // Positions other than 0 and 1 change no styling but still go to setCurrentItem.
                firstTextView.setTextColor(getResources().getColor(R.color.color1));
                firstImageView.setImageResource(R.drawable.ic_recommend);
                firstTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.67f);
                secondImageView.setImageResource(R.drawable.ic_unfollow);
                secondTextView.setTextColor(getResources().getColor(R.color.dark));
                secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.67f);
                break;
            case 1:
                firstTextView.setTextColor(getResources().getColor(R.color.dark));
                firstTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.67f);
                firstImageView.setImageResource(R.drawable.ic_unrecommend);
                secondImageView.setImageResource(R.drawable.ic_follow);
                secondTextView.setTextColor(getResources().getColor(R.color.color1));
                secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.67f);
                break;
        }
        viewPager.setCurrentItem(position);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void showNewsData(WatchWorldBean newsBeans) {
    }

    @Override
    public void showNewsClass(WatchClassBean NewsBeanClass) {

    }

    @Override
    public void setPresenter(NewsPresenter presenter) {

    }

    @Override
    public void showErr(String error) {

    }

    /**
     * 设置未读消息数
     */
    public void setUnreadUI(String count) {
        // An empty string or "0" hides the badge. Any other value, such as "12", is shown exactly
        // as given.
        if (!TextUtils.isEmpty(count) && !count.equals("0")) {
            unreadCountView.setText(count);
            unreadCountView.setVisibility(View.VISIBLE);
        } else {
            unreadCountView.setVisibility(View.GONE);
        }
    }
    class WatchWorldPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments;
        public WatchWorldPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
            super(fm);
            this.fragments=fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
