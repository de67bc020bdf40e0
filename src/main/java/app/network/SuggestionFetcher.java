/*
 * Builds an auto-complete request from the typed text, sends it asynchronously through ApiClient
 * and converts the JSON "results" array into InputAssociation objects with Gson. The outcome is
 * posted to the main thread. There the listener held at that moment receives either the list or a
 * no-results event. Failures and empty answers both end as onNoResults.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.InputAssociation;
import com.evvabex.activity.utils.UrlManager;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Asks the server for completions of what is being typed ({api}/v1/auto_complete) and hands them
 * to the listener on the main thread, with the prefix they were asked for.
 */
public class SuggestionFetcher {

    public interface SuggestionListener {
        void onSuggestions(String prefix, ArrayList<InputAssociation> completeResults, String searchType);

        void onNoResults(String prefix, String searchType);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not final and read only inside posted runnables, so a listener replaced or cleared before an
     * answer arrives decides who, if anyone, is told.
     */
    private SuggestionListener listener;

    public SuggestionFetcher(Context context) {
        this.context = context;
    }

    public void setListener(SuggestionListener listener) {
        this.listener = listener;
    }

    public void fetchSuggestions(String input, String transType, int count, String type) {
        // The trimmed text is both sent and echoed back with the outcome, letting a listener match
        // answers to the text they were asked for; null input becomes "".
        final String prefix = input == null ? "" : input.trim();
        JSONObject body = new JSONObject();
        try {
            body.put("prefix", prefix);
            body.put("trans_type", transType);
            body.put("count", count);
            body.put("type", type);
            body.put("device_id", SdkUtil.getDeviceId(context));
        } catch (Exception e) {
            // keys are plain strings
        }
        ApiClient.getInstance().postJsonAsync(UrlManager.Companion.getInstance().getApiVersionUrl() + "/auto_complete", body)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(() -> {
                            // A network failure carries a null search type, since no answer said
                            // which type applied.
                            if (listener != null) listener.onNoResults(prefix, null);
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ArrayList<InputAssociation> results = new ArrayList<>();
                        String searchType = type;
                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            // The answer's "type" replaces the requested one when present.
                            searchType = json.optString("type", type);
                            JSONArray array = json.optJSONArray("results");
                            Gson gson = new Gson();
                            // A missing "results" array leaves the list empty and so ends in
                            // onNoResults.
                            for (int i = 0; array != null && i < array.length(); i++) {
                                results.add(gson.fromJson(array.getJSONObject(i).toString(), InputAssociation.class));
                            }
                        } catch (Exception e) {
                            // Any parse or mapping failure discards the whole list, even elements
                            // already converted, so the listener never sees a partial set.
                            results.clear();
                        }
                        final String resultType = searchType;
                        handler.post(() -> {
                            if (listener == null) return;
                            if (results.isEmpty()) {
                                listener.onNoResults(prefix, resultType);
                            } else {
                                listener.onSuggestions(prefix, results, resultType);
                            }
                        });
                    }
                });
    }
}
