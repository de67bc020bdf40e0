/*
 * Serves as the shared base for the chat list's item delegates. Each subclass claims items through
 * matches, inflates its row in createViewHolder and fills it in bindViewHolder. The base holds the
 * context and the click listener that subclasses call. It also drives the evaluate bar below an
 * item: thumbs up and down, an optional reason text and a search button. The search button opens
 * an in-app web page whose URL is the search base plus the item's text. Only the item at position
 * 0 gets the voting and search actions, while later items can show only a reason text.
 */
package app.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.view.DrawableTextView;

import app.adapter2.DelegateAdapter;
import app.network.ApiUrls;

/**
 * RecyclerView 多类型条目的代理基类
 */
public abstract class ChatItemDelegate {
    /**
     * styleId, layoutId and columnWidths stay 0 or null after the one-argument constructor until
     * setConfig is called.
     */
    public int styleId;
    public int layoutId;
    /**
     * Subclasses use this context to inflate rows and to start the web activity, so it must be an
     * Activity or carry FLAG_ACTIVITY_NEW_TASK semantics for startActivity.
     */
    public Context context;
    public int[] columnWidths;

    /**
     * 条目点击与长按的监听
     */
    public DelegateAdapter.DelegateListener listener;

    /**
     * 设置配置与监听
     */
    public void setConfig(int styleId, int layoutId, int[] columnWidths, DelegateAdapter.DelegateListener listener) {
        this.styleId = styleId;
        this.layoutId = layoutId;
        this.columnWidths = columnWidths;
        this.listener = listener;
    }

    /**
     * 构造器最好不做初始化工作，这里只是初始化了 context
     */
    public ChatItemDelegate(Context context) {
        // Chains to the full constructor with zero ids and null widths and listener.
        this(context, 0, 0, null, null);
    }

    public ChatItemDelegate(Context context, int styleId, int layoutId, int[] columnWidths, DelegateAdapter.DelegateListener listener) {
        this.styleId = styleId;
        this.layoutId = layoutId;
        this.context = context;
        this.columnWidths = columnWidths;
        this.listener = listener;
    }

