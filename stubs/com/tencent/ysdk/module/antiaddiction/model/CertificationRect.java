// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.antiaddiction.model;

/**
 * Result of a real-name query. adultType 0 is an adult, 1 a minor.
 */
public class CertificationRect {

    private final int errorCode;
    private final int isRealName;
    private final int adultType;

    public CertificationRect(int errorCode, int isRealName, int adultType) {
        this.errorCode = errorCode;
        this.isRealName = isRealName;
        this.adultType = adultType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int isRealName() {
        return isRealName;
    }

    public int getAdultType() {
        return adultType;
    }

    @Override
    public String toString() {
        return "CertificationRect{errorCode=" + errorCode + ", isRealName=" + isRealName
                + ", adultType=" + adultType + "}";
    }
}
