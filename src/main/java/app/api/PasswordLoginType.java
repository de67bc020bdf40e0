/*
 * Gson type token reading loginByPassword replies as an AccessToken object.
 */
package app.api;

import com.evvabex.activity.model.AccessToken;
import com.google.gson.reflect.TypeToken;

public final class PasswordLoginType extends TypeToken<AccessToken> {
}
