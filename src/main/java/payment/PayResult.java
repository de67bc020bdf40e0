/*
 * Wraps the map returned by the Alipay SDK payment call, copying its resultStatus, result and memo
 * strings into fields that handlePayResult reads.
 */
package payment;

import com.evvabex.activity.utils.Logger;

import java.util.Map;

public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map map) {
        // An empty map leaves all three fields null, so getResultStatus returns null and
        // handlePayResult treats it as a failure.
        if (map.isEmpty()) {
            return;
        }

        Logger.d("[ alipay result] raw result:" + map);
        resultStatus = (String) map.get("resultStatus");
        result = (String) map.get("result");
        memo = (String) map.get("memo");
        Logger.d(resultStatus + " - " + result + " - " + memo);
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo
                + "};result={" + result + "}";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
