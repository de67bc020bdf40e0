/*
 * Requests the "sdkConfig" entry with key "obtain" and overrides the request version to a fixed
 * "5.0.0".
 */
package app.config2;

import org.json.JSONObject;

import request.ConfigRequest;

public class SdkConfig extends ConfigRequest {

    @Override
    protected JSONObject getBody() {
        return createBody("sdkConfig", "obtain");
    }

    @Override
    protected String getVersion() {
        return "5.0.0";
    }
}
