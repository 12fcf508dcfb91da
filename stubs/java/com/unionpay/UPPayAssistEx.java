// Stand-in for the UnionPay plugin's UPPayAssistEx (the real SDK is not served here). Billing: it
// opens UPPayStandInActivity, which pays nothing and hands back "pay_result" = "cancel" to the
// caller's onActivityResult, unless a test switches it.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

    /** Set by tests only (e.g. "success" or "fail"); null means "cancel". */
    public static String testPayResult;

    static final int REQUEST_CODE = 10;

    public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        activity.startActivityForResult(new Intent(activity, UPPayStandInActivity.class), REQUEST_CODE);
    }
}
