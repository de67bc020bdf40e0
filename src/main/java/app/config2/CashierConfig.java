/*
 * Requests the config entry from the "cashier" group with key "main", building its request body
 * through the inherited createBody.
 */
package app.config2;

import org.json.JSONObject;

import request.ConfigRequest;

public class CashierConfig extends ConfigRequest {

    @Override
    protected JSONObject getBody() {
        return createBody("cashier", "main");
    }
}
