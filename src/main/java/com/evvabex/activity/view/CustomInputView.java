/*
 * Builds a composite input bar for translation and style editing. It inflates one layout into
 * itself, caches each child view, and attaches click handlers that forward taps to two optional
 * listener interfaces. Buttons shared by both modes notify the style listener first and then the
 * translate listener, while mode-specific buttons notify only one of them. The constructor must
 * run initViews before setupListeners, because the handlers are attached to fields that initViews
 * fills. Public setters then let a host change text, icons, enabled state, visibility and the
 * focus border of the cached children at any time after construction.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.StringUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 自定义输入视图组件，包含输入框、工具栏和各种功能按钮
 */
public final class CustomInputView extends ConstraintLayout {

    /**
     * 输入模式枚举（公开，用于监听器回调）
     */
    public enum InputMode {
        AIMODEL,
        GLOSSARY,
        PRIVATE_TERM,
        STYLE,
        PUBLIC_STYLE
    }

    /**
     * 翻译输入监听器接口
     */
    public interface TranslateInputListener {
        void onLangClick();
        /**
         * mode tells which toolbar entry was tapped: AIMODEL from the model icon, GLOSSARY from
         * the glossary image, PRIVATE_TERM from the glossary text, STYLE from the style label.
         */
        void onTypeClick(InputMode mode);
        void onPhotoClick();
        void onVoiceClick();
        void onKeyboardClick();
        void onDialogVoiceTypeClick();
        void onVoiceTypeClick();
        void onSendClick();
    }

    /**
     * 样式编辑监听器接口
     */
    public interface StyleEditListener {
        void onLangClick();
        void onTypeClick(InputMode mode);
        /**
         * Called from styleBut only; onUpdateStyleClick comes from both updateStyle and
         * updateEditTranslateStyle, onResetStyleClick from all four reset buttons,
         * onCreateStyleClick from createStyle and saveEditTranslateNullStyle, onTmpUseStyleClick
         * from both temporary-use buttons, and onCancelStyleClick from both cancel buttons.
         */
        void onStyleButClick();
        void onTmpUseStyleClick();
        void onUpdateStyleClick();
        void onCancelStyleClick();
        void onResetStyleClick();
        void onCreateStyleClick();
    }

    /**
     * Records the last value given to setFocusBg or set_focusBg; setContainerBorder changes the
     * background without touching it, so it can disagree with what is drawn.
     */
    private boolean _focusBg = true;

    // 视图组件
    private ConstraintLayout container;
    private HorizontalScrollView topContainer;
    private LinearLayout translateSetContainer;
    private LinearLayout langContainer;
    private TextView langText1;
    private TextView langText2;
    private LinearLayout setContainer;
    private SimpleDraweeView icModel;
    private SimpleDraweeView icGlossaryIcon;
    private DrawableTextView icGlossary;
    private DrawableTextView icStyle;
    private LinearLayout updateStyleContainer;
    private DrawableTextView updateStyle;
    private DrawableTextView resetUpdateStyle;
    private LinearLayout createStyleContainer;
    private DrawableTextView createStyle;
    private DrawableTextView resetStyle;
    private DrawableTextView cancelStyle;
    private EditText editText;
    private ImageView styleBut;
    private LinearLayout inputLayout;
    private ImageView voiceBut;
    private ImageView photoBut;
    private ImageView sendBut;
    private LinearLayout voiceTypeLayout;
    private DrawableTextView voiceTypeBut;
    private DrawableTextView dialogVoiceTypeBut;
    private ImageView keyboardBut;
    private LinearLayout editTranslateStyleContainer;
    private DrawableTextView tmpUseEditTranslateStyle;
    private DrawableTextView updateEditTranslateStyle;
    private DrawableTextView resetEditTranslateStyle;
    private LinearLayout editTranslateNullStyleContainer;
    private DrawableTextView tmpUseEditTranslateNullStyle;
    private DrawableTextView saveEditTranslateNullStyle;
    private DrawableTextView resetEditTranslateNullStyle;
    private DrawableTextView cancelEditTranslateNullStyle;

