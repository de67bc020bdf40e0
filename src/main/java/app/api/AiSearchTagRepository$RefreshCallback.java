package app.api;

import android.content.Context;

import com.evvabex.activity.utils.Logger;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;

/**
 * Saves a downloaded tag file only if it is a non-blank JSON array, then runs the cache-clearing
 * callback.
 */
public final class AiSearchTagRepository$RefreshCallback implements Callback {
    final String url;
    final Context context;
    final String fileName;
    final Function0 callback;

    AiSearchTagRepository$RefreshCallback(String url, Context context, String fileName, Function0 callback) {
        this.url = url;
        this.context = context;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Failures leave the existing local file and cache untouched.
        Logger.e("AISearchTagRepository", "refresh " + this.url + " failed: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                // string() reads and closes the body, so it is called only once.
                String bodyText = body != null ? body.string() : null;
                if (bodyText != null && !StringsKt.isBlank(bodyText)) {
                    // 校验返回内容是合法的 JSON 数组，否则抛出异常且不保存
                    new JSONArray(bodyText);
                    // The callback runs only after a successful write, so the cache is never
                    // cleared for a file that failed to save.
                    if (AiSearchTagRepository.writeLocalFile(AiSearchTagRepository.INSTANCE, this.context, this.fileName, bodyText)) {
                        this.callback.invoke();
                        Logger.d("AISearchTagRepository", "refresh " + this.url + " saved to " + this.fileName);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("AISearchTagRepository", "refresh " + this.url + " parse error: " + e.getMessage());
        }
    }
}
