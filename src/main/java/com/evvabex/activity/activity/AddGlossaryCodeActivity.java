/*
 * Imports a shared glossary by its share code in two steps. In the first step the user enters a
 * code, and submit posts a search request. ShareCodeSearchCallback then fills in the glossary
 * details and reveals the information group. The visibility of that group is what tells the submit
 * handler which step it is in. In the second step, submit checks the name and posts an import
 * request, which GlossaryImportCallback handles. Views are looked up lazily through Kotlin Lazy
 * delegates. Back returns to the first step or closes the screen with a slide-out animation; the
 * close button always closes it.
 */
package com.evvabex.activity.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Group;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.facebook.drawee.view.SimpleDraweeView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import app.network.ApiClient3;

public final class AddGlossaryCodeActivity extends BaseActivity {
    /**
     * Each view is looked up by findViewById on the first call to its getter and cached
     * afterwards. A getter called before setContentView gets null from the lookup, and the
     * not-null check then throws.
     */
    private final Lazy backButton$delegate = LazyKt.lazy(new Function0<ImageButton>() {
        @Override
        public final ImageButton invoke() {
            return (ImageButton) AddGlossaryCodeActivity.this.findViewById(R.id.back_bt);
        }
    });
    private final Lazy createText$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.chuangjian);
        }
    });
    private final Lazy closeButton$delegate = LazyKt.lazy(new Function0<ImageView>() {
        @Override
        public final ImageView invoke() {
            return (ImageView) AddGlossaryCodeActivity.this.findViewById(R.id.close);
        }
    });
    private final Lazy entriesNumberText$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.entries_number_tv);
        }
    });
    private final Lazy glossaryCodeEdit$delegate = LazyKt.lazy(new Function0<EditText>() {
        @Override
        public final EditText invoke() {
            return (EditText) AddGlossaryCodeActivity.this.findViewById(R.id.glossary_code_edittext);
        }
    });
    private final Lazy glossaryCodeResult$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.glossary_code_result_tv);
        }
    });
    private final Lazy glossaryCodeTitle$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.glossary_code_tittle);
        }
    });
    private final Lazy informationGroup$delegate = LazyKt.lazy(new Function0<Group>() {
        @Override
        public final Group invoke() {
            return (Group) AddGlossaryCodeActivity.this.findViewById(R.id.glossary_information_group);
        }
    });
    private final Lazy informationTitle$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.glossary_information_tittle);
        }
    });
    private final Lazy nameEdit$delegate = LazyKt.lazy(new Function0<EditText>() {
        @Override
        public final EditText invoke() {
            return (EditText) AddGlossaryCodeActivity.this.findViewById(R.id.glossary_name_edittext);
        }
    });
    private final Lazy nameTitle$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.glossary_name_tittle);
        }
    });
    private final Lazy submitButton$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.glossary_submit);
        }
    });
    private final Lazy seat$delegate = LazyKt.lazy(new Function0<View>() {
        @Override
        public final View invoke() {
            return AddGlossaryCodeActivity.this.findViewById(R.id.seat);
        }
    });
    private final Lazy titleBarrier$delegate = LazyKt.lazy(new Function0<Barrier>() {
        @Override
        public final Barrier invoke() {
            return (Barrier) AddGlossaryCodeActivity.this.findViewById(R.id.title_barrier);
        }
    });
    private final Lazy titleText$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.title_tv);
        }
    });
    private final Lazy updateTimeText$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.update_time_tv);
        }
    });
    private final Lazy userIcon$delegate = LazyKt.lazy(new Function0<SimpleDraweeView>() {
        @Override
        public final SimpleDraweeView invoke() {
            return (SimpleDraweeView) AddGlossaryCodeActivity.this.findViewById(R.id.user_icon);
        }
    });
    private final Lazy userName$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.user_name);
        }
    });
    private final Lazy youText$delegate = LazyKt.lazy(new Function0<TextView>() {
        @Override
        public final TextView invoke() {
            return (TextView) AddGlossaryCodeActivity.this.findViewById(R.id.you);
        }
    });

    /**
     * These getters are package-private, not private, so the two request callbacks can drive this
     * screen's views. Each getter throws if its view is missing from the layout.
     */
    final ImageButton getBackButton() {
        Object value = this.backButton$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (ImageButton) value;
    }

    private final ImageView getCloseButton() {
        Object value = this.closeButton$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (ImageView) value;
    }

    final TextView getEntriesNumberText() {
        Object value = this.entriesNumberText$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    final EditText getGlossaryCodeEdit() {
        Object value = this.glossaryCodeEdit$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (EditText) value;
    }

    final TextView getGlossaryCodeResult() {
        Object value = this.glossaryCodeResult$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    final Group getInformationGroup() {
        Object value = this.informationGroup$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (Group) value;
    }

    final EditText getNameEdit() {
        Object value = this.nameEdit$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (EditText) value;
    }

    final TextView getSubmitButton() {
        Object value = this.submitButton$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    final TextView getTitleText() {
        Object value = this.titleText$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    final TextView getUpdateTimeText() {
        Object value = this.updateTimeText$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    final SimpleDraweeView getUserIcon() {
        Object value = this.userIcon$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (SimpleDraweeView) value;
    }

    final TextView getUserName() {
        Object value = this.userName$delegate.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (TextView) value;
    }

    private final void initView() {
        getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                AddGlossaryCodeActivity.this.finishActivity();
            }
        });
        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                AddGlossaryCodeActivity.this.handleBack();
            }
        });
        // The name filter rejects an insertion by returning the empty string and accepts it
        // unchanged by returning null.
        getNameEdit().setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Intrinsics.checkNotNullParameter(source, "source");
                try {
                    // A lone newline is dropped, so pressing Enter inserts nothing into the name.
                    if (source.toString().contentEquals("\n")) {
                        return "";
                    }
                    // A null dest cannot be measured, so the input is let through unchecked.
                    if (dest == null) {
                        return null;
                    }
                    // The length is the whole current text plus the whole source, with no replaced
                    // range subtracted. Replacing a selection is therefore measured as if the new
                    // text were appended. Example: 14 characters present and 2 typed gives 16.
                    int outLength = dest.length() + source.length();
                    // Past 15, a Chinese character in either part rejects the input with the
                    // 15-word toast. Text with no Chinese characters is allowed up to 30: 16 Latin
                    // letters pass, and 31 are refused with the 30-letter toast.
                    if (outLength > 15) {
                        if (SdkUtil.containsChineseChar(source.toString()) || SdkUtil.containsChineseChar(dest.toString())) {
                            ToastUtils.showLongToastRes(AddGlossaryCodeActivity.this, R.string.length_not_exceed_15_words);
                            return "";
                        } else if (outLength > 30) {
                            ToastUtils.showLongToastRes(AddGlossaryCodeActivity.this, R.string.length_not_exceed_30_letters);
                            return "";
                        }
                    }
                } catch (Exception unused) {
                }
                // An exception while checking falls through to here, so a check that fails accepts
                // the input.
                return null;
            }
        }});
        getGlossaryCodeEdit().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    Intrinsics.checkNotNull(s);
                    // a pasted share message: keep only the code part of it
                    if (StringsKt.contains(s, "打开示例应用", false)) {
                        // Keeps characters 11 through 18, an 8-character code. Text shorter than
                        // 19 characters throws, and the exception is silently ignored. setText
                        // calls this callback again with the shortened text, which normally no
                        // longer holds the marker phrase, so the replacement happens once.
                        String code = s.subSequence(11, 19).toString();
                        AddGlossaryCodeActivity.this.getGlossaryCodeEdit().setText(code);
                    }
                } catch (Exception unused) {
                }
            }
        });
        // Any exception in this handler, including a JSONException from put, is swallowed. A
        // failed step therefore leaves the screen unchanged and shows no message.
        getSubmitButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                try {
                    // Ref.ObjectRef is a mutable holder. The callback keeps this same holder and
                    // reads its element when the response arrives.
                    Ref.ObjectRef<CharSequence> shareCode = new Ref.ObjectRef<>();
                    Editable codeText = AddGlossaryCodeActivity.this.getGlossaryCodeEdit().getText();
                    Intrinsics.checkNotNullExpressionValue(codeText, "getText(...)");
                    // Surrounding whitespace is trimmed, so a code made only of spaces counts as
                    // empty below.
                    shareCode.element = StringsKt.trim(codeText);
                    // first step: look the share code up
                    if (AddGlossaryCodeActivity.this.getInformationGroup().getVisibility() != View.VISIBLE) {
                        if (TextUtils.isEmpty(shareCode.element)) {
                            ToastUtils.showLongToastRes(AddGlossaryCodeActivity.this, R.string.please_input_glossary_code);
                            return;
                        }
                        DataTrackingUtil.trackEvent("click_input_share_code_confirm", "share_code", shareCode.element.toString());
                        JSONObject params = new JSONObject();
                        params.put("share_code", shareCode.element);
                        params.put("lang", KeyboardUtils2.getLanguageCode(AddGlossaryCodeActivity.this));
                        String url = UrlManager.Companion.getInstance().getApiVersionUrl() + "/user/dict/share_code/search";
                        // Only the search request is sent here. Moving to the second step waits
                        // for ShareCodeSearchCallback.onSuccess to show the information group.
                        ApiClient3.postDefault(url, params, new ShareCodeSearchCallback(AddGlossaryCodeActivity.this, shareCode));
                        return;
                    }
                    // second step: import the found glossary under the entered name
                    if (AddGlossaryCodeActivity.this.isComplete()) {
                        // The name field may have been prefilled from the search result and then
                        // edited. Its trimmed current text is what gets sent, and it is later
                        // passed on to the glossary screen.
                        Ref.ObjectRef<String> dictName = new Ref.ObjectRef<>();
                        Editable nameText = AddGlossaryCodeActivity.this.getNameEdit().getText();
                        Intrinsics.checkNotNullExpressionValue(nameText, "getText(...)");
                        dictName.element = StringsKt.trim(nameText).toString();
                        JSONObject importParams = new JSONObject();
                        importParams.put("share_code", shareCode.element);
                        importParams.put("user_id", UserManager.getInstance().getUserId());
                        importParams.put("dict_name", dictName.element);
                        String importUrl = UrlManager.Companion.getInstance().getUserDictUrl() + "share_code/import";
                        // The import is posted before the tracking event is built, so an exception
                        // while building the event does not stop the request already sent.
                        ApiClient3.postDefault(importUrl, importParams, new GlossaryImportCallback(AddGlossaryCodeActivity.this, dictName));
                        JSONObject eventParams = new JSONObject();
                        eventParams.put("share_code", shareCode.element.toString());
                        // The author value is taken from the user name view that the search result
                        // filled in.
                        eventParams.put("glossary_author", AddGlossaryCodeActivity.this.getUserName().getText());
                        DataTrackingUtil.trackEventObject("click_confirm_share_code_glossary", eventParams);
                    }
                } catch (Exception unused) {
                }
            }
        });
    }

    /**
     * Returns false, with a toast, only when the trimmed name is empty; an exception during the
     * check returns true.
     */
    private final boolean isComplete() {
        try {
            Editable text = getNameEdit().getText();
            Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
            if (TextUtils.isEmpty(StringsKt.trim(text))) {
                ToastUtils.showLongToastRes(this, R.string.glossary_title_can_not_empty);
                return false;
            }
        } catch (Exception unused) {
        }
        return true;
    }

    /**
     * The back button is visible only in the second step, so its visibility decides whether back
     * returns to code entry or closes the screen.
     */
    private final void handleBack() {
        if (getBackButton().getVisibility() == View.VISIBLE) {
            // Undoes the visibility and title changes made by ShareCodeSearchCallback.onSuccess.
            // The filled texts stay until the next successful search overwrites them.
            getBackButton().setVisibility(View.GONE);
            getInformationGroup().setVisibility(View.GONE);
            getGlossaryCodeEdit().setVisibility(View.VISIBLE);
            getTitleText().setText(R.string.glossary_sharing_code_import);
            return;
        }
        finishActivity();
    }

    /**
     * Restores the default status bar and a white window before finishing, replacing the colors
     * set in onCreate. The exit uses the slide-out animation and no enter animation.
     */
    private final void finishActivity() {
        StatusBarUtil.setDefaultStatusBar(this);
        getWindow().setBackgroundDrawableResource(android.R.color.white);
        finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    /**
     * The system back key follows the same two-step logic as the back button.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Starts with a translucent status bar and a transparent window; WindowThemeRunnable
        // applies the themed colors later.
        StatusBarUtil.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_add_glossary_code);
        getWindow().setBackgroundDrawableResource(R.color.transparant);

        class WindowThemeRunnable implements Runnable {
            WindowThemeRunnable() {
            }

            @Override
            public final void run() {
                StatusBarUtil.setStatusBarColorRes(AddGlossaryCodeActivity.this, R.color.file_translate_window_head);
                AddGlossaryCodeActivity.this.getWindow().setBackgroundDrawableResource(R.color.file_translate_window_head);
            }
        }

        // The no-argument Handler binds to the main looper because onCreate runs on the main
        // thread. The header colors replace the transparent window 320 ms later.
        new Handler().postDelayed(new WindowThemeRunnable(), 320);
        // initView must run after setContentView, because the lazy view lookups it triggers need
        // the layout in place.
        initView();
    }
}
