// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.immersiveicon;

import com.tencent.ysdk.api.YSDKApi;

public final class ImmersiveIconApi {

    private static final ImmersiveIconApi INSTANCE = new ImmersiveIconApi();

    private ImmersiveIconApi() {
    }

    public static ImmersiveIconApi getInstance() {
        return INSTANCE;
    }

    public void performFeature(String feature) {
        // In this stub performFeature shows nothing and only records "performFeature:" plus the
        // name in YSDKApi.calls, whereas in YSDK the call opens the named feature.
        YSDKApi.calls.add("performFeature:" + feature);
    }
}
