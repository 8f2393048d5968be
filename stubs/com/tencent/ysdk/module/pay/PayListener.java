// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.pay;

public interface PayListener {

    void OnPayNotify(PayRet payRet);
}
