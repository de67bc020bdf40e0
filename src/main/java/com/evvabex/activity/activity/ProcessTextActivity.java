/*
 * Shows a piece of text and its translation in a small window. onCreate takes the text from the
 * "ClipboardText" extra, or else from the system text-selection extra. When both are empty,
 * onWindowFocusChanged fills it from the clipboard's first item instead. Either path ends in
 * translate, which sends the text with the language pair from LanguageManager and writes the
 * result, or the failure string, into translationText on the UI thread. The content of
 * originalText is also the only state that records whether a text has already been taken.
 */
package com.evvabex.activity.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.utils.LanguageManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 复制翻译：悬浮球点开后，翻译复制的文字（"ClipboardText"，或系统选词菜单送来的文字）并显示。
 */
public class ProcessTextActivity extends BaseActivity {
    private TextView originalText;
    private TextView translationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_text);
        originalText = findViewById(R.id.original_text);
        translationText = findViewById(R.id.translation_text);
        findViewById(R.id.close_button).setOnClickListener(v -> {
            Tracker.onClick(v);
            finish();
        });
        // The bubble's extra wins; EXTRA_PROCESS_TEXT is read only when this one is null or empty.
        String text = getIntent().getStringExtra("ClipboardText");
        if (TextUtils.isEmpty(text)) {
            CharSequence processText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            // A missing selection becomes "", so the views never receive null.
            text = processText == null ? "" : processText.toString();
        }
        originalText.setText(text);
        // With no text nothing is sent here; the clipboard branch in onWindowFocusChanged can
        // still fill the window later.
        if (!TextUtils.isEmpty(text)) {
            translate(text);
        }
    }

    /** Opened from the bubble without text: the copied text is read once the window has focus (Android 10+ allows it only then). */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
        // The empty originalText check means this branch runs at most once: it is skipped when the
        // intent already supplied text, and a later focus gain finds the text set and does not
        // translate again.
        if (hasFocus && TextUtils.isEmpty(originalText.getText()) && clip != null && clip.getItemCount() > 0
                && !TextUtils.isEmpty(clip.getItemAt(0).getText())) {
            originalText.setText(clip.getItemAt(0).getText().toString());
            translate(originalText.getText().toString());
        }
    }

    private void translate(String text) {
        try {
            JSONObject lang = new JSONObject();
            // as the daily page: "mix" translates the text from whichever of the pair it is in to the other
            lang.put("mode", "mix");
            // The source is getLanguageMode1's code and the target is getLanguageMode2's; with
            // "mix" the pair is treated as two-way.
            lang.put("source_lang", LanguageManager.getInstance().getLanguageMode1().getLanguage_code());
            lang.put("target_lang", LanguageManager.getInstance().getLanguageMode2().getLanguage_code());
            Translator.getInstance().translate(text, lang, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> translationText.setText(R.string.translate_failure));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The result stays "" when the body cannot be parsed or has no "target", and
                    // the UI then shows the failure string.
                    String result = "";
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        Object target = json.get("target");
                        // JSONArray.join quotes string elements, so ["Hello","World"] first
                        // becomes "Hello" and "World" in quotes on two lines; removing every quote
                        // gives Hello and World on two lines. A non-array target passes through
                        // String.valueOf as it is.
                        result = target instanceof JSONArray ? ((JSONArray) target).join("\n").replace("\"", "") : String.valueOf(target);
                    } catch (Exception e) {
                    }
                    // An effectively final copy, so the UI-thread lambda can capture it.
                    String shown = result;
                    runOnUiThread(() -> {
                        if (TextUtils.isEmpty(shown)) {
                            translationText.setText(R.string.translate_failure);
                        } else {
                            translationText.setText(shown);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Reached when building the request throws before any callback. translate is only
            // called from onCreate or onWindowFocusChanged, so this already runs on the main
            // thread and needs no runOnUiThread.
            translationText.setText(R.string.translate_failure);
        }
    }
}
