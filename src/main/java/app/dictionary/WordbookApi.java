/*
 * Each public method builds a JSON body through body, which always starts with the signed-in
 * user_id, and sends it through post to one new_words route. post passes the answer on either as a
 * parsed NewWord (detail and add) or as raw text for the caller to parse (list, delete, is_exists
 * and the note routes). The class keeps no state between calls.
 */
package app.dictionary;

import android.text.TextUtils;

import com.evvabex.activity.model.NewWord;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient3;

/**
 * The wordbook requests of WordbookManager, on the new_words routes of the API host
 * ({base}/new_words/...), for the signed-in user. Adding and the detail hand a NewWord to the
 * callback; the other calls hand it the answer's JSON text; an error answer or a network failure
 * calls onFailure.
 */
public class WordbookApi {

    private static String url(String path) {
        // The base URL is read on every call, so a changed base applies to the next request; path
        // is appended as is, for example note/update.
        return UrlManager.Companion.getInstance().getBaseUrl() + "/new_words/" + path;
    }

    private static JSONObject body(Object... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", UserManager.getInstance().getUserId());
            // Reads keys and values in pairs after user_id. A trailing key with no value is
            // skipped, so body("a", 1, "b") sends only user_id and a.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                // Keys must be Strings. In org.json a null value removes the key, so a null note
                // or id is sent as an absent field.
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        // After a JSON error, the partly filled body is still returned and sent.
        return body;
    }

    private static void post(String path, JSONObject body, final boolean newWord, final ResultCallback callback) {
        ApiClient3.postWithKey(url(path), body, null, new ApiClient3.ResultCallback() {
            @Override
            public void onRaw(String raw) {
                if (!newWord) {
                    callback.onSuccess(raw);
                    return;
                }
                try {
                    NewWord word = new NewWord();
                    // Add and detail answers must carry a new_word object. If it is missing or the
                    // text is not JSON, the caller gets onFailure with the parse message instead.
                    word.instanceBean(new JSONObject(raw).getJSONObject("new_word"));
                    callback.onSuccess(word);
                } catch (JSONException e) {
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(String error, JSONObject params) {
                callback.onFailure(error);
            }
        });
    }

    public void getWordDetail(String newWordId, ResultCallback callback) {
        post("detail", body("new_word_id", newWordId), true, callback);
    }

    public void addToWordbook(String content, String transType, ResultCallback callback) {
        post("add", body("content", content, "trans_type", transType), true, callback);
    }

    /** A word met in a sentence: the sentence, its page, tag and the word's offsets go along as sentence_info. */
    public void addWord(String content, String transType, String sentence, String origUrl, String tag,
                        int offsetStart, int offsetEnd, ResultCallback callback) {
        JSONObject body = body("content", content, "trans_type", transType);
        // Without a sentence, this call is the same as addToWordbook. With one, a null origUrl or
        // tag becomes an empty string.
        if (!TextUtils.isEmpty(sentence)) {
            try {
                JSONObject info = new JSONObject();
                info.put("sentence", sentence);
                info.put("orig_url", origUrl == null ? "" : origUrl);
                info.put("tag", tag == null ? "" : tag);
                // The offsets go as a two-element array, start then end, for example [4, 9].
                info.put("offset", new JSONArray().put(offsetStart).put(offsetEnd));
                body.put("sentence_info", info);
            } catch (JSONException ignored) {
            }
        }
        post("add", body, true, callback);
    }

    public void queryWordbook(String contentType, int page, int size, ResultCallback callback) {
        post("list", body("content_type", contentType, "page", page, "size", size), false, callback);
    }

    public void removeWord(String newWordId, ResultCallback callback) {
        post("delete", body("new_word_id", newWordId), false, callback);
    }

    public void removeWordbookItem(String contentType, String newWordId, ResultCallback callback) {
        // Uses the same delete route as removeWord, with content_type added to the body.
        post("delete", body("content_type", contentType, "new_word_id", newWordId), false, callback);
    }

    public void checkExists(String content, String transType, ResultCallback callback) {
        post("is_exists", body("content", content, "trans_type", transType), false, callback);
    }

    public void updateNote(String newWordId, String note, ResultCallback callback) {
        post("note/update", body("new_word_id", newWordId, "note", note), false, callback);
    }

    public void removeNote(String newWordId, ResultCallback callback) {
        post("note/delete", body("new_word_id", newWordId), false, callback);
    }
}
