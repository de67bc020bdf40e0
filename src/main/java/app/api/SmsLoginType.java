/*
 * Gson type token reading loginBySms replies as an AccessToken object.
 */
package app.api;

import com.evvabex.activity.model.AccessToken;
import com.google.gson.reflect.TypeToken;

public final class SmsLoginType extends TypeToken<AccessToken> {
}