    // 监听器
    private TranslateInputListener translateInputListener;
    /**
     * Either listener may be null; every handler checks before calling, so taps with no listener
     * set are ignored apart from the Tracker call.
     */
    private StyleEditListener onStyleEditListener;
    /**
     * Held separately because the EditText's own focus listener slot is used by the wrapper in
     * setupListeners.
     */
    private View.OnFocusChangeListener editTextFocusChangeListener;

    // 构造函数
    public CustomInputView(Context context, AttributeSet attrs) {
        // Passes 0 as defStyleAttr, so no default style attribute is applied beyond what attrs
        // supplies.
        this(context, attrs, 0);
    }

    public CustomInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initViews must come first: setupListeners dereferences the cached views and would throw
        // a NullPointerException on unassigned fields.
        initViews();
        setupListeners();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // attachToRoot is true, so the layout's views become children of this ConstraintLayout and
        // the findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_custom_input, this, true);

        // 初始化所有视图引用
        updateStyleContainer = findViewById(R.id.update_style_container);
        container = findViewById(R.id.container);
        topContainer = findViewById(R.id.top_container);
        translateSetContainer = findViewById(R.id.translate_set_container);
        langContainer = findViewById(R.id.lang_container);
        langText1 = findViewById(R.id.lang_text1);
        langText2 = findViewById(R.id.lang_text2);
        setContainer = findViewById(R.id.set_container);
        icModel = findViewById(R.id.ic_model);
        icGlossaryIcon = findViewById(R.id.ic_glossary_icon);
        icGlossary = findViewById(R.id.ic_glossary);
        icStyle = findViewById(R.id.ic_style);
        createStyleContainer = findViewById(R.id.create_style_container);
        createStyle = findViewById(R.id.create_style);
        resetStyle = findViewById(R.id.reset_style);
        cancelStyle = findViewById(R.id.cancel_style);
        editText = findViewById(R.id.edit_text);
        styleBut = findViewById(R.id.style_but);
        updateStyle = findViewById(R.id.update_style);
        resetUpdateStyle = findViewById(R.id.reset_update_style);
        inputLayout = findViewById(R.id.input_layout);
        voiceBut = findViewById(R.id.voice_but);
        photoBut = findViewById(R.id.photo_but);
        sendBut = findViewById(R.id.send_but);
        voiceTypeLayout = findViewById(R.id.voice_type_layout);
        voiceTypeBut = findViewById(R.id.voice_translate);
        dialogVoiceTypeBut = findViewById(R.id.dialogue_translate);
        keyboardBut = findViewById(R.id.keyboard_but);
        editTranslateStyleContainer = findViewById(R.id.edit_translate_style_container);
        editTranslateNullStyleContainer = findViewById(R.id.edit_translate_null_style_container);
        tmpUseEditTranslateStyle = findViewById(R.id.tmp_use_edit_translate_style);
        updateEditTranslateStyle = findViewById(R.id.update_edit_translate_style);
        resetEditTranslateStyle = findViewById(R.id.reset_edit_translate_style);
        tmpUseEditTranslateNullStyle = findViewById(R.id.tmp_use_edit_translate_null_style);
        saveEditTranslateNullStyle = findViewById(R.id.save_edit_translate_null_style);
        resetEditTranslateNullStyle = findViewById(R.id.reset_edit_translate_null_style);
        cancelEditTranslateNullStyle = findViewById(R.id.cancel_edit_translate_null_style);

