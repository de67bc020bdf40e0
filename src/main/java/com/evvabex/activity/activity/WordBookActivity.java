/*
 * Shows the user's saved words or sentences in a paged list with two tabs, pull-to-refresh, and
 * loading more when scrolling stops near the end. Every page load goes through queryWordbookItems,
 * which asks WordbookManager for one page and forwards the answer to loadCallback only if no newer
 * query has started, as tracked by queryGeneration. loadCallback advances page on a non-empty
 * result, updates the tab's count label, and inserts date header items wherever the create date
 * changes. It then replaces the adapter's items for the first page or appends them for later
 * pages. The sentence total is fetched separately at start so both tabs show counts.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.NewWord;
import com.evvabex.activity.model.WordbookItem;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.SwipeItemLayout;
import com.umeng.analytics.MobclickAgent;

import app.adapter.WordbookAdapter;
import app.dictionary.WordbookManager;

import java.util.ArrayList;
import java.util.List;

public class WordBookActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private WordbookAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Next page to request: starts at 1, is reset to 1 on a tab switch or refresh, and is
     * incremented by loadCallback after each non-empty page, so page > 1 means at least one page
     * is shown.
     */
    private int page = 1;
    private String currentType = "word";
    private View noDataView;
    private View tabIndicator;
    private float wordTabX;
    private float sentenceTabX;
    private int pageSize = 20;
    /**
     * Holds the last visible adapter position, set in onScrolled from findLastVisibleItemPosition.
     */
    private int firstVisiblePosition;
    private LinearLayoutManager layoutManager;
    private WordbookManager.WordQueryCallback loadCallback;
    /**
     * Bumped by every queryWordbookItems call; each request remembers its value, so older
     * responses can be recognised and dropped.
     */
    private int queryGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_book);
        StatusBarUtil.setDefaultNavigationBar(this);
        initView();
        // Loads the first word page, and fetches only the sentence total so the sentence tab shows
        // its count before it is opened.
        queryWordbookItems("word", page);
        queryWordbookCount("sentence");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        adapter = new WordbookAdapter(this, new ArrayList<WordbookItem>());
        adapter.setListener(loadCallback);
        recyclerView = (RecyclerView) findViewById(R.id.wordbook_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        SwipeItemLayout.SwipeItemTouchHelper swipeItemTouchHelper = new SwipeItemLayout.SwipeItemTouchHelper(this);
        recyclerView.addOnItemTouchListener(swipeItemTouchHelper);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only after a first page has arrived, once scrolling stops and the
                // last visible position is within 4 of the end; e.g. 21 items (20 plus one header)
                // and last visible 17 gives 17 + 4 = 21 >= 21, so the next page is requested.
                if (page > 1 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                        (firstVisiblePosition + 4) >= layoutManager.getItemCount()) {
                    queryWordbookItems(currentType, page);
                }
            }
        });
        ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });

        tabIndicator = findViewById(R.id.tab_indicator);
        // Indicator positions are a quarter and three quarters of the screen width, less 6dp; e.g.
        // width 1080px at 3x density (6dp = 18px) gives 252 and 792.
        wordTabX = ScreenUtils.getScreenWidth(this) / 4f - DensityUtils.dpToPx(this, 6);
        sentenceTabX = ScreenUtils.getScreenWidth(this) * 3 / 4f - DensityUtils.dpToPx(this, 6);
        tabIndicator.setTranslationX(wordTabX);

        noDataView = findViewById(R.id.nodata_layout);

        TextView wordTab = (TextView) findViewById(R.id.word_tab);
        wordTab.setTypeface(AppUtils.getAppTypeface(this));
        // Shows a count of 0 until a query returns the real total.
        wordTab.setText(String.format(getString(R.string.word_count), "0"));
        wordTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                tabIndicator.setTranslationX(wordTabX);
                ((TextView) findViewById(R.id.word_tab)).setTextColor(androidx.core.content.ContextCompat.getColor(WordBookActivity.this, R.color.text_green));
                ((TextView) findViewById(R.id.sentence_tab)).setTextColor(androidx.core.content.ContextCompat.getColor(WordBookActivity.this, R.color.web_popwindow_title));
                // A tab switch restarts paging; queryWordbookItems also sets currentType to the
                // new tab.
                page = 1;
                queryWordbookItems("word", page);
                MobclickAgent.onEvent(WordBookActivity.this, "view_wordbook_words");
            }
        });
        TextView sentenceTab = (TextView) findViewById(R.id.sentence_tab);
        sentenceTab.setTypeface(AppUtils.getAppTypeface(this));
        sentenceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                tabIndicator.setTranslationX(sentenceTabX);
                ((TextView) findViewById(R.id.word_tab)).setTextColor(androidx.core.content.ContextCompat.getColor(WordBookActivity.this, R.color.web_popwindow_title));
                ((TextView) findViewById(R.id.sentence_tab)).setTextColor(androidx.core.content.ContextCompat.getColor(WordBookActivity.this, R.color.text_green));
                page = 1;
                queryWordbookItems("sentence", page);
                MobclickAgent.onEvent(WordBookActivity.this, "view_wordbook_sentences");
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setEnabled(true);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the current tab from page 1; loadCallback turns the spinner off
                // when results arrive.
                refreshLayout.setRefreshing(true);
                page = 1;
                queryWordbookItems(currentType, page);
            }
        });

        loadCallback = new WordbookManager.WordQueryCallback() {
            @Override
            public void onWordDetail(NewWord newWord) {}

            @Override
            public void onResult(final List wordbookItems, final int total) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                // An empty first page shows the empty view; an empty later page changes nothing
                // and leaves page as is, so the next scroll to the end asks for the same page
                // again.
                if (wordbookItems == null || wordbookItems.size() < 1) {
                    if (page == 1) {
                        showEmptyState();
                    }
                } else {
                    refreshLayout.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    // page is incremented before the runnable reads it, so after the first page it
                    // is 2, which is why the check below is page <= 2.
                    page++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentType.equalsIgnoreCase("word")) {
                                ((TextView) findViewById(R.id.word_tab)).setText(String.format(WordBookActivity.this.getString(R.string.word_count), total + ""));
                            } else if (currentType.equalsIgnoreCase("sentence")) {
                                ((TextView) findViewById(R.id.sentence_tab)).setText(String.format(WordBookActivity.this.getString(R.string.sentence_count), total + ""));
                            }

                            // First page: a header copying the first item's create time goes at
                            // index 0, then each item from index 2 is compared with the last date
                            // seen, starting with that header's date. On a change a new header is
                            // inserted before the item and i skips past it. E.g. dates [A, A, B]
                            // become [H(A), A, A, H(B), B].
                            if (page <= 2) {
                                if (wordbookItems.size() > 0) {
                                    WordbookItem typeItem = new WordbookItem();
                                    typeItem.setCreateTime(((WordbookItem) wordbookItems.get(0)).getCreateTime());
                                    wordbookItems.add(0, typeItem);
                                    WordbookItem preWordbookItem = (WordbookItem) wordbookItems.get(0);
                                    for (int i = 2; i < wordbookItems.size(); i++) {
                                        WordbookItem wordbookItem = (WordbookItem) wordbookItems.get(i);
                                        if (!wordbookItem.getCreateDate().equalsIgnoreCase(preWordbookItem.getCreateDate())) {
                                            typeItem = new WordbookItem();
                                            typeItem.setCreateTime(wordbookItem.getCreateTime());
                                            wordbookItems.add(i, typeItem);
                                            i++;
                                            preWordbookItem = wordbookItem;
                                        }
                                    }
                                }
                                adapter.resetItems(currentType, wordbookItems);
                            } else {
                                // Later pages compare against the adapter's last item, so a page
                                // that continues the same date gets no new header; headers are
                                // inserted in place, as on the first page.
                                if (wordbookItems.size() > 0) {
                                    WordbookItem typeItem;
                                    // The adapter is not empty here because page > 2 means an
                                    // earlier non-empty page was already shown.
                                    WordbookItem lastItem = (WordbookItem) adapter.getItems().get(adapter.getItems().size() - 1);
                                    for (int i = 0; i < wordbookItems.size(); i++) {
                                        WordbookItem wordbookItem = (WordbookItem) wordbookItems.get(i);
                                        if (!wordbookItem.getCreateDate().equalsIgnoreCase(lastItem.getCreateDate())) {
                                            typeItem = new WordbookItem();
                                            typeItem.setCreateTime(wordbookItem.getCreateTime());
                                            wordbookItems.add(i, typeItem);
                                            i++;
                                            lastItem = wordbookItem;
                                        }
                                    }
                                    adapter.addItems(wordbookItems);
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Requests page 1 with a page size of 1 only to obtain the total, then sets the matching tab
     * label on the UI thread.
     */
    public void queryWordbookCount(final String type) {
        WordbookManager wordbookManager = new WordbookManager(this);
        wordbookManager.queryWordbook(type, 1, 1, new WordbookManager.WordQueryCallback() {
            @Override
            public void onResult(List list, final int count) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type.equalsIgnoreCase("word")) {
                            ((TextView) findViewById(R.id.word_tab))
                                    .setText(String.format(getString(R.string.word_count), count + ""));
                        } else if (type.equalsIgnoreCase("sentence")) {
                            ((TextView) findViewById(R.id.sentence_tab))
                                    .setText(String.format(getString(R.string.sentence_count), count + ""));
                        }
                    }
                });

            }

            @Override
            public void onWordDetail(com.evvabex.activity.model.NewWord newWord) {

            }
        });
    }

    /**
     * Hides the list and shows the no-data view, leaving pull-to-refresh enabled.
     */
    private void showEmptyState() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        refreshLayout.setEnabled(true);
    }

    /**
     * Refresh is disabled while a load is running and turned back on by loadCallback. The page
     * parameter shadows the field, and currentType is set before the request so the result is
     * labelled with this tab.
     */
    public void queryWordbookItems(String type, int page) {
        refreshLayout.setEnabled(false);
        currentType = type;
        final int generation = ++queryGeneration;
        WordbookManager wordbookManager = new WordbookManager(this);
        wordbookManager.queryWordbook(type, page, pageSize, new WordbookManager.WordQueryCallback() {
            @Override
            public void onResult(List list, int total) {
                // Drops stale answers: e.g. switching to sentences while a word page is loading
                // makes the sentence query generation 2, so the word result carrying generation 1
                // is ignored.
                if (generation == queryGeneration) {
                    loadCallback.onResult(list, total);
                }
            }

            @Override
            public void onWordDetail(NewWord newWord) {
                // Word detail callbacks are forwarded without the generation check.
                loadCallback.onWordDetail(newWord);
            }
        });
    }
}
