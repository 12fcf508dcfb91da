// Stand-in for the UnionPay plugin's payment screen (the real SDK is not served here): it shows
// nothing, sets the result extra "pay_result" (UPPayAssistEx.testPayResult, else "cancel") and finishes.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UPPayStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", UPPayAssistEx.testPayResult != null ? UPPayAssistEx.testPayResult : "cancel");
        setResult(RESULT_OK, data);
        finish();
    }
}
