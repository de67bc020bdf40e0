/*
 * Builds a request body for the "cashier" group and "main" key, the same pair CashierConfig sends.
 */
package app.config2;

import org.json.JSONObject;

import request.ConfigRequest;

/**
 * "cashier":"main"
 */
public class MainCashierConfig extends ConfigRequest {
    @Override
    protected JSONObject getBody() {
        return createBody("cashier", "main");
    }
}
