/*
 * Runs the translation input screen: an edit box, a send button, the two language names, a model
 * icon and a loading overlay, all driven by a TranslateViewModel supplied through setViewModel. On
 * view creation it wires the views, observes the view model's model and progress LiveData, passes
 * the session's selected AI model to the view model and sets progress to INPUT. Pressing send
 * hides the keyboard, passes the text to setError, then calls translateText with the last input
 * and the current model. The progress observer shows the loading overlay during PROGRESS; on
 * FINISH it hides the overlay and sets the view model's page state to COMPARISON.
 */
package com.evvabex.activity.fragment;

import android.graphics.Rect;
import android.net.Uri;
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

import app.translate.TranslateViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.view.DrawableTextView;
import androidx.cardview.widget.CardView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import kotlin.NoWhenBranchMatchedException;

public final class TranslationInputFragment extends Fragment {
    public static final Companion Companion = new Companion();

    private EditText editText;
      private TextView langText1;
    private TextView langText2;
    private CardView bottomBar;
    private ConstraintLayout rootWindowLayout;
    private SimpleDraweeView modelIcon;
    private ImageView sendBtn;
    private LinearLayout loadingLayout;
    private SimpleDraweeView loadingImage;
    private DrawableTextView glossaryIcon;
    private DrawableTextView styleIcon;
    private LinearLayout langContainer;
    private LinearLayout setContainer;
    
    /**
     * Stays null unless setViewModel is called, in which case the observers, the session hand-off
     * and sending are all skipped.
     */
    private TranslateViewModel viewModel;
    
    /**
     * Must be called before onViewCreated, which reads the field once to register observers and
     * set the initial progress.
     */
    public final void setViewModel(TranslateViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_translation_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The observers are registered before setProgress(INPUT), so the progress observer
        // receives INPUT once the view lifecycle is active and the overlay starts hidden.
        super.onViewCreated(view, savedInstanceState);
        
        // 初始化视图
        initViews(view);
          // 观察ViewModel
        observeViewModel();
        
        // 将会话中已有的数据交给ViewModel
        if (AppSession.Companion.getInstance().getSelectedAiModel() != null) {
            // The session model is forwarded only when both it and the view model are non-null;
            // the session getter is called twice.
            if (viewModel != null) {
                viewModel.setSelectedModel(AppSession.Companion.getInstance().getSelectedAiModel());
            }
        }
        if (viewModel != null) {
            viewModel.setProgress(TranslateViewModel.TranslationProgress.INPUT);
        }
    }
    
