/*
 * Hosts a full-screen editor where the user enters text for AI glossary generation, checks its
 * character count against the 10 to 50000 range, and submits it through AiGlossaryViewModel
 * together with an optional web URL. onCreate reads the URL and initial text from the launching
 * intent, binds the views in initView, then observes the view model's loading, error, timeout and
 * submitted LiveData in bindViewModel. A broadcast receiver is registered in onStart and removed
 * in onStop or on each close path; when generation completes it finishes with RESULT_OK and the
 * generate id. The loading and sendEnabled flags gate submit, and setLoading switches the overlay,
 * the editor and the bottom actions together.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AiGlossaryTaskManager;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UserManager;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.translate.AiGlossaryViewModel;
import kotlin.Unit;

import org.json.JSONObject;

/**
 * AI 词典编辑弹窗
 * 字数范围：10~50000
 */
public final class AIGlossaryEditorPopupWindow extends AppCompatActivity {
    public static final String EXTRA_SOURCE = "extra_source";
    public static final String SOURCE_WEB = "web";
    /**
     * Request code passed to startActivityForResult when the editor is launched from an Activity;
     * that caller matches it to read the extra_dict_generate_id result set in finishWithResult.
     */
    public static final int REQUEST_CODE = 20001;

    private EditText contentEditText;
    private TextView counterCurrentTextView;
    private ImageView ivClose;
    private ImageView ivSend;
    private FrameLayout loadingOverlay;
    private View backWaitingButton;
    private ImageView loadingIconImageView;
    private TextView backWaitingTextView;
    private View bottomActionLayout;
    private TextView tvAiGlossaryLoadingAi;
    private TextView tvAiGlossaryLoadingSuffix;
    private AiGlossaryViewModel glossaryEditorViewModel;
    private String webUrl;
    /**
     * True between registerStatusReceiver and unregisterStatusReceiver; both check it, so repeated
     * onStart/onStop calls or several close clicks register or unregister only once.
     */
    private boolean receiverRegistered;
    /**
     * Mirrors the last value passed to setLoading; submit returns early while it is true, and
     * updateSendButton keeps sending disabled.
     */
    private boolean loading;
    /**
     * Recomputed by updateSendButton as "not loading and length in range"; submit does nothing
     * unless it is true.
     */
    private boolean sendEnabled;
    /**
     * Counter colors resolved once in onCreate and chosen by updateCounter from the current
     * length.
     */
    private int hintColor;
    private int normalColor;
    private int warningColor;

    /**
     * Tracks whether textWatcher is currently attached to contentEditText, so setContentText and
     * onDestroy remove it only when it is attached.
     */
    private boolean watcherAttached;

    /**
     * Handles the two generate broadcasts; each handler moves to the UI thread with runOnUiThread
     * and checks the finishing/destroyed state again there, because the activity may close between
     * delivery and execution.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Clears the pending task in AiGlossaryTaskManager and returns RESULT_OK with the generate
        // id to a caller that started this editor with REQUEST_CODE.
        private static final void finishWithResult(AIGlossaryEditorPopupWindow window, String generateId) {
            if (window.isFinishing() || window.isDestroyed()) {
                return;
            }
            AiGlossaryTaskManager.INSTANCE.clearPendingTask();
            // The id extra is never null; a broadcast without an id yields an empty string.
            window.setResult(Activity.RESULT_OK, new Intent().putExtra("extra_dict_generate_id", generateId == null ? "" : generateId));
            window.finish();
        }

        // On a failed generation, clears the pending task and calls startLoading on the view
        // model; the LiveData observed in bindViewModel then drive the screen.
        private static final void showGenerateFailed(AIGlossaryEditorPopupWindow window) {
            if (window.isFinishing() || window.isDestroyed()) {
                return;
            }
            AiGlossaryTaskManager.INSTANCE.clearPendingTask();
            AiGlossaryViewModel glossaryEditorViewModel = window.glossaryEditorViewModel;
            if (glossaryEditorViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("glossaryEditorViewModel");
                glossaryEditorViewModel = null;
            }
            glossaryEditorViewModel.startLoading();
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts once the activity is closing, and ignores a null intent or a
            // missing action.
            if (AIGlossaryEditorPopupWindow.this.isFinishing() || AIGlossaryEditorPopupWindow.this.isDestroyed() || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The completed action carries the id under the same extra key that finishWithResult
            // returns to the caller.
            if (Intrinsics.areEqual(action, "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED")) {
                final String generateId = intent.getStringExtra("extra_dict_generate_id");
                final AIGlossaryEditorPopupWindow window = AIGlossaryEditorPopupWindow.this;
                window.runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        finishWithResult(window, generateId);
                    }
                });
            } else if (Intrinsics.areEqual(action, "com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED")) {
                final AIGlossaryEditorPopupWindow window = AIGlossaryEditorPopupWindow.this;
                window.runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        showGenerateFailed(window);
                    }
                });
            }
        }
    };

    /**
     * Only onTextChanged does work: on every edit it passes the new total length to updateCounter,
     * which refreshes the counter text, its color and the send icon.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable editable) {
        }

        @Override // android.text.TextWatcher
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override // android.text.TextWatcher
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // A null text counts as length 0.
            int length = text == null ? 0 : text.length();
            AIGlossaryEditorPopupWindow.this.updateCounter(length);
        }
    };

    public static final int $stable = 8;
    public static final Companion Companion = new Companion(null);
    /**
     * Static entry point forwarding to the Companion; a null initialContent becomes an empty
     * string, and a null url leaves webUrl unset.
     */
    public static void startEditorWithContent(Context context, String initialContent, String url) { Companion.startEditorWithContent(context, initialContent, url); }

