/*
 * Screen that adds a glossary entry or edits an existing one, then posts it to the user dictionary
 * service. Each view is looked up on its first use through a lazy holder and a static finder, so
 * no getter may run before setContentView in onCreate. onCreate reads the intent extras and
 * prefills the fields, then initView sets the title, the glossary picker and the click handlers.
 * The glossary and part-of-speech popups report back through GlossaryListener and
 * PartOfSpeechListener, which write the package-visible fields dictName, transType and
 * partOfSpeechTag. Submitting checks isComplete, builds a JSON body and, on success, sets
 * RESULT_OK and finishes.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.DrawableTextView;

import app.core.AppInitializer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.network.ApiClient3;
import app.network.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import popup.GlossaryPopup;
import popup.WordTagPopup;

/**
 * 添加词条界面
 * **/
public final class AddGlossaryEntryActivity extends BaseActivity {

    /** 切换词库*/
    private final Lazy dictNameGroupLazy;

    /**
     * Resolves the group on first call and caches it; the group is only made visible when no
     * glossary name came in with the intent.
     */
    private final Group getDictNameGroup() {
        return (Group) this.dictNameGroupLazy.getValue();
    }

    /** 词库名称*/
    private final Lazy dictNameTvLazy;

    /**
     * Package-visible so GlossaryListener can restyle and relabel the picker after a selection.
     */
    final DrawableTextView getDictNameTv() {
        return (DrawableTextView) this.dictNameTvLazy.getValue();
    }

    private final Lazy dictNameTipsLazy;

    private final Lazy dictNameTitleLazy;

    private final Lazy entryCaseLazy;

    private final DrawableTextView getEntryCase() {
        return (DrawableTextView) this.entryCaseLazy.getValue();
    }

    private final Lazy entryPartOfSpeechLazy;

    private final DrawableTextView getEntryPartOfSpeech() {
        return (DrawableTextView) this.entryPartOfSpeechLazy.getValue();
    }

    private final Lazy entrySubmitLazy;

    private final TextView getEntrySubmit() {
        return (TextView) this.entrySubmitLazy.getValue();
    }

    private final Lazy sourceLanguageTitleLazy;

    private final Lazy originalEditTextLazy;

    private final EditText getOriginalEditText() {
        return (EditText) this.originalEditTextLazy.getValue();
    }

    /**
     * Holds the part-of-speech popup (WordTagPopup), built on first access with a
     * PartOfSpeechListener bound to this activity.
     */
    private final Lazy dictService;

    private final WordTagPopup getDictService() {
        return (WordTagPopup) this.dictService.getValue();
    }

    /**
     * Holds the glossary selection popup, built on first access with a GlossaryListener bound to
     * this activity.
     */
    private final Lazy glossaryService;

    private final GlossaryPopup getGlossaryService() {
        return (GlossaryPopup) this.glossaryService.getValue();
    }

    private final Lazy partOfSpeechTitleLazy;

    /**
     * Name of the target glossary, sent as dict_name. Empty or null means none is chosen: initView
     * then shows the picker and isComplete refuses to submit. Written by onCreate, initView,
     * onActivityResult and GlossaryListener.
     */
    String dictName;

    /**
     * Set alongside dictName from the intent, the first user glossary or the popup selection.
     */
    String transType;

    private final Lazy rootLayoutLazy;

    private final Lazy titleTextLazy;

    private final Lazy targetLanguageTitleTipsLazy;

    private final Lazy titleBarLazy;

    private final CommonToolbar getTitleBar() {
        return (CommonToolbar) this.titleBarLazy.getValue();
    }

    private final Lazy translationEditTextLazy;

    private final EditText getTranslationEditText() {
        return (EditText) this.translationEditTextLazy.getValue();
    }

    /**
     * Flipped by each tap on the case row and sent as the string "TRUE" or "FALSE".
     */
    private boolean caseSensitive;

    /**
     * Defaults to the noun tag. In edit mode it is taken from the "tag" extra, and
     * PartOfSpeechListener overwrites it on each popup pick.
     */
    String partOfSpeechTag;

