/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask; not on Maven Central). Payment needs the
 * Alipay client and Alipay's servers, which are not available here, so every payment ends unpaid:
 * resultStatus "6001" (not completed), as when the user leaves the cashier without paying.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns at once and ignores orderInfo and showPayLoading, whereas Alipay's payV2 blocks
     * until its cashier closes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "Alipay is not available: payment not completed");
        return result;
    }
}
