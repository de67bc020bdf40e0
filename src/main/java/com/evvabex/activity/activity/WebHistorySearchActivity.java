/*
 * Searches the user's web page history by keyword and shows the matches in a paged list. A search
 * from the button or from the keyboard's search or Enter key trims the input, clears the list and
 * requests page 1. Stopping a scroll near the end requests the next page. Each request stamps a
 * new requestId, and callbacks for older requests return at once, so only the latest request
 * updates historyList. That list is the one the adapter displays. Tapping a row opens its link in
 * WebContainerActivity.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.WebHistorySearch;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;
import com.google.gson.Gson;

import app.adapter.HistoryAdapter;
import app.network.JsonUtils;
import app.network.RawApiClient;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class WebHistorySearchActivity extends BaseActivity {
    private final Lazy backButton;
    private final Lazy noDataView;
    private final Lazy resultList;
    private final Lazy searchEdit;
    private final Lazy clearButton;
    private final Lazy searchButton;
    /**
     * The adapter is given this same list in initView. It is only cleared and appended to, never
     * reassigned, so the adapter always sees its contents.
     */
    private List historyList = new ArrayList();
    /**
     * Trimmed text of the last submitted search, reused for every later page of that search.
     */
    private String keyword = "";
    /**
     * Page number of the latest request. doSearch resets it to 1, and the scroll listener raises
     * it by one before each further request.
     */
    private int page = 1;
    /**
     * Last visible adapter position, refreshed on every scroll and compared with the item count
     * when scrolling stops.
     */
    private int lastVisiblePosition;
    /**
     * Set when the collected entry count equals the server's total, and it stops further page
     * requests. It is only recomputed when a page brings at least one entry.
     */
    private boolean allLoaded;
    /**
     * True while the latest page request has not yet answered; further page requests wait for it.
     */
    private boolean loading;
    /**
     * Raised for every request; a reply is only used when it belongs to the latest request.
     */
    private int requestId;

    /**
     * Views are looked up lazily, on first use. findViewById finds nothing before setContentView
     * in onCreate, so a getter called earlier would cache null.
     */
    public WebHistorySearchActivity() {
        final WebHistorySearchActivity activity = this;
        backButton = LazyKt.lazy(() -> findBackButton(activity));
        noDataView = LazyKt.lazy(() -> findNoDataView(activity));
        resultList = LazyKt.lazy(() -> findResultList(activity));
        searchEdit = LazyKt.lazy(() -> findSearchEdit(activity));
        clearButton = LazyKt.lazy(() -> findClearButton(activity));
        searchButton = LazyKt.lazy(() -> findSearchButton(activity));
    }

    private final ImageButton getBackButton() {
        return (ImageButton) backButton.getValue();
    }

    private final DrawableTextView getNoDataView() {
        return (DrawableTextView) noDataView.getValue();
    }

    private final RecyclerView getResultList() {
        return (RecyclerView) resultList.getValue();
    }

    private final EditText getSearchEdit() {
        return (EditText) searchEdit.getValue();
    }

    private final ImageView getClearButton() {
        return (ImageView) clearButton.getValue();
    }

    private final TextView getSearchButton() {
        return (TextView) searchButton.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout or wiring the views throws, the activity finishes instead of
        // staying open half built.
        try {
            setContentView(R.layout.activity_web_hittory_search);
            StatusBarUtil.setDefaultNavigationBar(this);
            initView();
        } catch (Exception e) {
            finish();
            return;
        }
    }

    private static final ImageButton findBackButton(WebHistorySearchActivity activity) {
        return (ImageButton) activity.findViewById(R.id.back);
    }

    private static final void onBackClick(WebHistorySearchActivity activity, View it) {
        Tracker.onClick(it);
        activity.finish();
    }

    private static final DrawableTextView findNoDataView(WebHistorySearchActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.no_data);
    }
    private static final RecyclerView findResultList(WebHistorySearchActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.search_data_list);
    }

    private static final ImageView findClearButton(WebHistorySearchActivity activity) {
        return (ImageView) activity.findViewById(R.id.search_edit_clear_bt);
    }

    private static final EditText findSearchEdit(WebHistorySearchActivity activity) {
        return (EditText) activity.findViewById(R.id.search_edit);
    }

    private static final TextView findSearchButton(WebHistorySearchActivity activity) {
        return (TextView) activity.findViewById(R.id.search_tv);
    }

    private static final void onSearchClick(WebHistorySearchActivity activity, View it) {
        Tracker.onClick(it);
        activity.doSearch();
    }

    private static final void onClearClick(WebHistorySearchActivity activity, View it) {
        Tracker.onClick(it);
        activity.getSearchEdit().setText("");
    }

    private static final boolean onEditorAction(WebHistorySearchActivity activity, TextView v, int actionId, KeyEvent event) {
        // Searches on the IME search action, or on any key event whose code is Enter. Both paths
        // return false, so the event is not reported as consumed.
        if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        activity.doSearch();
        return false;
    }

    /**
     * Blank or whitespace-only input is ignored. Otherwise the keyboard is hidden, the old results
     * are cleared and the adapter notified straight away so no stale rows stay on screen. Page 1
     * of the new keyword is then requested and the search is tracked.
     */
    private final void doSearch() {
        Editable t = getSearchEdit().getText();
        // Surrounding spaces are dropped, so "  news " is searched as "news".
        String keyword = StringsKt.trim(t).toString();
        if (!TextUtils.isEmpty(keyword)) {
            KeyboardUtils2.hideKeyboard(getSearchEdit());
            historyList.clear();
            RecyclerView.Adapter adapter = getResultList().getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            this.keyword = keyword;
            page = 1;
            loadPage();
            DataTrackingUtil.trackEvent("click_search_web_translation", "key_words", this.keyword);
        }
    }

    private final void loadPage() {
        // The captured id lets each callback check whether a newer request has started since. For
        // example, if a new search raises requestId from 3 to 4 while request 3 is pending, the
        // reply to 3 returns early and leaves loading and the list untouched.
        final int request = ++requestId;
        // Keeps the scroll listener from starting another page until this request answers.
        loading = true;
        // Uri.encode lets spaces and symbols in the keyword pass safely inside the query string.
        RawApiClient.getWithCode(UrlManager.Companion.getInstance().getApiVersionUrl() + "/search_page_history/search" + "?user_id=" + UserManager.getInstance().getUserId() + "&keyword=" + Uri.encode(keyword) + "&page=" + page, new RawApiClient.StatusCallback() {

            @Override
            public void onError2() {
                // Both error paths clear loading, show a network error toast and reveal the
                // no-data view, but keep any rows already listed.
                if (request != requestId) {
                    return;
                }
                loading = false;
                ToastUtils.showNetError(WebHistorySearchActivity.this);
                getNoDataView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int status, JSONObject obj) {
                super.onError(status, obj);
                if (request != requestId) {
                    return;
                }
                loading = false;
                ToastUtils.showNetError(WebHistorySearchActivity.this);
                getNoDataView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(JSONObject resultJson) {
                if (request != requestId) {
                    return;
                }
                loading = false;
                try {
                    // The data field is parsed as a JSON array of history entries. A missing
                    // field, bad JSON or a null result throws inside the try, and the list stays
                    // as it was.
                    List historyList = (List) new Gson().fromJson(resultJson.getString("data"), new HistoryListTypeToken().getType());
                    if (historyList.size() > 0) {
                        WebHistorySearchActivity.this.historyList.addAll(historyList);
                        List list = WebHistorySearchActivity.this.historyList;
                        // For example, with a total of 25, pages bringing 20 and then 5 entries
                        // fill the list to 25 and allLoaded becomes true.
                        WebHistorySearchActivity.this.allLoaded = list.size() == JsonUtils.optInt(resultJson, "total");
                    }
                    if (WebHistorySearchActivity.this.historyList.size() > 0) {
                        getNoDataView().setVisibility(View.GONE);
                        RecyclerView.Adapter adapter = WebHistorySearchActivity.this.getResultList().getAdapter();
                        if (adapter != null) {
                            // The inserted range starts where the new page begins. With 20 rows
                            // before and 5 new ones, the list holds 25 and rows 20 to 24 are
                            // inserted. An empty page notifies a zero-count range.
                            adapter.notifyItemRangeInserted(WebHistorySearchActivity.this.historyList.size() - historyList.size(), historyList.size());
                        }
                    } else {
                        // Only an empty list overall shows the no-data view. An empty later page
                        // leaves the existing rows visible.
                        getNoDataView().setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private final void initView() {
        getBackButton().setOnClickListener(v -> {
            onBackClick(WebHistorySearchActivity.this, v);
        });
        getSearchButton().setOnClickListener(v -> {
            onSearchClick(WebHistorySearchActivity.this, v);
        });
        getClearButton().setOnClickListener(v -> {
            onClearClick(WebHistorySearchActivity.this, v);
        });

        getSearchEdit().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable t = getSearchEdit().getText();
                // The trimmed text decides the clear button's visibility, so input made only of
                // spaces keeps it hidden.
                if (TextUtils.isEmpty(String.valueOf(t != null ? StringsKt.trim(t) : null))) {
                    getClearButton().setVisibility(View.GONE);
                } else {
                    getClearButton().setVisibility(View.VISIBLE);
                }
            }
        });
        getSearchEdit().setOnEditorActionListener((v, actionId, event) -> {
            return onEditorAction(WebHistorySearchActivity.this, v, actionId, event);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        getResultList().setLayoutManager(layoutManager);
        // The adapter receives historyList itself. Every later clear or addAll on that list is
        // what it shows after the matching notify call.
        getResultList().setAdapter(new HistoryAdapter(WebHistorySearchActivity.this, historyList, new HistoryAdapter.OnHistoryClickListener() {
            @Override
            public void onHistoryClick(View view) {
                int position = WebHistorySearchActivity.this.getResultList().getChildAdapterPosition(view);
                Intent intent = new Intent(WebHistorySearchActivity.this, WebContainerActivity.class);
                // The row's link is opened in the web container, with type set to favorite.
                intent.putExtra("web_url", ((WebHistorySearch) historyList.get(position)).getLink());
                intent.putExtra("type", "favorite");
                WebHistorySearchActivity.this.startActivity(intent);
            }
        }));
        getResultList().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A next page is loaded only when scrolling has stopped, no request is pending,
                // not everything is loaded, the list is not empty and the last visible row is
                // within two of the end. For example, with 20 items the last visible position must
                // be at least 18.
                if (!allLoaded && !loading && newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition + 2 >= ((LinearLayoutManager) layoutManager).getItemCount() && WebHistorySearchActivity.this.historyList.size() > 0) {
                    page = page + 1;
                    loadPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Stored on each scroll event for use when scrolling settles.
                // findLastVisibleItemPosition gives -1 when nothing is visible.
                lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
        });
    }
}