    /**
     * A non-empty value puts the screen in edit mode: it is sent as "id" and selects the edit
     * toasts instead of the add ones. onCreate may set it to null, which TextUtils.isEmpty treats
     * the same as empty.
     */
    private String wordId;

    /**
     * Only builds lazy holders here, because the layout is not inflated yet. Each lambda runs
     * once, on the first getValue, after which the same view or popup is returned.
     */
    public AddGlossaryEntryActivity() {
        final AddGlossaryEntryActivity argument = this;
        this.dictNameGroupLazy = LazyKt.lazy(() -> {
            return findDictNameGroup(argument);
        });
        this.dictNameTvLazy = LazyKt.lazy(() -> {
            return findDictNameTv(argument);
        });
        this.dictNameTipsLazy = LazyKt.lazy(() -> {
            return findDictNameTips(argument);
        });
        this.dictNameTitleLazy = LazyKt.lazy(() -> {
            return findDictNameTitle(argument);
        });
        this.entryCaseLazy = LazyKt.lazy(() -> {
            return findEntryCase(argument);
        });
        this.entryPartOfSpeechLazy = LazyKt.lazy(() -> {
            return findEntryPartOfSpeech(argument);
        });
        this.entrySubmitLazy = LazyKt.lazy(() -> {
            return findEntrySubmit(argument);
        });
        this.sourceLanguageTitleLazy = LazyKt.lazy(() -> {
            return findSourceLanguageTitle(argument);
        });
        this.originalEditTextLazy = LazyKt.lazy(() -> {
            return findOriginalEditText(argument);
        });
        this.partOfSpeechTitleLazy = LazyKt.lazy(() -> {
            return findPartOfSpeechTitle(argument);
        });
        this.rootLayoutLazy = LazyKt.lazy(() -> {
            return findRootLayout(argument);
        });
        this.titleTextLazy = LazyKt.lazy(() -> {
            return findTitleText(argument);
        });
        this.targetLanguageTitleTipsLazy = LazyKt.lazy(() -> {
            return findTargetLanguageTitleTips(argument);
        });
        this.titleBarLazy = LazyKt.lazy(() -> {
            return findTitleBar(argument);
        });
        this.translationEditTextLazy = LazyKt.lazy(() -> {
            return findTranslationEditText(argument);
        });
        // A new entry starts as a noun until the user picks another tag.
        this.partOfSpeechTag = AppConstant.WORD_TAG_NOUN;
        this.wordId = "";
        this.dictService = LazyKt.lazy(() -> {
            return createDictService(argument);
        });
        this.glossaryService = LazyKt.lazy(() -> {
            return createGlossaryService(argument);
        });
    }

    /**
     * Shows the checked or unchecked circle to match caseSensitive; it must be called again after
     * each toggle.
     */
    private final void updateCaseSensitiveIcon() {
        if (caseSensitive) {
            getEntryCase().setRightDrawable(R.drawable.ellipse_checked);
            return;
        }
        getEntryCase().setRightDrawable(R.drawable.ellipse_unchecked);
    }

    /**
     * Maps the tag to its label. The location and person tags get their own strings; any other
     * value, including null, shows the noun label.
     */
    final void updatePartOfSpeechText() {
        if (Intrinsics.areEqual(this.partOfSpeechTag, AppConstant.WORD_TAG_LOC)) {
            getEntryPartOfSpeech().setText((int) R.string.part_of_speech_loc);
        } else if (Intrinsics.areEqual(this.partOfSpeechTag, AppConstant.WORD_TAG_PER)) {
            getEntryPartOfSpeech().setText((int) R.string.part_of_speech_pre);
        } else {
            getEntryPartOfSpeech().setText((int) R.string.part_of_speech_noun);
        }
    }

    private static final Group findDictNameGroup(AddGlossaryEntryActivity activity) {
        return (Group) activity.findViewById(R.id.dict_name_group);
    }

