/*
 * Shows the user's browsing history as a paged list fetched from the server and grouped under date
 * header rows, with controls to delete one entry, clear everything, and change two display
 * settings. onViewCreated finds the views, wires their listeners, builds the adapter around
 * historyData and calls pull for the first page. Each successful pull parses a JSON array, adds a
 * favicon URL and date/time text to every entry, inserts headers where the date changes, and
 * appends the rows to historyData. The page field drives paging: it starts at 1, rises after each
 * non-empty page and drops to 0 on an empty one, which stops further scroll-triggered loads.
 * refreshHistory and the distinct switch clear the list and restart from page 1.
 */
package com.evvabex.activity.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.MyHistory;
import com.evvabex.activity.popupwindow.OfflineRemovePopup;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.utils.UrlManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.adapter2.HistoryAdapter2;
import app.core.AppInitializer;
import app.network.ApiClient3;
import popup.ItemMenuPopup;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHistoryFragment extends Fragment {
    /**
     * Kept as a String because it is only ever concatenated into the request query string.
     */
    private static final String PAGE_SIZE = "15";

    private HistoryAdapter2 historyAdapter;

    private RecyclerView historyList;
    private LinearLayoutManager layoutManager;
    /**
     * Last visible adapter position, refreshed on every scroll and compared with the item count
     * when scrolling stops.
     */
    private int lastVisiblePosition;

    /**
     * Holds both history entries and header rows; a header row is a MyHistory with only its date
     * set. The adapter is built on this same list instance, and the field is never reassigned, so
     * every change is made in place and followed by an adapter notification.
     */
    private List<MyHistory> historyData = new ArrayList<>();
    private boolean isChinese;

    private String volcanoId;
    private ImageView delAll;
    private ImageView settingButton;
    private CardView settingCard;
    private View settingMask;
    private AppCompatCheckBox distinctSwitch;
    private AppCompatCheckBox showTranslation;
    private View view;

    /**
     * One-based number of the next page to request; 0 means the last response was empty and no
     * more pages are loaded on scroll.
     */
    private int page = 1;
    /**
     * Set when pull starts and cleared in every callback; only the scroll listener reads it, to
     * avoid starting a second request while one is pending.
     */
    private boolean loading;
    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        // Kept in a field because pull, updateEmptyState and clearAllHistory look up nodata_layout
        // through it, and onViewCreated finds its child views through this field rather than
        // through its parameter.
        view = inflater.inflate(R.layout.web_listdata_layout,
                container, false);
        return view;
    }
    /**
     * Posts to the user's page endpoint with page_size 15 and the current page number, sending the
     * user id, include_video false and the shared distinct setting in the body.
     */
    private void pull(){
        loading = true;
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", volcanoId);
            params.put("include_video", false);
            params.put("distinct", AppInitializer.webHistoryDistinct);
        } catch (Exception ignored) {} // 直接丢弃
        String url = UrlManager.COMPANION.getInstance().getApiVersionUrl() + "/user/" + volcanoId +
                "/page?page_size=" + PAGE_SIZE + "&page=" + page;
        ApiClient3.postWithKey(url, params,"data",new ApiClient3.ResultCallback() {
            @Override
            public void onFailure2() {
                loading = false;
                updateEmptyState();

            }

            @Override
            public void onError(String error) {
                loading = false;
                updateEmptyState();
            }

            @Override
            public void onRaw(String s) {
                loading = false;
                // A null or empty response is handled like an empty page: paging stops, and the
                // empty view appears only if nothing has been loaded yet.
                if (!TextUtils.isEmpty(s)) {
                    Gson gson = new Gson();
                    List<MyHistory> temp = gson.fromJson(s, new TypeToken<List<MyHistory>>() {
                    }.getType());
                    if (temp.size() > 0) {
                        // formatTime
                        for (int i = 0; i < temp.size(); i++) {
                            String icon = "https://" +
                                    temp.get(i).getLink().replace("http://", "")
                                            .replace("https://", "")
                                            .split("/")[0] + "/favicon.ico";
                            temp.get(i).setIconUrl(icon);
                            formatHistoryTime(temp.get(i));
                            // A header is inserted before the first entry of the first batch,
                            // before a batch's first entry when its date differs from the last row
                            // already shown, and before any later entry whose date differs from
                            // the one before it. After temp.add(i, ...) the entry moves to i+1,
                            // and i++ plus the loop step moves on to the next entry; temp.size()
                            // grows, so no entry is skipped. Example with dates [A, A, B] and an
                            // empty list: the result is [hA, A, A, hB, B].
                            if ((i == 0 && historyData.size() == 0) ||
                                    (i == 0 && !TextUtils.equals(temp.get(0).getDate(), historyData.get(historyData.size() - 1).getDate())) ||
                                    (i > 0 && !TextUtils.equals(temp.get(i).getDate(), temp.get(i - 1).getDate()))) {
                                MyHistory dateTitle = new MyHistory();
                                dateTitle.setDate(temp.get(i).getDate());
                                temp.add(i, dateTitle);
                                i++;
                            }
                        }
                        // Only the first non-empty page needs to hide the empty view and show the
                        // list.
                        if (historyList.getVisibility() != View.VISIBLE) {
                            historyList.setVisibility(View.VISIBLE);
                            view.findViewById(R.id.nodata_layout).setVisibility(View.GONE);
                        }
                        historyData.addAll(temp);
                        historyAdapter.notifyDataSetChanged();
                        // The page number advances only after a page that returned entries.
                        page++;
                    } else {
                        // An empty page marks the end of the data; the scroll listener stops
                        // loading until page is set back to 1.
                        page = 0;
                        if (historyData.size() < 1) {
                            historyList.setVisibility(View.GONE);
                            view.findViewById(R.id.nodata_layout).setVisibility(View.VISIBLE);
                        }
                    }
                }else {
                    page = 0;
                    if (historyData.size() < 1) {
                        historyList.setVisibility(View.GONE);
                        view.findViewById(R.id.nodata_layout).setVisibility(View.VISIBLE);
                    }
                }

            }


        });

    }
    /**
     * Shows the network error toast and, if no rows are loaded, the empty view. It does nothing
     * while getContext() returns null.
     */
    private void updateEmptyState() {
        if (getContext() != null) {
            ToastUtils.showNetErrorToast(getContext());
            if (historyData.size() < 1) {
                historyList.setVisibility(View.GONE);
                view.findViewById(R.id.nodata_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the entry's id into the request body before removing the row, because the removal
     * shifts later rows down. The row is removed from historyData before the request is sent. The
     * caller must then call notifyItemRemoved.
     */
    private void deleteHistoryItem(int pos) {
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", volcanoId);
            params.put("history_id", historyData.get(pos).getId());
        } catch (JSONException ignored) {}
        historyData.remove(pos);
        ApiClient3.postDefault(UrlManager.COMPANION.getInstance().getApiVersionUrl() + "/user/" + volcanoId +"/page/delete",
                params, new ApiClient3.ResultCallback() {
                    @Override
                    public void onFailure2() {
                        super.onFailure2();
                    }

                    @Override
                    public void onError(String error) {
                        super.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        super.onSuccess(response);
                        // The confirmation toast is shown only when the server reports success.
                        ToastUtils.showShortToast(getContext(), "已删除");
                    }
                });
    }

    /**
     * read_at is in seconds. Times under 24 hours old and on the same day of the month are shown
     * as today with a relative time; all others get a full date and an H:mm time. If getContext() returns
     * null or anything throws, the item is left unchanged.
     */
    public void formatHistoryTime(MyHistory item) {
        try {
            if (getContext() != null) {
                long time = item.getRead_at() * 1000L;
                long now = System.currentTimeMillis();
                String date = "";
                String when = "";
                Date readDate = new Date(time);
                Date nowDate = new Date();
                // Both tests must pass: less than 24 hours old and the same day of the month. For
                // example, a read at 23:00 checked at 10:00 the next morning is 11 hours old but
                // falls on a different day, so it gets a full date.
                if ((now - time) < 24 * 60 * 60 * 1000 &&
                        readDate.getDate() == nowDate.getDate()) {
                    if ((now - time) <= 60 * 1000) {
                        when = getString(R.string.one_minute_ago);
                    } else if ((now - time) < 60 * 60 * 1000) {
                        // Whole minutes by integer division: 150000 ms gives 2 followed by the
                        // minutes_ago text.
                        when = (now - time) / 60000 + getString(R.string.minutes_ago);
                    } else if ((now - time) < 60 * 60 * 24 * 1000) {
                        // Integer division makes anything from one hour up to just under two hours
                        // report as one hour ago.
                        if ((now - time) / (60 * 60 * 1000) <= 1) {
                            when = getString(R.string.one_hour_ago);
                        } else {
                            when = (now - time) / (60 * 60 * 1000) + getString(R.string.hours_ago);
                        }
                    }
                    date = getString(R.string.today);
                } else {
                    if (isChinese) {
                        // Date.getYear counts years from 1900 and getMonth counts from 0, so both
                        // are adjusted before display.
                        date = readDate.getYear() + 1900 + "年" + (readDate.getMonth() + 1) + "月" + readDate.getDate() + "日";
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd").format(readDate);
                    }
                    // Minutes are padded to two digits (9:05) but hours are not (9 rather than
                    // 09).
                    if (readDate.getMinutes() < 10) {
                        when = readDate.getHours() + ":0" + readDate.getMinutes();
                    } else {
                        when = readDate.getHours() + ":" + readDate.getMinutes();
                    }
                }
                item.setDate(date);
                item.setTime(when);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The user id and locale are read once per view creation; pull and the delete requests use
        // this id.
        volcanoId = UserManager.getInstance().resolveUserId(getContext());
        isChinese = KeyboardUtils2.isChineseLocale(getContext());
        delAll = (ImageView) this.view.findViewById(R.id.delete_all);

        delAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Clearing happens only from the popup's confirm callback, so the user must
                // confirm before anything is removed.
                new OfflineRemovePopup((Activity) getContext(), new OfflineRemovePopup.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        clearAllHistory();
                    }
                }).setContent(getContext().getString(R.string.clear_all_history_title), null);
            }
        });

        settingButton = (ImageView) this.view.findViewById(R.id.more_settings_btn);
        settingCard = (CardView) this.view.findViewById(R.id.history_setting_card);
        settingMask = this.view.findViewById(R.id.history_setting_overlay);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // The button toggles the settings card and its overlay together, and a tap on the
                // overlay hides both.
                if (settingCard.getVisibility() == View.VISIBLE) {
                    settingCard.setVisibility(View.GONE);
                    settingMask.setVisibility(View.GONE);
                } else {
                    settingCard.setVisibility(View.VISIBLE);
                    settingMask.setVisibility(View.VISIBLE);
                }
            }
        });
        settingMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                settingCard.setVisibility(View.GONE);
                settingMask.setVisibility(View.GONE);
            }
        });

        distinctSwitch = (AppCompatCheckBox) this.view.findViewById(R.id.distinct_switch);
        distinctSwitch.setChecked(AppInitializer.webHistoryDistinct);
        distinctSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Stores the choice in the shared static field that pull reads and persists it,
                // then empties the list and reloads from page 1, because the distinct flag is part
                // of every page request and already-loaded rows no longer match it.
                AppInitializer.webHistoryDistinct = distinctSwitch.isChecked();
                PreferenceHelper.put(AppInitializer.getAppContext(), "isWebHistoryDistinct", AppInitializer.webHistoryDistinct);
                historyData.clear();
                historyAdapter.notifyDataSetChanged();
                page = 1;
                pull();
            }
        });

        showTranslation = (AppCompatCheckBox) this.view.findViewById(R.id.title_translation_switch);
        showTranslation.setChecked(AppInitializer.historyShowTranslation);
        showTranslation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Persists the flag and redraws the existing rows; no request is made.
                AppInitializer.historyShowTranslation = showTranslation.isChecked();
                PreferenceHelper.put(AppInitializer.getAppContext(), "isHistoryShowTranslation", AppInitializer.historyShowTranslation);
                historyAdapter.notifyDataSetChanged();
            }
        });

        historyList = (RecyclerView) this.view.findViewById(R.id.data_list);
        layoutManager = new LinearLayoutManager(getContext());
        historyList.setLayoutManager(layoutManager);
        // 8 dp converted to pixels (density 2.0 gives 16 px) and used as the top gap for every row
        // except adapter position 0.
        final int spacingInPixels = (int) (8 * getResources().getDisplayMetrics().density);
        historyList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top = spacingInPixels;
                }
            }
        });
        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                //fetch online data when scroll to last 5 items
                if (page != 0 && !loading && newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisiblePosition + 4 >= layoutManager.getItemCount()) {
                    pull();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        historyAdapter = new HistoryAdapter2(getContext(), historyData, new HistoryAdapter2.ItemLongClickListener() {
            @Override
            public void onItemLongPress(View view) {
                // The adapter position is captured at long-press time and used by both menu
                // actions.
                final int pos = historyList.getChildAdapterPosition(view);
                new ItemMenuPopup(getContext(), view, new ItemMenuPopup.ItemMenuListener() {
                    @Override
                    public void onCopy() {
                        try {
                            KeyboardUtils2.copyToClipboard(getContext(), historyData.get(pos).getLink());
                            ToastUtils.showShortToast(getContext(), "已复制到剪贴板");
                            MobclickAgent.onEvent(getContext(), "copyHistory");
                        } catch (Exception ignored) {}
                    }
                    @Override
                    public void onDelete() {
                        try {
                            deleteHistoryItem(pos);
                            // The row has already been removed from historyData, so this
                            // notification matches the adapter to the shorter list.
                            historyAdapter.notifyItemRemoved(pos);
                            MobclickAgent.onEvent(getContext(), "removeHistory");
                        } catch (Exception ignored) {}
                    }
                });
            }
        });

        historyList.setAdapter(historyAdapter);
        pull();

    }
    /**
     * Does nothing before onViewCreated has created the adapter; otherwise it resets paging,
     * empties the list and loads page 1.
     */
    public void refreshHistory() {
        if (historyAdapter != null) {
            page = 1;
            historyData.clear();
            historyAdapter.notifyDataSetChanged();
            pull();
        }
    }

    public void clearAllHistory() {
        // Runs only when at least one row (header or entry) is loaded. The list and empty view are
        // updated and the event is logged before the delete-all request is sent.
        if (historyData != null && historyData.size() >= 1) {
            JSONObject params = new JSONObject();
            try {
                params.put("user_id", volcanoId);
            } catch (JSONException ignored) {}
            historyData.clear();
            historyAdapter.notifyDataSetChanged();
            historyList.setVisibility(View.GONE);
            view.findViewById(R.id.nodata_layout).setVisibility(View.VISIBLE);
            MobclickAgent.onEvent(getContext(), "removeAllHistory");
            ApiClient3.postDefault(UrlManager.COMPANION.getInstance().getApiVersionUrl() + "/user/" + volcanoId +"/page/delete/all",  params, new ApiClient3.ResultCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);
                    ToastUtils.showShortToast(getContext(), "已清空");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Each of these four lifecycle overrides reports to Tracker before calling the superclass
     * method.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
    }

}
