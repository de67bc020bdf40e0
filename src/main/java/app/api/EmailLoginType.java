/*
 * Gson type token reading loginByEmail replies as an AccessToken object.
 */
package app.api;

import com.evvabex.activity.model.AccessToken;
import com.google.gson.reflect.TypeToken;

public final class EmailLoginType extends TypeToken<AccessToken> {
}
