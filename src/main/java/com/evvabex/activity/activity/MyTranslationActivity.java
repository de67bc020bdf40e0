/*
 * Shows the signed-in user's saved sentence translations as a paged list, fetching 15 items per
 * page from the user's sentence endpoint. Each reply is parsed from a JSON array into MyTranslate
 * items, given display date and time strings by TimeMillis2Time, and interleaved with date-only
 * header items before being appended to the translations list the adapter renders. The scroll
 * listener asks for the next page near the end of the list, gated by the loading flag and page
 * value. Long-press offers copy or delete; delete drops the item locally and asks the server to
 * delete it.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TranslateHistoryAdapter;
import app.adapter.TranslateHistoryAdapter.OnTranslateClickListener;
import app.network.ApiClient3;
import app.network.ApiClient3.ResultCallback;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.MyTranslate;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import popup.ItemMenuPopup;

public class MyTranslationActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter, holding both real items and date-only header items, so
     * RecyclerView positions index straight into it.
     */
    private List translations = new ArrayList();
    private LinearLayoutManager layoutManager;
    private TranslateHistoryAdapter translationAdapter;
    /**
     * Set to the last visible adapter position on every scroll and compared with the item count
     * when scrolling stops.
     */
    private int firstVisiblePosition;
    /**
     * Next page to request, starting at 1; 0 means the server had nothing more and blocks further
     * scroll loads.
     */
    private int page = 1;
    /**
     * True while a page request is in flight, so the scroll listener cannot start a second one;
     * every callback below clears it.
     */
    private boolean loading;
    private String userId;
    private boolean isChinese;

    private void loadTranslations() {
        loading = true;
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", userId);
        } catch (JSONException ignored) {
        }
        // page only advances after a non-empty reply, so after an error the same page can be
        // requested again on a later idle scroll.
        ApiClient3.requestWithKey(UrlManager.COMPANION.getInstance().getUserUrl(userId) + "/sentence?page_size=15&page=" + page, object, "sentence", new ResultCallback() {
            @Override
            public void onError(String errorMsg) {
                loading = false;
                ToastUtils.showNetErrorToast(MyTranslationActivity.this);
                updateEmptyView();
            }

            @Override
            public void onFailure2() {
                loading = false;
                ToastUtils.showNetErrorToast(MyTranslationActivity.this);
                updateEmptyView();
            }

            @Override
            public void onRaw(String result) {
                loading = false;
                if (!TextUtils.isEmpty(result) && !TextUtils.isEmpty(result.trim())) {
                    Gson gson = new Gson();
                    List<MyTranslate> list = gson.fromJson(result, new TypeToken<List<MyTranslate>>() {
                    }.getType());
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            // Dates must be filled in first because the header check below
                            // compares these date strings.
                            TimeMillis2Time(list.get(i));
                            // 日期变化时插入一个日期标题项
                            if ((i == 0 && translations.size() == 0) ||
                                    ((i == 0 && !TextUtils.equals(list.get(0).getDate(), ((MyTranslate) translations.get(translations.size() - 1)).getDate())) ||
                                            (i > 0 && !TextUtils.equals(list.get(i).getDate(), list.get(i - 1).getDate())))) {
                                // A header holding only the date goes before the first item of the
                                // very first page, before a first item whose date differs from the
                                // last item already shown, and before any item whose date differs
                                // from the previous one.
                                MyTranslate date = new MyTranslate();
                                date.setDate(list.get(i).getDate());
                                list.add(i, date);
                                // The real item now sits at i+1, so this skips it; list.size() is
                                // re-read each pass, so dates [A, A, B] on an empty list become
                                // [hA, A, A, hB, B].
                                i++;
                            }
                        }
                        translations.addAll(list);
                        translationAdapter.notifyDataSetChanged();
                        page++;
                    } else {
                        // An empty page ends paging; the empty view appears only if nothing was
                        // loaded before.
                        page = 0;
                        updateEmptyView();
                    }
                } else {
                    page = 0;
                    updateEmptyView();
                }
            }
        });
    }

    /**
     * Only ever hides the list, and only when nothing is loaded; it never shows the list again.
     */
    private void updateEmptyView() {
        if (translations.size() < 1) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.nodata_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The item is removed locally before the request is sent, whatever the server replies, so the
     * caller notifies the adapter afterwards.
     */
    private void deleteTranslation(int position) {
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", userId);
            object.put("sentence_id", ((MyTranslate) translations.get(position)).getId());
            object.put("page_id", ((MyTranslate) translations.get(position)).getPage_id());
            object.put("source", ((MyTranslate) translations.get(position)).getSource());
        } catch (JSONException ignored) {
        }
        translations.remove(position);
        ApiClient3.request(UrlManager.COMPANION.getInstance().getUserUrl(userId) + "/sentence/delete", object, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                ToastUtils.showLongToast(MyTranslationActivity.this, "已删除");
            }

            @Override
            public void onError(String errorMsg) {
                super.onError(errorMsg);
            }

            @Override
            public void onFailure2() {
                super.onFailure2();
            }
        });
    }

    private void initView() {
        CommonToolbar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.my_translation_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        translationAdapter = new TranslateHistoryAdapter(this, translations);
        recyclerView.setAdapter(translationAdapter);
        translationAdapter.setOnItemClickListener(new OnTranslateClickListener() {
            @Override
            public void onItemClick(View view) {
                try {
                    // The clicked view's adapter position indexes translations because the adapter
                    // wraps that list; any failure in lookup or launch is swallowed.
                    int index = recyclerView.getChildAdapterPosition(view);
                    Intent intent = new Intent(MyTranslationActivity.this, WebContainerActivity.class);
                    intent.putExtra("web_url", ((MyTranslate) translations.get(index)).getLink());
                    intent.putExtra("type", "translation ");
                    startActivity(intent);

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onItemLongClick(View view) {
                // Captured at long-press time and reused when copy or delete is chosen from the
                // popup.
                int index = recyclerView.getChildAdapterPosition(view);
                new ItemMenuPopup(MyTranslationActivity.this, view, new ItemMenuPopup.ItemMenuListener() {
                    @Override
                    public void onCopy() {
                        KeyboardUtils2.copyToClipboard(MyTranslationActivity.this, ((MyTranslate) translations.get(index)).getLink());
                        ToastUtils.showLongToast(MyTranslationActivity.this, "已复制到剪贴板");
                        MobclickAgent.onEvent(MyTranslationActivity.this, "copyMyTranslation");
                    }

                    @Override
                    public void onDelete() {
                        // Deletion runs first so the list has already shrunk when the adapter
                        // hears that index is gone.
                        deleteTranslation(index);
                        translationAdapter.notifyItemRemoved(index);
                        MobclickAgent.onEvent(MyTranslationActivity.this, "removeMyTranslation");
                    }
                });
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //判断RecyclerView的状态 是空闲时，同时，是最后一个可见的ITEM时才加载
                if (page != 0 && !loading && newState == RecyclerView.SCROLL_STATE_IDLE &&
                        firstVisiblePosition + 4 >= layoutManager.getItemCount()) {
                    // Loads once scrolling settles with the last visible item within four of the
                    // end; e.g. with 15 items, stopping with position 11 visible gives 11 + 4 >=
                    // 15 and loads page 2.
                    loadTranslations();
                }
            }

        });
    }

    /**
     * Turns the item's updated_at, in seconds, into milliseconds and sets its date and time
     * strings: e.g. 150 minutes ago gives hour 2 with the numeric hours text, 90 minutes gives
     * hour 1 with the one-hour text.
     */
    public void TimeMillis2Time(MyTranslate timeMillis) {
        long updatedAt = timeMillis.getUpdated_at() * 1000L;
        final Date currentTime = new Date(updatedAt);
        long intervalTime = System.currentTimeMillis() - updatedAt;
        Date currentDate = new Date();
        String date, time;
        // getDate is the day of month, so together with the under-24-hours check this branch
        // covers only today's items.
        if (intervalTime < 86400_000L && currentTime.getDate() == currentDate.getDate()) {
            if (intervalTime <= 60_000L) {
                time = getString(R.string.one_minute_ago);
            } else if (intervalTime < 3600_000L) {
                time = intervalTime / 60_000L + getString(R.string.minutes_ago);
            } else if (intervalTime < 86400_000L) {
                long hour = intervalTime / 3600_000L;
                time = hour > 1 ? hour + getString(R.string.hours_ago) : getString(R.string.one_hour_ago);
            } else {
                time = "";
            }
            date = getString(R.string.today);
        } else {
            // Date months are 0-based and years offset from 1900, hence the adjustments; other
            // locales get yyyy-MM-dd.
            date = isChinese ? (currentTime.getYear() + 1900) + "年" +
                    (currentTime.getMonth() + 1) + "月" +
                    currentTime.getDate() + "日" :
                    new SimpleDateFormat("yyyy-MM-dd").format(currentTime);
            // Minutes are zero-padded but hours are not, e.g. 9:05 or 14:30.
            int minutes = currentTime.getMinutes();
            time = minutes < 10 ? (currentTime.getHours() + ":" + "0" + minutes) :
                    (currentTime.getHours() + ":" + currentTime.getMinutes());

        }
        timeMillis.setDate(date);
        timeMillis.setTime(time);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_translation);
        StatusBarUtil.applyStatusBarColor(this, R.color.page_bg);
        getWindow().setBackgroundDrawableResource(R.color.page_bg);
        // Both are read before initView and the first load, since the request URL and date
        // formatting depend on them.
        userId = UserManager.getInstance().getUserId();
        isChinese = KeyboardUtils2.isChineseLocale(this);
        initView();
        loadTranslations();
    }
}
