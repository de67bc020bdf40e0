/*
 * Captures the generic type List<AiStyle> so Gson can parse style arrays.
 */
package app.aimode;

import com.evvabex.activity.model.AiStyle;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class StyleListToken extends TypeToken<List<AiStyle>> {
}
