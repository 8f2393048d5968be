// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.midas.api;

import com.tencent.ysdk.api.YSDKApi;

public final class APMidasPayAPI {

    private APMidasPayAPI() {
    }

    public static void setLogEnable(boolean enable) {
        YSDKApi.calls.add("setLogEnable:" + enable);
    }
}
