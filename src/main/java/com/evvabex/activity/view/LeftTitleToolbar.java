/*
 * A toolbar that inflates its own layout, shows a title read from XML attributes in the app
 * typeface, and forwards taps on its left button to an optional listener after passing them to the
 * click tracker.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AppUtils;

public class LeftTitleToolbar extends FrameLayout {
    private TextView titleView;
    private LeftTitleToolbar.ClickListener listener = null;

    public LeftTitleToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        //获得添加属性的值
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LeftTitleToolbar);
        //导入布局并把导入过程交给这个类(this)管理
        LayoutInflater.from(getContext()).inflate(R.layout.left_title_toolbar, this);
        //读取属性值
        array.getBoolean(R.styleable.LeftTitleToolbar_leftDark, false);
        // If the title is absent, getString returns null and the title
        // shows empty.
        String titleS = array.getString(R.styleable.LeftTitleToolbar_leftTitle);

        // The title view is only found after inflation; the null checks in both setTitle overloads
        // cover calls made before this assignment.
        titleView = findViewById(R.id.common_titlebar_textview);

        setTitle(titleS);

        titleView.setTypeface(AppUtils.getAppTypeface(context));

        findViewById(R.id.common_titlebar_leftbutton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // The listener is read at click time, so it may be set or replaced after
                // construction; with none set, taps are only tracked.
                if (listener != null) {
                    listener.onLeftClick(view);
                }
            }
        });
    }

    public void setOnEventListener(LeftTitleToolbar.ClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(int resId) {
        if (titleView != null) {
            titleView.setText(resId);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * An abstract class rather than an interface, so callers subclass it and implement
     * onLeftClick.
     */
    public abstract static class ClickListener {
        /**
         * 左边点击事件
         *
         * @param view 点击的 View
         */
        public abstract void onLeftClick(View view);

    }
}
