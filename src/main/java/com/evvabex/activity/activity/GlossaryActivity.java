/*
 * Shows one user glossary's entries in a RecyclerView that loads 10 words per request from the
 * server's word_list endpoint, fetching the next page when scrolling stops near the end. It also
 * opens the screens for adding, editing, searching and importing entries, and reloads from the
 * first page whenever any of them returns RESULT_OK. Separate listener classes change the shared
 * package-private state (entries, dictName, dictChanged) and use the getters for the list, adapter
 * and popups. page, loading and wordCount together decide when another page may load. On leaving,
 * finishWithResult tells the caller the name and count when something may have changed.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.popupwindow.DeleteEntryPopupWindow;
import com.evvabex.activity.popupwindow.GlossaryEntryMorePopup;
import com.evvabex.activity.popupwindow.GlossaryMorePopup;
import com.evvabex.activity.popupwindow.GlossaryNameEditPopup;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.DrawableTextView;
import com.google.gson.Gson;

import app.adapter.GlossaryEntryAdapter;
import app.network.ApiClient3;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class GlossaryActivity extends BaseActivity {
    public static final int $stable = 8;
    /**
     * Index handed in by the caller and returned unchanged in the result intent.
     */
    private int position;
    /**
     * Number of pages loaded so far. The request offset is page * 10, so with page = 3 the next
     * request asks for start=30.
     */
    private int page;
    /**
     * Last visible adapter index, recorded on each scroll event. It stays 0 until the first
     * scroll.
     */
    private int lastVisiblePosition;
    /**
     * True while a word_list request is in flight. It stops a scroll stop from starting a second,
     * overlapping load.
     */
    private boolean loading;
    /**
     * Set by DictNameListener after a rename. It makes finishWithResult always return a result.
     */
    boolean dictChanged;
    /**
     * Each view field resolves with findViewById on its first getValue and keeps that value
     * afterwards. A getter called before setContentView would cache null for the rest of the
     * activity's life.
     */
    private final Lazy addFileTitle;
    private final Lazy addItemButton;
    private final Lazy backButton;
    private final Lazy dictNameGroup;
    private final Lazy dictNameTv;
    private final Lazy dictNameTvTips;
    private final Lazy dictNameTvTitle;
    private final Lazy entryCase;
    private final Lazy entryPartOfSpeech;
    private final Lazy entrySubmitButton;
    private final Lazy menuButton;
    private final Lazy nameButton;
    private final Lazy recyclerView;
    private final Lazy noDataView;
    private final Lazy originalLanguageTitle;
    private final Lazy originalEditText;
    private final Lazy partOfSpeechTitle;
    private final Lazy rootLayout;
    private final Lazy targetTitle;
    private final Lazy targetLanguageTips;
    private final Lazy titleBar;
    private final Lazy titleTextView;
    private final Lazy titleTextViewLayout;
    private final Lazy titlebarSearch;
    private final Lazy translationEditText;
    private final Lazy dictActionPopup;
    /**
     * Starts as "", but onCreate replaces it with the intent extra, which may be null.
     */
    String dictName;
    private String dictId;
    String transType;
    /**
     * -1 means the total is not known yet. It is set from "word_count" after a successful page.
     */
    private int wordCount;
    /**
     * Raw list whose items are GlossaryEntry objects from Gson. Readers cast each item, and every
     * change to it is followed by an adapter notify call.
     */
    List entries;
    private final Lazy adapter;
    private final Lazy dictNamePopup;
    private final Lazy popupMenu;
    private final Lazy deletePopup;

    public GlossaryActivity() {
        final GlossaryActivity activity = this;
        // Each lambda captures this instance and runs only on first access, so the constructor
        // itself looks up no views.
        this.addFileTitle = LazyKt.lazy(() -> createAddFileTitle(activity));
        this.addItemButton = LazyKt.lazy(() -> createAddItemButton(activity));
        this.backButton = LazyKt.lazy(() -> createBackButton(activity));
        this.dictNameGroup = LazyKt.lazy(() -> createDictNameGroup(activity));
        this.dictNameTv = LazyKt.lazy(() -> createDictNameTv(activity));
        this.dictNameTvTips = LazyKt.lazy(() -> createDictNameTvTips(activity));
        this.dictNameTvTitle = LazyKt.lazy(() -> createDictNameTvTitle(activity));
        this.entryCase = LazyKt.lazy(() -> createEntryCase(activity));
        this.entryPartOfSpeech = LazyKt.lazy(() -> createEntryPartOfSpeech(activity));
        this.entrySubmitButton = LazyKt.lazy(() -> createEntrySubmitButton(activity));
        this.menuButton = LazyKt.lazy(() -> createMenuButton(activity));
        this.nameButton = LazyKt.lazy(() -> createNameButton(activity));
        this.recyclerView = LazyKt.lazy(() -> createRecyclerView(activity));
        this.noDataView = LazyKt.lazy(() -> createNoDataView(activity));
        this.originalLanguageTitle = LazyKt.lazy(() -> createOriginalLanguageTitle(activity));
        this.originalEditText = LazyKt.lazy(() -> createOriginalEditText(activity));
        this.partOfSpeechTitle = LazyKt.lazy(() -> createPartOfSpeechTitle(activity));
        this.rootLayout = LazyKt.lazy(() -> createRootLayout(activity));
        this.targetTitle = LazyKt.lazy(() -> createTargetTitle(activity));
        this.targetLanguageTips = LazyKt.lazy(() -> createTargetLanguageTips(activity));
        this.titleBar = LazyKt.lazy(() -> createTitleBar(activity));
        this.titleTextView = LazyKt.lazy(() -> createTitleTextView(activity));
        this.titleTextViewLayout = LazyKt.lazy(() -> createTitleTextViewLayout(activity));
        this.titlebarSearch = LazyKt.lazy(() -> createTitlebarSearch(activity));
        this.translationEditText = LazyKt.lazy(() -> createTranslationEditText(activity));
        this.dictActionPopup = LazyKt.lazy(() -> createDictActionPopup(activity));
        this.dictName = "";
        this.dictId = "";
        this.transType = "";
        this.wordCount = -1;
        this.entries = new ArrayList<>();
        this.adapter = LazyKt.lazy(() -> createAdapter(activity));
        this.dictNamePopup = LazyKt.lazy(() -> createDictNamePopup(activity));
        this.popupMenu = LazyKt.lazy(() -> createPopupMenu(activity));
        this.deletePopup = LazyKt.lazy(() -> createDeletePopup(activity));
    }

    final RecyclerView getRecyclerView() {
        return (RecyclerView) this.recyclerView.getValue();
    }

    private final DrawableTextView getNoDataView() {
        return (DrawableTextView) this.noDataView.getValue();
    }

    final TextView getTitleTextView() {
        return (TextView) this.titleTextView.getValue();
    }

    private static final GlossaryEntryMorePopup createPopupMenu(GlossaryActivity activity) {
        return new GlossaryEntryMorePopup(activity, activity.dictName, activity.dictId);
    }

    /**
     * Names submitted in this popup go to DictNameListener.
     */
    private static final GlossaryNameEditPopup createDictNamePopup(GlossaryActivity activity) {
        return new GlossaryNameEditPopup(activity, new DictNameListener(activity));
    }

    private final GlossaryNameEditPopup getDictNamePopup() {
        return (GlossaryNameEditPopup) this.dictNamePopup.getValue();
    }

    private static final GlossaryMorePopup createDictActionPopup(GlossaryActivity activity) {
        return new GlossaryMorePopup(activity);
    }

    private final GlossaryMorePopup getDictActionPopup() {
        return (GlossaryMorePopup) this.dictActionPopup.getValue();
    }

    private static final ImageButton createMenuButton(GlossaryActivity activity) {
        return (ImageButton) activity.findViewById(R.id.glossary_menu_bt);
    }

    private final ImageButton getMenuButton() {
        return (ImageButton) this.menuButton.getValue();
    }

    private static final ImageButton createNameButton(GlossaryActivity activity) {
        return (ImageButton) activity.findViewById(R.id.glossary_name_bt);
    }

    private final ImageButton getNameButton() {
        return (ImageButton) this.nameButton.getValue();
    }

    private static final RecyclerView createRecyclerView(GlossaryActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.glossary_recycler);
    }

    /**
     * The toolbar back button takes the same result path as the system back key.
     */
    private static final void onBackClick(GlossaryActivity activity, View view) {
        Tracker.onClick(view);
        activity.finishWithResult();
    }

    private static final void onNameClick(GlossaryActivity activity, View view) {
        Tracker.onClick(view);
        activity.getDictNamePopup().showForEdit(activity.dictName, activity.dictId, activity.transType);
    }

    private static final void onMenuClick(GlossaryActivity activity, View view) {
        Tracker.onClick(view);
        // requireNonNull throws if the intent carried no dict_name or dict_id, because onCreate
        // stores the extras as they are.
        activity.getDictActionPopup().showAt(activity.getMenuButton(), Objects.requireNonNull(activity.dictName), Objects.requireNonNull(activity.dictId));
    }

    private static final void onSearchClick(GlossaryActivity activity, View view) {
        Tracker.onClick(view);
        final Intent intent = new Intent(activity, GlossarySearchActivity.class);
        intent.putExtra("dict_name", activity.dictName);
        intent.putExtra("dict_id", activity.dictId);
        // Request code 300. onActivityResult ignores request codes, so a RESULT_OK from this or
        // any other child screen triggers a full reload.
        activity.startActivityForResult(intent, 300);
        DataTrackingUtil.trackSimpleEvent("click_add_person_glossary_btn");
    }

    private static final void onAddItemClick(GlossaryActivity activity, View view) {
        Tracker.onClick(view);
        final Intent intent = new Intent(activity, AddGlossaryEntryActivity.class);
        intent.putExtra("dict_name", activity.dictName);
        intent.putExtra("trans_type", activity.transType);
        // Request code 100, for adding a single entry.
        activity.startActivityForResult(intent, 100);
    }

    private static final void onAddFileClick(GlossaryActivity activity, View view) {
        Tracker.onClick(view);
        final Intent intent = new Intent(activity, AddGlossaryActivity.class);
        intent.putExtra("type", "file");
        intent.putExtra("dict_name", activity.dictName);
        intent.putExtra("dict_id", activity.dictId);
        // The transition is overridden right after startActivityForResult so the import screen
        // slides in from the bottom.
        activity.startActivityForResult(intent, 400);
        activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fake_anim);
        DataTrackingUtil.trackSimpleEvent("click_import_entry_btn");
    }

    /**
     * Fetches the next page of 10 entries for the current dictionary and appends it to entries. It
     * is called on create, after a child screen returns RESULT_OK, and from the scroll listener.
     */
    private final void loadWords() {
        final JSONObject json = new JSONObject();
        try {
            json.put("user_id", UserManager.getInstance().getUserId());
            json.put("os_type", "android");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // dictName is percent-encoded for the query. With page = 2 the query ends in
        // count=10&start=20.
        String url = UrlManager.Companion.getInstance().getOwnUserDictUrl() + "word_list?dict_name=" + Uri.encode(dictName) + "&count=10&start=" + (page * 10);
        // Set before the request starts, so any scroll stop during the request sees a load already
        // pending.
        loading = true;
        ApiClient3.postDefault(url, json, new ApiClient3.ResultCallback() {
            @Override
            public void onFailure() {
                // Both failure paths clear loading first, so a later scroll stop can retry the
                // same page, since page was not advanced.
                loading = false;
                ToastUtils.showNetError(GlossaryActivity.this);
                updateEmptyState();
            }

            @Override
            public void onError(String e) {
                loading = false;
                ToastUtils.showNetError(GlossaryActivity.this);
                updateEmptyState();
            }

            @Override
            public void onSuccess(JSONObject resultJson) {
                loading = false;
                try {
                    Gson gson = new Gson();
                    Type type = new GlossaryEntryListType().getType();
                    // "words" holds a JSON array as a string. If it is missing or malformed, the
                    // exception skips the append and the page increment, so the same page is asked
                    // for again.
                    List list = (List) gson.fromJson(resultJson.getString("words"), type);
                    entries.addAll(list);
                    // page advances only after the new items have been appended, which keeps the
                    // next offset in line with the rows shown.
                    page = page + 1;
                    getAdapter().notifyDataSetChanged();
                    // Read after notifying, so a missing "word_count" keeps the earlier total
                    // while the appended rows stay.
                    wordCount = resultJson.getInt("word_count");
                } catch(Exception e) {

                }
                // Runs whether or not parsing succeeded.
                updateEmptyState();
            }

        });
    }

    private static final DrawableTextView createNoDataView(GlossaryActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.no_data);
    }

    private static final TextView createOriginalLanguageTitle(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.o_language_title);
    }

    private static final EditText createOriginalEditText(GlossaryActivity activity) {
        return (EditText) activity.findViewById(R.id.original_edittext);
    }

    private static final TextView createPartOfSpeechTitle(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.part_of_speech_title);
    }

    private static final ConstraintLayout createRootLayout(GlossaryActivity activity) {
        return (ConstraintLayout) activity.findViewById(R.id.root_layout);
    }

    private static final TextView createTargetTitle(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.t_title);
    }

    private static final TextView createTargetLanguageTips(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.target_language_title_tips);
    }

    private static final CommonToolbar createTitleBar(GlossaryActivity activity) {
        return (CommonToolbar) activity.findViewById(R.id.title_bar);
    }

    private static final TextView createTitleTextView(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.title_textview);
    }

    private static final LinearLayout createTitleTextViewLayout(GlossaryActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.title_textview_layout);
    }

    private final ImageView getTitlebarSearch() {
        return (ImageView) this.titlebarSearch.getValue();
    }

    private static final ImageView createTitlebarSearch(GlossaryActivity activity) {
        return (ImageView) activity.findViewById(R.id.titlebar_search);
    }

    private static final EditText createTranslationEditText(GlossaryActivity activity) {
        return (EditText) activity.findViewById(R.id.translation_edittext);
    }

    /**
     * Only switches to the empty view. Showing the list again is done in onActivityResult before a
     * reload.
     */
    private final void updateEmptyState(){
        if (entries.size() < 1) {
            getRecyclerView().setVisibility(View.GONE);
            getNoDataView().setVisibility(View.VISIBLE);
            getAddFileTitle().setVisibility(View.VISIBLE);
        }
    }

    private static final GlossaryEntryAdapter createAdapter(GlossaryActivity activity) {
        // The adapter is built from entries, and its row buttons report to EntryActionListener.
        return new GlossaryEntryAdapter(activity, activity.entries, new EntryActionListener(activity));
    }

    final GlossaryEntryAdapter getAdapter() {
        return (GlossaryEntryAdapter)this.adapter.getValue();
    }

    private static final DrawableTextView createAddFileTitle(GlossaryActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.add_file_title);
    }

    private final DrawableTextView getAddFileTitle() {
        return (DrawableTextView) this.addFileTitle.getValue();
    }

    private static final TextView createAddItemButton(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.add_item);
    }

    private final TextView getAddItemButton() {
        return (TextView) this.addItemButton.getValue();
    }

    /**
     * Skips the result only when the name is unchanged and the count is either unknown or equal to
     * the loaded rows. For example, with wordCount 25 and 10 rows loaded, a result carrying number
     * 25 is returned. A delete shrinks entries without touching wordCount, so the two sizes then
     * differ and a result is returned as well.
     */
    private final void finishWithResult(){
        if (!dictChanged) {
            if (wordCount < 0 || wordCount == entries.size()) {
                finish();
                return;
            }
        }
        final Intent intent = new Intent();
        intent.putExtra("number", wordCount);
        intent.putExtra("position", position);
        intent.putExtra("name", dictName);
        intent.putExtra("dict_id", dictId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private static final ImageButton createBackButton(GlossaryActivity activity) {
        return (ImageButton) activity.findViewById(R.id.back_bt);
    }

    private final ImageButton getBackButton() {
        return (ImageButton) this.backButton.getValue();
    }

    private final void initView() {
        // When dictName equals this fixed value, the title comes from a string resource instead of
        // the raw name.
        if (TextUtils.equals(this.dictName, "default_all2all")) {
            getTitleTextView().setText(R.string.default_glossary);
        } else {
            getTitleTextView().setText(this.dictName);
        }
        getBackButton().setOnClickListener(view -> onBackClick(this, view));
        getNameButton().setOnClickListener(view -> onNameClick(this, view));
        getMenuButton().setOnClickListener(view -> onMenuClick(this, view));
        getTitlebarSearch().setOnClickListener(view -> onSearchClick(this, view));
        // The anonymous scroll listener below reads the layout manager through this holder. Only a
        // LinearLayoutManager is ever stored, so the casts inside the listener hold.
        final var holder = new Object() {
            RecyclerView.LayoutManager layoutManager;
        };
        holder.layoutManager = new LinearLayoutManager(this);
        getRecyclerView().setLayoutManager((RecyclerView.LayoutManager)holder.layoutManager);
        getRecyclerView().setAdapter(getAdapter());
        // Loads the next page once scrolling stops near the end of the list
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With 10 items and the last visible at index 8, 8 + 2 >= 10 loads the next page. With no items the position is -1 and -1 + 2 >= 0
                // also triggers a load. A stop loads only when no load is pending and more words remain.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisiblePosition + 2 >= ((LinearLayoutManager) holder.layoutManager).getItemCount())
                        && !loading && (wordCount < 0 || page * 10 < wordCount)) {
                    loadWords();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findLastVisibleItemPosition gives -1 when no row is visible, and the idle check
                // uses that value as it is.
                lastVisiblePosition = ((LinearLayoutManager) holder.layoutManager).findLastVisibleItemPosition();
            }
        });

        getAddItemButton().setOnClickListener(view -> onAddItemClick(this, view));

        getAddFileTitle().setOnClickListener(view -> onAddFileClick(this, view));
    }

    private static final DeleteEntryPopupWindow createDeletePopup(GlossaryActivity activity) {
        // Confirming in this popup passes the index to DeleteWordListener.
        return new DeleteEntryPopupWindow(activity, new DeleteWordListener(activity));
    }

    final DeleteEntryPopupWindow getDeletePopup() {
        return (DeleteEntryPopupWindow) this.deletePopup.getValue();
    }

    private static final Group createDictNameGroup(GlossaryActivity activity) {
        return (Group) activity.findViewById(R.id.dict_name_group);
    }

    private static final DrawableTextView createDictNameTv(GlossaryActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.dict_name_tv);
    }

    private static final TextView createDictNameTvTips(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.dict_name_tv_tips);
    }

    private static final TextView createDictNameTvTitle(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.dict_name_tv_title);
    }

    private static final DrawableTextView createEntryCase(GlossaryActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.entry_case);
    }

    private static final DrawableTextView createEntryPartOfSpeech(GlossaryActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.entry_part_of_speech);
    }

    private static final TextView createEntrySubmitButton(GlossaryActivity activity) {
        return (TextView) activity.findViewById(R.id.entry_submit_bt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child screen returning RESULT_OK rebuilds the list from scratch and shows the list
        // view again, since updateEmptyState only ever hides it.
        if (resultCode == Activity.RESULT_OK) {
            try {
                getRecyclerView().setVisibility(View.VISIBLE);
                getNoDataView().setVisibility(View.GONE);
                getAddFileTitle().setVisibility(View.GONE);
                // page and entries are reset before loadWords, so it asks for start=0 and does not
                // append onto the old rows.
                page = 0;
                entries.clear();
                // Notifying after the clear keeps the adapter in step with the now-empty list
                // before new rows arrive.
                getAdapter().notifyDataSetChanged();
                loadWords();
            } catch(Exception e){

            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key uses the same result logic as the toolbar back button.
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must come before initView, because every lazy view getter depends on this layout
            // being set.
            setContentView(R.layout.activity_glossary);
            StatusBarUtil.setDefaultNavigationBar(this);
            this.dictName = getIntent().getStringExtra("dict_name");
            this.dictId = getIntent().getStringExtra("dict_id");
            this.transType = getIntent().getStringExtra("trans_type");
            // The caller's row index defaults to 0 when the extra is missing.
            this.position = getIntent().getIntExtra("position", 0);
            initView();
            loadWords();
        }
        catch (Exception e){
            // Any exception during setup, such as a missing view, closes the screen at once.
            finish();
        }
    }
}
