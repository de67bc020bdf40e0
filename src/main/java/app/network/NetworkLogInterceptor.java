/*
 * Wraps each OkHttp call to time it and report the outcome through AgentLogger, sorting results
 * three ways. Transport exceptions and non-2xx codes go to logFailure. 2xx responses whose JSON
 * body carries a non-zero rc go to logBizFailure, and the rest go to logSuccess with only the path
 * and duration. Response bodies are read through peekBody, and request bodies are written into a
 * separate buffer, so the response returned is the one received from the chain. The helpers
 * classify media types to decide which request bodies are decoded as text and which are reduced to
 * a type and size.
 */
package app.network;

import com.evvabex.activity.utils.AgentLogger;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * OkHttp interceptor that logs all HTTP requests and responses.
 *
 * <p>Three kinds of entries are produced:
 * <ul>
 *   <li>non-2xx responses and exceptions thrown while proceeding with the request;
 *   <li>2xx responses whose JSON body carries a non-zero {@code rc};
 *   <li>routine 2xx successes.
 * </ul>
 */
public final class NetworkLogInterceptor implements Interceptor {
    public static final Companion Companion = new Companion();

    /** Internal holder for a biz-level failure parsed from the response body. */
    private static final class BizFail {
        /**
         * Value holder passed from parseBizFailure to intercept; body is the peeked text, which is
         * at most 8192 bytes.
         */
        private final String body;
        private final String errorCode;
        private final String rc;

        public BizFail(String rc, String errorCode, String body) {
            this.rc = rc;
            this.errorCode = errorCode;
            this.body = body;
        }

        public final String getBody() {
            return this.body;
        }

        public final String getErrorCode() {
            return this.errorCode;
        }

