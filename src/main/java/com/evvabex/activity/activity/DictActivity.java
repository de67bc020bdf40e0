/*
 * Drives a dictionary lookup screen: a search field with two language-direction buttons sits above
 * one content area that switches between history, result and suggestion fragments. Typing filters
 * the history fragment and flips the direction between the Chinese-source and Chinese-target
 * variant of the chosen pair. The search key, a history item, or a direction button pressed while
 * a word is present puts the word into the field and shows a result. searchWord and langType hold
 * the current query for all of these paths. On the first resume with no word passed in, clipboard
 * text is offered as a one-tap lookup that queries first and then picks the result or fallback
 * view.
 */
package com.evvabex.activity.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.model.DictBean;
import com.evvabex.activity.utils.ClipboardUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtils;
import com.evvabex.activity.view.DrawableTextView;

import request.DictCallback;
import request.DictRequest;

import fragment.DictHistoryFragment;
import fragment.DictResultFragment;
import fragment.DictSuggestFragment;

import presenter.DictHistoryPresenter;
import presenter.DictResultPresenter;
import presenter.DictSuggestPresenter;

import com.bytedance.applog.tracker.Tracker;

/**
 * Receives history item taps through onClick(word, type), the listener hook declared by
 * DictHistoryFragment.
 */
public class DictActivity extends BaseActivity implements DictHistoryFragment.DictHistoryListener {
    /**
     * Intent extra keys and the four direction codes that langType takes; updateLangButtons
     * highlights the English button only for en2zh and zh2en and the Japanese button for any other
     * value.
     */
    public static String WORLD_KEY = "world";
    public static String REFERER = "referer";
    public static String SEARCH_HISTORY = "search_history";
    public static String ENZH = "en2zh";
    public static String ZHEN = "zh2en";
    public static String ZHJA = "zh2ja";
    public static String JAZH = "ja2zh";
    public static String TYPE_KEY = "type";

    private DictResultFragment resultFragment;
    private DictHistoryFragment historyFragment;
    private DictSuggestFragment suggestFragment;

    /**
     * Fragment now shown in id_content; null until the first switchFragment, which adds instead of
     * hiding.
     */
    private Fragment currentFragment;

    private RelativeLayout webInputLayout;
    private FrameLayout webInputEditLayout;
    private ImageView cleanButton;
    private TextView actionButton;
    private EditText inputEdit;
    /**
     * Current query text, kept in step with the field by the watcher and by setInputText, and read
     * by the direction buttons and the search key.
     */
    private String searchWord;
    /**
     * Clipboard suggestion views, looked up only when a clipboard entry is shown and set back to
     * null by hideClipHistory, so null means there is nothing to hide.
     */
    private TextView clipHistoryTitle;
    private DrawableTextView clipHistoryText;

    private String langType;
    private String referer;

    /**
     * Kept in a field so setInputText can detach and reattach the same instance.
     */
    private TextWatcher inputWatcher;

    private TextView toEnButton;
    private TextView toJpButton;

