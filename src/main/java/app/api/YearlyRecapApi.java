package app.api;

import com.evvabex.activity.utils.UrlManager;

import java.lang.reflect.Type;

import kotlin.coroutines.Continuation;

import app.network.ApiClient2;

/**
 * Recap status is fixed to year 2025 in the path.
 */
public final class YearlyRecapApi {

    public final Object fetchRecapStatus(Continuation continuation) {
        ApiClient2 client = ApiClient2.Companion.getInstance();
        String yearly_recap_status_url = UrlManager.Companion.getInstance().getApiHost() + "/v1/yearly_recap/2025/status";

        Type type = new YearlyRecapApi$RecapStatusType().getType();
        // Response is an untyped map, so callers read fields by key.
        return client.get(yearly_recap_status_url, null, type, continuation);

    }
}
