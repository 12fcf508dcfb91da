// Stand-in for the Alipay SDK's PayTask (the real SDK is not served here). Billing: it makes no
// payment and answers that the user cancelled, unless a test switches it to paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Set by tests only (e.g. "9000" for paid); null means the cancelled answer "6001". */
    public static String testResultStatus;

    public PayTask(Activity activity) {
    }

    /** Answers the map the caller reads with PayResult: keys resultStatus and result. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = testResultStatus != null ? testResultStatus : "6001";
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        return result;
    }
}
