/*
 * Lists the user's clipped works, either as a single-column chapter list or as a grid of book
 * cards, and lets the user switch view and sort order through two popups whose choices are saved
 * in preferences. onCreateView creates the root view and a single-thread executor. onViewCreated
 * restores both modes, wires the buttons and both adapters, then calls reloadWorks. reloadWorks
 * queries the database off the main thread and posts the result back, where the progress map,
 * sort, adapter, empty state and tip are refreshed in that order. Removing a chapter or work
 * clears database rows, offline files and reading progress, then updates or reloads the list.
 */
package com.evvabex.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.reader.WebReaderActivity;
import com.evvabex.activity.activity.reader.data.ReadingModeResult;
import com.evvabex.activity.activity.reader.progress.ReaderProgressStore;
import com.evvabex.activity.model.WebChapterBean;
import com.evvabex.activity.model.WebWorkBean;
import com.evvabex.activity.model.WebWorkBeanWrapper;
import com.evvabex.activity.popupwindow.OfflineRemovePopup;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.OfflinePages;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.GridSpacingDecoration;

import app.adapter.OfflineGridAdapter;
import app.adapter.OfflineChapterAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import popup.ItemMenuPopup;

/**
 * 我的——剪上收藏页面
 */
public class MyOfflineFragment extends Fragment {

    /**
     * Inflated anew in every onCreateView; reloadWorks compares it by identity so that results
     * loaded for an older view are dropped.
     */
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * The same list object is handed to both adapters and is cleared and refilled in place on the
     * main thread, so a bound adapter only needs a refresh call after a change.
     */
    private List<WebWorkBeanWrapper> works = new ArrayList<>();
    /**
     * Bound in list mode, but refreshProgressMap still feeds it recent-read state in every mode.
     */
    private OfflineChapterAdapter offlineAdapter;
    /** Grid list adapter for reader (book shelf) mode. */
    private OfflineGridAdapter readerAdapter;
    /** We track the active grid span decoration so we can recreate it on span-count change. */
    private RecyclerView.ItemDecoration gridSpacingDecoration;
    /**
     * Image inside the open-mode FAB, switched between the reader and clip icons by
     * updateOpenModeIcon.
     */
    private ImageView openModeIcon;
    /** Sort-by dropdown in the reader-mode-only shadow strip. */
    private View sortModeShadow;
    /**
     * Label inside the sort dropdown; only sortMode 1 shows the reading-time text, and any other
     * value shows the clip-time text.
     */
    private TextView sortModeText;
    /** One-time tip anchored above the open-mode FAB. */
    private View readerTipView;
    /** Last-read chapter per workId: workId -> chapterId from ReaderProgressStore. */
    private final Map<String, String> progressByWorkId = new HashMap<>();
    /** One loader thread per view: the pager re-adds this same instance after destroying its view. */
    private ExecutorService executor;
    /**
     * Raised by each reloadWorks call. A posted result is applied only while its captured id still
     * equals this field, so overlapping loads keep just the latest. For example, if load 3 is
     * still running when load 4 starts, result 3 sees 3 != 4 and is discarded.
     */
    private int loadRequestId = 0;
    /**
     * Reset to false for each new view and set true after the first onResume, so the first resume
     * does not repeat the load started in onViewCreated.
     */
    private boolean resumed = false;
    /** 0: web list mode, 1: reader grid mode. Default web mode. */
    private int openMode = 0;
    /** 0: clip time desc (natural order from DB), 1: last read time desc. */
    private int sortMode = 0;

