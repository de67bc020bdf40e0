/*
 * Wraps an EditText in an inflated layout with an optional "+code" country prefix, a phone-code
 * area, a clear button and a password eye toggle, each switched on or off once from XML attributes
 * in init. One internal TextWatcher sits on the EditText. It forwards every callback to at most
 * one external watcher and also drives the clear button. Focus changes swap the background of the
 * surrounding edit layout. Callers attach click listeners to the country-code and phone-code
 * areas, set the prefix text and read the typed text as a String.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.KeyboardUtils2;

public class CustomEditText extends LinearLayout {
    private EditText editText;
    private ImageView passwordToggleImage, clearButton;
    private TextView countryCodeText; // 显示国家代码的 TextView
    private LinearLayout countryCodeLayout;  // 显示国家代码
    public TextView phoneCodeText;  // 显示手机号码
    private LinearLayout phoneCodeLayout,editLayout;  // 显示手机号
    private String hint;
    private int inputType;
    /**
     * Only one external watcher is held. A later setTextWatcherListener call replaces the earlier
     * one, and null turns forwarding off.
     */
    private TextWatcher textWatcher;  // 用于保存传入的 TextWatcher
    private boolean showCountryCode = false;
    private boolean showClearButton = false; // 清除按钮
    private boolean showPasswordToggle = false; // 控制是否可切换密码展示
    /**
     * Flipped only by togglePasswordVisibility. It decides which eye icon and which input type are
     * applied on the next tap.
     */
    private boolean passwordVisible = false; // 密码是否可见
    private boolean showPhoneCode = false;
    /**
     * This is the only constructor, so the widget is built from layout XML or from code that has
     * an AttributeSet.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // 读取自定义属性
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);
        showCountryCode = ta.getBoolean(R.styleable.CustomEditText_showCountryCode, false); // 默认不显示区号
        showClearButton = ta.getBoolean(R.styleable.CustomEditText_showClearButton, false); // 默认不显示清除按钮
        showPhoneCode = ta.getBoolean(R.styleable.CustomEditText_showPhoneCode, false); // 默认不显示手机号
        showPasswordToggle = ta.getBoolean(R.styleable.CustomEditText_showPasswordToggle, false); // 默认不显示切换密码展示按钮
        // The raw int from textInputType goes straight to setInputType. When the attribute is
        // absent it falls back to TYPE_CLASS_TEXT.
        inputType = ta.getInt(R.styleable.CustomEditText_textInputType, InputType.TYPE_CLASS_TEXT); // 默认输入类型为文本
        // Null when editHint is not set, and setHint(null) then shows no hint.
        hint = ta.getString(R.styleable.CustomEditText_editHint); // 从 attrs.xml 中读取 hint
        // All values are read into fields before recycling, because the TypedArray must not be
        // touched after recycle.
        ta.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated views become children of this LinearLayout, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.custom_edit_text, this, true);
        // 获取视图组件引用
        editLayout = findViewById(R.id.edit_layout);
        editText = findViewById(R.id.editText);
        passwordToggleImage = findViewById(R.id.imageView);// 切换图标
        clearButton = findViewById(R.id.clearButton); // 清除按钮
        countryCodeText = findViewById(R.id.countryCodeTextView); // 获取显示国家代码的 TextView
        countryCodeLayout = findViewById(R.id.countryCodeLayout); // 获取显示国家代码的 LinearLayout 容器
        phoneCodeText = findViewById(R.id.phoneCodeTextView); // 获取显示手机号的 TextView
        phoneCodeLayout = findViewById(R.id.phoneCodeLayout); // 获取显示手机号码所在的 LinearLayout 容器

        // 设置输入类型
        editText.setInputType(inputType);
        // 设置 TextWatcher 监听器
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher != null) {
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, start, before, count);
                }

                // 同时，仍然处理清除按钮的逻辑
                if (showClearButton) {
                    // Because of the trim, text made only of spaces counts as empty: "  " hides
                    // the button and " a" shows it. When showClearButton is false the button keeps
                    // whatever visibility the layout gives it.
                    if (s.toString().trim().length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
            }
        });
        // 设置清除按钮点击事件
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Setting empty text fires the watcher again, so the external watcher sees the
                // clearing and onTextChanged hides the button.
                editText.setText(""); // 清空输入框
            }
        });
        // 设置切换密码可见性的按钮点击事件
        passwordToggleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                togglePasswordVisibility(); // 切换密码可见性
            }
        });

// 设置 EditText 的焦点变化监听器
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Tracker.onFocusChange(view, hasFocus);
                if (hasFocus) {  // 获取焦点
                    // The focused state gets the white outlined drawable and the unfocused state
                    // gets the grey one. Both go on editLayout, not on the EditText.
                    setEditTextBackground(getResources().getDrawable(R.drawable.white_bg_outline_r26));
                } else {  // 失去焦点
                    setEditTextBackground(getResources().getDrawable(R.drawable.gary_bg_r26));
                }
            }
        });
        // Only this attribute decides whether the country-code area shows. setCountryCodeText
        // still works while the area is hidden.
        if (!showCountryCode) {
            findViewById(R.id.countryCodeLayout).setVisibility(GONE); // 隐藏 countryCodeLayout
        } else {
            findViewById(R.id.countryCodeLayout).setVisibility(VISIBLE); // 显示 countryCodeLayout
        }
        // 设置显示手机号
        if (showPhoneCode) {
            phoneCodeLayout.setVisibility(VISIBLE);
        } else {
            phoneCodeLayout.setVisibility(GONE);
        }

        // 密码显示开关
        if (!showPasswordToggle) {
            findViewById(R.id.imageView).setVisibility(GONE);
            editText.setInputType(inputType);
        } else {
            passwordVisible = false;  // 默认密码不可见
            findViewById(R.id.imageView).setVisibility(VISIBLE);
            // The password variation is OR-ed into the configured type. With the default
            // TYPE_CLASS_TEXT (1) and TYPE_TEXT_VARIATION_PASSWORD (128) the result is 129, which
            // masks the text.
            editText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordToggleImage.setImageResource(R.drawable.ic_eye_close);
        }
        // 设置输入框提示文本
        editText.setHint(hint);  // 设置提示文本
    }

    // 切换密码可见性
    private void togglePasswordVisibility() {
        // Each tap flips the flag and then applies it. The first tap after init shows the text,
        // because init leaves passwordVisible false.
        passwordVisible = !passwordVisible; // 切换密码可见性
        if (passwordVisible) {
            // 显示密码
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordToggleImage.setImageResource(R.drawable.ic_eye);  // 切换为显示图标
        } else {
            // 隐藏密码
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordToggleImage.setImageResource(R.drawable.ic_eye_close);  // 切换为隐藏图标
        }
    }

    private void setEditTextBackground(Drawable drawable) {
        // editLayout is the container around the EditText, so the rounded drawable frames the
        // whole row.
        editLayout.setBackground(drawable);  // 更新 EditText 的背景
    }

    public void hideKeyboard() {
        // Delegates to KeyboardUtils2 with the inner EditText as the view that holds the keyboard.
        if (editText != null){
            KeyboardUtils2.hideKeyboard(editText);
        }
    }

    // 获取 EditText 内容
    public String getEditText() {
        // Returns the text exactly as typed, without trimming. It is "" when the field is empty.
        return editText.getText().toString();
    }
    // 获取 TextView 对象
    public TextView getPhoneCodeText() {
        return phoneCodeText;
    }
    // 启用或禁用 LinearLayout 的点击
    public void setPhoneCodeEnabled(boolean enabled) {
        // Changes only the enabled state of the container. phoneCodeText and its listener are left
        // as they are.
        phoneCodeLayout.setEnabled(enabled);
    }

    // 设置国家代码点击事件监听
    public void setCountryCodeClickListener(OnClickListener listener) {
        countryCodeLayout.setOnClickListener(listener);  // 设置点击事件
    }

    // 设置国家代码（TextView）
    public void setCountryCodeText(String code) {
        // Prepends the plus sign, so "1" shows as "+1". Java string concatenation turns null into
        // "+null".
        countryCodeText.setText("+" + code); // 设置国家代码文本
    }

    // 设置手机号码点击事件监听
    public void setPhoneCodeClickListener(OnClickListener listener) {
        phoneCodeLayout.setOnClickListener(listener);  // 设置点击事件
    }

    // 设置 TextWatcher
    public void setTextWatcherListener(TextWatcher textWatcher) {
        // The inner watcher reads this field on every callback, so a replacement takes effect from
        // the next text change.
        this.textWatcher = textWatcher;  // 保存传入的 TextWatcher
    }

}
