/*
 * Static helpers for hashing and encoding text, all reached through the single shared Hasher
 * instance: the UTF-8 bytes of the text go into HMAC-SHA256, into MD5 rendered as hex, or into
 * Android Base64.
 */
package com.evvabex.activity.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {

    /**
     * 哈希与编码方法
     */
    public static final class Hasher {
        /**
         * 计算 HMAC-SHA256
         */
        public final byte[] hmac(String input, String key) {
            // Any failure, including a null input or key, is swallowed and yields null instead of
            // the 32-byte MAC.
            try {
                SecretKeySpec spec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(spec);
                return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        }

        public final String md5Hex(String text) throws Exception {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digestBytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digestBytes) {
                // Each byte becomes two lowercase hex digits, negative bytes included, so the
                // 16-byte MD5 becomes a 32-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }

        /**
         * Base64 编码
         */
        public final String encodeBase64(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // Base64.DEFAULT wraps lines and appends a newline.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        private Hasher() {}
    }

    /**
     * This is the only instance, since the constructor is private.
     */
    public static final Hasher hasher = new Hasher();
}
