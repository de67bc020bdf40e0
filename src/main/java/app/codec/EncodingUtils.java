/*
 * Stateless static helpers: one hashes text for the request signature, and the other wraps
 * Android's Base64 encoder.
 */
package app.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Encoding helpers of the request signature (RequestSigner): the body digest and the Base64 text. */
public final class EncodingUtils {
    private EncodingUtils() {
    }

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x prints each byte as two unsigned lower-case hex digits, so byte -16 gives
                // "f0" and the 32 hash bytes give 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure yields empty text instead of an exception.
            return "";
        }
    }

    /** Base64 text of the bytes with the given android.util.Base64 flags. */
    public static String encode(byte[] bytes, int flags) {
        return Base64.encodeToString(bytes, flags);
    }
}
