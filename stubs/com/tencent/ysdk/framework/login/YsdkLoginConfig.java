// Stand-in for the Tencent YSDK / Midas SDK (sign-in and billing service), not the real SDK.
package com.tencent.ysdk.framework.login;

public final class YsdkLoginConfig {

    public final boolean phoneLoginPlatform;
    public final String couponViewShownInActivityClassName;
    public final boolean autoLogin;
    public final boolean skipAntiAddiction;
    public final boolean antiAddictionDialog;

    private YsdkLoginConfig(Builder builder) {
        phoneLoginPlatform = builder.phoneLoginPlatform;
        couponViewShownInActivityClassName = builder.couponViewShownInActivityClassName;
        autoLogin = builder.autoLogin;
        skipAntiAddiction = builder.skipAntiAddiction;
        antiAddictionDialog = builder.antiAddictionDialog;
    }

    public static final class Builder {
        private boolean phoneLoginPlatform;
        private String couponViewShownInActivityClassName = "";
        private boolean autoLogin;
        private boolean skipAntiAddiction;
        private boolean antiAddictionDialog;

        public Builder configPhoneLoginPlatform(boolean enable) {
            phoneLoginPlatform = enable;
            return this;
        }

        public Builder configCouponViewShownInActivityClassName(String className) {
            couponViewShownInActivityClassName = className;
            return this;
        }

        public Builder configYsdkAutoLogin(boolean enable) {
            autoLogin = enable;
            return this;
        }

        public Builder configSkipYsdkAntiAddiction(boolean skip) {
            skipAntiAddiction = skip;
            return this;
        }

        public Builder configYsdkAntiAddictionDialog(boolean show) {
            antiAddictionDialog = show;
            return this;
        }

        public YsdkLoginConfig create() {
            return new YsdkLoginConfig(this);
        }
    }
}
