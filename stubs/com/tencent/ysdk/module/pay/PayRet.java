// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.pay;

/**
 * ret 0 means the pay call ran; payState then is 0 paid, 1 cancelled, 2 failed, -1 unknown.
 * With another ret, flag carries the error (3100 token expired, 4001 cancelled, 4002 bad params).
 */
public class PayRet {

    public int ret;
    public int payState;
    public int flag;

    public PayRet(int ret, int payState, int flag) {
        this.ret = ret;
        this.payState = payState;
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", payState=" + payState + ", flag=" + flag + "}";
    }
}
