/*
 * Gson type token reading getServerTime replies as a string-to-string map.
 */
package app.api;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class ServerTimeType extends TypeToken<Map<String, ? extends String>> {
}
