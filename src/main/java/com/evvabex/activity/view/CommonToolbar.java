/*
 * Builds a title bar whose layout is chosen once, in the constructor, from XML attributes:
 * reset-password style, icon plus text, text only, icon only, or no right control. The text-only
 * and plain cases each have light and dark variants. Whatever layout is inflated must contain the
 * title text and the left button, which are wired after the branch. Clicks on the left button and
 * the right control are logged with Tracker.onClick and forwarded to one ToolbarListener, which is
 * read on each click and so can be set or replaced at any time.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AppUtils;

/**
 * 通用标题栏
 */
public class CommonToolbar extends FrameLayout {

    /**
     * Read at click time, so it stays null until setOnEventListener is called, and clicks before
     * then are only logged.
     */
    private ToolbarListener eventListener = null;
    private TextView titleView;
    /**
     * Stays null when the reset style is off and neither right text nor an icon is set, so
     * getRightView can return null.
     */
    private View rightView;

    public CommonToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonToolbar);// 读取自定义属性
        String right_text = typedArray.getString(R.styleable.CommonToolbar_rightText);
        Drawable icon_right = typedArray.getDrawable(R.styleable.CommonToolbar_iconRight);
        final boolean isResetPwdPage = typedArray.getBoolean(R.styleable.CommonToolbar_useResetPwdStyle, false);

        boolean isDarkMode = typedArray.getBoolean(R.styleable.CommonToolbar_darkMode,false);

        // Branch order matters: the reset style wins over any text or icon, and the icon-plus-text
        // case is checked before the text-only and icon-only ones.
        if(isResetPwdPage){
            // 重置密码页面, 右侧使用组合按钮布局
            LayoutInflater.from(getContext()).inflate(R.layout.common_titlebar_right_reset, this);
            rightView = findViewById(R.id.titlebar_rightbutton);
            rightView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (null != eventListener) {
                        eventListener.onRightClick(v);
                    }
                }
            });
        } else if (!TextUtils.isEmpty(right_text) && icon_right != null) {
            // 当icon与文本同时存在的情况下, 右侧显示图片与文本的组合样式
            LayoutInflater.from(getContext()).inflate(R.layout.common_titlebar_right_reset, this);
            // Reuses the reset-style layout and fills its icon and text views from the attributes.
            ImageView rightIcon = findViewById(R.id.icon_right);//图片
            rightIcon.setImageDrawable(icon_right);
            TextView rightTextView = findViewById(R.id.tv_right);//文本
            rightTextView.setText(right_text);
            rightView = findViewById(R.id.titlebar_rightbutton);
            rightView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (null != eventListener) {
                        eventListener.onRightClick(v);
                    }
                }
            });
        } else if(!TextUtils.isEmpty(right_text)) {
            // Dark mode affects only the text-only and plain branches; the icon layouts have a
            // single variant.
            if (isDarkMode) {
                LayoutInflater.from(getContext()).inflate(R.layout.common_titlebar_right_text_dark, this);
            } else {
                LayoutInflater.from(getContext()).inflate(R.layout.common_titlebar_right_text, this);
            }
            rightView = findViewById(R.id.common_titlebar_right);
            // Autosizes between 1 and 13 dp in 1 dp steps so long labels shrink. The color comes
            // from rightTextColor and defaults to #333333.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(((TextView) rightView), 1, 13, 1, 1);
            ((TextView) rightView).setText(right_text);
            ((TextView) rightView).setTextColor(typedArray.getColor(R.styleable.CommonToolbar_rightTextColor, Color.parseColor("#333333")));
            rightView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (null != eventListener) {
                        eventListener.onRightClick(v);
                    }
                }
            });
        } else if(icon_right != null) {
            LayoutInflater.from(getContext()).inflate(R.layout.common_titlebar_right_image, this);
            rightView = findViewById(R.id.titlebar_right_image);
            ((ImageView) rightView).setImageDrawable(icon_right);
            rightView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    if (null != eventListener) {
                        eventListener.onRightClick(v);
                    }
                }
            });
        } else {
            if (isDarkMode) {
                LayoutInflater.from(getContext()).inflate(R.layout.common_titlebar_dark, this);
            } else {
                LayoutInflater.from(getContext()).inflate(R.layout.common_titlebar, this);
            }
        }
        // Every branch's layout must supply this id and the left button id, or these lookups
        // return null and the calls below throw.
        titleView = findViewById(R.id.common_titlebar_textview);
        setTitle(typedArray.getString(R.styleable.CommonToolbar_titleText));
        titleView.setTypeface(AppUtils.getAppTypeface(context));
        findViewById(R.id.common_titlebar_leftbutton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (null != eventListener) {
                    eventListener.onLeftClick(v);
                }
            }
        });
    }

    /**
     * The concrete type depends on the branch taken: a TextView for text only, an ImageView for
     * icon only, otherwise the container from the reset-style layout.
     */
    public View getRightView() {
        return rightView;
    }

    public void setOnEventListener(ToolbarListener listener) {
        this.eventListener = listener;
    }

    public void setTitle(int titleId) {
        if (titleView != null) {
            titleView.setText(titleId);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Both callbacks default to no-ops, so a subclass overrides only the side it needs.
     */
    public static abstract class ToolbarListener {

        public void onLeftClick(View view) {
        }

        public void onRightClick(View view) {
        }
    }
}