        // Depends on container already being assigned above, since setFocusBg sets its background.
        setFocusBg(true);
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        // Notifies both listeners when both are set, style listener first, so a host registering
        // both receives two calls per tap.
        langContainer.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onLangClick();
            }
            if (translateInputListener != null) {
                translateInputListener.onLangClick();
            }
        });

        icModel.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onTypeClick(InputMode.AIMODEL);
            }
            if (translateInputListener != null) {
                translateInputListener.onTypeClick(InputMode.AIMODEL);
            }
        });

        // The glossary image and the glossary text report different modes (GLOSSARY versus
        // PRIVATE_TERM) even though setGlossary fills them together.
        icGlossaryIcon.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onTypeClick(InputMode.GLOSSARY);
            }
            if (translateInputListener != null) {
                translateInputListener.onTypeClick(InputMode.GLOSSARY);
            }
        });

        icGlossary.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onTypeClick(InputMode.PRIVATE_TERM);
            }
            if (translateInputListener != null) {
                translateInputListener.onTypeClick(InputMode.PRIVATE_TERM);
            }
        });

        icStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onTypeClick(InputMode.STYLE);
            }
            if (translateInputListener != null) {
                translateInputListener.onTypeClick(InputMode.STYLE);
            }
        });

        createStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onCreateStyleClick();
            }
        });

        resetStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onResetStyleClick();
            }
        });

        cancelStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onCancelStyleClick();
            }
        });

        styleBut.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onStyleButClick();
            }
        });

        updateStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onUpdateStyleClick();
            }
        });

        // Maps to the same callback as resetStyle, so the listener cannot tell from the call which
        // container's reset was tapped.
        resetUpdateStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onResetStyleClick();
            }
        });

        // Send, voice, photo and the voice-type buttons reach only the translate listener; a host
        // that sets only the style listener gets nothing from them.
        sendBut.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (translateInputListener != null) {
                translateInputListener.onSendClick();
            }
        });

        // Registering here takes the EditText's single focus listener slot; a caller who calls
        // setOnFocusChangeListener on getEditTextView() replaces this wrapper and stops both
        // Tracker reporting and the listener set through setEditTextFocusChangeListener.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            Tracker.onFocusChange(v, hasFocus);
            if (editTextFocusChangeListener != null) {
                editTextFocusChangeListener.onFocusChange(v, hasFocus);
            }
        });

        voiceBut.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (translateInputListener != null) {
                translateInputListener.onVoiceClick();
            }
        });

        photoBut.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (translateInputListener != null) {
                translateInputListener.onPhotoClick();
            }
        });

        voiceTypeBut.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (translateInputListener != null) {
                translateInputListener.onVoiceTypeClick();
            }
        });

        dialogVoiceTypeBut.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (translateInputListener != null) {
                translateInputListener.onDialogVoiceTypeClick();
            }
        });

        keyboardBut.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (translateInputListener != null) {
                translateInputListener.onKeyboardClick();
            }
        });

        tmpUseEditTranslateStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onTmpUseStyleClick();
            }
        });

        updateEditTranslateStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onUpdateStyleClick();
            }
        });

        resetEditTranslateStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onResetStyleClick();
            }
        });

        tmpUseEditTranslateNullStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onTmpUseStyleClick();
            }
        });

        // Saving from the empty-style container is reported as onCreateStyleClick, the same
        // callback as createStyle.
        saveEditTranslateNullStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onCreateStyleClick();
            }
        });

        resetEditTranslateNullStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onResetStyleClick();
            }
        });

        cancelEditTranslateNullStyle.setOnClickListener(v -> {
            Tracker.onClick(v);
            if (onStyleEditListener != null) {
                onStyleEditListener.onCancelStyleClick();
            }
        });
    }

    // ==================== 公共方法 ====================

    public void removeEditTextWatcher(TextWatcher watcher) {
        // Must receive the same instance given to setEditTextWatcher, otherwise nothing is
        // removed.
        editText.removeTextChangedListener(watcher);
    }

    /**
     * Applies up to three sources in order: a non-empty url loads into the image, a non-empty name
     * sets the text, and a non-null resID is applied last, so it replaces any url image. Example:
     * url "", name "Medical", resID null, isEllipsize true hides the image and shows "Medical...".
     * Fields left null or empty are not restored from earlier calls except where an else branch
     * resets them.
     */
    public void setGlossary(String url, String name, Integer resID, boolean isEllipsize) {
        if (url != null && url.length() > 0) {
            icGlossaryIcon.setImageURI(url);
            icGlossaryIcon.setVisibility(VISIBLE);
            icGlossary.setLeftDrawable(null);
        } else {
            icGlossaryIcon.setVisibility(GONE);
        }

        if (name != null && name.length() > 0) {
            // The "..." suffix is appended only when isEllipsize is true; the name itself is never
            // truncated here.
            icGlossary.setText(name + (isEllipsize ? "..." : ""));
            icGlossary.setLeftDrawable(null);
        } else {
            icGlossary.setText("");
        }

        // Re-shows the image even when the url branch hid it.
        if (resID != null) {
            icGlossaryIcon.setImageResource(resID);
            icGlossaryIcon.setVisibility(VISIBLE);
            icGlossary.setLeftDrawable(null);
        }
    }

    /**
     * 设置语言文本
     */
    public void setLangText(String text1, String text2) {
        langText1.setText(text1);
        langText2.setText(text2);
    }

    /**
     * The label text prefers name; only when name is null or empty is style used, shortened to the
     * value returned by StringUtils.firstGrapheme. Example: name null, style "Formal tone",
     * isUserStyle true; if firstGrapheme returns "F", the text becomes "F..."; with isUserStyle
     * false it is just "F".
     */
    public void setStyleText(Integer resID, String name, String style, boolean isUserStyle) {
        if (resID != null) {
            icStyle.setLeftDrawable(resID);
        } else {
            icStyle.setLeftDrawable(null);
        }

        if (name != null && name.length() > 0) {
            icStyle.setText(name);
        } else if (style != null && style.length() > 0) {
            String first = StringUtils.firstGrapheme(style);
            if (isUserStyle) {
                icStyle.setText(first + "...");
            } else {
                icStyle.setText(first);
            }
        } else {
            // Both name and style empty clears the label so stale text from an earlier call does
            // not remain.
            icStyle.setText("");
        }
    }

    /**
     * 获取编辑文本内容
     */
    public String getEditText() {
        return editText.getText().toString();
    }

    /**
     * 获取编辑文本视图
     */
    public EditText getEditTextView() {
        // Gives callers direct access to the field; see the focus listener rule in setupListeners
        // before attaching listeners to it.
        return editText;
    }

    public boolean get_focusBg() {
        return _focusBg;
    }

    /**
     * Stores the flag only; the background changes only through setFocusBg.
     */
    public void set_focusBg(boolean value) {
        _focusBg = value;
    }

    public void setCancelStyleEnabled(boolean enabled) {
        cancelStyle.setEnabled(enabled);
    }

    public void setCancelStyleText(String text) {
        cancelStyle.setText(text);
    }

    /**
     * Picks between two outline drawables, one of them also used by setFocusBg(false), but leaves
     * _focusBg unchanged.
     */
    public void setContainerBorder(boolean isGrey) {
        Drawable drawable;
        if (isGrey) {
            drawable = getResources().getDrawable(R.drawable.gray_bg_outline_r16);
        } else {
            drawable = getResources().getDrawable(R.drawable.green_bg_outline_r16);
        }
        container.setBackground(drawable);
    }

    public void setCreateStyleContainerVisibility(boolean visible) {
        createStyleContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCreateStyleEnabled(boolean enabled) {
        createStyle.setEnabled(enabled);
    }

    public void setCreateStyleText(String text) {
        createStyle.setText(text);
    }

    /**
     * 设置编辑文本内容
     */
    public void setEditText(String text) {
        // text must not be null, since its length is read on the next line; the selection is
        // placed at the end so the cursor follows the inserted text.
        editText.setText(text);
        editText.setSelection(text.length());
    }

    public void setEditTextEnabled(boolean enabled) {
        editText.setEnabled(enabled);
    }

    /**
     * focus controls only setFocusable; focusable-in-touch-mode is always set to true whatever is
     * passed.
     */
    public void setEditTextFocus(boolean focus) {
        editText.setFocusable(focus);
        editText.setFocusableInTouchMode(true);
    }

    /**
     * 设置编辑文本焦点变化监听器
     */
    public void setEditTextFocusChangeListener(View.OnFocusChangeListener listener) {
        // Can be replaced or set to null at any time; the wrapper reads this field on each focus
        // change.
        editTextFocusChangeListener = listener;
    }

    public void setEditTextHint(String hint) {
        editText.setHint(hint);
    }

    public void setEditTextInputType(int type) {
        editText.setInputType(type);
    }

    public void setEditTextMaxLines(int maxLines) {
        editText.setMaxLines(maxLines);
    }

    /**
     * Adds rather than replaces, so repeated calls stack watchers; each is called on every text
     * change until removed with removeEditTextWatcher.
     */
    public void setEditTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setEditTranslateNullStyleContainerVisibility(boolean visible) {
        editTranslateNullStyleContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setEditTranslateStyleContainerVisibility(boolean visible) {
        editTranslateStyleContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置焦点背景
     */
    public void setFocusBg(boolean isFocus) {
        // Updates the flag and the background together; true uses the green input outline, false
        // the gray outline.
        _focusBg = isFocus;
        if (isFocus) {
            Drawable drawable = getResources().getDrawable(R.drawable.input_green_bg_outline_r16);
            container.setBackground(drawable);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.gray_bg_outline_r16);
            container.setBackground(drawable);
        }
    }

    public void setInputLayoutVisibility(boolean visible) {
        inputLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A null icon leaves whatever image was shown before.
     */
    public void setModelIcon(String modelIcon) {
        if (modelIcon != null) {
            icModel.setImageURI(modelIcon);
        }
    }

    /**
     * 设置样式编辑监听器
     */
    public void setOnStyleEditListener(StyleEditListener listener) {
        this.onStyleEditListener = listener;
    }

    public void setResetStyleEnabled(boolean enabled) {
        resetStyle.setEnabled(enabled);
    }

    public void setResetStyleText(String text) {
        resetStyle.setText(text);
    }

    /**
     * position must lie between 0 and the current text length, or EditText throws
     * IndexOutOfBoundsException.
     */
    public void setSelection(int position) {
        editText.setSelection(position);
    }

    /**
     * null keeps the current icon.
     */
    public void setSendButIcon(Integer iconRes) {
        if (iconRes != null) {
            sendBut.setImageResource(iconRes);
        }
    }

    public void setSendButVisibility(boolean visible) {
        // GONE removes the button from layout rather than leaving an empty space, so neighbouring
        // views in inputLayout shift.
        sendBut.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setStyleButVisibility(boolean visible) {
        styleBut.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置翻译输入监听器
     */
    public void setTranslateInputListener(TranslateInputListener listener) {
        this.translateInputListener = listener;
    }

    public void setTranslateSetContainerVisibility(boolean visible) {
        translateSetContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setUpdateEditTranslateStyleText(String text) {
        updateEditTranslateStyle.setText(text);
    }

    public void setUpdateStyleContainerVisibility(boolean visible) {
        updateStyleContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setUpdateStyleText(String text) {
        updateStyle.setText(text);
    }

    /**
     * Hides or shows the voice-type row holding voiceTypeBut and dialogVoiceTypeBut as looked up
     * in initViews.
     */
    public void setVoiceTypeLayoutVisibility(boolean visible) {
        voiceTypeLayout.setVisibility(visible ? VISIBLE : GONE);
    }
}
