// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.framework.login;

public interface IYsdkLoginController {

    /**
     * The game confirms that it accepted the sign-in.
     */
    void onGameLoginSuccess();
}
