/*
 * Shows a form for creating a new translation style, or for editing one passed in through the
 * intent, with a name field, a prompt field, an emoji portrait and a confirm button. onCreate
 * reads the extras, builds a CreateStyleViewModel, binds the views, attaches listeners, fills the
 * form and then subscribes to the view model's LiveData. Typing pushes the name and prompt into
 * the view model, and into the edited model when there is one. The view model answers through
 * LiveData that toggles the button, sets the portrait, shows messages and reports a finished save.
 * After a save the screen either returns a result to its caller or opens the main screen,
 * depending on the extras it was started with.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.session.TextWords;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.StringUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.DrawableTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import popup.EmojiPickerPopup;

import com.evvabex.activity.utils.ThemeManager;

import kotlin.text.StringsKt;

import app.translate.CreateStyleViewModel;

public final class CreateStyleActivity extends BaseActivity {
    public static final int $stable = 8;
    /**
     * Limit shown after the slash in the name counter, as in "7/20"; the constructor sets it to
     * 20.
     */
    private final int maxNameLength;
    private DrawableTextView stylePortrait;
    private ImageView stylePortraitIcon;
    private TextView styleNameTitle;
    private TextView styleNameCount;
    private EditText styleName;
    private TextView styleDetailsTitle;
    private EditText styleDetails;
    private TextView confirmBtn;
    private TextView titlebarLeftButton;
    /**
     * Optional prompt from the intent; when present, initData puts it in the details field and the
     * view model after everything else, so it wins even in edit mode.
     */
    private String prompt;
    /**
     * Set only when the "textWords" extra really holds a TextWords; onSaveFinished uses its
     * presence to open MainActivity instead of finishing with a toast.
     */
    private TextWords textWords;
    /**
     * Non-null puts the screen in edit mode: confirm calls editStyle with this object, and the
     * name watcher and emoji picker write their changes straight into it.
     */
    private TranslationStyleModel styleModel;
    /**
     * True when the caller set "formWeb"; it is passed to the view model's setDefault, and it
     * makes a finished save return the reset and hide flags to the caller.
     */
    private Boolean formWeb;
    private CreateStyleViewModel viewModel;
    /**
     * Theme manager holder; the instance is looked up only when the lazy value is first read, not
     * when the activity is constructed.
     */
    private final Lazy lazyHelper;

    /**
     * Supplies lazyHelper with the ThemeManager instance tied to this activity.
     */
    private static final ThemeManager themeManagerOf(CreateStyleActivity activity) {
        return ThemeManager.Companion.getInstance(activity);
    }

    public CreateStyleActivity() {
        this.maxNameLength = 20;
        CreateStyleActivity activity = this;
        this.lazyHelper = LazyKt.lazy(() -> themeManagerOf(activity));
        this.formWeb = false;
    }

    private final void setupListeners() {
        // Any exception while wiring is caught and printed, so the listeners after the failing
        // step are never attached and the screen keeps running without them.
        try {
            TextView styleNameView = this.styleName;
            // Each check like this throws an exception naming the field while it is still null, so
            // the null assignment after it never runs; this makes use before initView has bound
            // the view fail at once.
            if (styleNameView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleName");
                styleNameView = null;
            }
            styleNameView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = String.valueOf(s);
                    // Leading spaces are stripped as the user types; a trailing space stays so a
                    // second word can follow. For example, typing " ab " becomes "ab ".
                    String trimmed = StringsKt.trimStart((CharSequence) text).toString();
                    // The field is rewritten only when trimming changed something. The watcher is
                    // removed first so that setText does not call this method again recursively.
                    // The cursor is then moved to the end and the watcher re-added.
                    if (!Intrinsics.areEqual(text, trimmed)) {
                        TextView view = CreateStyleActivity.this.styleName;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("styleName");
                            view = null;
                        }
                        view.removeTextChangedListener(this);
                        TextView view1 = CreateStyleActivity.this.styleName;
                        if (view1 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("styleName");
                            view1 = null;
                        }
                        view1.setText(trimmed);
                        EditText editText = CreateStyleActivity.this.styleName;
                        if (editText == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("styleName");
                            editText = null;
                        }
                        editText.setSelection(trimmed.length());
                        TextView view2 = CreateStyleActivity.this.styleName;
                        if (view2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("styleName");
                            view2 = null;
                        }
                        view2.addTextChangedListener(this);
                    }

                    CreateStyleViewModel vm = CreateStyleActivity.this.viewModel;
                    if (vm == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                        vm = null;
                    }
                    String name;
                    // The view model gets the name trimmed at both ends, so "ab " is stored as
                    // "ab", while the counter below still counts 3 characters; a null Editable
                    // gives "".
                    if (s == null || (name = s.toString()) == null) {
                        name = "";
                    } else {
                        name = StringsKt.trim(name).toString();
                    }
                    vm.setName(name);

                    int length;
                    CreateStyleActivity activity = CreateStyleActivity.this;
                    // Raw length, including any trailing space; null counts as 0.
                    length = s != null ? s.length() : 0;
                    activity.updateNameCount(length);
                    // In edit mode the same trimmed name is written into the model, so the confirm
                    // click sends the edited value.
                    if (CreateStyleActivity.this.styleModel != null) {
                        TranslationStyleModel model = CreateStyleActivity.this.styleModel;
                        if (model != null) {
                            String updatedName;
                            if (s != null) {
                                String raw = s.toString();
                                if (raw != null) {
                                    String trimmedRaw = StringsKt.trim(raw).toString();
                                    if (trimmedRaw != null) {
                                        updatedName = trimmedRaw;
                                    } else {
                                        updatedName = "";
                                    }
                                } else {
                                    updatedName = "";
                                }
                            } else {
                                updatedName = "";
                            }
                            model.setName(updatedName);
                        }
                    }
                }
            });
            View weakLeftButton = this.titlebarLeftButton;
            if (weakLeftButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("titlebar_leftbutton");
                weakLeftButton = null;
            }
            // Back button closes the screen; no result is set here.
            weakLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the click to the applog tracker before handling it.
                    Tracker.onClick(v);
                    CreateStyleActivity.this.finish();
                }
            });
            TextView details = this.styleDetails;
            if (details == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleDetails");
                details = null;
            }
            details.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The prompt is passed on untrimmed, with surrounding spaces kept; a null
                    // Editable becomes "".
                    CreateStyleViewModel vm = CreateStyleActivity.this.viewModel;
                    if (vm == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                        vm = null;
                    }
                    String prompt;
                    if (s == null || (prompt = s.toString()) == null) {
                        prompt = "";
                    }
                    vm.setPrompt(prompt);
                }
            });
            View portraitView = this.stylePortrait;
            if (portraitView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stylePortrait");
                portraitView = null;
            }
            CreateStyleActivity activity = this;
            // Portrait taps open the emoji picker; confirm taps either save or edit, see
            // onConfirmClick.
            portraitView.setOnClickListener(v -> onStylePortraitClick(activity, v));
            View confirmView = this.confirmBtn;
            if (confirmView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("confirmBtn");
                confirmView = null;
            }
            confirmView.setOnClickListener(v -> onConfirmClick(activity, v));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final void onStylePortraitClick(CreateStyleActivity activity, View v) {
        Tracker.onClick(v);
        activity.pickEmoji();
    }

    /**
     * With a style from the intent, the view model edits that object, which the watchers and
     * picker have kept up to date; otherwise it is asked to save a new style.
     */
    private static final void onConfirmClick(CreateStyleActivity activity, View v) {
        Tracker.onClick(v);
        TranslationStyleModel model = activity.styleModel;
        if (model != null) {
            CreateStyleViewModel vm = activity.viewModel;
            if (vm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm = null;
            }
            vm.editStyle(activity.styleModel);
        } else {
            CreateStyleViewModel vm = activity.viewModel;
            if (vm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm = null;
            }
            vm.saveStyle();
        }
    }

    /**
     * Subscribes five handlers tied to this activity's lifecycle, so they run only while it is
     * active and are dropped when it is destroyed. viewModel must already exist; onCreate calls
     * this last, after initData has filled the form.
     */
    private final void observeViewModel() {
        try {
            CreateStyleViewModel vm = this.viewModel;
            if (vm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm = null;
            }
            // Save-enabled updates drive both the enabled state and the colors of the confirm
            // button.
            LiveData data = vm.getSaveEnabledLiveData();
            CreateStyleActivity activity = this;
            data.observe(activity, new FunctionObserver(value -> {
                return onConfirmStateChanged(this, (Boolean) value);
            }));

            CreateStyleViewModel vm2 = this.viewModel;
            if (vm2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm2 = null;
            }
            vm2.getLoadingLiveData().observe(activity, new FunctionObserver(value -> {
                return onSubmittingChanged(this, (Boolean) value);
            }));

            CreateStyleViewModel vm3 = this.viewModel;
            if (vm3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm3 = null;
            }
            vm3.getSavedLiveData().observe(activity, new FunctionObserver(value -> {
                return onSaveFinished(this, (Boolean) value);
            }));

            CreateStyleViewModel vm4 = this.viewModel;
            if (vm4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm4 = null;
            }
            vm4.getMessageLiveData().observe(activity, new FunctionObserver(value -> {
                return onErrorMessage(this, (String) value);
            }));

            CreateStyleViewModel vm5 = this.viewModel;
            if (vm5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm5 = null;
            }
            vm5.getIconLiveData().observe(activity, new FunctionObserver(value -> {
                return onPortraitChanged(this, (String) value);
            }));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null value fails the not-null check and throws.
     */
    private static final Unit onConfirmStateChanged(CreateStyleActivity activity, Boolean enabled) {
        Intrinsics.checkNotNull(enabled);
        activity.updateConfirmButton(enabled.booleanValue());
        return Unit.INSTANCE;
    }

    /**
     * Disables the button while the view model reports loading. Both this handler and
     * onConfirmStateChanged write the enabled flag, so whichever LiveData emits last decides it;
     * only the other handler changes the colors.
     */
    private static final Unit onSubmittingChanged(CreateStyleActivity activity, Boolean loading) {
        TextView buttonView = activity.confirmBtn;
        if (buttonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("confirmBtn");
            buttonView = null;
        }
        buttonView.setEnabled(!loading.booleanValue());
        return Unit.INSTANCE;
    }

    /**
     * False does nothing. For true, formWeb returns RESULT_OK with "reset_style" and
     * "hide_style_edit" set and finishes. Without textWords it shows a success toast, returns
     * RESULT_OK and finishes. With textWords it opens MainActivity and does not finish this screen
     * here.
     */
    private static final Unit onSaveFinished(CreateStyleActivity activity, Boolean saved) {
        if (saved.booleanValue()) {
            if (Intrinsics.areEqual(activity.formWeb, true)) {
                Intent intent = new Intent();
                intent.putExtra("reset_style", true);
                intent.putExtra("hide_style_edit", true);
                activity.setResult(RESULT_OK, intent);
                activity.finish();
            } else if (activity.textWords == null) {
                String msg = activity.getString(R.string.save_success);
                ToastUtils.showLongToast(activity, msg);
                activity.setResult(RESULT_OK);
                activity.finish();
            } else {
                activity.startActivity(new Intent(activity, MainActivity.class));
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * A null message throws at the check; an empty one is ignored, so clearing the message shows
     * no toast.
     */
    private static final Unit onErrorMessage(CreateStyleActivity activity, String message) {
        Intrinsics.checkNotNull(message);
        if (message.length() > 0) {
            ToastUtils.showLongToast(activity, message);
        }
        return Unit.INSTANCE;
    }

    /**
     * A non-empty icon is shown as text and the placeholder drawable removed. Null or empty shows
     * the empty-emoji drawable instead, without clearing any text already set.
     */
    private static final Unit onPortraitChanged(CreateStyleActivity activity, String icon) {
        DrawableTextView portraitView;
        if (icon != null && icon.length() > 0) {
            portraitView = activity.stylePortrait;
            if (portraitView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stylePortrait");
                portraitView = null;
            }
            portraitView.setText(icon);
            DrawableTextView drawableView = activity.stylePortrait;
            if (drawableView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stylePortrait");
                drawableView = null;
            }
            drawableView.setLeftDrawable(null);
        } else {
            DrawableTextView drawableView = activity.stylePortrait;
            if (drawableView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stylePortrait");
                drawableView = null;
            }
            drawableView.setLeftDrawable(R.drawable.icon_strly_emoji_empty);
        }
        return Unit.INSTANCE;
    }

    /**
     * Opens the picker with the view model's categories and emoji groups; the callback gets the
     * chosen emoji, or null when the selection is cleared.
     */
    private final void pickEmoji() {
        CreateStyleViewModel vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            vm = null;
        }
        ArrayList categories = vm.getStyleCategories();
        CreateStyleViewModel vm2 = this.viewModel;
        if (vm2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            vm2 = null;
        }
        List emojiGroups = vm2.getEmojiGroups();
        Function1 selector = new Function1() {
            public void handleEmoji(CreateStyleViewModel.StyleEmoji emoji) {
                CreateStyleViewModel vm;
                TranslationStyleModel model;
                // A chosen emoji goes to the view model, with null text turned into "", and in
                // edit mode it is copied into the model as is.
                if (emoji != null) {
                    vm = CreateStyleActivity.this.viewModel;
                    if (vm == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                        vm = null;
                    }
                    String text = emoji.getEmoji().getText();
                    vm.selectEmoji(text == null ? "" : text);

                    if (CreateStyleActivity.this.styleModel != null) {
                        model = CreateStyleActivity.this.styleModel;
                        if (model != null) {
                            model.setEmoji(emoji.getEmoji().getText());
                        }
                    }
                } else {
                    // With no emoji, the view model derives the icon from the name again and the
                    // edited model's emoji is cleared.
                    CreateStyleViewModel vmReset = CreateStyleActivity.this.viewModel;
                    if (vmReset == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                        vmReset = null;
                    }
                    vmReset.updateIconFromName();

                    if (CreateStyleActivity.this.styleModel != null) {
                        model = CreateStyleActivity.this.styleModel;
                        if (model != null) {
                            model.setEmoji(null);
                        }
                    }
                }
            }

            @Override
            public Object invoke(Object emoji) {
                handleEmoji((CreateStyleViewModel.StyleEmoji) emoji);
                return Unit.INSTANCE;
            }
        };
        EmojiPickerPopup popup = new EmojiPickerPopup(this, categories, emojiGroups, selector);

        popup.show();
    }

    /**
     * Enabled shows white text on the green background; disabled shows the limit color on the dark
     * gray one. The enabled flag and the look always change together here.
     */
    private final void updateConfirmButton(boolean enabled) {
        TextView buttonView = this.confirmBtn;
        if (buttonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("confirmBtn");
            buttonView = null;
        }
        buttonView.setEnabled(enabled);
        if (enabled) {
            TextView buttonView2 = this.confirmBtn;
            if (buttonView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("confirmBtn");
                buttonView2 = null;
            }
            buttonView2.setTextColor(getColor(R.color.white));
            View buttonView3 = this.confirmBtn;
            if (buttonView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("confirmBtn");
                buttonView3 = null;
            }
            buttonView3.setBackgroundResource(R.drawable.green_radius24_but);
        } else {
            TextView buttonView2 = this.confirmBtn;
            if (buttonView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("confirmBtn");
                buttonView2 = null;
            }
            buttonView2.setTextColor(getColor(R.color.limit_select_text));
            View buttonView3 = this.confirmBtn;
            if (buttonView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("confirmBtn");
                buttonView3 = null;
            }
            buttonView3.setBackgroundResource(R.drawable.dark_gray_radius24_but);
        }
    }

    /**
     * Renders "count/limit" through Html.fromHtml so that only the count takes the font color. A
     * length of 0 uses a fixed color and any other length the color from web_text_color6; for
     * length 5 the markup is <font color='…'>5</font>/20.
     */
    private final void updateNameCount(int length) {
        TextView countView;
        CharSequence fromHtml;
        if (length == 0) {
            countView = this.styleNameCount;
            if (countView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleNameCount");
                countView = null;
            }
            StringCompanionObject companion = StringCompanionObject.INSTANCE;
            String rawHtml = "<font color='#9B9E9C'>" + length + "</font>/" + this.maxNameLength;
            Object[] args = new Object[0];
            String formatted = String.format(rawHtml, Arrays.copyOf(args, args.length));
            Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
            fromHtml = Html.fromHtml(formatted);
            countView.setText(fromHtml);
        } else {
            countView = this.styleNameCount;
            if (countView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleNameCount");
                countView = null;
            }
            StringCompanionObject companion2 = StringCompanionObject.INSTANCE;
            String rawHtml2 = "<font color='" + getString(R.string.web_text_color6) + "'>" + length + "</font>/" + this.maxNameLength;
            Object[] args2 = new Object[0];
            String formatted2 = String.format(rawHtml2, Arrays.copyOf(args2, args2.length));
            Intrinsics.checkNotNullExpressionValue(formatted2, "format(...)");
            fromHtml = Html.fromHtml(formatted2);
            countView.setText(fromHtml);
        }
    }

    /**
     * Fills the form from the intent data and must run after initView and setupListeners. Setting
     * text on the name and details fields fires their watchers, so the view model and the model
     * get the trimmed name and the prompt again and the counter is refreshed.
     */
    private final void initData() {
        TranslationStyleModel model = this.styleModel;
        CreateStyleViewModel vm;
        if (model != null) {
            // In edit mode a stored emoji is shown and selected in the view model; without one,
            // the portrait shows the first character of the name.
            String emoji = model != null ? model.getEmoji() : null;
            if (emoji != null) {
                TextView portraitView = this.stylePortrait;
                if (portraitView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("stylePortrait");
                    portraitView = null;
                }
                portraitView.setText(this.styleModel != null ? this.styleModel.getEmoji() : null);

                vm = this.viewModel;
                if (vm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                    vm = null;
                }
                String id = this.styleModel != null ? this.styleModel.getEmoji() : null;
                vm.selectEmoji(id != null ? id : "");
            } else {
                TextView portraitView = this.stylePortrait;
                if (portraitView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("stylePortrait");
                    portraitView = null;
                }
                String styleName = this.styleModel != null ? this.styleModel.getName() : null;
                // A name that is present but empty is treated like a missing one. Only one UTF-16 unit
                // is taken before firstGrapheme, so a surrogate-pair first character is split.
                String firstChar = styleName != null && styleName.length() > 0 ? Character.valueOf(styleName.charAt(0)).toString() : null;
                portraitView.setText(StringUtils.firstGrapheme(firstChar != null ? firstChar : ""));
            }

            // These direct calls store the untrimmed name; the setText below then runs the name
            // watcher, which overwrites it with the trimmed form, so " ab" ends up as "ab".
            vm = this.viewModel;
            if (vm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm = null;
            }
            String styleName = this.styleModel != null ? this.styleModel.getName() : null;
            vm.setName(styleName != null ? styleName : "");

            vm = this.viewModel;
            if (vm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm = null;
            }
            String systemPrompt = this.styleModel != null ? this.styleModel.getSystem_prompt() : null;
            vm.setPrompt(systemPrompt != null ? systemPrompt : "");

            EditText detailsView = this.styleDetails;
            if (detailsView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleDetails");
                detailsView = null;
            }
            detailsView.setText(this.styleModel != null ? this.styleModel.getSystem_prompt() : null);

            EditText nameView = this.styleName;
            if (nameView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleName");
                nameView = null;
            }
            nameView.setText(this.styleModel != null ? this.styleModel.getName() : null);

            EditText editText = this.styleName;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleName");
                editText = null;
            }
            // The counter is taken from the field's current length, which already reflects any
            // leading spaces the watcher removed.
            int text = editText.getText().length();
            updateNameCount(text);

            ImageView portraitIcon = this.stylePortraitIcon;
            if (portraitIcon == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stylePortraitIcon");
                portraitIcon = null;
            }
            // The switch icon marks edit mode; create mode below shows the add icon and an empty
            // portrait instead.
            portraitIcon.setImageResource(R.drawable.icon_switch_emoji);
        } else {
            ImageView portraitIcon = this.stylePortraitIcon;
            if (portraitIcon == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stylePortraitIcon");
                portraitIcon = null;
            }
            portraitIcon.setImageResource(R.drawable.icon_strly_emoji_add);

            DrawableTextView portraitView = this.stylePortrait;
            if (portraitView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stylePortrait");
                portraitView = null;
            }
            portraitView.setLeftDrawable(R.drawable.icon_strly_emoji_empty);
        }

        // Runs after both branches, so a prompt extra replaces the edited style's system prompt in
        // both the field and the view model.
        if (this.prompt != null) {
            TextView detailsView = this.styleDetails;
            if (detailsView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleDetails");
                detailsView = null;
            }
            detailsView.setText(this.prompt);

            vm = this.viewModel;
            if (vm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                vm = null;
            }
            String promptString = this.prompt;
            vm.setPrompt(promptString != null ? promptString : "");
        }
    }

    /**
     * Binds every view and starts the details field disabled. If a lookup throws, the fields after
     * it stay null and the first access to them throws the uninitialized-property exception.
     */
    private final void initView() {
        try {
            this.confirmBtn = (TextView) findViewById(R.id.confirm_btn);
            this.stylePortrait = (DrawableTextView) findViewById(R.id.style_portrait);
            this.stylePortraitIcon = (ImageView) findViewById(R.id.style_portrait_icon);
            this.styleNameTitle = (TextView) findViewById(R.id.style_name_title);
            this.styleNameCount = (TextView) findViewById(R.id.style_name_count);
            this.styleName = (EditText) findViewById(R.id.style_name);
            this.styleDetailsTitle = (TextView) findViewById(R.id.style_details_title);
            this.styleDetails = (EditText) findViewById(R.id.style_details);
            EditText detailsView = this.styleDetails;
            if (detailsView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("styleDetails");
                detailsView = null;
            }
            detailsView.setEnabled(false);
            this.titlebarLeftButton = (TextView) findViewById(R.id.titlebar_leftbutton);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters. initView must bind the views and the view model must exist before
     * setupListeners. setDefault and updateSaveEnabled run before initData, so the form's values
     * go into a view model that is already set up, and the observers are added last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_style_layout);
        this.prompt = getIntent().getStringExtra("prompt");
        Serializable words = getIntent().getSerializableExtra("textWords");
        // Extras of the wrong type are treated as absent and give null.
        this.textWords = words instanceof TextWords ? (TextWords) words : null;
        Serializable style = getIntent().getSerializableExtra("style");
        this.styleModel = style instanceof TranslationStyleModel ? (TranslationStyleModel) style : null;
        // Defaults to false when the extra is missing.
        this.formWeb = getIntent().getBooleanExtra("formWeb", false);
        StatusBarUtil.setStatusBarColorRes(this, R.color.page_bg);
        this.viewModel = new CreateStyleViewModel(this);
        initView();
        setupListeners();
        CreateStyleViewModel vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            vm = null;
        }
        vm.setDefault(this.formWeb);
        vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            vm = null;
        }
        vm.updateSaveEnabled();
        initData();
        observeViewModel();
    }
}
