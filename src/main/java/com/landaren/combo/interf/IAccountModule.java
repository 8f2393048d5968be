/*
 * Contract for an account module, in groups: set-up, login and logout, role switch, exit and
 * payment, game-stage reports, account and role queries, and openers for service pages. Operations
 * that have an outcome take a nested callback instead of returning a value. The nested classes
 * carry login results. Classes and interfaces nested in an interface are implicitly public and
 * static, so they can be built without a module instance.
 */
package com.landaren.combo.interf;

import android.app.Application;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The account module a game reaches through MHYCombo.accountModule().
 */
public interface IAccountModule {

    void init(Application context);

    void realInit(IAccountModuleInitCallback callback);

    void login(ILoginCallback callback);

    void cloudGameLogin(ILoginCallback callback);

    void logout(ILogoutCallback callback);

    void logoutWithoutConfirm(ILogoutCallback callback);

    void switchRole(ISwitchRoleCallback callback);

    void exitGame(IExitCallback callback);

    /**
     * amount is a boxed Integer and may be null for Java callers. The outcome arrives on one of
     * IPayCallback's four methods.
     */
    void pay(Integer amount, String gameProductId, String productName, String productDesc, String expend,
             String orderId, String currency, String foreignSerial, String encodeOrder, String goodsPlat,
             String bizMeta, IPayCallback callback);

    Map<String, Object> extensionCreateOrderParams();

    void onGameInitStart();

    void onGameInitSuccess();

    void onGameEnter(String userId, String region);

    void createRole();

    void levelUp();

    void onGameExit();

    void setLanguage(String lang);

    void setEnvironment(int env);

    void setAccount(String uid, String token, String account);

    boolean isAccountRealName();

    boolean isAccountBindMobile();

    void bindMobile(IResultCallback callback);

    void verifyEmail(IResultCallback callback);

    void bindEmail(IResultCallback callback);

    void bindRealName(IResultCallback callback);

    void guestBindPhone(IGuestBindCallback callback);

    void invalidLoginState();

    void registerLoginStageListener(ILoginStageListener listener);

    void registerAutoLoginLoadingListener(IAutoLoginLoadingListener listener);

    void registerNotifyCallback(IMiHoYoSDKNotifyCallback callback);

    boolean hasScanLogin();

    void openScanCode(String params);

    HashMap<String, Object> getQrCodeRawData();

    LoginData getLoginData();

    String getAccountId();

    String getAccountName();

    String getAsteriskAccountName();

    String getAccountType();

    String getPassportAppId();

    String getBindState();

    String getServerId();

    String getRoleId();

    String getRoleLevel();

    boolean hasCustomerService();

    void openCustomerService();

    boolean hasForum();

    void openForum();

    boolean hasUserCenter();

    void openUserCenter(IUserCenterCallback callback);

    void closeUserCenter();

    /**
     * Init reports either success with a message or failure with a code and an exception; no
     * cancel outcome is declared.
     */
    interface IAccountModuleInitCallback {
        void onSuccess(String message);

        void onFailed(int code, Exception e);
    }

    /**
     * Three outcome methods: success with the full ComboLoginResponseEntity, failure with a code
     * and an exception, or cancel.
     */
    interface ILoginCallback {
        void onSuccess(String message, ComboLoginResponseEntity entity);

        void onFailed(int code, Exception e);

        void onCancel();
    }

    /**
     * Unlike exit, logout declares a cancel outcome as well.
     */
    interface ILogoutCallback {
        void onSuccess(String message);

        void onFailed(int code, Exception e);

        void onCancel();
    }

    /**
     * Declares only a success method, with no failure path.
     */
    interface ISwitchRoleCallback {
        void onSuccess(String message);
    }

    interface IExitCallback {
        void onSuccess(String message);

        void onFailed(int code, Exception e);
    }

    /**
     * Four outcomes. Success also carries the order id and a map of user data to update, and the
     * failure method is named onFailure here rather than onFailed.
     */
    interface IPayCallback {
        void onSuccess(String message, String orderId, Map<String, Object> updateUserData);

        void onFailure(int code, Exception e);

        void onCancel(String message);

        void onUnknown(String message);
    }

    /**
     * Its failure carries a message string rather than an exception.
     */
    interface IUserCenterCallback {
        void onSuccess(String message);

        void onFailed(int code, String message);
    }

    /**
     * Declares no methods, and neither do the four interfaces below, so objects of these types
     * serve only as markers.
     */
    interface IResultCallback {
    }

    interface IGuestBindCallback {
    }

    interface ILoginStageListener {
    }

    interface IAutoLoginLoadingListener {
    }

    interface IMiHoYoSDKNotifyCallback {
    }

    /**
     * The signed-in user: its open id and combo token.
     */
    class LoginData {
        /**
         * Public final fields with no getters, set once in the constructor.
         */
        public final String openId;
        public final String comboToken;

        public LoginData(String openId, String comboToken) {
            this.openId = openId;
            this.comboToken = comboToken;
        }
    }

    /**
     * Channel-side part of a login, held in ComboLoginResponseEntity.channel.
     */
    class ChannelLoginResponseEntity {
        public final String channelToken;
        public final String uuid;
        public final boolean isGuest;
        public final boolean isNewAccount;

        public ChannelLoginResponseEntity(String channelToken, String uuid, boolean isGuest, boolean isNewAccount) {
            this.channelToken = channelToken;
            this.uuid = uuid;
            this.isGuest = isGuest;
            this.isNewAccount = isNewAccount;
        }
    }

    /**
     * Full login result handed to ILoginCallback.onSuccess. Every field is final and set once.
     */
    class ComboLoginResponseEntity {
        public final ChannelLoginResponseEntity channel;
        public final String openId;
        public final String comboToken;
        public final String deviceId;
        public final int channelId;
        public final int appId;
        public final int accountType;
        /**
         * The constructor keeps the caller's JSONObject itself, so later changes to it show
         * through here.
         */
        public final JSONObject extensionParams;

        public ComboLoginResponseEntity(ChannelLoginResponseEntity channel, String openId, String comboToken,
                                        String deviceId, int channelId, int appId, int accountType,
                                        JSONObject extensionParams) {
            this.channel = channel;
            this.openId = openId;
            this.comboToken = comboToken;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.appId = appId;
            this.accountType = accountType;
            this.extensionParams = extensionParams;
        }
    }
}
