/*
 * Gson type token for verifyPassword replies, which carry no payload.
 */
package app.api;

import com.google.gson.reflect.TypeToken;

import kotlin.Unit;

public final class VerifyPasswordType extends TypeToken<Unit> {
}
