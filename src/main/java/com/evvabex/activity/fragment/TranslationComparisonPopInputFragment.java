/*
 * Shows an input box with the two language names and a confirm button, and passes trimmed,
 * non-empty input to the comparison view model's submitText. The view model must be supplied
 * through setViewModel before the view is created, because the language labels, the source-text
 * observer and submission all read it then. Without a view model, the labels fall back to
 * LanguageManager and nothing is submitted. Typing switches the button between its unsend and send
 * images, and text pushed from the view model's source-text LiveData is copied into the box, which
 * fires the same watcher. The keyboard opens 200 ms after focus is requested and is hidden on
 * confirm and when the view is destroyed.
 */
package com.evvabex.activity.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import app.translate.TranslationComparisonViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import kotlin.text.StringsKt;

public final class TranslationComparisonPopInputFragment extends Fragment {
    public static final Companion Companion = new Companion();

    private ConstraintLayout rootLayout;
    private EditText editText;
    private LinearLayout bottomBar;
    private TextView langText1;
    private TextView langText2;
    private ImageView confirmBtn;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    
    /**
     * Stays null unless setViewModel is called, and every view-model step below is skipped while
     * it is null.
     */
    private TranslationComparisonViewModel viewModel;
    
    /**
     * Must be called before onViewCreated, since initViews and observeViewModel read this field
     * only once, at that point; setting it later leaves the labels and the observer unwired.
     */
    public final void setViewModel(TranslationComparisonViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_translation_comparison_pop_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up first because setupListeners and observeViewModel attach to them.
        // The text watcher is attached before the observer, so text delivered from the view model
        // also updates the button image.
        super.onViewCreated(view, savedInstanceState);
        
        // 初始化视图
        initViews(view);
        
        // 设置监听器
        setupListeners();
        
        // 观察ViewModel
        observeViewModel();
    }
    
    private void initViews(View view) {
        rootLayout = view.findViewById(R.id.root_layout);
        editText = view.findViewById(R.id.edit_text);
        confirmBtn = view.findViewById(R.id.confirm_btn);
        bottomBar = view.findViewById(R.id.bottom_bar);
        langText1 = view.findViewById(R.id.lang_text1);
        langText2 = view.findViewById(R.id.lang_text2);
        
        // 初始状态设置为不可发送
        if (confirmBtn != null) {
            // The box starts empty and the watcher only runs on a change, so the disabled image
            // has to be set here.
            confirmBtn.setImageResource(R.drawable.icon_comparison_unsend_but);
        }
        
        // 更新语言显示
        updateLanguageNames();
    }
    
    private void observeViewModel() {
        // Returns without observing anything, so text in the view model never reaches the box in
        // this case.
        if (viewModel == null) return;
        
        // 观察输入文本变化
        LiveData<String> sourceTextLiveData = viewModel.getSourceTextLiveData();
        if (sourceTextLiveData != null) {
            sourceTextLiveData.observe(getViewLifecycleOwner(), text -> {
                // Null or empty values are ignored, so clearing the source text in the view model
                // never clears the box.
                if (text != null && !text.isEmpty()) {
                    // 内容不同时才更新输入框
                    if (editText != null) {
                        String currentText = editText.getText() != null ? editText.getText().toString() : "";
                        // Example: if the box holds "hello" and "hello" is emitted, setText is
                        // skipped, so the cursor stays put and the watcher does not run again; if
                        // "hi" is emitted, the text is replaced and the cursor moves to index 2.
                        if (currentText.isEmpty() || !currentText.equals(text)) {
                            editText.setText(text);
                            editText.setSelection(text.length());
                        }
                    }
                }
            });
        }
    }

    private void setupListeners() {
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimmed before the check, so input of only spaces counts as empty and keeps
                    // the unsend image.
                    String text = s != null ? StringsKt.trim(s.toString()).toString() : null;
                    if (TextUtils.isEmpty(text)) {
                        // 无输入时设置为不可发送状态
                        if (confirmBtn != null) {
                            confirmBtn.setImageResource(R.drawable.icon_comparison_unsend_but);
                        }
                    } else {
                        // 有输入时设置为可发送状态
                        if (confirmBtn != null) {
                            confirmBtn.setImageResource(R.drawable.icon_comparison_send_but);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                // Uses the same trim rule as the watcher, so whitespace-only input does nothing;
                // the keyboard is hidden only when text is about to be submitted.
                String text = editText != null && editText.getText() != null ? StringsKt.trim(editText.getText().toString()).toString() : null;
                if (!TextUtils.isEmpty(text)) {
                    // 隐藏键盘
                    com.evvabex.activity.utils.KeyboardUtils2.hideKeyboard(editText);
                    
                    // 通过ViewModel提交文本
                    if (viewModel != null) {
                        viewModel.submitText(text);
                    }
                }
            });
        }

        // 自动聚焦并延迟弹出键盘
        if (editText != null) {
            editText.requestFocus();
            // Runs on the view's message queue 200 ms after focus is requested, not in the same
            // pass.
            editText.postDelayed(() -> {
                com.evvabex.activity.utils.KeyboardUtils2.showKeyboard(editText);
            }, 200);
        }
    }

    private void updateLanguageNames() {
        // Each label uses the view model's name when the view model and that name are non-null,
        // and otherwise falls back to LanguageManager's first or second language mode.
        String sourceLang = viewModel != null ? viewModel.getSourceLanguageName() : null;
        if (sourceLang != null && langText1 != null) {
            langText1.setText(sourceLang);
        } else if (langText1 != null) {
            // ViewModel未提供语言时，使用LanguageManager中的语言作为后备
            String defaultLang1 = com.evvabex.activity.utils.LanguageManager.Companion
                .getInstance().getLanguageMode1().getLanguage_name();
            langText1.setText(defaultLang1);
        }
        
        String targetLang = viewModel != null ? viewModel.getTargetLanguageName() : null;
        if (targetLang != null && langText2 != null) {
            langText2.setText(targetLang);
        } else if (langText2 != null) {
            // ViewModel未提供语言时，使用LanguageManager中的语言作为后备
            String defaultLang2 = com.evvabex.activity.utils.LanguageManager.Companion
                .getInstance().getLanguageMode2().getLanguage_name();
            langText2.setText(defaultLang2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 隐藏键盘
        com.evvabex.activity.utils.KeyboardUtils2.hideKeyboard(editText);
        // 移除布局监听器
        if (layoutListener != null && rootLayout != null) {
            ViewTreeObserver vto = rootLayout.getViewTreeObserver();
            if (vto != null) {
                vto.removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }
    
    @Override
    public void onResume() {
        // In each lifecycle hook below, Tracker is notified before the super call.
        Tracker.onResume(this);
        super.onResume();
    }
    
    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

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

    public static final class Companion {
        private Companion() {}
        /**
         * Creates the fragment without arguments, so the caller still has to call setViewModel
         * before the view is created.
         */
        public final TranslationComparisonPopInputFragment newInstance() {
            return new TranslationComparisonPopInputFragment();
        }
    }
}