    private void initInputViews() {
        webInputLayout = findViewById(R.id.web_input_layout);
        webInputEditLayout = findViewById(R.id.web_input_edit_layout);
        inputEdit = findViewById(R.id.web_input_edit);
        cleanButton = findViewById(R.id.web_input_clean);
        actionButton = findViewById(R.id.web_input_action_button);
        toEnButton = findViewById(R.id.tv_to_en);
        toEnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // A Chinese query means Chinese to English, anything else English to Chinese; for
                // example "hello" picks en2zh.
                if (!TextUtils.isEmpty(searchWord) && KeyboardUtils2.isChinese(searchWord)) {
                    updateLangButtons(ZHEN);
                } else {
                    updateLangButtons(ENZH);
                }
                // With no query, the clean button's handler is reused to clear the field and show
                // the history filtered for the new direction.
                if (TextUtils.isEmpty(searchWord)) {
                    cleanButton.callOnClick();
                } else {
                    showCommonResult(searchWord, langType);
                }
            }
        });

        toJpButton = findViewById(R.id.tv_to_jp);
        toJpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Same choice for the Japanese pair: zh2ja for a Chinese query, ja2zh otherwise.
                if (!TextUtils.isEmpty(searchWord) && KeyboardUtils2.isChinese(searchWord)) {
                    updateLangButtons(ZHJA);
                } else {
                    updateLangButtons(JAZH);
                }
                if (TextUtils.isEmpty(searchWord)) {
                    cleanButton.callOnClick();
                } else {
                    showCommonResult(searchWord, langType);
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                finish();
            }
        });
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                inputEdit.setText("");
                // searchWord is reset explicitly before the history is shown and filtered with the
                // empty query for the current direction.
                searchWord = "";
                switchFragment(historyFragment);
                historyFragment.filter(searchWord, langType);

            }
        });
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger on the field always returns to the history list; returning
                // false lets the EditText still handle the touch, so the cursor and keyboard work
                // as usual.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    switchFragment(historyFragment);
                    historyFragment.filter(searchWord, langType);
                }
                return false;
            }
        });
        inputWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.equals(searchWord)) return;
                searchWord = s.toString();
                // Only the source side flips: en2zh becomes zh2en and ja2zh becomes zh2ja when the
                // text is Chinese, and back otherwise, so the chosen English or Japanese pair
                // stays selected.
                if (KeyboardUtils2.isChinese(searchWord)) {
                    if (ENZH.equals(langType)) {
                        updateLangButtons(ZHEN);
                    } else if (JAZH.equals(langType)) {
                        updateLangButtons(ZHJA);
                    }
                } else {
                    if (ZHEN.equals(langType)) {
                        updateLangButtons(ENZH);
                    } else if (ZHJA.equals(langType)) {
                        updateLangButtons(JAZH);
                    }
                }

                // Any non-empty text also drops the clipboard suggestion for the rest of the
                // session.
                if (TextUtils.isEmpty(s)) {
                    cleanButton.setVisibility(View.GONE);
                } else {
                    cleanButton.setVisibility(View.VISIBLE);
                    hideClipHistory();
                }

                // History is filtered on every change, using the direction just updated above.
                historyFragment.filter(s.toString(), langType);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Filters only when the field was empty before this change.
                if (TextUtils.isEmpty(s)) {
                    historyFragment.filter(s.toString(), langType);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        inputEdit.addTextChangedListener(inputWatcher);
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed; the referer extra, "common" when absent,
                // chooses between a direct result and the history-count check in showQueryResult.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if ("common".equals(referer)) {
                        showCommonResult(searchWord, langType);
                    } else {
                        showQueryResult(searchWord, langType);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void hideClipHistory() {
        // The fields are nulled after hiding, so later calls skip the views entirely.
        if (clipHistoryTitle != null) {
            try {
                clipHistoryTitle.setVisibility(View.GONE);
                clipHistoryText.setVisibility(View.GONE);
                clipHistoryTitle = null;
                clipHistoryText = null;
            } catch (Exception ignored) {
            }
        }
    }

    private void showCommonResult(String searchWord, String langType) {
        setInputText(searchWord);
        resultFragment.showResult(searchWord, langType);
        switchFragment(resultFragment);
    }

    /**
     * The result fragment is switched in first and the already-fetched bean is handed over 200 ms
     * later on a main-thread Handler; commit only schedules the transaction, and the delayed call
     * runs after it.
     */
    private void showDelayedResult(String searchWord, String langType, DictBean dictBean) {
        setInputText(searchWord);
        switchFragment(resultFragment);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resultFragment.showResultWithBean(searchWord, langType, dictBean);
            }
        }, 200);
    }

    private void showQueryResult(String searchWord, String langType) {
        setInputText(searchWord);
        // With at least one history entry the result is shown directly; with none the suggestion
        // fragment gets the word instead.
        if (historyFragment.getHistoryCount() > 0) {
            resultFragment.showResult(searchWord, langType);
            switchFragment(resultFragment);
        } else {
            suggestFragment.showSuggestions(searchWord, langType);
            switchFragment(suggestFragment);
        }
    }

    /**
     * Hides the keyboard and puts the word in the field without going through the watcher.
     */
    private void setInputText(String searchWord) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(inputEdit.getApplicationWindowToken(), 0);
        }
        inputEdit.clearFocus();
        // Detaching the watcher stops this programmatic setText from refiltering history or
        // flipping the direction; the clean button is shown by hand because the watcher is what
        // normally shows it.
        inputEdit.removeTextChangedListener(inputWatcher);
        inputEdit.setText(searchWord);
        cleanButton.setVisibility(View.VISIBLE);
        inputEdit.addTextChangedListener(inputWatcher);
    }

    /**
     * Stores the new direction and restyles both buttons; the drawables are loaded from resources
     * on every call.
     */
    private void updateLangButtons(String type) {
        langType = type;
        Resources res = getBaseContext().getResources();
        Drawable selected = res.getDrawable(R.drawable.green_radius10_but);
        Drawable unSelected = res.getDrawable(R.drawable.gray_stroke_radius10_but);

        if (ZHEN.equals(type) || ENZH.equals(type)) {
            toEnButton.setTextColor(getResources().getColor(R.color.white));
            toJpButton.setTextColor(getResources().getColor(R.color.text_light_gray));
            toJpButton.setBackground(unSelected);
            toEnButton.setBackground(selected);
        } else {
            toJpButton.setTextColor(getResources().getColor(R.color.white));
            toEnButton.setTextColor(getResources().getColor(R.color.text_light_gray));
            toEnButton.setBackground(unSelected);
            toJpButton.setBackground(selected);
        }
    }

    /**
     * Keeps every added fragment in id_content and toggles visibility instead of replacing, so
     * each fragment keeps its state; switching to the current fragment does nothing.
     */
    private void switchFragment(Fragment to) {
        // If building or committing a transaction throws, the exception is ignored and
        // currentFragment keeps its old value.
        try {
            // The first call only adds, because there is nothing to hide yet.
            if (currentFragment == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.id_content, to).commit();
                currentFragment = to;
                return;
            }

            if (to != currentFragment) {
                if (!to.isAdded()) {    // 先判断是否被add过
                    getSupportFragmentManager().beginTransaction().hide(currentFragment).add(R.id.id_content, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
                } else {
                    getSupportFragmentManager().beginTransaction().hide(currentFragment).show(to).commit(); // 隐藏当前的fragment，显示下一个
                }
                currentFragment = to;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Starts this screen with a word and a direction; a null type falls back to en2zh, while a
     * null word is read as empty in onCreate.
     */
    public static void goDict(Context context, String world, String type) {
        Intent intent = new Intent(context, DictActivity.class);
        intent.putExtra(WORLD_KEY, world);
        if (type == null) {
            type = ENZH;
        }
        intent.putExtra(TYPE_KEY, type);
        Log.d("goDict", "world：" + world + "===type:" + type);
        context.startActivity(intent);
    }

    private void initView() {
        initInputViews();
        // Applies the starting direction from the intent to the buttons.
        updateLangButtons(langType);
    }

    /**
     * Makes the clipboard check in onResume run once per activity instance.
     */
    private boolean firstResume = true;

    /**
     * Called when a history item is chosen: the item's word and direction become the current query
     * and its result is shown; a non-empty word also drops the clipboard suggestion.
     */
    @Override
    public void onClick(String word, String type) {
        if (!TextUtils.isEmpty(word)) {
            hideClipHistory();
        }
        searchWord = word;
        langType = type;
        updateLangButtons(langType);
        showCommonResult(word, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dict);

        // Missing extras default to an empty word, en2zh and the "common" referer; goDict sets no
        // referer, so its launches take the default.
        if (getIntent().getStringExtra(WORLD_KEY) != null) {
            searchWord = getIntent().getStringExtra(WORLD_KEY);
        } else searchWord = "";
        if (getIntent().getStringExtra(TYPE_KEY) != null) {
            langType = getIntent().getStringExtra(TYPE_KEY);
        } else langType = ENZH;
        if (getIntent().getStringExtra(REFERER) != null) {
            referer = getIntent().getStringExtra(REFERER);
        } else referer = "common";
        StatusBarUtils.setup(this);
        // Listeners that use the fragments are attached here, before the fragments below are
        // created.
        initView();

        resultFragment = new DictResultFragment();
        historyFragment = new DictHistoryFragment();
        suggestFragment = new DictSuggestFragment();

        // A presenter is built with each fragment and this activity; no reference to it is kept
        // here.
        new DictResultPresenter(resultFragment, this);
        new DictHistoryPresenter(historyFragment, this);
        new DictSuggestPresenter(suggestFragment, this);

        // History is added first, so a passed-in word makes showCommonResult hide it and add the
        // result fragment.
        switchFragment(historyFragment);

        if (!searchWord.equals("")) {
            showCommonResult(searchWord, langType);
        } else {
            // With no word, the field takes focus so typing can start at once.
            inputEdit.setFocusable(true);
            inputEdit.setFocusableInTouchMode(true);
            inputEdit.requestFocus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume goes on, and a word passed in also skips the clipboard check.
        if (firstResume) {
            firstResume = false;
        } else return;
        if (!TextUtils.isEmpty(searchWord)) return;
        // The clipboard is read 500 ms later; text that is blank after trimming shows nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final String clipText = ClipboardUtils.getText(DictActivity.this);
                if (!TextUtils.isEmpty(clipText.trim())) {
                    clipHistoryTitle = findViewById(R.id.clip_history_title);
                    clipHistoryText = findViewById(R.id.clip_history_text);
                    clipHistoryText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.onClick(v);
                            searchWord = clipText;
                            // Same direction flip as the input watcher, applied to the clipboard
                            // text.
                            if (KeyboardUtils2.isChinese(searchWord)) {
                                if (ENZH.equals(langType)) {
                                    updateLangButtons(ZHEN);
                                } else if (JAZH.equals(langType)) {
                                    updateLangButtons(ZHJA);
                                }
                            } else {
                                if (ZHEN.equals(langType)) {
                                    updateLangButtons(ENZH);
                                } else if (ZHJA.equals(langType)) {
                                    updateLangButtons(JAZH);
                                }
                            }
                            hideClipHistory();
                            DictRequest dictRequest = new DictRequest();
                            // The word is looked up before a view is chosen: an error or a
                            // response with no entry goes to showQueryResult, and a response with
                            // an entry is passed to showDelayedResult.
                            dictRequest.request(searchWord, langType, new DictCallback<DictBean>() {
                                @Override
                                public void onError(String error) {
                                    showQueryResult(searchWord, langType);
                                }

                                @Override
                                public void onSuccess(DictBean data) {
                                    if (data.getDictionary().getEntry() == null) {
                                        showQueryResult(searchWord, langType);
                                    } else {
                                        showDelayedResult(searchWord, langType, data);
                                    }
                                }
                            });
                        }
                    });
                    clipHistoryText.setText(clipText);
                    clipHistoryTitle.setVisibility(View.VISIBLE);
                    clipHistoryText.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
    }
}
