// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.module.user;

/**
 * A sign-in result. platform is 1 for QQ and 2 for WeChat.
 */
public class UserLoginRet {

    public int platform;
    public String open_id;
    public String pf;
    public String pf_key;
    private final String accessToken;
    private final String payToken;

    public UserLoginRet(int platform, String openId, String accessToken, String payToken, String pf, String pfKey) {
        this.platform = platform;
        this.open_id = openId;
        this.accessToken = accessToken;
        this.payToken = payToken;
        this.pf = pf;
        this.pf_key = pfKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getPayToken() {
        return payToken;
    }

    @Override
    public String toString() {
        return "UserLoginRet{platform=" + platform + ", open_id=" + open_id + ", accessToken=" + accessToken
                + ", payToken=" + payToken + ", pf=" + pf + ", pf_key=" + pf_key + "}";
    }
}
