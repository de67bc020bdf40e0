/*
 * Gson type token for deleteShortcut replies, which carry no payload.
 */
package app.api;

import com.google.gson.reflect.TypeToken;

import kotlin.Unit;

public final class DeleteShortcutType extends TypeToken<Unit> {
}
