/*
 * Drives the user's wordbook from an Activity: each public operation forwards to a WordbookApi
 * request and turns the ResultCallback answer into UI feedback and listener or callback events.
 * Most operations first check for a logged-in user; if there is none, they show a toast and open
 * LoginWindowActivity for a result instead of sending anything. Successful adds and removals show
 * a WordNotePopup while the activity is alive and then notify the optional WordbookListener.
 * Queries parse the returned JSON into WordbookItem lists for a WordQueryCallback, and note edits
 * report through a NoteCallback.
 */
package app.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.model.NewWord;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.WordbookItem;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import popup.WordNotePopup;

public class WordbookManager {
    private WordbookApi api = null;
    /**
     * Serves as the context for toasts, popups, the login screen and analytics events;
     * requireLogin and the popup paths check it for null.
     */
    private Activity activity = null;

    /**
     * onChecked receives an empty id whenever the word is reported as absent.
     */
    public interface WordbookListener {
        void onRemoved();

        void onAdded(NewWord newWord);

        void onChecked(boolean exists, String newWordId);
    }

    /**
     * Optional, and settable at construction or later; every notification site checks it for null,
     * so operations work without one.
     */
    private WordbookListener listener = null;

    public void setListener(WordbookListener listener) {
        this.listener = listener;
    }