        public final String getRc() {
            return this.rc;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof BizFail)) {
                return false;
            }
            BizFail bizFail = (BizFail) obj;
            return java.util.Objects.equals(this.rc, bizFail.rc)
                    && java.util.Objects.equals(this.errorCode, bizFail.errorCode)
                    && java.util.Objects.equals(this.body, bizFail.body);
        }

        @Override
        public int hashCode() {
            return (((this.rc.hashCode() * 31) + this.errorCode.hashCode()) * 31)
                    + this.body.hashCode();
        }

        @Override
        public String toString() {
            return "BizFail(rc="
                    + this.rc
                    + ", errorCode="
                    + this.errorCode
                    + ", body="
                    + this.body
                    + ")";
        }
    }

    public static final class Companion {
        private Companion() {}
    }

    /**
     * If the response is JSON with a non-empty {@code rc} other than {@code "0"}, returns that
     * {@code rc} together with the {@code error_code} and the body; a failure that an ordinary
     * 2xx wouldn't reveal.
     */
    private final BizFail parseBizFailure(Response response) {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        MediaType contentType = body.contentType();
        if (contentType == null || !isJsonType(contentType)) {
            return null;
        }
        try {
            // peekBody copies at most 8192 bytes without consuming the body, so the caller can
            // still read it in full. A longer JSON body is cut off, fails to parse below, and is
            // treated as having no failure.
            String peeked = response.peekBody(8192L).string();
            // Only text that begins with an object brace after trimming is parsed; an empty body
            // or a top-level array yields null.
            if (peeked.length() != 0 && StringsKt.startsWith(StringsKt.trim(peeked).toString(), "{", false)) {
                JSONObject json = new JSONObject(peeked);
                // optString turns a numeric rc into text, so {"rc":0} gives "0" and no failure,
                // while {"rc":1001} gives "1001" and a BizFail. A missing rc gives "" and is also
                // ignored.
                String rc = json.optString("rc", "");
                if (rc.length() > 0 && !java.util.Objects.equals(rc, "0")) {
                    String errorCode = json.optString("error_code", "");
                    return new BizFail(rc, errorCode, peeked);
                }
                return null;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the request body in a human-readable form for inclusion in error logs.
     * Text-based content types are decoded to a string; other types are summarised
     * as type + byte length.
     */
    private final String describeRequestBody(Request request) {
        RequestBody body = request.body();
        if (body == null) {
            return "";
        }
        try {
            MediaType contentType = body.contentType();
            String description;
            // Non-text bodies are summarised, for example as "(image/png, 2048B)". contentLength()
            // can be -1 when the length is unknown, and a null type prints as null.
            if (contentType == null || !isTextType(contentType)) {
                description =
                        "("
                                + body.contentType()
                                + ", "
                                + body.contentLength()
                                + "B)";
            } else {
                Buffer buffer = new Buffer();
                // Writes the body into a separate buffer for decoding. The charset comes from the
                // content type's charset parameter and falls back to UTF-8.
                body.writeTo(buffer);
                MediaType charsetType = body.contentType();
                Charset charset =
                        charsetType != null
                                ? charsetType.charset(Charset.forName("UTF-8"))
                                : null;
                if (charset == null) {
                    charset = Charset.forName("UTF-8");
                }
                description = buffer.readString(charset);
            }
            return description;
        } catch (Exception ignored) {
            // Returned when contentLength, writeTo or decoding throws, so a body that cannot be
            // read still leaves a log entry.
            return "(body unreadable)";
        }
    }

    private final boolean isJsonType(MediaType mediaType) {
        if (mediaType == null) {
            return false;
        }
        String subtype = mediaType.subtype();
        // Matches on the subtype only and ignores case, so application/json and
        // application/problem+json both count.
        return StringsKt.contains(subtype, "json", true);
    }

    private final boolean isTextType(MediaType mediaType) {
        if (mediaType == null) {
            return false;
        }
        // The type comparison is exact and case-sensitive, while the subtype checks ignore case.
        // application/x-www-form-urlencoded and any json, xml or html subtype also count as text.
        if (java.util.Objects.equals(mediaType.type(), "text")) {
            return true;
        }
        String subtype = mediaType.subtype();
        if (StringsKt.equals(subtype, "x-www-form-urlencoded", true)) {
            return true;
        }
        return StringsKt.contains(subtype, "json", true)
                || StringsKt.contains(subtype, "xml", true)
                || StringsKt.contains(subtype, "html", true);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String method = request.method();
        HttpUrl url = request.url();
        // Elapsed time uses nanoTime; dividing by 1,000,000 truncates to whole milliseconds, so
        // 2,999,999 ns is logged as 2ms.
        long startNanos = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            long costMs = (System.nanoTime() - startNanos) / ((long) 1000000);
            String urlString = url.toString();
            String simpleName = e.getClass().getSimpleName();
            String message = e.getMessage();
            // Logged with code -1 because no response exists, then rethrown so the caller still
            // sees the failure.
            AgentLogger.logFailure(method, urlString, -1, "cost=" + costMs + "ms err=" + simpleName + ":" + message + " req=" + describeRequestBody(request));
            throw e;
        }
        long costMs = (System.nanoTime() - startNanos) / ((long) 1000000);
        int code = response.code();
        // isSuccessful covers codes 200 to 299, and only these are checked for a failure reported
        // inside the body.
        if (response.isSuccessful()) {
            BizFail bizFail = parseBizFailure(response);
            if (bizFail != null) {
                String urlString = url.toString();
                String rc = bizFail.getRc();
                String errorCode = bizFail.getErrorCode();
                AgentLogger.logBizFailure(method, urlString, rc, "cost=" + costMs + "ms error_code=" + errorCode + " req=" + describeRequestBody(request) + " resp=" + bizFail.getBody());
            } else {
                String encodedPath = url.encodedPath();
                // Routine successes record only the encoded path, without the query or any bodies.
                AgentLogger.logSuccess(method, encodedPath, code, costMs);
            }
        } else {
            String responseBody;
            try {
                // Non-2xx bodies are peeked up to 65536 bytes; a read error leaves the response
                // text empty instead of failing the call.
                responseBody = response.peekBody(65536L).string();
            } catch (Exception ignored) {
                responseBody = "";
            }
            String urlString = url.toString();
            AgentLogger.logFailure(method, urlString, code, "cost=" + costMs + "ms req=" + describeRequestBody(request) + " resp=" + responseBody);
        }
        return response;
    }
}
