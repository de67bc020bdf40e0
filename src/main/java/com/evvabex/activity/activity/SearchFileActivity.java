/*
 * Drives a document search screen. Typing into the input switches a single action button between
 * cancel, search and enter modes. Submitting clears the shared files list and passes the query to
 * a DocSearchViewModel, whose observed results are appended to files for the FileListAdapter to
 * show. Tapping a row opens a FileOptionsPopup whose delete callback edits the same files list and
 * adapter. Pull-to-refresh clears the list and asks the view model to rerun the last search, and a
 * layout listener restyles the input while the soft keyboard is showing.
 */
package com.evvabex.activity.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.MyFile;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;

import app.adapter2.FileListAdapter;
import app.dialogue.FileOptionsPopup;
import app.translate.DocSearchViewModel;

import java.util.ArrayList;

import kotlin.LazyKt;
import kotlin.Lazy;

public final class SearchFileActivity extends BaseActivity {
    public static final int $stable = 8;
    /**
     * Each view is looked up on first access through its getter, so the getters only work after
     * setContentView in onCreate.
     */
    private final Lazy actionButton = LazyKt.lazy(() -> {
        return (TextView) findViewById(R.id.input_action_button);
    });
    private final Lazy cleanButton = LazyKt.lazy(() -> {
        return (ImageView) findViewById(R.id.input_clean);
    });
    private final Lazy inputEdit = LazyKt.lazy(() -> {
        return (EditText) findViewById(R.id.input_edit);
    });
    private final Lazy inputLayout = LazyKt.lazy(() -> {
        return (RelativeLayout) findViewById(R.id.input_layout);
    });
    private final Lazy container = LazyKt.lazy(() -> {
        return (LinearLayout) findViewById(R.id.ly_container);
    });
    private final Lazy refreshLayout = LazyKt.lazy(() -> {
        return (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
    });
    private final Lazy historyLayout = LazyKt.lazy(() -> {
        return (LinearLayout) findViewById(R.id.search_file_history_layout);
    });
    private final Lazy fileList = LazyKt.lazy(() -> {
        return (RecyclerView) findViewById(R.id.search_file_list);
    });
    private final Lazy self = LazyKt.lazy(() -> {
        return this;
    });
    /**
     * Package-visible so FileDeleteCallback can refresh it after a delete; it is assigned in
     * onCreate, so the null checks elsewhere only matter before then.
     */
    FileListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Starts at 0, so the action button closes the screen until text is typed.
     */
    private int searchMode;
    /**
     * Handed to FileListAdapter and edited here and by FileDeleteCallback; each change in this
     * code is followed by notifyDataSetChanged.
     */
    ArrayList files = new ArrayList();
    private DocSearchViewModel presenter = new DocSearchViewModel(this);

    private final TextView getActionButton() {
        Object value = actionButton.getValue();
        return (TextView) value;
    }

    private final ImageView getCleanButton() {
        Object value = cleanButton.getValue();
        return (ImageView) value;
    }

    private final EditText getInputEdit() {
        Object value = inputEdit.getValue();
        return (EditText) value;
    }

    private final RelativeLayout getInputLayout() {
        Object value = inputLayout.getValue();
        return (RelativeLayout) value;
    }

    private final LinearLayout getContainer() {
        Object value = container.getValue();
        return (LinearLayout) value;
    }

    private final SwipeRefreshLayout getRefreshLayout() {
        Object value = refreshLayout.getValue();
        return (SwipeRefreshLayout) value;
    }

    private final LinearLayout getHistoryLayout() {
        Object value = historyLayout.getValue();
        return (LinearLayout) value;
    }

    private final RecyclerView getFileList() {
        Object value = fileList.getValue();
        return (RecyclerView) value;
    }

    // 0: cancel, 1: search, 2: enter (the input is a URL)
    private final void setSearchMode(int mode) {
        // The mode is stored even for values outside 0 to 2, but the button text is then left
        // unchanged.
        this.searchMode = mode;
        if (mode == 0) {
            getActionButton().setText(getResources().getString(R.string.cancel));
        } else if (mode != 1) {
            if (mode != 2) {
                return;
            }
            getActionButton().setText(getResources().getString(R.string.enter));
        } else {
            getActionButton().setText(getResources().getString(R.string.search));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_file_search);
        StatusBarUtil.setDefaultNavigationBar(this);
        // Every result list the view model publishes goes through showSearchResults, which appends
        // it to files.
        presenter.getResults().observe(this, result -> showSearchResults(this, (ArrayList) result));
        getInputEdit().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text puts the button back in cancel mode.
                if (TextUtils.isEmpty(s)) {
                    SearchFileActivity.this.getCleanButton().setVisibility(View.GONE);
                    SearchFileActivity.this.setSearchMode(0);
                } else if (SdkUtil.isURL(s.toString())) {
                    SearchFileActivity.this.getCleanButton().setVisibility(View.VISIBLE);
                    SearchFileActivity.this.setSearchMode(2);
                } else {
                    SearchFileActivity.this.getCleanButton().setVisibility(View.VISIBLE);
                    SearchFileActivity.this.getActionButton().setText(SearchFileActivity.this.getResources().getString(R.string.search));
                    SearchFileActivity.this.setSearchMode(1);
                }
            }
        });
        getCleanButton().setOnClickListener(view -> clearInput(this, view));
        getActionButton().setOnClickListener(view -> handleActionClick(this, view));
        getInputEdit().setOnEditorActionListener((view, actionId, keyEvent) -> handleEditorAction(this, view, actionId, keyEvent));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        this.layoutManager = linearLayoutManager;
        getFileList().setLayoutManager(linearLayoutManager);
        ArrayList arrayList = this.files;
        // Row clicks go to handleFileClick, which maps the row view back to an index in files.
        FileListAdapter fileListAdapter = new FileListAdapter(this, arrayList, false, view -> handleFileClick(this, view));
        this.adapter = fileListAdapter;
        getFileList().setAdapter(fileListAdapter);
        getRefreshLayout().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first means the reloaded results are appended to an empty list instead
                // of duplicating the old ones. Setting refreshing here also makes
                // showSearchResults leave the visibility of the list and the empty container as it
                // is.
                SearchFileActivity.this.getRefreshLayout().setRefreshing(true);
                SearchFileActivity.this.files.clear();
                SearchFileActivity.this.adapter.notifyDataSetChanged();
                SearchFileActivity.this.presenter.reloadLastSearch();
            }
        });
        // Runs on every layout pass of the window, which includes the soft keyboard opening or
        // closing.
        getHistoryLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                SearchFileActivity.this.getHistoryLayout().getWindowVisibleDisplayFrame(rect);
                int height = SearchFileActivity.this.getHistoryLayout().getRootView().getHeight();
                // Example: with a root height of 2000 and a visible frame bottom of 1900, 100 is
                // covered, below 300, so the plain background is used; a bottom of 1200 covers 800
                // and gives the focus background.
                double coveredHeight = height - rect.bottom;
                double rootHeight = height;
                // Less than 15% of the screen covered means the keyboard is hidden
                if (coveredHeight < rootHeight * 0.15d) {
                    SearchFileActivity.this.getInputLayout().setBackgroundResource(R.drawable.edittext_background);
                } else {
                    SearchFileActivity.this.getInputLayout().setBackgroundResource(R.drawable.web_container_select_focus_pop_bg);
                }
            }
        });
    }

    /**
     * Resets to cancel mode, so after a search the action button closes the screen unless the text
     * is edited again.
     */
    public final void unFocus() {
        KeyboardUtils2.hideKeyboard(getInputEdit());
        setSearchMode(0);
        getInputLayout().setBackgroundResource(R.drawable.edittext_background);
    }

    private static final void clearInput(SearchFileActivity searchFileActivity, View view) {
        Tracker.onClick(view);
        // The empty text triggers onTextChanged, which hides this button and returns to cancel
        // mode.
        searchFileActivity.getInputEdit().setText("");
    }

    private static final void handleActionClick(SearchFileActivity searchFileActivity, View v) {
        Tracker.onClick(v);
        // The screen closes in cancel mode or on empty input; a query is only sent in search or
        // enter mode with some text.
        if (searchFileActivity.searchMode == 0 || TextUtils.isEmpty(searchFileActivity.getInputEdit().getText().toString())) {
            searchFileActivity.finish();
            return;
        }
        // Clearing before searching keeps old rows out, since showSearchResults only appends.
        // unFocus runs last so the mode switches to cancel only after the query has been read.
        searchFileActivity.files.clear();
        searchFileActivity.adapter.notifyDataSetChanged();
        searchFileActivity.presenter.search(searchFileActivity.getInputEdit().getText().toString());
        searchFileActivity.unFocus();
    }

    private static final boolean handleEditorAction(SearchFileActivity searchFileActivity, TextView textView, int actionId, KeyEvent keyEvent) {
        // The event is null for plain IME actions. Unlike the action button, empty text still
        // reaches presenter.search.
        if (actionId != EditorInfo.IME_ACTION_SEARCH && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            // Returning false in both branches leaves the action unconsumed, so the editor's
            // default handling still runs.
            return false;
        }
        // The same clear, search and unFocus sequence as the action button, without its
        // cancel-mode check.
        searchFileActivity.files.clear();
        searchFileActivity.adapter.notifyDataSetChanged();
        searchFileActivity.presenter.search(searchFileActivity.getInputEdit().getText().toString());
        searchFileActivity.unFocus();
        return false;
    }

    private static final void handleFileClick(SearchFileActivity searchFileActivity, View view) {
        // This index selects the MyFile and is also stored in the delete callback.
        int position = searchFileActivity.getFileList().getChildAdapterPosition(view);
        MyFile file = (MyFile) searchFileActivity.files.get(position);
        LinearLayout layout = searchFileActivity.getHistoryLayout();
        FileDeleteCallback callback = new FileDeleteCallback(file, searchFileActivity, position);
        // Built only for its side effect; the popup receives the history layout, the row view and
        // the file, and reports a delete through the callback.
        new FileOptionsPopup(searchFileActivity, layout, view, file, callback);
    }

    private static final void showSearchResults(SearchFileActivity searchFileActivity, ArrayList arrayList) {
        // Outside a pull-to-refresh, the result size picks the view: for example, 3 results hide
        // the empty container and show the list, and 0 results do the reverse.
        if (!searchFileActivity.getRefreshLayout().isRefreshing()) {
            if (arrayList.size() > 0) {
                searchFileActivity.getContainer().setVisibility(View.GONE);
                searchFileActivity.getRefreshLayout().setVisibility(View.VISIBLE);
            } else {
                searchFileActivity.getContainer().setVisibility(View.VISIBLE);
                searchFileActivity.getRefreshLayout().setVisibility(View.GONE);
            }
        }
        // Stops the refresh spinner whether or not a refresh was running.
        searchFileActivity.getRefreshLayout().setRefreshing(false);
        FileListAdapter fileListAdapter = searchFileActivity.adapter;
        if (fileListAdapter != null) {
            // The keyword is whatever the input holds when results arrive.
            fileListAdapter.setKeyword(searchFileActivity.getInputEdit().getText().toString());
        }
        // Appends without clearing; every path that starts a search or refresh clears files first.
        searchFileActivity.files.addAll(arrayList);
        RecyclerView.Adapter adapter = searchFileActivity.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