    /**
     * Logged in means a UserInfo exists and its id is non-empty, so a user object with an empty id
     * counts as logged out.
     */
    private boolean isLoggedIn() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        return userInfo != null && !TextUtils.isEmpty(userInfo.getId());
    }

    /**
     * Every field is required: a missing key makes getString or getLong throw a JSONException, and
     * queryWordbook then reports the whole page as null with count 0.
     */
    private WordbookItem parseSentence(JSONObject jo) throws JSONException {
        WordbookItem item = new WordbookItem();
        item.setTransType(jo.getString("trans_type"));
        item.setContentType(jo.getString("content_type"));
        item.setContent(jo.getString("content"));
        item.setTarget(jo.getString("target"));
        item.setId(jo.getString("id"));
        item.setCreateTime(jo.getLong("created_at"));
        return item;
    }

    /**
     * Reads pronunciations and ordinary explanations from dict_content.dictionary. The en-us and
     * en pronunciations are optional, but the nested objects, the explanations array and each
     * entry's explanation and pos are required, so a missing one throws.
     */
    private WordbookItem parseWord(JSONObject jo) throws JSONException {
        WordbookItem item = new WordbookItem();
        item.setContent(jo.getString("content"));
        item.setId(jo.getString("id"));
        item.setTransType(jo.getString("trans_type"));
        item.setContentType(jo.getString("content_type"));
        JSONObject prons = jo.getJSONObject("dict_content").getJSONObject("dictionary").getJSONObject("prons");
        if (prons.has("en-us")) {
            item.setEnus(prons.getString("en-us"));
        }
        if (prons.has("en")) {
            item.setEn(prons.getString("en"));
        }
        List<NewWord.Explain> explains = new ArrayList<>();
        JSONArray explainsArray = jo.getJSONObject("dict_content").getJSONObject("dictionary").getJSONArray("explanations_ordinary");
        // Keeps the server's order of explanations; an empty array gives an empty explain list,
        // not null.
        for (int j = 0; j < explainsArray.length(); j++) {
            JSONObject explainJo = explainsArray.getJSONObject(j);
            NewWord.Explain explain = new NewWord.Explain();
            explain.setExplainnation(explainJo.getString("explanation"));
            explain.setPos(explainJo.getString("pos"));
            explains.add(explain);
        }
        item.setExplains(explains);
        item.setCreateTime(jo.getLong("created_at"));
        return item;
    }

    public WordbookManager(Activity activity, WordbookListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.api = new WordbookApi();
    }

    public WordbookManager(Activity activity) {
        this.activity = activity;
        this.api = new WordbookApi();
    }

    /**
     * Every caller here passes request code 0. Nothing is shown or started when there is no
     * activity.
     */
    private void requireLogin(int requestCode) {
        if (activity != null) {
            ToastUtils.showToast(activity, R.string.login_first);

            Intent intent = new Intent(activity, LoginWindowActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * No login check here. On failure only a short toast appears and callback.onWordDetail is not
     * called, so a caller waiting on it gets nothing.
     */
    public void fetchWordDetail(String word, final WordQueryCallback callback) {
        api.getWordDetail(word, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                NewWord result = (NewWord) data;
                callback.onWordDetail(result);
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.showShortToast(activity, "未能获取到生词详情");
            }
        });
    }

    /**
     * The analytics event is recorded right after the request is issued, whatever its outcome; a
     * missing login returns before both.
     */
    public void addWordFromTextVoice(String asrId, String transText) {
        if (!isLoggedIn()) {
            requireLogin(0);
            return;
        }
        api.addToWordbook(asrId, transText, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                NewWord result = (NewWord) data;
                if (activity != null && !activity.isFinishing()) {
                    // The popup is skipped when the activity is finishing, but the listener is
                    // still told about the added word.
                    new WordNotePopup(activity, WordNotePopup.TYPE_ADD).showForWord(activity, result.getId());
                }
                if (listener != null) listener.onAdded(result);
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.showShortToast(activity, activity.getString(R.string.add_word_book_failure));
            }
        });
        MobclickAgent.onEvent(activity, "add_wordbook_from_textvoice");
    }

    /**
     * Same flow as addWordFromTextVoice, differing only in the analytics event name.
     */
    public void addWordFromDict(String asrId, String transText) {
        if (!isLoggedIn()) {
            requireLogin(0);
            return;
        }
        api.addToWordbook(asrId, transText, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                NewWord result = (NewWord) data;
                if (activity != null && !activity.isFinishing()) {
                    new WordNotePopup(activity, WordNotePopup.TYPE_ADD).showForWord(activity, result.getId());
                }
                if (listener != null) listener.onAdded(result);
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.showShortToast(activity, activity.getString(R.string.add_word_book_failure));
            }
        });
        MobclickAgent.onEvent(activity, "add_wordbook_from_dict");
    }

    /**
     * Sends the full word data, plus type and count, through api.addWord; unlike the two add
     * shortcuts it records no analytics event.
     */
    public void addWord(String asrId, String contentType, String content, String transType, String target,int type,int count) {
        if (!isLoggedIn()) {
            requireLogin(0);
            return;
        }
        api.addWord(asrId, contentType, content, transType, target,type,count, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                NewWord result = (NewWord) data;
                if (activity != null && !activity.isFinishing()) {
                    new WordNotePopup(activity, WordNotePopup.TYPE_ADD).showForWord(activity, result.getId());
                }
                if (listener != null) listener.onAdded(result);
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.showShortToast(activity, activity.getString(R.string.add_word_book_failure));
            }
        });
    }

    /**
     * page and size are passed through unchanged, and count is read from the response and handed
     * to the callback next to the parsed list.
     */
    public void queryWordbook(final String contentType, int page, int size, final WordQueryCallback callback) {
        if (!isLoggedIn()) {
            requireLogin(0);
            return;
        }
        api.queryWordbook(contentType, page, size, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                try {
                    // On success, data must be the raw JSON string. A parse error logs and reports
                    // a null list with count 0.
                    JSONObject jo = new JSONObject((String) data);
                    JSONArray jaNewWords = jo.getJSONArray("new_words");
                    int count = jo.getInt("count");
                    List<WordbookItem> contents = new ArrayList<>();

                    for (int i = 0; i < jaNewWords.length(); i++) {
                        JSONObject item = jaNewWords.getJSONObject(i);
                        WordbookItem wordbookItem = new WordbookItem();
                        // contentType picks the parser case-insensitively; any other type adds a
                        // blank WordbookItem per entry, so the list length still matches
                        // new_words.
                        if (contentType.equalsIgnoreCase("word")) {
                            wordbookItem = parseWord(item);
                        } else if (contentType.equalsIgnoreCase("sentence")) {
                            wordbookItem = parseSentence(item);
                        }
                        contents.add(wordbookItem);
                    }
                    callback.onResult(contents, count);
                } catch (JSONException e) {
                    Logger.e(e.getMessage());
                    e.printStackTrace();
                    callback.onResult(null, 0);
                }

            }


            @Override
            public void onFailure(String errMsg) {
                // Reports null with count 0 before showing the failure toast, so a null list is
                // how callers see failure from either path.
                callback.onResult(null, 0);
                ToastUtils.showToast(activity, R.string.query_word_book_failure);
            }
        });
    }

    /**
     * The popup and onRemoved follow only when the response has delete_success true; a false flag
     * or an unparsable body produces no feedback.
     */
    public void removeWord(String newWordId) {
        if (!isLoggedIn()) {
            requireLogin(0);
            return;
        }
        api.removeWord(newWordId, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                try {
                    JSONObject jo = new JSONObject((String) data);
                    boolean deleteSuccess = jo.getBoolean("delete_success");
                    if (deleteSuccess) {
                        if (activity != null && !activity.isFinishing()) {
                            new WordNotePopup(activity, WordNotePopup.TYPE_REMOVE).showForWord(activity, null);
                        }
                        if (listener != null) listener.onRemoved();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.showToast(activity, R.string.remove_failure);
            }
        });
    }

    /**
     * Same flow as removeWord, but the content type of the id is also sent to the server.
     */
    public void removeWordbookItem(String contentType, String newWordId) {
        if (!isLoggedIn()) {
            requireLogin(0);
            return;
        }
        api.removeWordbookItem(contentType, newWordId, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                try {
                    JSONObject jo = new JSONObject((String) data);
                    boolean deleteSuccess = jo.getBoolean("delete_success");
                    if (deleteSuccess) {
                        if (activity != null && !activity.isFinishing()) {
                            new WordNotePopup(activity, WordNotePopup.TYPE_REMOVE).showForWord(activity, null);
                        }
                        if (listener != null) listener.onRemoved();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.showToast(activity, R.string.remove_failure);
            }
        });
    }


    /**
     * Unlike the other operations, this never prompts for login: a logged-out user is reported as
     * "not present" with an empty id.
     */
    public void checkWordExists(String contentType, String transText) {
        if (!isLoggedIn()) {
            if (listener != null) listener.onChecked(false, "");
            return;
        }
        api.checkExists(contentType, transText, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // Without a listener the response is not parsed at all.
                if (listener == null) return;
                try {
                    JSONObject jo = new JSONObject((String) data);
                    boolean isExists = jo.getBoolean("is_exists");
                    String newWordId = "";
                    // new_word_id is read only when is_exists is true; a body such as
                    // {"is_exists":false} leads to onChecked(false, "").
                    if (isExists) {
                        newWordId = jo.getString("new_word_id");
                    }
                    listener.onChecked(isExists, newWordId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                if (listener == null) return;
                listener.onChecked(false, "");
            }
        });
    }

    /**
     * callback must be non-null, because success calls it without a check. Failure shows a toast
     * only and never calls onRemoveResult(false). The analytics event is logged once the request
     * is issued.
     */
    public void removeNote(String newWordId, final NoteCallback callback) {
        if (!isLoggedIn()) {
            requireLogin(0);
            return;
        }
        api.removeNote(newWordId, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onRemoveResult(true);
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.showToast(activity, R.string.submit_note_failure);
            }
        });
        MobclickAgent.onEvent(activity, "click_remove_note");
    }

    /**
     * Accepts a null callback; success and failure map to onUpdateResult(true) and
     * onUpdateResult(false), with no toast.
     */
    public void updateNote(String newWordId, String note, final NoteCallback callback) {
        if (!isLoggedIn()) {
            requireLogin(0);
            return;
        }
        api.updateNote(newWordId, note, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                if (callback != null) {
                    callback.onUpdateResult(true);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                if (callback != null) {
                    callback.onUpdateResult(false);
                }
            }
        });
    }

    /**
     * Results of note edits; removeNote only ever delivers true.
     */
    public interface NoteCallback {
        void onRemoveResult(boolean result);

        void onUpdateResult(boolean result);
    }

    /**
     * onResult carries wordbook pages, with null and 0 on failure, and onWordDetail carries a
     * single word lookup.
     */
    public interface WordQueryCallback {
        void onResult(List<WordbookItem> contents, int count);

        void onWordDetail(NewWord newWord);
    }
}
