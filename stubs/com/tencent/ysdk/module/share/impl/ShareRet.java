// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.share.impl;

public class ShareRet {

    public enum ShareType {
        QQ_FRIEND, QZONE, WX_FRIEND, WX_TIMELINE
    }

    public ShareType shareType;
    public int retCode;
    public String retMsg;

    public ShareRet(ShareType shareType, int retCode, String retMsg) {
        this.shareType = shareType;
        this.retCode = retCode;
        this.retMsg = retMsg;
    }
}
