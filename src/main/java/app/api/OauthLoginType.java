/*
 * Gson type token reading oauthLogin replies as an AuthLoginModel object.
 */
package app.api;

import com.evvabex.activity.model.AuthLoginModel;
import com.google.gson.reflect.TypeToken;

public final class OauthLoginType extends TypeToken<AuthLoginModel> {
}
