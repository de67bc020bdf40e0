package app.api;

import com.evvabex.activity.model.Glossary;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Type token for a glossary list embedded in a JSON string.
 */
public final class GlossaryApi$GlossaryStringListType extends TypeToken<List<Glossary>> {
    GlossaryApi$GlossaryStringListType() {
    }
}
