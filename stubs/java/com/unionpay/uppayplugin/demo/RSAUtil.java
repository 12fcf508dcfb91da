// Stand-in for the UnionPay demo's RSAUtil (not served here). No UnionPay public key is here, so
// it never confirms a signature.
package com.unionpay.uppayplugin.demo;

public class RSAUtil {

    public static boolean verify(String data, String sign, String mode) {
        return false;
    }
}
