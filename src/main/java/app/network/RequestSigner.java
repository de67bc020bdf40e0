/*
 * Signs a request by joining seven values with "|" and hashing the result with hasher.hmac. The
 * values are the method, the path, the user agent, a digest of the query or body text, the
 * timestamp in seconds, the device id, and the request id minus its first character. The key is a
 * development or production key, chosen by comparing the active biz URL with
 * ApiUrls.bizDevelopUrl.
 */
package app.network;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.utils.CryptoUtils;
import com.evvabex.activity.utils.UrlManager;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import app.codec.EncodingUtils;

/** Stateless helper that produces the request signature. */
public final class RequestSigner {
    public static final RequestSigner INSTANCE = new RequestSigner();

    private RequestSigner() {}

    /** Serializes the request body to text so it can be included in the signature. */
    public final String bodyToString(Request request) {
        try {
            // Works on a rebuilt request and writes its body, if any, into a buffer that is read
            // as UTF-8. A request without a body yields an empty string, and an IOException yields
            // the fixed fallback text, which is then signed.
            Request newReq = request.newBuilder().build();
            Buffer buffer = new Buffer();
            if (newReq.body() != null) {
                RequestBody body = newReq.body();
                if (body != null) {
                    body.writeTo(buffer);
                }
            }
            return buffer.readUtf8();
        } catch (IOException e) {
            e.printStackTrace();
            return "did not work";
        }
    }

    /** Selects the dev or production signing key based on the active biz base URL. */
    public final String getSignKey() {
        String currentApiUrl = UrlManager.Companion.getInstance().getBizUrl();
        // Exact string comparison: only a biz URL equal to bizDevelopUrl selects the development
        // key, and any other value, including null, selects the production key.
        if (Objects.equals(currentApiUrl, ApiUrls.bizDevelopUrl)) {
            return AppConstant.SIGN_KEY_DEV;
        }
        return AppConstant.SIGN_KEY;
    }

    /** Returns the URL-safe signature for the request. */
    public final String signRequest(
            Request originalRequest,
            String userAgent,
            String deviceId,
            String requestId,
            long timestampMs) {
        String method = originalRequest.method().toString();
        String path = originalRequest.url().url().getPath();
        // GET requests sign the raw query string, and any other method signs the body text. A GET
        // with no query gives null, which becomes an empty string before hashing.
        String query =
                Objects.equals(method, "GET")
                        ? originalRequest.url().query()
                        : bodyToString(originalRequest);
        // The request id is signed without its first character.
        String substring = requestId.substring(1);
        String result = "";
        if (query == null) {
            query = "";
        }
        // A single space is appended before digesting, so an empty query digests the text " ".
        String bodyHash = EncodingUtils.digest(query + ' ');
        // Truncating conversion, so 1,700,000,999 ms becomes 1,700,000 seconds.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timestampMs);
        List<Object> parts =
                CollectionsKt.listOf(
                        method, path, userAgent, bodyHash, Long.valueOf(seconds), deviceId, substring);
        byte[] sByte = CryptoUtils.hasher.hmac(CollectionsKt.joinToString(parts, "|", "", "", -1, "...", null), getSignKey());
        String signature = sByte != null ? EncodingUtils.encode(sByte, 1) : null;
        if (signature != null) {
            result = signature;
        }
        // Maps "/" to "_" and "+" to "-", and removes line feeds and carriage returns from the
        // encoded signature. A null encoding leaves the empty string.
        return StringsKt.replace(
                StringsKt.replace(
                        StringsKt.replace(
                                StringsKt.replace(result, "/", "_", false),
                                "+",
                                "-",
                                false),
                        "\n",
                        "",
                        false),
                "\r",
                "",
                false);
    }
}