    private static final DrawableTextView findDictNameTv(AddGlossaryEntryActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.dict_name_tv);
    }

    private static final TextView findDictNameTips(AddGlossaryEntryActivity activity) {
        return (TextView) activity.findViewById(R.id.dict_name_tv_tips);
    }

    private static final TextView findDictNameTitle(AddGlossaryEntryActivity activity) {
        return (TextView) activity.findViewById(R.id.dict_name_tv_title);
    }

    private static final DrawableTextView findEntryCase(AddGlossaryEntryActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.entry_case);
    }

    private static final DrawableTextView findEntryPartOfSpeech(AddGlossaryEntryActivity activity) {
        return (DrawableTextView) activity.findViewById(R.id.entry_part_of_speech);
    }

    private static final TextView findEntrySubmit(AddGlossaryEntryActivity activity) {
        return (TextView) activity.findViewById(R.id.entry_submit_bt);
    }

    /**
     * Opens the glossary list, passing the current dictName, which may be null when nothing is
     * chosen yet.
     */
    private static final void onDictNameClicked(AddGlossaryEntryActivity activity, View view) {
        Tracker.onClick(view);
        activity.getGlossaryService().showGlossaries(activity.dictName);
    }

    /**
     * Chooses one of three modes. With no glossary name it shows the picker; the special name
     * "default_all2all" gets the localized default-glossary title; any other name is used as the
     * title as it stands.
     */
    private final void initView() {
        if (TextUtils.isEmpty(this.dictName)) {
            getTitleBar().setTitle((int) R.string.add_entries_to_glossary);
            getDictNameGroup().setVisibility(View.VISIBLE);
            // With at least one user glossary, the first one is preselected. Its getName1 value is
            // shown while getName is stored as dictName. With none, the row shows the green
            // add-glossary prompt and dictName stays empty, so submit is blocked until a glossary
            // is chosen.
            if (GlossaryManager.Companion.getInstance().getUserGlossaries().size() > 0) {
                getDictNameTv().setTextColor(getColor(R.color.text_normally));
                getDictNameTv().setRightDrawable(R.drawable.more_black);
                getDictNameTv().setText(GlossaryManager.Companion.getInstance().getUserGlossaries().get(0).getName1());
                this.dictName = GlossaryManager.Companion.getInstance().getUserGlossaries().get(0).getName();
                this.transType = GlossaryManager.Companion.getInstance().getUserGlossaries().get(0).getTrans_type();
            } else {
                getDictNameTv().setTextColor(getColor(R.color.text_green));
                getDictNameTv().setRightDrawable(R.drawable.more_green);
                getDictNameTv().setText((int) R.string.add_glossary);
            }
            // The picker is only clickable in this mode; when a glossary name was passed in, the
            // choice is fixed.
            getDictNameTv().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AddGlossaryEntryActivity.onDictNameClicked(AddGlossaryEntryActivity.this, view);
                }
            });
        } else if (TextUtils.equals(this.dictName, "default_all2all")) {
            getTitleBar().setTitle(AppInitializer.getContext().getString(R.string.default_glossary));
        } else {
            getTitleBar().setTitle(this.dictName);
        }
        getTitleBar().setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                AddGlossaryEntryActivity.this.finish();
            }
        });
        // Runs after onCreate has read the edit extras, so the labels show the incoming tag and
        // case flag rather than the defaults.
        updatePartOfSpeechText();
        updateCaseSensitiveIcon();
        getEntryPartOfSpeech().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddGlossaryEntryActivity.onPartOfSpeechClicked(AddGlossaryEntryActivity.this, view);
            }
        });
        getEntryCase().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddGlossaryEntryActivity.onCaseSensitiveClicked(AddGlossaryEntryActivity.this, view);
            }
        });
        getEntrySubmit().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddGlossaryEntryActivity.onSubmitClicked(AddGlossaryEntryActivity.this, view);
            }
        });
    }

    private static final void onPartOfSpeechClicked(AddGlossaryEntryActivity activity, View view) {
        Tracker.onClick(view);
        // Opens the tag popup with the current tag passed in for highlighting.
        activity.getDictService().highlightTag(activity.partOfSpeechTag);
    }

    private static final void onCaseSensitiveClicked(AddGlossaryEntryActivity activity, View view) {
        Tracker.onClick(view);
        // XOR with true flips the flag: false becomes true, and true becomes false.
        activity.caseSensitive = true ^ activity.caseSensitive;
        activity.updateCaseSensitiveIcon();
    }

    private static final void onSubmitClicked(AddGlossaryEntryActivity activity, View view) {
        Tracker.onClick(view);
        activity.entrySubmit();
    }

    private static final TextView findSourceLanguageTitle(AddGlossaryEntryActivity activity) {
        return (TextView) activity.findViewById(R.id.o_language_title);
    }

    private static final EditText findOriginalEditText(AddGlossaryEntryActivity activity) {
        return (EditText) activity.findViewById(R.id.original_edittext);
    }

    private static final WordTagPopup createDictService(AddGlossaryEntryActivity activity) {
        return new WordTagPopup(activity, new PartOfSpeechListener(activity));
    }

    private static final TextView findPartOfSpeechTitle(AddGlossaryEntryActivity activity) {
        return (TextView) activity.findViewById(R.id.part_of_speech_title);
    }

    private static final GlossaryPopup createGlossaryService(AddGlossaryEntryActivity activity) {
        return new GlossaryPopup(activity, new GlossaryListener(activity));
    }

    private static final ConstraintLayout findRootLayout(AddGlossaryEntryActivity activity) {
        return (ConstraintLayout) activity.findViewById(R.id.root_layout);
    }

    private static final TextView findTitleText(AddGlossaryEntryActivity activity) {
        return (TextView) activity.findViewById(R.id.t_title);
    }

    private static final TextView findTargetLanguageTitleTips(AddGlossaryEntryActivity activity) {
        return (TextView) activity.findViewById(R.id.target_language_title_tips);
    }

    private static final CommonToolbar findTitleBar(AddGlossaryEntryActivity activity) {
        return (CommonToolbar) activity.findViewById(R.id.title_bar);
    }

    private static final EditText findTranslationEditText(AddGlossaryEntryActivity activity) {
        return (EditText) activity.findViewById(R.id.translation_edittext);
    }

    /**
     * Posts a body of the form {user_id, os_type, words:[{dict_name, tag, case_sensitive, source,
     * target, id?}]} to the user dictionary URL plus "add_word". Adding and editing use the same
     * endpoint and differ only in whether "id" is present. Nothing is sent when isComplete returns
     * false.
     */
    public final void entrySubmit() {
        try {
            if (isComplete()) {
                JSONObject params = new JSONObject();
                params.put("user_id", UserManager.getInstance().getUserId());
                params.put("os_type", "android");
                JSONObject word = new JSONObject();
                word.put("dict_name", this.dictName);
                word.put("tag", this.partOfSpeechTag);
                if (this.caseSensitive) {
                    word.put("case_sensitive", "TRUE");
                } else {
                    word.put("case_sensitive", "FALSE");
                }
                Editable text = getOriginalEditText().getText();
                Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
                // Trims the same way isComplete did, so the source and target that are sent are
                // the ones that passed validation.
                word.put("source", StringsKt.trim(text).toString());
                Editable targetText = getTranslationEditText().getText();
                Intrinsics.checkNotNullExpressionValue(targetText, "getText(...)");
                word.put("target", StringsKt.trim(targetText).toString());
                // Only edits carry an id; a new entry omits the key rather than sending an empty
                // one.
                if (!TextUtils.isEmpty(this.wordId)) {
                    word.put("id", this.wordId);
                }
                JSONArray words = new JSONArray();
                words.put(word);
                params.put("words", words);
                // The request is asynchronous, so the callbacks below run after entrySubmit has
                // returned.
                ApiClient3.postDefault(UrlManager.Companion.getInstance().getOwnUserDictUrl() + "add_word", params, new ApiClient3.ResultCallback() {
                    @Override
                    public void onFailure2() {
                        super.onFailure2();
                        ToastUtils.showNetError(AddGlossaryEntryActivity.this);
                    }

                    @Override
                    public void onErrorWithBody(String message, JSONObject body) {
                        super.onErrorWithBody(message, body);
                        // Error flags are checked in order. A duplicate source wins over a full
                        // glossary; otherwise the message depends on whether this was an edit
                        // (wordId set) or an add.
                        if (JsonUtils.optBoolean(body, "is_existent")) {
                            ToastUtils.showLongToastRes(AddGlossaryEntryActivity.this, R.string.source_already_in_glossary);
                            return;
                        }
                        if (JsonUtils.optBoolean(body, "is_full")) {
                            ToastUtils.showLongToast(AddGlossaryEntryActivity.this, "数量超过上限");
                        } else if (!TextUtils.isEmpty(AddGlossaryEntryActivity.this.wordId)) {
                            ToastUtils.showLongToastRes(AddGlossaryEntryActivity.this, R.string.edit_failed);
                        } else {
                            ToastUtils.showLongToastRes(AddGlossaryEntryActivity.this, R.string.add_failed);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        super.onSuccess(result);
                        if (!TextUtils.isEmpty(AddGlossaryEntryActivity.this.wordId)) {
                            ToastUtils.showLongToastRes(AddGlossaryEntryActivity.this, R.string.edit_successfully);
                        } else {
                            ToastUtils.showLongToastRes(AddGlossaryEntryActivity.this, R.string.add_success);
                        }
                        // RESULT_OK tells the caller something changed. The screen closes
                        // only on success; on any failure it stays open with the input kept.
                        AddGlossaryEntryActivity.this.setResult(RESULT_OK);
                        AddGlossaryEntryActivity.this.finish();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks the glossary, the source and the target in that order, and shows a toast for the
     * first one that fails. Example: with a glossary chosen and a source of "   ", trimming leaves
     * it empty, so source_can_not_empty is shown and false is returned without checking the
     * target.
     */
    public final boolean isComplete() {
        try {
            Editable text = getOriginalEditText().getText();
            Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
            CharSequence source = StringsKt.trim(text);
            if (TextUtils.isEmpty(this.dictName)) {
                ToastUtils.showLongToast(this, "请选择术语库");
                return false;
            }
            if (TextUtils.isEmpty(source)) {
                ToastUtils.showLongToastRes(this, R.string.source_can_not_empty);
                return false;
            }
            Editable targetText = getTranslationEditText().getText();
            Intrinsics.checkNotNullExpressionValue(targetText, "getText(...)");
            if (TextUtils.isEmpty(StringsKt.trim(targetText))) {
                ToastUtils.showLongToastRes(this, R.string.target_can_not_empty);
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 200 && resultCode == RESULT_OK) {
            try {
                getGlossaryService().dismiss();
                this.dictName = GlossaryManager.Companion.getInstance().getUserGlossaries().get(0).getName();
                this.transType = GlossaryManager.Companion.getInstance().getUserGlossaries().get(0).getTrans_type();
                getDictNameTv().setTextColor(getColor(R.color.web_popwindow_title));
                getDictNameTv().setRightDrawable(R.drawable.more_black);
                getDictNameTv().setText(GlossaryManager.Companion.getInstance().getUserGlossaries().get(0).getName1());
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must come before any lazy view getter, since the finders look up views in this
            // layout.
            setContentView(R.layout.activity_add_entry);
            StatusBarUtil.setDefaultNavigationBar(this);
            this.dictName = getIntent().getStringExtra("dict_name");
            this.transType = getIntent().getStringExtra("trans_type");
            // Edit mode is triggered only by a non-empty word_id; the tag and case extras are read
            // only in that case.
            this.wordId = getIntent().getStringExtra("word_id");
            if (!TextUtils.isEmpty(this.wordId)) {
                // If the "tag" extra is missing, this sets null, and the label later falls back to
                // the noun string.
                this.partOfSpeechTag = getIntent().getStringExtra("tag");
                this.caseSensitive = getIntent().getBooleanExtra("case_sensitive", false);
                getTranslationEditText().setText(getIntent().getStringExtra("target"));
            }
            // Source and target prefills apply to both adding and editing; a missing or empty
            // extra leaves its field blank.
            String source = getIntent().getStringExtra("source");
            String target = getIntent().getStringExtra("target");
            if (!TextUtils.isEmpty(source)) {
                getOriginalEditText().setText(source);
            }
            if (!TextUtils.isEmpty(target)) {
                getTranslationEditText().setText(target);
            }
            // Runs last so the title, picker and labels reflect all the extras read above.
            initView();
        } catch (Exception e) {
            // Any exception during setup closes the screen instead of leaving it half-initialized.
            finish();
        }
    }
}
