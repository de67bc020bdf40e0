/*
 * Gson type token reading verifyCode replies as a string-to-string map.
 */
package app.api;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class VerifyCodeType extends TypeToken<Map<String, ? extends String>> {
}
