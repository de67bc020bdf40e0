/*
 * Gson type token for updateDict replies, which carry no payload.
 */
package app.api;

import com.google.gson.reflect.TypeToken;

import kotlin.Unit;

public final class UpdateDictType extends TypeToken<Unit> {
}