    /**
     * Opens the editor with empty text and no URL.
     */
    public static void show(Context context) {
        Companion.startEditor(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void startEditor(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            startEditorWithContent(context, null, null);
        }

        /**
         * Puts the initial text (null becomes empty) and the url into the intent. From an
         * Activity, the editor is started for a result with REQUEST_CODE, so the RESULT_OK from
         * finishWithResult reaches that caller.
         */
        public final void startEditorWithContent(Context context, String initialContent, String url) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, AIGlossaryEditorPopupWindow.class);
            intent.putExtra("extra_initial_content", initialContent == null ? "" : initialContent);
            intent.putExtra("extra_web_url", url);
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, AIGlossaryEditorPopupWindow.REQUEST_CODE, null);
                return;
            }
            // A context that is not an Activity has no task to join, so the new-task flag is
            // needed. No result comes back on this path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Replaces the editor text with the watcher detached, so the setText change does not reach
     * updateCounter through the watcher. It then reattaches the watcher and updates the counter
     * once by hand.
     */
    private final void setContentText(String content) {
        if (this.watcherAttached) {
            try {
                EditText editText = this.contentEditText;
                if (editText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
                    editText = null;
                }
                editText.removeTextChangedListener(this.textWatcher);
            } catch (Exception ignored) {
            }
            this.watcherAttached = false;
        }
        EditText textField = this.contentEditText;
        if (textField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            textField = null;
        }
        textField.setText(content);
        EditText selectionField = this.contentEditText;
        if (selectionField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            selectionField = null;
        }
        // Puts the cursor at the end of the new text; for a 12-character text the selection index
        // is 12.
        selectionField.setSelection(content.length());
        try {
            EditText watchedField = this.contentEditText;
            if (watchedField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
                watchedField = null;
            }
            watchedField.addTextChangedListener(this.textWatcher);
            this.watcherAttached = true;
        } catch (Exception ignored) {
            this.watcherAttached = false;
        }
        // Counts the raw, untrimmed length, while submit validates the trimmed length.
        updateCounter(content.length());
    }

    /**
     * Trims the text and submits only when the trimmed length is within 10 to 50000. Example: "
     * hello world  " has 15 characters, so the send icon is enabled; it trims to 11 and is
     * submitted. A text reaching 10 characters only with spaces enables the icon, but trims below
     * 10, and then nothing is submitted.
     */
    private final void submit() {
        String content;
        // Blocks a second submission while loading, and blocks lengths that updateSendButton
        // rejected.
        if (this.loading || !this.sendEnabled) {
            return;
        }
        EditText editText = this.contentEditText;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            editText = null;
        }
        Editable text = editText.getText();
        AiGlossaryViewModel viewModel = null;
        if (text != null) {
            content = kotlin.text.StringsKt.trim(text.toString()).toString();
        } else {
            content = null;
        }
        if (content == null) {
            content = "";
        }
        if (isValidLength(content.length())) {
            String url = this.webUrl;
            // A tracking event is sent only when the editor was opened with a non-blank URL; if
            // adding user_id fails, the event is still sent with an empty object.
            if (url != null && !Intrinsics.areEqual(url, "")) {
                JSONObject eventData = new JSONObject();
                try {
                    eventData.put("user_id", UserManager.getInstance().getUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DataTrackingUtil.trackEventObject("submit_ai_gen_glossary_by_user_select", eventData);
            }
            AiGlossaryViewModel aiGlossaryViewModel = this.glossaryEditorViewModel;
            if (aiGlossaryViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("glossaryEditorViewModel");
            } else {
                viewModel = aiGlossaryViewModel;
            }
            // The view model receives the trimmed text and the URL, which may be null.
            viewModel.submitGlossary(content, this.webUrl);
        }
    }

    /**
     * Hides the soft keyboard using the editor's window token; returns without action if the input
     * method service is not an InputMethodManager.
     */
    private final void hideKeyboard() {
        InputMethodManager inputMethodManager;
        Object service = getSystemService("input_method");
        if (service instanceof InputMethodManager) {
            inputMethodManager = (InputMethodManager) service;
        } else {
            inputMethodManager = null;
        }
        if (inputMethodManager == null) {
            return;
        }
        View view = this.contentEditText;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            view = null;
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each of the initial click handlers reports the click to Tracker before acting.
     */
    private static final void handleSendClick(AIGlossaryEditorPopupWindow window, View view) {
        Tracker.onClick(view);
        window.submit();
    }

    /**
     * Unregisters the receiver before finish, so this closing instance handles no further generate
     * broadcast.
     */
    private static final void handleCloseClick(AIGlossaryEditorPopupWindow window, View view) {
        Tracker.onClick(view);
        window.unregisterStatusReceiver();
        window.finish();
    }

    /**
     * Close behavior for the back/waiting button as bound in initView; showErrorState and
     * handleFixTextClick later replace this listener.
     */
    private static final void handleBackClick(AIGlossaryEditorPopupWindow window, View view) {
        Tracker.onClick(view);
        window.unregisterStatusReceiver();
        window.finish();
    }

    /**
     * Gets the activity-scoped AiGlossaryViewModel and observes four LiveData with this activity
     * as lifecycle owner: loading drives setLoading, errorMessage shows a toast, timeout switches
     * to the error state, and submitted shows or hides the back/waiting button. Must run after
     * initView, because every handler touches bound views.
     */
    private final void bindViewModel() {
        AiGlossaryViewModel aiGlossaryViewModel = new ViewModelProvider(this).get(AiGlossaryViewModel.class);
        this.glossaryEditorViewModel = aiGlossaryViewModel;
        AiGlossaryViewModel submittedViewModel = null;
        if (aiGlossaryViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("glossaryEditorViewModel");
            aiGlossaryViewModel = null;
        }
        // The loading and error observers go through LiveDataObserver wrapping a Function1, while
        // the timeout and submitted observers use plain lambdas.
        Function1 loadingHandler = value -> onLoadingChanged(this, (Boolean) value);
        // LiveData calls these observers only while the activity is at least started, and delivers
        // the latest value again when the activity becomes active.
        aiGlossaryViewModel.getLoading().observe(this, new LiveDataObserver(loadingHandler));
        AiGlossaryViewModel errorViewModel = this.glossaryEditorViewModel;
        if (errorViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("glossaryEditorViewModel");
            errorViewModel = null;
        }
        Function1 errorHandler = value -> onErrorChanged(this, (Integer) value);
        errorViewModel.getErrorMessage().observe(this, new LiveDataObserver(errorHandler));
        AiGlossaryViewModel timeoutViewModel = this.glossaryEditorViewModel;
        if (timeoutViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("glossaryEditorViewModel");
            timeoutViewModel = null;
        }
        timeoutViewModel.getTimeout().observe(this, value -> showErrorState(this, (Integer) value));
        AiGlossaryViewModel currentViewModel = this.glossaryEditorViewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("glossaryEditorViewModel");
        } else {
            submittedViewModel = currentViewModel;
        }
        submittedViewModel.getSubmitted().observe(this, value -> onSubmittedChanged(this, (Boolean) value));
    }

    /**
     * Shows the back/waiting button once submitted is true and hides it for false.
     */
    private static final void onSubmittedChanged(AIGlossaryEditorPopupWindow window, Boolean submitted) {
        if (submitted.booleanValue()) {
            View view = window.backWaitingButton;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("backWaitingButton");
                view = null;
            }
            view.setVisibility(View.VISIBLE);
            return;
        }
        View hiddenView = window.backWaitingButton;
        if (hiddenView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("backWaitingButton");
            hiddenView = null;
        }
        hiddenView.setVisibility(View.GONE);
    }

    /**
     * checkNotNull throws if the loading LiveData emits null; otherwise the value goes straight to
     * setLoading.
     */
    private static final Unit onLoadingChanged(AIGlossaryEditorPopupWindow window, Boolean isLoading) {
        Intrinsics.checkNotNull(isLoading);
        window.setLoading(isLoading.booleanValue());
        return Unit.INSTANCE;
    }

    /**
     * Treats the Integer as a string resource id. After showing the toast it clears the error in
     * the view model, so the latest value redelivered to an active observer no longer holds that
     * message.
     */
    private static final Unit onErrorChanged(AIGlossaryEditorPopupWindow window, Integer messageRes) {
        if (messageRes != null) {
            int intValue = messageRes.intValue();
            ToastUtils.showToast(window, window.getString(intValue));
            AiGlossaryViewModel aiGlossaryViewModel = window.glossaryEditorViewModel;
            if (aiGlossaryViewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("glossaryEditorViewModel");
                aiGlossaryViewModel = null;
            }
            aiGlossaryViewModel.clearErrorMessage();
        }
        return Unit.INSTANCE;
    }

    /**
     * Zero or null restores the bottom actions and the AI label. Any other code hides them and
     * sets the button text, the suffix message and the click action: code 424004 gets a fix-text
     * button that returns to editing, and every other nonzero code gets a close button with the
     * message from errorMessageRes.
     */
    private static final void showErrorState(AIGlossaryEditorPopupWindow window, Integer code) {
        ImageView iconView = null;
        if (code != null && code.intValue() != 0) {
            View bottomLayout = window.bottomActionLayout;
            if (bottomLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bottomActionLayout");
                bottomLayout = null;
            }
            bottomLayout.setVisibility(View.GONE);
            View loadingAiView = window.tvAiGlossaryLoadingAi;
            if (loadingAiView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvAiGlossaryLoadingAi");
                loadingAiView = null;
            }
            loadingAiView.setVisibility(View.GONE);
            // Example: code 424002 takes this branch, shows the unsupported-target-language string
            // and makes the button close the popup.
            if (code.intValue() != 424004) {
                TextView backText = window.backWaitingTextView;
                if (backText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("backWaitingTextView");
                    backText = null;
                }
                backText.setText(window.getString(R.string.close));
                TextView suffixText = window.tvAiGlossaryLoadingSuffix;
                if (suffixText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvAiGlossaryLoadingSuffix");
                    suffixText = null;
                }
                suffixText.setText(window.errorMessageRes(code));
                View backButton = window.backWaitingButton;
                if (backButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("backWaitingButton");
                    backButton = null;
                }
                backButton.setOnClickListener(view -> handleErrorCloseClick(window, view));
            } else {
                TextView backText = window.backWaitingTextView;
                if (backText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("backWaitingTextView");
                    backText = null;
                }
                // The button text becomes the fix-original-text string, and its listener below
                // calls handleFixTextClick instead of closing.
                backText.setText(window.getString(R.string.fix_original_text));
                TextView suffixText = window.tvAiGlossaryLoadingSuffix;
                if (suffixText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvAiGlossaryLoadingSuffix");
                    suffixText = null;
                }
                suffixText.setText(R.string.ai_glossary_error_content_violation);
                View backButton = window.backWaitingButton;
                if (backButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("backWaitingButton");
                    backButton = null;
                }
                backButton.setOnClickListener(view -> handleFixTextClick(window, view));
            }
        } else {
            View bottomLayout = window.bottomActionLayout;
            if (bottomLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bottomActionLayout");
                bottomLayout = null;
            }
            bottomLayout.setVisibility(View.VISIBLE);
            View loadingAiView = window.tvAiGlossaryLoadingAi;
            if (loadingAiView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvAiGlossaryLoadingAi");
                loadingAiView = null;
            }
            loadingAiView.setVisibility(View.VISIBLE);
        }
        // This also runs for zero or null, so clearing the state still leaves the failed icon
        // until setLoading loads the animated one again.
        ImageView loadingIcon = window.loadingIconImageView;
        if (loadingIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingIconImageView");
        } else {
            iconView = loadingIcon;
        }
        iconView.setImageResource(R.drawable.ai_glossary_loading_failed);
    }

    // Leaves the error state so the text can be edited; the button then closes the popup
    private static final void handleFixTextClick(AIGlossaryEditorPopupWindow window, View view) {
        // Setting loading to false hides the overlay, restores the editor's full opacity and
        // focusability, and shows the bottom actions again.
        window.setLoading(false);
        View backButton = window.backWaitingButton;
        if (backButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("backWaitingButton");
            backButton = null;
        }
        backButton.setOnClickListener(clicked -> handleCloseAfterFixClick(window, clicked));
    }

    /**
     * Unlike the close handlers bound in initView, this handler and handleErrorCloseClick do not
     * report the click to Tracker.
     */
    private static final void handleCloseAfterFixClick(AIGlossaryEditorPopupWindow window, View view) {
        window.unregisterStatusReceiver();
        window.finish();
    }

    private static final void handleErrorCloseClick(AIGlossaryEditorPopupWindow window, View view) {
        window.unregisterStatusReceiver();
        window.finish();
    }

    /**
     * Inclusive range 10 to 50000: 9 and 50001 fail, 10 and 50000 pass, and 0 fails as well.
     */
    private final boolean isValidLength(int length) {
        return 10 <= length && length < 50001;
    }

    /**
     * Loads a drawable into the view through Glide with a cross-fade; a null view is skipped, and
     * exceptions are only logged, so the previous image stays.
     */
    private final void loadAnimatedImage(ImageView imageView, int resourceId) {
        if (imageView == null) {
            return;
        }
        try {
            Glide.with(this).asDrawable().load(resourceId).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageView);
        } catch (Exception e) {
            Logger.e("Failed to load animated WebP with Glide: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Maps a result code to a message resource; null and unlisted codes fall back to the
     * submit-failed string. For example, 424003 returns the generate-failed string and 423011 the
     * vip-insufficient string.
     */
    private final int errorMessageRes(Integer code) {
        if (code == null || code.intValue() != 423011) {
            if (code == null || code.intValue() != 424004) {
                if (code == null || code.intValue() != 424002) {
                    if (code == null || code.intValue() != 424003) {
                        return R.string.ai_glossary_error_submit_failed;
                    }
                    return R.string.ai_glossary_error_generate_failed;
                }
                return R.string.ai_glossary_error_unsupported_target_language;
            }
            return R.string.ai_glossary_error_content_violation;
        }
        return R.string.ai_glossary_error_vip_insufficient;
    }

    /**
     * Guarded by receiverRegistered, so it registers at most once; the filter holds only the
     * completed and failed actions.
     */
    private final void registerStatusReceiver() {
        if (this.receiverRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_COMPLETED");
        intentFilter.addAction("com.evvabex.activity.action.AI_GLOSSARY_GENERATE_FAILED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The exported-flag overload of registerReceiver exists from API 33; with
            // RECEIVER_NOT_EXPORTED only broadcasts from this app reach the receiver there.
            registerReceiver(this.statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.statusReceiver, intentFilter);
        }
        this.receiverRegistered = true;
    }

    /**
     * Requests the soft keyboard for the editor; flag 1 is InputMethodManager.SHOW_IMPLICIT.
     */
    private final void showKeyboard() {
        InputMethodManager inputMethodManager;
        Object service = getSystemService("input_method");
        if (service instanceof InputMethodManager) {
            inputMethodManager = (InputMethodManager) service;
        } else {
            inputMethodManager = null;
        }
        if (inputMethodManager == null) {
            return;
        }
        EditText editText = this.contentEditText;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            editText = null;
        }
        inputMethodManager.showSoftInput(editText, 1);
    }

    /**
     * Applies one loading state to the whole screen. True shows the overlay (0 is VISIBLE, 8 is
     * GONE), reloads the animated icon and the loading suffix text, recomputes the send icon, and
     * makes the editor disabled, unfocusable and 0.1 alpha with the bottom actions hidden; false
     * reverses the editor and layout changes.
     */
    private final void setLoading(boolean isLoading) {
        int visibility;
        // The flag is stored before updateSendButton reads it, so the send icon reflects the new
        // state.
        this.loading = isLoading;
        View overlay = this.loadingOverlay;
        if (overlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingOverlay");
            overlay = null;
        }
        overlay.setVisibility(isLoading ? 0 : 8);
        View loadingAiView = this.tvAiGlossaryLoadingAi;
        if (loadingAiView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvAiGlossaryLoadingAi");
            loadingAiView = null;
        }
        // The AI label is shown in both states, undoing the hide done by showErrorState.
        loadingAiView.setVisibility(View.VISIBLE);
        ImageView imageView = this.loadingIconImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingIconImageView");
            imageView = null;
        }
        loadAnimatedImage(imageView, R.drawable.ai_glossary_loading_auto);
        TextView textView = this.tvAiGlossaryLoadingSuffix;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvAiGlossaryLoadingSuffix");
            textView = null;
        }
        textView.setText(R.string.ai_glossary_extract_loading_suffix);
        EditText editText = this.contentEditText;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            editText = null;
        }
        Editable text = editText.getText();
        // Uses the untrimmed length, as updateCounter does.
        updateSendButton(text == null ? 0 : text.length());
        View enabledView = this.contentEditText;
        if (enabledView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            enabledView = null;
        }
        enabledView.setEnabled(!isLoading);
        View focusableView = this.contentEditText;
        if (focusableView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            focusableView = null;
        }
        focusableView.setFocusable(!isLoading);
        View touchFocusView = this.contentEditText;
        if (touchFocusView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            touchFocusView = null;
        }
        touchFocusView.setFocusableInTouchMode(!isLoading);
        View alphaView = this.contentEditText;
        if (alphaView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            alphaView = null;
        }
        float alpha = 0.1f;
        if (!isLoading) {
            alpha = 1.0f;
        }
        alphaView.setAlpha(alpha);
        View actionLayout = this.bottomActionLayout;
        if (actionLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bottomActionLayout");
            actionLayout = null;
        }
        if (isLoading) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        actionLayout.setVisibility(visibility);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the flag is cleared in finally, so a later registerStatusReceiver still runs.
     */
    private final void unregisterStatusReceiver() {
        if (!this.receiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(this.statusReceiver);
        } catch (Exception ignored) {
        } finally {
            this.receiverRegistered = false;
        }
    }

    /**
     * Shows the raw length and colors it by range, then refreshes the send icon. Example: 5
     * characters shows "5" in warningColor, and 120 shows "120" in normalColor.
     */
    private final void updateCounter(int length) {
        TextView textView = this.counterCurrentTextView;
        TextView colorTarget = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("counterCurrentTextView");
            textView = null;
        }
        textView.setText(String.valueOf(length));
        boolean isValidLength = isValidLength(length);
        TextView counterView = this.counterCurrentTextView;
        if (counterView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("counterCurrentTextView");
        } else {
            colorTarget = counterView;
        }
        int color = this.warningColor;
        if (isValidLength) {
            if (length == 0) {
                color = this.hintColor;
            } else {
                color = this.normalColor;
            }
        }
        colorTarget.setTextColor(color);
        updateSendButton(length);
    }

    /**
     * Sending is enabled only when not loading and the length is in range; the icon switches
     * between the enabled and disabled drawables to match.
     */
    private final void updateSendButton(int length) {
        this.sendEnabled = !this.loading && isValidLength(length);
        ImageView imageView = this.ivSend;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ivSend");
            imageView = null;
        }
        imageView.setImageResource(this.sendEnabled ? R.drawable.ai_glossary_send : R.drawable.ai_glossary_send_disabled);
    }

    /**
     * Binds every view field from the layout and wires the send, close and back/waiting buttons.
     * Must run before any method that reads these fields, which otherwise throw. Ends with
     * updateCounter(0), so the counter and send icon start in the empty state.
     */
    private final void initView() {
        this.contentEditText = findViewById(R.id.et_ai_glossary_content);
        this.counterCurrentTextView = findViewById(R.id.tv_ai_glossary_counter_current);
        this.ivClose = findViewById(R.id.iv_close);
        this.ivSend = findViewById(R.id.iv_ai_glossary_send);
        this.loadingOverlay = findViewById(R.id.fl_ai_glossary_loading_overlay);
        this.backWaitingButton = findViewById(R.id.cv_ai_glossary_back_waiting);
        this.loadingIconImageView = findViewById(R.id.iv_ai_glossary_loading_icon);
        this.backWaitingTextView = findViewById(R.id.tv_ai_glossary_back_waiting);
        this.bottomActionLayout = findViewById(R.id.bottom_action_layout);
        this.tvAiGlossaryLoadingAi = findViewById(R.id.tv_ai_glossary_loading_ai);
        this.tvAiGlossaryLoadingSuffix = findViewById(R.id.tv_ai_glossary_loading_suffix);
        ImageView imageView = this.ivSend;
        View backButton = null;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ivSend");
            imageView = null;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View clicked) {
                handleSendClick(AIGlossaryEditorPopupWindow.this, clicked);
            }
        });
        View closeView = this.ivClose;
        if (closeView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ivClose");
            closeView = null;
        }
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View clicked) {
                handleCloseClick(AIGlossaryEditorPopupWindow.this, clicked);
            }
        });
        View waitingButton = this.backWaitingButton;
        if (waitingButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("backWaitingButton");
        } else {
            backButton = waitingButton;
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View clicked) {
                handleBackClick(AIGlossaryEditorPopupWindow.this, clicked);
            }
        });
        updateCounter(0);
    }

    /**
     * Order matters. The URL and colors are read before initView because updateCounter uses the
     * colors; bindViewModel needs the views; stopLoading resets the loading state; and
     * setContentText runs last so the counter reflects the initial text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String url;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_ai_glossary_editor);
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("extra_web_url");
        } else {
            url = null;
        }
        // A blank or whitespace-only URL is stored as null, so submit sends no tracking event for
        // it.
        if (url != null) {
            String trimmedUrl = kotlin.text.StringsKt.trim(url).toString();
            if (trimmedUrl != null && trimmedUrl.length() > 0) {
                this.webUrl = trimmedUrl;
            } else {
                this.webUrl = null;
            }
        } else {
            this.webUrl = null;
        }
        this.hintColor = androidx.core.content.ContextCompat.getColor(this, R.color.style_tip_text);
        this.normalColor = androidx.core.content.ContextCompat.getColor(this, R.color.web_popwindow_title);
        this.warningColor = androidx.core.content.ContextCompat.getColor(this, R.color.warning_red);
        initView();
        bindViewModel();
        AiGlossaryViewModel aiGlossaryViewModel = this.glossaryEditorViewModel;
        if (aiGlossaryViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("glossaryEditorViewModel");
            aiGlossaryViewModel = null;
        }
        aiGlossaryViewModel.stopLoading();
        Intent contentIntent = getIntent();
        String initialContent = contentIntent == null ? null : contentIntent.getStringExtra("extra_initial_content");
        setContentText(initialContent == null ? "" : initialContent);
    }

    /**
     * Each cleanup step is guarded by its flag, so it does nothing when onStop has already
     * unregistered the receiver or the watcher is already detached.
     */
    @Override
    protected void onDestroy() {
        unregisterStatusReceiver();
        hideKeyboard();
        if (this.watcherAttached) {
            try {
                EditText editText = this.contentEditText;
                if (editText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
                    editText = null;
                }
                editText.removeTextChangedListener(this.textWatcher);
            } catch (Exception ignored) {
            }
            this.watcherAttached = false;
        }
        Logger.d("AIGlossaryEditorPopup", "destroy activity");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EditText editText = this.contentEditText;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentEditText");
            editText = null;
        }
        // Focuses the editor and raises the keyboard on every resume.
        editText.requestFocus();
        showKeyboard();
        Logger.d("AIGlossaryEditorPopup", "show activity");
    }

    /**
     * The receiver is registered only while the activity is started; this instance does not see
     * broadcasts sent while it is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerStatusReceiver();
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, pairing with the registration in onStart.
        unregisterStatusReceiver();
        super.onStop();
    }
}
