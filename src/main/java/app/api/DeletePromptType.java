/*
 * Gson type token for deletePrompt replies, which carry no payload.
 */
package app.api;

import com.google.gson.reflect.TypeToken;

import kotlin.Unit;

public final class DeletePromptType extends TypeToken<Unit> {
}