    private void initViews(View view) {
        bottomBar = view.findViewById(R.id.bottom_bar);
        rootWindowLayout = view.findViewById(R.id.root_window_layout);
        editText = view.findViewById(R.id.edit_text);
        sendBtn = view.findViewById(R.id.send_but);
        langText1 = view.findViewById(R.id.lang_text1);
        langText2 = view.findViewById(R.id.lang_text2);
        
        // 设置语言显示 - 从LanguageManager获取当前选择的语言
        if (langText1 != null) {
            // Both language names are read from LanguageManager only here, and nothing in this
            // class refreshes them afterwards.
            langText1.setText(com.evvabex.activity.utils.LanguageManager.Companion.getInstance().getLanguageMode1().getLanguage_name());
        }
        if (langText2 != null) {
            langText2.setText(com.evvabex.activity.utils.LanguageManager.Companion.getInstance().getLanguageMode2().getLanguage_name());
        }
          modelIcon = view.findViewById(R.id.ic_model);
        loadingLayout = view.findViewById(R.id.loading_layout);
        loadingImage = view.findViewById(R.id.loading_image);
        glossaryIcon = view.findViewById(R.id.ic_glossary);
        styleIcon = view.findViewById(R.id.ic_style);
        
        // 设置左侧图标
        if (glossaryIcon != null) {
            glossaryIcon.setLeftDrawable(R.drawable.icon_setting_limit_glossary);
        }
        if (styleIcon != null) {
            styleIcon.setLeftDrawable(R.drawable.icon_setting_limit_style);
        }
        
        langContainer = view.findViewById(R.id.lang_container);
        setContainer = view.findViewById(R.id.set_container);
        
        // 初始设置为禁用状态（半透明）
        if (langContainer != null) {
            // Only opacity is changed, to 40%; this class never restores it and does not disable
            // the containers' clicks.
            langContainer.setAlpha(0.4f);
        }
        if (setContainer != null) {
            setContainer.setAlpha(0.4f);
        }
          // 设置输入监听
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The text is trimmed, so whitespace-only input shows the disabled image. Both
                    // branches make the button visible, so typing shows it again after a focus
                    // loss hid it.
                    String text = s.toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        if (sendBtn != null) {
                            sendBtn.setVisibility(View.VISIBLE);
                        }
                        if (sendBtn != null) {
                            sendBtn.setImageResource(R.drawable.icon_send_but); // 不可发送图标
                        }
                    } else {
                        if (sendBtn != null) {
                            sendBtn.setVisibility(View.VISIBLE);
                        }
                        if (sendBtn != null) {
                            sendBtn.setImageResource(R.drawable.icon_send_but_enable);  // 可发送图标
                        }
                    }
                }
                
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (editText != null) {
            editText.setHint(getResources().getString(R.string.dialogue_input_hint));
        }
        
        // 设置焦点监听器
        if (editText != null) {
            // On focus the button appears and its image follows the untrimmed length, so text of
            // only spaces shows the enabled image here until the next edit. On focus loss the
            // button is removed from layout.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                Tracker.onFocusChange(v, hasFocus);
                if (hasFocus) {
                    if (sendBtn != null) {
                        sendBtn.setVisibility(View.VISIBLE);
                    }
                    // 当获得焦点时，如果有内容，显示可发送图标；否则显示不可发送图标
                    int length = editText != null && editText.getText() != null ? editText.getText().length() : 0;
                    if (length == 0) {
                        if (sendBtn != null) {
                            sendBtn.setImageResource(R.drawable.icon_send_but); // 不可发送图标
                        }
                    } else {
                        if (sendBtn != null) {
                            sendBtn.setImageResource(R.drawable.icon_send_but_enable); // 可发送图标
                        }
                    }
                } else {
                    if (sendBtn != null) {
                        sendBtn.setVisibility(View.GONE);
                    }
                }
            });
        }
          // 设置发送按钮点击
        if (sendBtn != null) {
            // The click does not check the text; the disabled image only changes how the button
            // looks, and a click still sends whatever is in the box.
            sendBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                DataTrackingUtil.trackSimpleEvent("model_compare_from_input_text");
                // 隐藏键盘
                com.evvabex.activity.utils.KeyboardUtils2.hideKeyboard(editText);
                
                // 触发翻译
                if (viewModel != null) {
                    // String.valueOf converts the Editable to its text; setError and translateText
                    // both receive it untrimmed.
                    viewModel.setError(String.valueOf(editText != null ? editText.getText() : null));
                }
                if (viewModel != null) {
                    String input = String.valueOf(editText != null ? editText.getText() : null);
                    String lastInput = viewModel.getLastInput();
                    LiveData<AiModel> modelData = viewModel.getModel();
                    // Null when the model LiveData has not been given a value yet, and it is
                    // passed to translateText as is.
                    AiModel model = modelData != null ? modelData.getValue() : null;
                    viewModel.translateText(input, lastInput, model);
                }
            });
        }

        
        // 设置加载图片
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.prompt_translate_loading))
                .build();
        // The loading animation is addressed as a res URI whose path is the numeric drawable id,
        // and Fresco starts playing it as soon as it is drawn.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build();
        if (loadingImage != null) {
            loadingImage.setController(controller);
        }
        
        // 截获加载层的点击事件
        if (loadingLayout != null) {
            // Having a click listener makes the overlay consume taps, so views beneath it do not
            // react while it is shown; the handler only reports the click to Tracker.
            loadingLayout.setOnClickListener(v -> {
                Tracker.onClick(v);
            });
        }
        
        // 监听键盘变化调整BottomBar位置
        if (rootWindowLayout != null) {
            ViewTreeObserver observer = rootWindowLayout.getViewTreeObserver();
            if (observer != null) {
                // Keyboard height is estimated as the root height minus the bottom of the visible
                // frame. For example, a 2000 px root with a visible bottom of 1200 gives 800,
                // which is above 300 (15%), so it counts as open. Both branches set translationY
                // to 0, so the bar stays at its laid-out position either way.
                observer.addOnGlobalLayoutListener(() -> {
                    Rect r = new Rect();
                    if (rootWindowLayout != null) {
                        rootWindowLayout.getWindowVisibleDisplayFrame(r);
                    }
                    int screenHeight = rootWindowLayout != null ? rootWindowLayout.getHeight() : 1000;
                    int keypadHeight = screenHeight - r.bottom;
                    if (keypadHeight > screenHeight * 0.15) { // 键盘弹出
                        // 键盘弹出时，BottomBar保持原位
                        if (bottomBar != null) {
                            bottomBar.setTranslationY(0);
                        }
                    } else {
                        // 键盘收起时，恢复BottomBar位置
                        if (bottomBar != null) {
                            bottomBar.setTranslationY(0);
                        }
                    }
                });
            }
        }
    }
    
    private void observeViewModel() {
        if (viewModel != null) {
            LiveData<AiModel> modelData = viewModel.getModel();
            if (modelData != null) {
                // Null models are ignored, so the previous icon stays until a non-null model
                // arrives.
                modelData.observe(getViewLifecycleOwner(), model -> {
                            if (model != null) {
                                SimpleDraweeView modelIcon = this.modelIcon;
                                if (modelIcon != null) {
                                    modelIcon.setImageURI(model.getModelIcon());
                                }
                            }
                        }
                );
            }
        }
                    
        if (viewModel != null) {
            LiveData<TranslateViewModel.TranslationProgress> progressData = viewModel.getProgress();
            if (progressData != null) {
                // A null progress value throws, so the observed LiveData must never emit null.
                // PROGRESS shows the loading layer, ERROR hides it, and only FINISH moves the page
                // to COMPARISON.
                progressData.observe(getViewLifecycleOwner(), progress -> {
                    if (progress == null) {
                        throw new NoWhenBranchMatchedException();
                    }
                    
                    switch (progress) {
                        case PROGRESS:
                            if (loadingLayout != null) {
                                loadingLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Besides hiding the overlay, the fragment only sets the page state here
                        // and does not navigate by itself.
                        case FINISH:
                            if (loadingLayout != null) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                            // 翻译完成后切换到对比页面
                            if (viewModel != null) {
                                viewModel.setPageState(TranslateViewModel.PageState.COMPARISON);
                            }
                            break;
                        // ERROR and INPUT both just hide the overlay; this class shows no error
                        // message.
                        case ERROR:
                            if (loadingLayout != null) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                            break;
                        case INPUT:
                            if (loadingLayout != null) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                            break;
                        // Reached only by enum constants not handled above.
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        // In each lifecycle hook below, Tracker is notified before the super call.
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
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Creates the fragment without arguments, so setViewModel must be called before the view
         * is created.
         */
        public final TranslationInputFragment newInstance() {
            return new TranslationInputFragment();
        }
    }
}
