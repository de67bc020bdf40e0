package app.api;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Untyped map for the recap status response.
 */
public final class YearlyRecapApi$RecapStatusType extends TypeToken<Map<String, ? extends Object>> {
}