    /**
     * 绑定 ViewHolder
     */
    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, final int position, final Information info, int columnWidth);

    /**
     * 返回 ViewHolder 对象
     */
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType);

    /**
     * 返回该实体类是否使用该代理中的方法
     */
    public abstract boolean matches(Object info);

    /**
     * 绑定评价结果栏的展示状态
     *
     * @param evaluateLayout 评价结果栏
     * @param evaluateUp     评价有用状态区域
     * @param evaluateDown   评价无用状态区域
     * @param search         搜索栏
     * @param evaluateMore   已评论状态区域
     * @param evaluateText   已评论状态区域的文案
     */
    public void bindEvaluateState(final int position, final Information info,
                                  final RecyclerView.ViewHolder holder,
                                  final LinearLayout evaluateLayout,
                                  View evaluateUp,
                                  View evaluateDown,
                                  View search,
                                  View evaluateMore,
                                  DrawableTextView evaluateText,
                                  String reason) {
        // 如果不是第一条，那就仅能对已评论状态进行赋值
        if (position == 0 && info.getEvaluated() == 0) { // 第一条没评论
            // First branch: the newest item is not yet rated, so the bar shows both vote buttons.
            // The reason text replaces the "more" view only when reason and both text views are
            // non-null.
            evaluateLayout.setVisibility(View.VISIBLE);
            evaluateUp.setVisibility(View.VISIBLE);
            evaluateDown.setVisibility(View.VISIBLE);
            if (reason != null) {
                if (evaluateText != null && evaluateMore != null) {
                    evaluateText.setText(reason);
                    evaluateText.setVisibility(View.VISIBLE);
                    evaluateMore.setVisibility(View.GONE);
                }
            } else {
                if (evaluateText != null && evaluateMore != null) {
                    evaluateText.setVisibility(View.GONE);
                    evaluateMore.setVisibility(View.VISIBLE);
                }
            }
            // Either vote sets evaluated to 1 and saves it, so the next bind of position 0 falls
            // into the second branch and hides the vote buttons.
            evaluateUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    info.setEvaluated(1);
                    info.save();
                    // If the bar has at least three children, only the first two (the vote slots)
                    // are hidden, so the rest stays visible. With fewer children the whole bar is
                    // hidden.
                    if (evaluateLayout.getChildAt(2) != null) {
                        evaluateLayout.getChildAt(0).setVisibility(View.GONE);
                        evaluateLayout.getChildAt(1).setVisibility(View.GONE);
                    } else {
                        evaluateLayout.setVisibility(View.GONE);
                    }

                }
            });
            evaluateDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    info.setEvaluated(1);
                    info.save();
                    if (evaluateLayout.getChildAt(2) != null) {
                        evaluateLayout.getChildAt(0).setVisibility(View.GONE);
                        evaluateLayout.getChildAt(1).setVisibility(View.GONE);
                    } else {
                        evaluateLayout.setVisibility(View.GONE);
                    }

                }
            });
            // search is optional; when it is null, the first branch shows only the vote buttons.
            if (search != null) {
                search.setVisibility(View.VISIBLE);
                bindShareClick(info, evaluateLayout, search);
            }
        } else if (search != null && position == 0 && info.getEvaluated() == 1) { // 第一条, 需要搜索
            // Second branch: the first item is already rated and a search view exists, so the vote
            // buttons are hidden and only search plus the reason or "more" view remain. Example:
            // position 0, evaluated 1, search null, reason null skips this branch and the next,
            // and ends in the final hide.
            evaluateLayout.setVisibility(View.VISIBLE);
            evaluateUp.setVisibility(View.GONE);
            evaluateDown.setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
            bindShareClick(info, evaluateLayout, search);
            if (reason != null) {
                if (evaluateText != null && evaluateMore != null) {
                    evaluateText.setText(reason);
                    evaluateText.setVisibility(View.VISIBLE);
                    evaluateMore.setVisibility(View.GONE);
                }
            } else {
                if (evaluateText != null && evaluateMore != null) {
                    evaluateText.setVisibility(View.GONE);
                    evaluateMore.setVisibility(View.VISIBLE);
                }
            }
        } else if (reason != null && evaluateText != null && evaluateMore != null) {
            // Third branch: any non-first item, or a first item without a search view, shows only
            // the reason text when one is given.
            evaluateText.setText(reason);
            evaluateLayout.setVisibility(View.VISIBLE);
            evaluateText.setVisibility(View.VISIBLE);
            evaluateMore.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
            evaluateUp.setVisibility(View.GONE);
            evaluateDown.setVisibility(View.GONE);
        } else {
            // Any other case hides the whole bar. Example: position 3 with reason null.
            evaluateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only items of type 7, 1 or 8 open a search. Any exception while building or starting the
     * intent is swallowed, so missing nested data leaves the tap doing nothing.
     */
    private void bindShareClick(final Information info, final LinearLayout evaluateLayout, View search) {
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                try {
                    if (info.getType() == 7 || info.getType() == 1 || info.getType() == 8) {
                        launchWebSearch(info);
                    }
                } catch (Exception e) {
                    // 打开搜索失败时忽略
                }
            }
        });
    }

    private void launchWebSearch(Information info) {
        Intent intent;
        // The query is appended directly to the base URL string.
        String url = ApiUrls.bingSearchUrl;
        intent = new Intent(context, WebContainerActivity.class);
        if (info.getType() == 7) {//词典消息
            // Type 7 searches the dictionary headword, and type 1 searches the translated text.
            url += info.getDictionaryData().getItem();
        } else if (info.getType() == 1) {//文本消息
            url += info.getTranslateData().getTranslateText();
        } else if (info.getType() == 8) {
            // Type 8 picks text by the source title. When the source contains Chinese, the target
            // title is searched, as in source "你好", target "hello" giving base + "hello". When the
            // target is empty, the URL stays the bare base and the source goes in the
            // "translation_to_search" extra instead. Non-Chinese sources are searched as they are.
            if (SdkUtil.isHaveChinese(info.getImageTextData().getTitleSource())) {// 原文是中文
                if (TextUtils.isEmpty(info.getImageTextData().getTitleTarget())) {
                    // 翻译结果为空时传原文
                    intent.putExtra("translation_to_search", info.getImageTextData().getTitleSource());
                } else {
                    url += info.getImageTextData().getTitleTarget();
                }

            } else {// 原文是非中文
                url += info.getImageTextData().getTitleSource();
            }

        }

        // The final URL is passed as "web_url", then the activity starts and the same URL is
        // recorded with the "home_search" event.
        intent.putExtra("web_url", url);
        context.startActivity(intent);
        DataTrackingUtil.trackWebTranslation("home_search", url);
    }

    /**
     * 绑定评价结果栏的展示状态(带指南显示)
     *
     * @param evaluateLayout 评价结果栏
     * @param evaluateUp     评价有用状态区域
     * @param evaluateDown   评价无用状态区域
     * @param search         搜索栏
     * @param evaluateMore   已评论状态区域
     * @param evaluateText   已评论状态区域的文案
     */
    public void bindEvaluateSection(final int position, final Information info,
                                    final RecyclerView.ViewHolder holder,
                                    final LinearLayout evaluateLayout,
                                    View evaluateUp,
                                    View evaluateDown,
                                    View search,
                                    View evaluateMore,
                                    DrawableTextView evaluateText,
                                    String reason,
                                    View evaluateGuide) {
        // Binds the bar first, then applies the guide view under the same first two conditions
        // that bindEvaluateState uses.
        bindEvaluateState(position, info, holder, evaluateLayout, evaluateUp, evaluateDown, search, evaluateMore, evaluateText, reason);
        // Only the unrated first item gets a guide click, and that click only logs the tap.
        if (position == 0 && info.getEvaluated() == 0) { // 第一条没评论
            evaluateGuide.setVisibility(View.VISIBLE);
            evaluateGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                }
            });
        } else if (search != null && position == 0 && info.getEvaluated() == 1) { // 第一条, 需要搜索
            // For every other case the guide's visibility is not changed here.
            evaluateGuide.setVisibility(View.VISIBLE);
        }
    }
}
