// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.share;

import com.tencent.ysdk.api.YSDKApi;

public final class ShareApi {

    private static final ShareApi INSTANCE = new ShareApi();

    /** The registered share callback, null until one is registered. */
    public volatile ShareCallBack shareCallBack;

    private ShareApi() {
    }

    public static ShareApi getInstance() {
        return INSTANCE;
    }

    public void regShareCallBack(ShareCallBack callBack) {
        shareCallBack = callBack;
        YSDKApi.calls.add("regShareCallBack");
    }
}