    /** Shows the popup for choosing how clipped works are opened. */
    private void showOpenModePopup(View anchor) {
        // Checkmarks are set from the current openMode each time the popup is built, so they
        // always match the saved choice.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_clip_open_mode, null);
        ImageView checkReader = contentView.findViewById(R.id.check_reader);
        ImageView checkWebpage = contentView.findViewById(R.id.check_webpage);
        // Highlight the currently active option with a solid checkmark.
        checkReader.setVisibility(openMode == 1 ? View.VISIBLE : View.INVISIBLE);
        checkWebpage.setVisibility(openMode == 0 ? View.VISIBLE : View.INVISIBLE);

        // Focusable, so the back key dismisses the popup. The transparent background set below is
        // what lets an outside touch dismiss it as well.
        final PopupWindow popup = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // Clipping is disabled so the negative offsets below can push the popup's padded
        // background past the screen edge without the popup being moved back inside.
        popup.setClippingEnabled(false);

        // Logs the choice before switching; setOpenMode returns early if reader mode is already
        // active, so picking the current option only closes the popup.
        contentView.findViewById(R.id.option_reader).setOnClickListener(v -> {
            Tracker.onClick(v);
            JSONObject params = new JSONObject();
            try {
                params.put("view_type", "book_reader");
                params.put("user_id", UserManager.getInstance().getUserId());
                DataTrackingUtil.trackEvent("select_clip_view", params);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            setOpenMode(1);
            popup.dismiss();
        });
        // Same as the reader option, but logs the chapter-list view and switches to mode 0.
        contentView.findViewById(R.id.option_webpage).setOnClickListener(v -> {
            Tracker.onClick(v);
            JSONObject params = new JSONObject();
            try {
                params.put("view_type", "chapter_list");
                params.put("user_id", UserManager.getInstance().getUserId());
                DataTrackingUtil.trackEvent("select_clip_view", params);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            setOpenMode(0);
            popup.dismiss();
        });

        // The popup is not yet laid out, so it is measured with unconstrained specs to learn its
        // natural size before the offsets are computed.
        contentView.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
        );
        int popupHeight = contentView.getMeasuredHeight();
        int popupWidth = contentView.getMeasuredWidth();
        // 背景外扩，所以弹窗视觉矩形比布局框大一圈。
        // 负偏移把绘制范围往外推，使右边/底边与 FAB 按钮视觉对齐。
        int bgExpand = contentView.getPaddingRight();
        int bgExpandBottom = contentView.getPaddingBottom();
        // 弹窗底部与 anchor 顶部留出 12dp 间距
        int marginPx = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
        // showAsDropDown starts at the anchor's bottom-left. With anchor width 56, popup width 300
        // and right padding 20, xOff = 56 − 300 + 20 = −224, which puts the popup's right edge
        // 20px past the anchor's right edge, so the inset visible background lines up with it.
        int xOff = anchor.getWidth() - popupWidth + bgExpand;          // 向右外扩
        // −(anchor height + popup height) lifts the popup fully above the anchor; the bottom
        // padding then lowers it back, and the margin lifts it again. With 56, 200, 20 and a 36px
        // margin, yOff = −272, leaving the visible bottom 36px above the FAB.
        int yOff = -(anchor.getHeight() + popupHeight) + bgExpandBottom - marginPx; // 向上外扩
        popup.showAsDropDown(anchor, xOff, yOff, Gravity.NO_GRAVITY);
    }

    private void updateSortModeText() {
        if (sortModeText == null) return;
        sortModeText.setText(sortMode == 1
                ? R.string.clip_sort_by_reading
                : R.string.clip_sort_by_clip);
    }

    /** 书架模式下剪上收藏卡片列数: 窄屏(<600dp)2 列, 宽屏(>=600dp)3 列. */
    private int computeGridSpanCount() {
        // screenWidthDp comes from the current configuration, so 599dp gives 2 columns and 600dp
        // gives 3; refreshListLayout calls this each time it builds the grid.
        int widthDp = getResources().getConfiguration().screenWidthDp;
        int span = widthDp >= 600 ? 3 : 2;
        Logger.d("MyOfflineFragment computeGridSpanCount widthDp=" + widthDp + " span=" + span);
        return span;
    }

    /** Reader-mode sort strip is only shown under the reader toggle. */
    private void updateSortModeShadow() {
        // Null until onViewCreated has found the view; the sort strip is shown only in reader mode
        // and is removed from layout otherwise.
        if (sortModeShadow == null) return;
        sortModeShadow.setVisibility(openMode == 1 ? View.VISIBLE : View.GONE);
    }

    /** dp → px，基于当前屏幕密度 */
    private int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.625 is
        // 26.25, which becomes 26, and 12dp at density 2.5 is 30.5, which becomes 31.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 根据屏幕宽度调整空状态引导图的宽高。 */
    private void adjustEmptyGuideImage() {
        // Returns early if there is no view or the fragment is detached, since the image and the
        // resources both need them.
        if (rootView == null || getContext() == null) return;
        ImageView img = rootView.findViewById(R.id.clip_empty_guide_image);
        if (img == null) return;

        float density = getResources().getDisplayMetrics().density;
        // 宽度 = min(屏幕宽度, 500dp)
        int maxWidthPx = (int) (500f * density + 0.5f);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The image is capped at 500dp but otherwise spans the full width in pixels.
        int targetWidth = Math.min(screenWidth, maxWidthPx);

        // 图片宽高比 390:280，按目标宽度计算高度
        int targetHeight = (int) (targetWidth * 280f / 390f + 0.5f);

        ViewGroup.LayoutParams params = img.getLayoutParams();
        // The size is changed only when the image already has layout params; otherwise it keeps
        // its XML size.
        if (params != null) {
            params.width = targetWidth;
            params.height = targetHeight;
            img.setLayoutParams(params);
        }
    }

    private void updateEmptyState() {
        // Reads rootView without a null check; its only callers are reloadWorks, after the result
        // has passed the rootView check.
        boolean isEmpty = works.size() < 1;
        if (recyclerView != null) {
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
        // 空状态引导，两种显示模式共用
        View guideView = rootView.findViewById(R.id.clip_empty_guide);
        if (guideView != null) {
            guideView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        // 隐藏旧的 nodata_layout
        View oldNodata = rootView.findViewById(R.id.nodata_layout);
        if (oldNodata != null) oldNodata.setVisibility(View.GONE);
    }

    /**
     * 刷新 FAB 图标：阅读模式显示阅读图标，网页模式显示剪藏图标。
     */
    private void updateOpenModeIcon() {
        // Null before onViewCreated has found the icon; any mode other than 1 shows the clip icon.
        if (openModeIcon == null) return;
        openModeIcon.setImageResource(
                openMode == 1
                        ? R.drawable.web_clip_reader
                        : R.drawable.web_clip_clip
        );
    }

    /**
     * Show the one-time "switch to reader mode" tip while not in reader mode. Fires once
     * (flag persisted in preferences). Does not show if the user is already in reader mode,
     * has already seen it, or if there are no works to display.
     */
    private void updateReaderTip() {
        if (readerTipView == null || getContext() == null) return;
        // The preference is read with a Boolean default, so a fresh install counts as not shown.
        boolean shown = (boolean) PreferenceHelper.get(
                getContext().getApplicationContext(), "clip_switch_reader_tip_shown", Boolean.FALSE);
        boolean emptyStack = works.isEmpty();
        // No tip in reader mode, after a previous showing, or for an empty list. An empty list
        // also covers the call from reloadWorks before any data has arrived.
        if (openMode == 1 || shown || emptyStack) {
            readerTipView.setVisibility(View.GONE);
            return;
        }
        readerTipView.setVisibility(View.VISIBLE);
        // Positioning is posted because the tip has just become visible and has no width until the
        // next layout pass.
        readerTipView.post(this::positionReaderTip);
        // The flag is written as soon as the tip appears, not when the user dismisses it, so it
        // shows at most once even if the fragment is closed with the tip open.
        PreferenceHelper.put(
                getContext().getApplicationContext(), "clip_switch_reader_tip_shown", Boolean.TRUE);
    }

    /** Return the siteType of a workId from DB, or null. */
    private String getSiteTypeByWorkId(String workId) {
        // Runs a synchronous database lookup on the calling thread; the first matching row
        // supplies the site type.
        if (workId == null || workId.isEmpty()) return null;
        WebWorkBean work = DataSupport.where("workId = ?", workId).findFirst(WebWorkBean.class);
        return work == null ? null : work.getSiteType();
    }

    /**
     * Place the reader tip above the open-mode FAB's centre.
     *
     * The FAB's centre X is measured in the tip parent's coordinate space at runtime, then
     * rightMargin = parent.width − fab_center_x. If not laid out yet, retries after layout.
     */
    private void positionReaderTip() {
        // The first check also ends the retry loop below: once the tip is hidden, no further posts
        // are made.
        if (readerTipView == null || readerTipView.getVisibility() != View.VISIBLE) return;
        View fab = rootView == null ? null : rootView.findViewById(R.id.open_mode_fab);
        if (fab == null) return;
        // Re-posts itself until both the FAB and the tip have a nonzero width, meaning both have
        // been laid out.
        if (fab.getWidth() == 0 || readerTipView.getWidth() == 0) {
            // Not laid out yet — defer until our own post.
            readerTipView.post(this::positionReaderTip);
            return;
        }
        View parent = (View) readerTipView.getParent();
        if (parent == null) return;

        int[] parentLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        int[] fabLoc = new int[2];
        fab.getLocationInWindow(fabLoc);
        // Both locations are window coordinates, so subtracting the parent's location gives
        // positions inside the parent.
        int fabCenterX = (fabLoc[0] - parentLoc[0]) + fab.getWidth() / 2;
        int fabTopY = fabLoc[1] - parentLoc[1];

        ViewGroup.LayoutParams raw = readerTipView.getLayoutParams();
        // Margins are applied only when the tip sits in a RelativeLayout; other params leave the
        // tip where it is.
        if (!(raw instanceof RelativeLayout.LayoutParams)) return;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) raw;
        // Clamp to avoid negative margins.
        lp.rightMargin = Math.max(0, parent.getWidth() - fabCenterX);
        // Keep the tip 10dp above the FAB's top.
        lp.bottomMargin = Math.max(0, parent.getHeight() - fabTopY + dpToPx(10f));
        readerTipView.setLayoutParams(lp);
    }

    /**
     * 根据当前显示模式决定列表的布局方式：
     * - 阅读器模式：网格（readerAdapter）
     * - 章节列表模式：单列列表（offlineAdapter）
     */
    private void refreshListLayout() {
        // Called before the RecyclerView exists is a no-op; onViewCreated calls it again once the
        // view is found.
        if (recyclerView == null) return;

        if (openMode == 1) {
            // ──── Grid-card layout (readerAdapter) ────
            // Span count is responsive to screen width: 2 columns below 600dp, 3 otherwise.
            int spanCount = computeGridSpanCount();
            // A new GridLayoutManager is built each time, so the span count follows the current
            // screen width after a mode switch.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
            int spacing = dpToPx(12f);
            int sidePadding = dpToPx(16f);
            // Remove previous decoration before adding a new one.
            if (gridSpacingDecoration != null) {
                recyclerView.removeItemDecoration(gridSpacingDecoration);
            }
            gridSpacingDecoration = new GridSpacingDecoration(spanCount, spacing, sidePadding);
            recyclerView.addItemDecoration(gridSpacingDecoration);
            // Disable clipToPadding so cards stay visible inside the padding when scrolled.
            recyclerView.setClipToPadding(false);
            // The large bottom padding, combined with clipToPadding false, lets the last row
            // scroll clear of the floating buttons.
            int bottomPadding = dpToPx(88f);
            recyclerView.setPadding(
                    dpToPx(2f), sidePadding,
                    dpToPx(2f), bottomPadding);
            recyclerView.setAdapter(readerAdapter);
            // Data is handed over again because works or the progress map may have changed while
            // the list adapter was bound.
            readerAdapter.setData(works, progressByWorkId);
        } else {
            // ──── Linear-list layout (offlineAdapter) ────
            if (gridSpacingDecoration != null) {
                // The field is nulled so a later grid rebuild does not try to remove a decoration
                // that is already gone.
                recyclerView.removeItemDecoration(gridSpacingDecoration);
                gridSpacingDecoration = null;
            }
            // Reset padding to zero so it doesn't inherit grid mode's spacing.
            recyclerView.setClipToPadding(true);
            recyclerView.setPadding(0, 0, 0, 0);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(offlineAdapter);
            // The list adapter is refreshed with the same works list, now sorted for the current
            // sort mode.
            offlineAdapter.setWorks(works);
        }
    }

    /** Load the last-read chapter per workId from ReaderProgressStore and hand it to the list adapter. */
    private void refreshProgressMap() {
        // Detached fragments skip the update; the store needs a Context.
        if (getContext() == null) return;
        boolean isReaderMode = (openMode == 1);
        // The map is cleared in both modes, so outside reader mode the adapters see no progress at
        // all.
        progressByWorkId.clear();
        String latestWorkId = null;
        if (isReaderMode) {
            latestWorkId = ReaderProgressStore.latestWorkId(getContext());
            Map<String, ReaderProgressStore.Record> all = ReaderProgressStore.all(getContext());
            for (Map.Entry<String, ReaderProgressStore.Record> e : all.entrySet()) {
                progressByWorkId.put(e.getKey(), e.getValue().getChapterId());
            }
        }
        // The list adapter receives false, null and an empty map outside reader mode. The grid
        // adapter gets this same map object later, through setData.
        offlineAdapter.setRecentState(isReaderMode, latestWorkId, progressByWorkId);
    }

    /**
     * Apply the active sort mode to the works list.
     *
     * createTime DESC is always applied first. In reading mode, a second stable sort by
     * last-read time DESC is applied, keeping createTime DESC as the tiebreak.
     */
    private void sortWorks() {
        // A null list or one with fewer than two entries is already in order.
        if (works == null || works.size() < 2) return;

        // Always sort by createTime DESC first — newly clipped works go to the top.
        Collections.sort(works, new Comparator<WebWorkBeanWrapper>() {
            // 按 createTime 降序排
            @Override
            public int compare(WebWorkBeanWrapper before, WebWorkBeanWrapper after) {
                // Arguments are swapped to sort descending: if before has createTime 100 and after
                // has 200, compare(200, 100) is positive, so the newer work comes first.
                return Integer.compare(getWorkCreateTime(after), getWorkCreateTime(before));
            }
        });

        // 阅读排序下再按 lastReadTime DESC 排，Collections.sort 稳定排序保持 createTime 顺序
        if (sortMode == 1 && getContext() != null) {
            // Reads the store directly instead of progressByWorkId, because that field is left
            // empty outside reader mode.
            final Map<String, ReaderProgressStore.Record> progressMap = ReaderProgressStore.all(getContext());
            Collections.sort(works, new Comparator<WebWorkBeanWrapper>() {
                @Override
                public int compare(WebWorkBeanWrapper before, WebWorkBeanWrapper after) {
                    long timeA = getLastReadTime(progressMap, after);
                    long timeB = getLastReadTime(progressMap, before);
                    // Descending by read time. Never-read works get 0 and sink to the bottom, and
                    // because Collections.sort is stable they keep their createTime order: A read
                    // at 500, B never read and C read at 900 end up as C, A, B.
                    return Long.compare(timeA, timeB);
                }
            });
        }
    }

    /** Extract last-read timestamp for sorting, 0 if never read. */
    private long getLastReadTime(Map<String, ReaderProgressStore.Record> progressByWorkId,
                                  WebWorkBeanWrapper wrapper) {
        // The map parameter shadows the field of the same name; any missing link yields 0, which
        // counts as never read.
        if (progressByWorkId == null || wrapper == null || wrapper.getWebWorkBean() == null) {
            return 0L;
        }
        String workId = wrapper.getWebWorkBean().getWorkId();
        if (workId == null) return 0L;
        ReaderProgressStore.Record record = progressByWorkId.get(workId);
        return record != null ? record.getTime() : 0L;
    }

    /** Get createTime from wrapper for sorting. */
    private int getWorkCreateTime(WebWorkBeanWrapper wrapper) {
        // Null wrappers or beans count as time 0, so a descending sort puts them last.
        if (wrapper == null || wrapper.getWebWorkBean() == null) {
            return 0;
        }
        return wrapper.getWebWorkBean().getCreateTime();
    }

    /** Hides the reader tip if it is visible. */
    private void hideReaderTip() {
        // Only changes visibility; the shown flag was already saved when the tip first appeared.
        if (readerTipView != null && readerTipView.getVisibility() == View.VISIBLE) {
            readerTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Forwards lifecycle and visibility changes to the tracker before the framework handles
        // them.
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
        // 首次出现交给 onViewCreated 的 reloadWorks；再次出现才重载，刷新阅读进度
        if (resumed && recyclerView != null) {
            reloadWorks();
        }
        resumed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Both modes are restored before any UI is updated, so the icon, the sort strip and the
        // first layout all match the saved choices.
        super.onViewCreated(view, bundle);
        // 恢复上次的打开模式（默认网页模式）
        openMode = (int) PreferenceHelper.get(getContext().getApplicationContext(),
                "clip_open_mode", 0);
        // 恢复上次的排序方式（默认剪上时间排序）
        sortMode = (int) PreferenceHelper.get(getContext().getApplicationContext(),
                "clip_sort_mode", 0);

        // 初始化 RecyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.data_list);

        // 隐藏「新建文件夹」按钮
        rootView.findViewById(R.id.new_dir_layout).setVisibility(View.GONE);

        // 悬浮 FAB，在阅读模式与章节模式之间切换；显示其阴影层。
        rootView.findViewById(R.id.open_mode_fab_shadow).setVisibility(View.VISIBLE);
        // Tapping the FAB hides the tip before opening the popup, so the two do not overlap.
        rootView.findViewById(R.id.open_mode_fab).setOnClickListener(v -> {
            Tracker.onClick(v);
            hideReaderTip();
            showOpenModePopup(v);
        });
        openModeIcon = rootView.findViewById(R.id.open_mode_fab_icon);
        // The icon is set once here; setOpenMode refreshes it after each later switch.
        updateOpenModeIcon();

        // 阅读模式相关 UI：排序条 + "切换方式"提示。
        readerTipView = rootView.findViewById(R.id.reader_switch_tip);
        // The tip's dismiss button is optional in the layout, so its listener is attached only
        // when the view exists.
        View readerTipGotIt = rootView.findViewById(R.id.reader_switch_tip_got_it);
        if (readerTipGotIt != null) {
            readerTipGotIt.setOnClickListener(v -> {
                Tracker.onClick(v);
                hideReaderTip();
            });
        }
        sortModeShadow = rootView.findViewById(R.id.sort_mode_fab_shadow);
        sortModeText = rootView.findViewById(R.id.sort_mode_fab_text);
        // The sort dropdown opens its own popup, which is anchored to this button.
        rootView.findViewById(R.id.sort_mode_fab).setOnClickListener(v -> {
            Tracker.onClick(v);
            showSortModePopup(v);
        });
        updateSortModeText();
        // The label and the strip visibility are set from the restored sortMode and openMode.
        updateSortModeShadow();

        // 适配空状态引导图：根据屏幕宽度动态调整宽高，最大 500dp
        adjustEmptyGuideImage();

        // 两个 adapter 预先创建，模式切换时通过 setAdapter 换绑。
        offlineAdapter = new OfflineChapterAdapter(getActivity(), works);
        // Both adapters are built once per view and share works; a mode switch only changes which
        // one is bound.
        readerAdapter = new OfflineGridAdapter(getContext(), works);
        // Grid cards always open in the reader, since the grid is only shown in reader mode; a
        // card with no last chapter does nothing.
        readerAdapter.setOnItemClickListener(new OfflineGridAdapter.GridItemListener() {
            @Override
            public void onItemClick(String workId, WebChapterBean lastChapter) {
                if (lastChapter == null) return;
                JSONObject params = new JSONObject();
                try {
                    params.put("url", lastChapter.getUrl());
                    DataTrackingUtil.trackEvent("click_save_offline_page_record", params);
                } catch (JSONException ignored) {
                }
                openReader(workId, lastChapter);
            }

            // Long-pressing a card goes through the same removal confirmation as the list view.
            @Override
            public void onItemLongClick(View anchor, String workId) {
                // Grid item long-press → remove confirmation dialog.
                confirmRemoveWork(workId);
            }
        });

        // Binds the adapter for the restored mode before loading. works is an instance field, so
        // it may still hold data from an earlier view of this fragment until reloadWorks replaces
        // it.
        refreshListLayout();
        // 章节模式 adapter 的事件监听。
        offlineAdapter.setListener(new OfflineChapterAdapter.ChapterActionListener() {

            // The chapter is looked up by database row id on the main thread; a null workId
            // ignores the tap.
            @Override
            public void onChapterClick(String workId, int chapterRowId) {
                // Opens the chapter in the reader in reader mode, otherwise as a web page.
                if (workId == null) {
                    return;
                }

                try {
                    WebChapterBean chapter = DataSupport.where("id = ?", chapterRowId + "")
                            .findFirst(WebChapterBean.class);

                    // The tracking call and the navigation share one try block, so a JSONException
                    // from the tracking call also skips opening the chapter.
                    JSONObject params = new JSONObject();
                    params.put("url", chapter.getUrl());
                    DataTrackingUtil.trackEvent("click_save_offline_page_record", params);

                    // The mode is read at tap time, so the same list row opens in the reader or as
                    // a web page depending on the current mode.
                    if (openMode == 1) {
                        openReader(workId, chapter);
                        return;
                    }

                    // In web mode the chapter URL is opened in the web container, with extras that
                    // mark it as coming from the offline list.
                    Intent intent = new Intent(getContext(), WebContainerActivity.class);
                    intent.putExtra("web_url", chapter.getUrl());
                    intent.putExtra("from", "offline");
                    intent.putExtra("type", "1");
                    getContext().startActivity(intent);
                } catch (JSONException e) {
                    // tracking failure is ignored
                }
            }

            @Override
            public void onWorkRemove(String workId) {
                // Removing a work from the list view uses the same confirmation path as the grid.
                confirmRemoveWork(workId);
            }

            @Override
            public void onChapterLongClick(View anchor, String workId, int chapterRowId) {
                // 长按章节弹出 ItemMenuPopup，仅处理删除。
                new ItemMenuPopup(getContext(), anchor, 2, new ItemMenuPopup.ItemMenuListener() {
                    @Override
                    public void onCopy() {
                        // 无操作
                    }

                    @Override
                    public void onDelete() {
                        // Of the menu's actions only delete does anything; it passes the row id of
                        // the long-pressed chapter.
                        deleteChapter(chapterRowId);
                    }
                });
            }
        });

        // First load for this view; later loads come from onResume, removeWork, and nowhere else.
        reloadWorks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {
        // A new view starts with resumed false and its own executor, because onDestroyView shut
        // down the previous executor.
        resumed = false;
        executor = Executors.newSingleThreadExecutor();
        // The layout is inflated without attaching, as a fragment view must be; the framework adds
        // it to the container.
        rootView = inflater.inflate(R.layout.listdata_layout, vg, false);
        return rootView;
    }

    /**
     * 关闭后台加载线程。
     */
    @Override
    public void onDestroyView() {
        // shutdownNow interrupts a running query and drops queued ones; a result already posted is
        // still discarded by the rootView check.
        executor.shutdownNow();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    private void reloadWorks() {
        final Context context = getContext();
        // 仅当有 context 且视图存在时才重载
        final View retainedRoot = rootView;
        // The root view is captured, so a result can later be matched against the view that
        // requested it.
        if (context == null || retainedRoot == null) {
            return;
        }

        final int requestId = ++loadRequestId;
        executor.execute(() -> {
            // 后台线程查库
            final List<WebWorkBeanWrapper> loadedWorks = queryWorks();
            retainedRoot.post(() -> {
                // 丢弃过期的加载结果，或视图已被替换时的结果
                if (requestId != loadRequestId || rootView != retainedRoot) {
                    return;
                }
                works.clear();
                works.addAll(loadedWorks);
                // The progress map must be filled before refreshAdapter hands it to the grid
                // adapter, and sorting comes before the adapter so it sees the final order.
                refreshProgressMap();
                sortWorks();
                refreshAdapter();
                updateEmptyState();
                // The tip check runs after works is filled, since an empty list suppresses the
                // tip.
                updateReaderTip();
            });
        });
    }

    /**
     * 查询所有作品及其章节，去掉重复的 workId，只返回有章节的作品。
     */
    private List<WebWorkBeanWrapper> queryWorks() {
        List<WebWorkBeanWrapper> result = new ArrayList<>();
        try {
            // Newest first, so during deduplication the first record seen for a workId, which is
            // kept, is the most recently clipped one.
            List<WebWorkBean> dbWorks = DataSupport.where().order("createTime desc").find(WebWorkBean.class);

            // 同一 workId 只显示一条，后出现的重复记录被隐藏；无 workId 的按行 id 区分。
            Map<String, WebWorkBean> uniqueWorks = new LinkedHashMap<>();
            for (WebWorkBean work : dbWorks) {
                // Rows with a null or empty workId get a key built from their row id, so each of
                // them is kept. Rows 7 and 9 sharing workId w1 with createTime 300 and 200 keep
                // row 7 and hide row 9.
                String key = work.getWorkId() == null || work.getWorkId().isEmpty()
                        ? "__row_" + work.getId()
                        : work.getWorkId();
                if (!uniqueWorks.containsKey(key)) {
                    uniqueWorks.put(key, work);
                } else {
                    Logger.d("MyOfflineFragment duplicate work hidden workId=" + work.getWorkId()
                            + " rowId=" + work.getId());
                }
            }

            for (WebWorkBean work : uniqueWorks.values()) {
                // A null workId gets an empty chapter list, so such a work is dropped by the
                // filter below.
                List<WebChapterBean> chapters = work.getWorkId() == null
                        ? new ArrayList<WebChapterBean>()
                        : DataSupport.where("workId =?", work.getWorkId())
                        .find(WebChapterBean.class);
                work.setChapters(chapters);
            }

            // Wrappers that report no chapters are left out, so a work whose chapters are all gone
            // from the database vanishes from the list.
            for (WebWorkBean work : uniqueWorks.values()) {
                WebWorkBeanWrapper wrapper = new WebWorkBeanWrapper(work);
                if (!wrapper.getChapters().isEmpty()) {
                    result.add(wrapper);
                }
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown; result is filled only in the last loop, so a
            // failure earlier returns an empty list.
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return result;
    }

    /** Open a chapter in WebReaderActivity. */
    private void openReader(String workId, WebChapterBean chapter) {
        if (chapter == null) return;
        String url = chapter.getUrl();
        String chapterId = chapter.getChapterId();
        // Without a stored chapter id, one is derived from the URL, with a null URL treated as an
        // empty string.
        if (chapterId == null || chapterId.isEmpty()) {
            chapterId = OfflinePages.chapterIdFromUrl(url == null ? "" : url);
        }
        String siteType = getSiteTypeByWorkId(workId);
        // The work row's site type is preferred; the chapter's host is used only when that type is
        // missing or empty.
        if (siteType == null || siteType.isEmpty()) {
            // Fall back to the chapter's host if the work record has no site type.
            siteType = ReadingModeResult.siteTypeOfHost(chapter.getHost());
        }
        // extractOrigin returns null for a null or malformed URL; whatever navigateUrlOf returns
        // is normalised to an empty string below.
        String navUrl = ReadingModeResult.navigateUrlOf(extractOrigin(url), workId, siteType);
        // Null chapter id, URL and navigation URL are passed as empty strings; siteType and workId
        // are passed as they are.
        ReadingModeResult.Supported result = new ReadingModeResult.Supported(
                siteType, workId,
                chapterId == null ? "" : chapterId,
                url == null ? "" : url,
                navUrl == null ? "" : navUrl,
                true);
        WebReaderActivity.start(getContext(), result, 0L, true);
    }

    /** Extract origin (scheme://host:port) from a full chapter URL. */
    private String extractOrigin(String chapterUrl) {
        if (chapterUrl == null) return null;
        try {
            java.net.URL parsed = new java.net.URL(chapterUrl);
            // Only scheme and host are kept, with no path or query. A URL with an explicit port
            // 8080 keeps ":8080", while one without a port leaves getPort at −1 and adds none.
            String origin = parsed.getProtocol() + "://" + parsed.getHost();
            if (parsed.getPort() != -1) origin += ":" + parsed.getPort();
            return origin;
        } catch (Exception e) {
            // Any parse failure, including an unknown protocol, yields null instead of throwing.
            return null;
        }
    }

    /** 把最新数据交给当前模式的 adapter。 */
    private void refreshAdapter() {
        // Refreshes only the adapter bound in the current mode; the other one receives data when
        // refreshListLayout rebinds it.
        if (openMode == 1) {
            readerAdapter.setData(works, progressByWorkId);
        } else {
            offlineAdapter.setWorks(works);
        }
    }

    /** 删除单个章节的离线内容，并从内存列表中移除。 */
    private void deleteChapter(int chapterRowId) {
        try {
            // The chapter row is kept: it is marked not offline and saved, and only its files are
            // deleted.
            WebChapterBean targetChapter = DataSupport.where("id = ?", chapterRowId + "")
                    .findFirst(WebChapterBean.class);

            targetChapter.setSuccessOffline(false);
            targetChapter.setOffline(false);
            // 删除离线文件
            removeChapterFiles(targetChapter.getUrl());
            targetChapter.save();

            // 更新内存列表，通知适配器刷新
            for (WebWorkBeanWrapper work : works) {
                for (WebChapterBean chapter : work.getChapters()) {
                    if (chapter.getId() == chapterRowId) {
                        work.getChapters().remove(chapter);
                        break;
                    }
                }
            }
            // Only the list adapter is notified; this path starts from a chapter long-press in the
            // list view.
            offlineAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    /**
     * 删除章节的离线文件。
     */
    private void removeChapterFiles(String url) {
        // A null URL or a detached fragment skips file deletion; the application context is passed
        // on.
        if (url == null || getContext() == null) return;
        OfflinePages.deleteChapterFiles(getContext().getApplicationContext(), url);
    }

    /**
     * 删除整部作品的离线文件。
     */
    private void removeWorkFiles(String workId) {
        // A null workId or a detached fragment skips deletion of the work's files.
        if (workId == null || getContext() == null) return;
        OfflinePages.deleteWorkFiles(getContext().getApplicationContext(), workId);
    }

    /**
     * Confirm before deleting a work with all its chapters and files.
     * Used by both the grid cards and the list view.
     */
    private void confirmRemoveWork(String workId) {
        if (getContext() == null || workId == null) return;
        // The work row is fetched to put its title in the confirmation message; if the work is
        // missing, no dialog is shown.
        WebWorkBean work = DataSupport.where("workId = ?", workId).findFirst(WebWorkBean.class);
        if (work == null) return;
        // Casts the context to an Activity, so the fragment must be hosted by one for the dialog
        // to appear.
        new OfflineRemovePopup((android.app.Activity) getContext(), new OfflineRemovePopup.ConfirmListener() {
            @Override
            public void onConfirm() {
                removeWork(workId);
            }
        }).setContent(
                String.format(getContext().getString(R.string.offline_clipboard_remove_all_title), work.getTitle()),
                getContext().getString(R.string.offline_clipboard_remove_all_tips)
        );
    }

    /** 删除整部作品及其全部章节与离线文件，同时清掉该作品的阅读进度。 */
    private void removeWork(String workId) {
        try {
            // Each chapter's saved copies (its browser copy by url) go first, while its row still
            // gives the url; then the chapters, the work row, the work's files and reading progress;
            // reloadWorks afterwards rebuilds the list from the database.
            for (WebChapterBean chapter : DataSupport.where("workId = ?", workId).find(WebChapterBean.class)) {
                removeChapterFiles(chapter.getUrl());
            }
            // Chapter rows and the work row are deleted by workId, after their URLs were used
            // above to remove the chapter files.
            DataSupport.deleteAll(WebChapterBean.class, "workId = ?", workId);
            DataSupport.deleteAll(WebWorkBean.class, "workId = ?", workId);

            removeWorkFiles(workId);

            // 清掉该作品的阅读进度
            if (getContext() != null) {
                // Clears the work's reading progress so it no longer affects the reading sort or
                // the recent marker.
                ReaderProgressStore.remove(getContext(), workId);
            }

            // The list is rebuilt from the database rather than edited in memory. An exception
            // before this point is only logged, and the list is left as it was.
            reloadWorks();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * 切换打开模式：更新状态、FAB 图标、排序与列表布局，并保存到偏好设置。
     */
    private void setOpenMode(int newMode) {
        // Choosing the mode already in use changes nothing and writes no preference.
        if (openMode == newMode) return;
        openMode = newMode;
        PreferenceHelper.put(getContext().getApplicationContext(),
                "clip_open_mode", newMode);
        updateOpenModeIcon();
        updateSortModeShadow();
        // 刷新阅读进度
        refreshProgressMap();
        sortWorks();
        // Rebinds the adapter for the new mode, with the matching layout manager, decoration and
        // padding, and hands it the current list.
        refreshListLayout();
    }

    /** 切换排序方式：更新状态、偏好设置与文字，然后重新排序并刷新列表。 */
    private void setSortMode(int newMode) {
        // Choosing the current sort is a no-op.
        if (sortMode == newMode) return;
        sortMode = newMode;
        PreferenceHelper.put(getContext().getApplicationContext(),
                "clip_sort_mode", newMode);
        updateSortModeText();
        // Only a resort and an adapter refresh are needed; sortWorks reads progress straight from
        // the store, and the layout does not change.
        sortWorks();
        refreshAdapter();
    }

    /** Shows the popup for choosing the sort order. */
    private void showSortModePopup(View anchor) {
        // Checkmarks are set from the current sortMode each time the popup is built.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_clip_sort_mode, null);
        ImageView checkSortReading = contentView.findViewById(R.id.check_sort_reading);
        ImageView checkSortClip = contentView.findViewById(R.id.check_sort_clip);
        // 标记当前选中态：选中项显示对勾，未选中项隐藏
        checkSortReading.setVisibility(sortMode == 1
                ? View.VISIBLE : View.INVISIBLE);
        checkSortClip.setVisibility(sortMode == 0
                ? View.VISIBLE : View.INVISIBLE);

        final PopupWindow popup = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setClippingEnabled(false);

        // Logs the reading-time choice, then applies it and closes the popup.
        contentView.findViewById(R.id.option_sort_reading).setOnClickListener(v -> {
            Tracker.onClick(v);
            JSONObject params = new JSONObject();
            try {
                params.put("sort_by", "reader_desc");
                params.put("user_id", UserManager.getInstance().getUserId());
                DataTrackingUtil.trackEvent("select_clip_view_sort", params);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            setSortMode(1);
            popup.dismiss();
        });
        // Logs the clip-time choice, then applies it and closes the popup.
        contentView.findViewById(R.id.option_sort_clip).setOnClickListener(v -> {
            Tracker.onClick(v);
            JSONObject params = new JSONObject();
            try {
                params.put("sort_by", "clip_desc");
                params.put("user_id", UserManager.getInstance().getUserId());
                DataTrackingUtil.trackEvent("select_clip_view_sort", params);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            setSortMode(0);
            popup.dismiss();
        });

        contentView.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
        );
        // Only the height is needed, because the popup opens from the anchor's left edge.
        int popupHeight = contentView.getMeasuredHeight();
        // 背景外扩参数（布局层面已加）
        int bgExpandLeft = contentView.getPaddingLeft();
        int bgExpandBottom = contentView.getPaddingBottom();
        // Popup 底边距 FAB 顶边有 12dp 间距
        int marginPx = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
        // Moving left by the left padding aligns the visible background's left edge with the sort
        // button's left edge; with 20px of padding, xOff is −20.
        int xOff = -bgExpandLeft;                                      // 向左外扩
        // Same vertical rule as the open-mode popup: lift above the anchor, lower by the bottom
        // padding, then leave a 12dp gap.
        int yOff = -(anchor.getHeight() + popupHeight) + bgExpandBottom - marginPx;
        popup.showAsDropDown(anchor, xOff, yOff, Gravity.NO_GRAVITY);
    }

}
