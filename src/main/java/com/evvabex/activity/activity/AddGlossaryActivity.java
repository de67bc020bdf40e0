/*
 * Parses a picked text file into source and target pairs and uploads them to the user's dictionary
 * service. onCreate only wires the back button and the file picker; onActivityResult parses the
 * file, then either calls addWords at once when a glossary name was passed in, or first posts an
 * "add" request creating a glossary named after the file and calls addWords from its success
 * callback. dictName is the state the two steps share: addWords tags every entry with it, so it
 * must be set before the upload. Only a successful upload sets RESULT_OK and closes the screen.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.network.ApiClient3;

/**
 * Imports a glossary from a text file the user picks: one entry a line, source and target
 * separated by a tab or a comma. The entries go into the glossary named by the "dict_name" extra;
 * without one, a new glossary named after the file is created first. RESULT_OK tells the caller
 * to reload its list.
 */
public class AddGlossaryActivity extends BaseActivity {
    /**
     * Request code matched in onActivityResult to recognise the picker's answer.
     */
    private static final int PICK_FILE = 1;
    private String dictName;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_glossary);
        // May be null or empty; onActivityResult then creates a new glossary and fills this field
        // from the file name.
        dictName = getIntent().getStringExtra("dict_name");
        statusView = findViewById(R.id.import_status);
        findViewById(R.id.back).setOnClickListener(v -> {
            Tracker.onClick(v);
            finish();
        });
        findViewById(R.id.choose_file).setOnClickListener(v -> {
            Tracker.onClick(v);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, PICK_FILE);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a Uri are ignored without a
        // message.
        if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        final List<String[]> lines = new ArrayList<>();
        // try-with-resources closes both reader and stream; any exception while opening or
        // reading, including a null stream, lands in the catch below.
        try (InputStream in = getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 splits at the first tab or comma only, so "apple,pomme,fruit"
                // gives source "apple" and target "pomme,fruit".
                String[] parts = line.split("\t|,", 2);
                // Lines without a separator or with an empty side after trimming are dropped
                // silently: "word" gives one part and ",x" an empty source.
                if (parts.length == 2 && !TextUtils.isEmpty(parts[0].trim()) && !TextUtils.isEmpty(parts[1].trim())) {
                    lines.add(new String[]{parts[0].trim(), parts[1].trim()});
                }
            }
        } catch (Exception e) {
            // A read error aborts the whole import; pairs parsed before it are discarded.
            ToastUtils.showShortToastRes(this, R.string.glossary_import_failed);
            return;
        }
        // A file with no usable line counts as a failure, so no empty request is sent.
        if (lines.isEmpty()) {
            ToastUtils.showShortToastRes(this, R.string.glossary_import_failed);
            return;
        }
        // With a target glossary given, no new glossary is created.
        if (!TextUtils.isEmpty(dictName)) {
            addWords(lines);
            return;
        }
        // A picked document names its file in the provider's display name, not in its Uri.
        String fileName = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        // The name falls back to the Uri's last path segment and is replaced by DISPLAY_NAME only
        // when the provider returns a non-empty one; query errors keep the fallback.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                fileName = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        // Only the last extension is cut: "terms.v2.txt" becomes "terms.v2", a name without a dot
        // is used whole, and ".txt" becomes an empty name.
        dictName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", UserManager.getInstance().getUserId());
            body.put("name", dictName);
        } catch (JSONException ignored) {
        }
        // Creation and upload run in sequence; if creation fails, no words are sent and the user
        // only sees the failure toast.
        ApiClient3.post(UrlManager.Companion.getInstance().getOwnUserDictUrl() + "add", body, new ApiClient3.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                addWords(lines);
            }

            @Override
            public void onFailure(String error, JSONObject params) {
                ToastUtils.showShortToastRes(AddGlossaryActivity.this, R.string.glossary_import_failed);
            }
        });
    }

    /**
     * Sends every pair in a single "add_word" request, each entry tagged with the current
     * dictName.
     */
    private void addWords(List<String[]> lines) {
        final JSONObject body = new JSONObject();
        try {
            JSONArray words = new JSONArray();
            for (String[] pair : lines) {
                JSONObject word = new JSONObject();
                word.put("dict_name", dictName);
                word.put("tag", "");
                // Every entry is sent with case_sensitive as the string "FALSE" and an empty tag.
                word.put("case_sensitive", "FALSE");
                word.put("source", pair[0]);
                word.put("target", pair[1]);
                words.put(word);
            }
            body.put("user_id", UserManager.getInstance().getUserId());
            body.put("os_type", "android");
            body.put("words", words);
        } catch (JSONException ignored) {
        }
        // The count in the success message is the number of parsed lines, not a figure returned by
        // the server.
        final int count = lines.size();
        ApiClient3.postDefault(UrlManager.Companion.getInstance().getOwnUserDictUrl() + "add_word", body, new ApiClient3.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                String done = getString(R.string.glossary_import_done, count);
                statusView.setText(done);
                ToastUtils.showShortToast(AddGlossaryActivity.this, done);
                // On failure the screen stays open, so the user can pick another file.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(String error, JSONObject params) {
                ToastUtils.showShortToastRes(AddGlossaryActivity.this, R.string.glossary_import_failed);
            }
        });
    }
}
