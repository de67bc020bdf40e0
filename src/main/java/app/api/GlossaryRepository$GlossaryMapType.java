package app.api;

import com.evvabex.activity.model.Glossary;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Common glossaries grouped under string keys.
 */
public final class GlossaryRepository$GlossaryMapType extends TypeToken<Map<String, ? extends List<? extends Glossary>>> {
}
