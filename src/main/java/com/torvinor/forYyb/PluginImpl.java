/*
 * Connects the combo channel platform to the YSDK. Initialisation registers crash, screenshot and
 * share hooks, and caches the product icon as PNG bytes. Login opens the YSDK login UI, stores the
 * tokens and pf values, checks certification and then asks the combo server to verify the user.
 * Payment either buys goods through a direct URL, or recharges the missing points and then asks
 * the server to deduct the order from the balance. The callbacks that each entry point receives
 * are kept in fields and answered from asynchronous listeners, and the single instance comes from
 * getInstance().
 */
package com.torvinor.forYyb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.landaren.combo.channel.plugin.AppConfig;
import com.landaren.combo.channel.plugin.CNChannelPlatform;
import com.landaren.combo.channel.plugin.ChannelLog;
import com.landaren.combo.channel.plugin.ChannelNetRequest;
import com.landaren.combo.channel.plugin.ChannelToast;
import com.landaren.combo.channel.plugin.ComboConfig;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.QueryCertificationCallback;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.antiaddiction.model.CertificationRect;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.share.ShareApi;
import com.tencent.ysdk.module.share.ShareCallBack;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.share.impl.ShareRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the channel settings and the session values. Login fills openKey, accountType, pf and
 * pfKey, and extensionCreateOrderParams reads them later, so an order created before login sends
 * empty strings.
 */
public class PluginImpl extends CNChannelPlatform {

    /**
     * Read from is_vplus_closed; only the exact string true closes the user-center feature, and
     * hasUserCenter returns the negation of this flag.
     */
    private boolean isVPlusClosed = true;
    /**
     * Multiplier from q_exchange_rate, applied in payWithRecharge to the number of whole hundreds
     * in amount.
     */
    private int exchangeRate = 1;
    private String zoneId = "1"; // 默认1，渠道配置 zone_id 为2时使用2
    private boolean isYSDKSandbox = false;

    /**
     * PNG bytes of the product icon, filled by channelRealInit and passed to both YSDK pay calls;
     * it stays null if the asset could not be opened.
     */
    private byte[] appResData = null;

    private int enableDirectPay = 0; // 是否启用直购协议，为2时下单参数带上 v

    /**
     * Read by the screen capturer, which returns no image while this is false.
     */
    private boolean isInit = false;

    /**
     * Private, so that PluginHolder creates the only instance; it runs on the first getInstance()
     * and reads the channel config at that moment. Any zone_id other than exactly 2, including
     * null, gives zone 1.
     */
    private PluginImpl() {
        isVPlusClosed = "true".equals(ComboConfig.getChannelValue("is_vplus_closed"));
        exchangeRate = Integer.parseInt(ComboConfig.getChannelValue("q_exchange_rate"));
        String zoneIdStr = ComboConfig.getChannelValue("zone_id");
        if ("2".equals(zoneIdStr)) {
            zoneId = "2";
        } else {
            zoneId = "1";
        }
        isYSDKSandbox = "true".equals(ComboConfig.getChannelValue("is_ysdk_sandbox"));

        // A missing or non-numeric v leaves enableDirectPay at 0, so the direct-pay parameter is
        // not added to orders.
        try {
            enableDirectPay = Integer.parseInt(ComboConfig.getChannelValue("v"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts YSDK, registers its hooks and caches the icon bytes, then reports success with code
     * 0. An IOException while reading the icon is only printed, so init still reports success.
     */
    @Override
    public void channelRealInit(InitCallBack initCallBack) {
        YSDKApi.init();
        //应用宝模块启动
        YSDKApi.start();

        // Midas pay logging is turned on only when is_ysdk_sandbox is exactly true.
        if (isYSDKSandbox) {
            APMidasPayAPI.setLogEnable(true);
        }

        //设置是否支持刘海屏
        YSDKApi.setNotchSupport(true);

        // The extra text attached to crash reports is a timestamp formatted with the China locale;
        // no extra binary data is attached.
        YSDKApi.setBuglyListener(new BuglyListener() {

            @Override
            public String OnCrashExtMessageNotify() {
                Date nowTime = new Date();
                SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.CHINA);
                return "new Upload extra crashing message for bugly on " + time.format(nowTime);
            }

            @Override
            public byte[] OnCrashExtDataNotify() {
                return null;
            }
        });

        // Returns null until isInit is true. After that it blocks the calling thread, polling
        // every 100 ms until Screenshot.png in the activity's external files dir decodes, then
        // decodes the file once more to return it.
        YSDKApi.setScreenCapturer(new IScreenImageCapturer() {

            @Override
            public Bitmap caputureImage() {
                if (!isInit) {
                    return null;
                } else {
                    // 等待截图文件生成
                    while (getLocalOrNetBitmap(AppConfig.gameActivity().getExternalFilesDir(null).getPath() + "/Screenshot.png") == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                    return getLocalOrNetBitmap(AppConfig.gameActivity().getExternalFilesDir(null).getPath() + "/Screenshot.png");
                }

            }
        });

        // Share results are only logged; nothing is passed back to the game.
        ShareApi.getInstance().regShareCallBack(new ShareCallBack() {
            //分享成功回调
            @Override
            public void onSuccess(ShareRet shareRet) {
                ChannelLog.d("分享成功！  分享路径：" + shareRet.shareType.name());
            }

            //分享失败回调
            @Override
            public void onError(ShareRet shareRet) {
                ChannelLog.d("分享失败  分享路径：" + shareRet.shareType.name() + " 错误码：" + shareRet.retCode + " 错误信息：" + shareRet.retMsg);
            }

            //分享取消回调
            @Override
            public void onCancel(ShareRet shareRet) {
                ChannelLog.d("分享用户取消！  分享路径：" + shareRet.shareType.name());
            }
        });

        // Decodes the asset and re-encodes it as PNG at quality 100, so appResData always holds
        // PNG bytes; try-with-resources closes the asset stream.
        try (InputStream iconStream = AppConfig.gameActivity().getAssets().open(Icon.PRODUCT_ICON)) {
            Bitmap activityIcon = BitmapFactory.decodeStream(iconStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            activityIcon.compress(Bitmap.CompressFormat.PNG, 100, baos);
            appResData = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        initCallBack.callInitResult(0, "yyb init success");
    }

    /**
     * Set by channelPay and read by every pay listener and by payRequest. A later channelPay
     * replaces it, so results for an earlier order go to the newer callback.
     */
    public CNChannelPlatform.IPayCallBack payCallBack;
    /**
     * Used to tell the game that the channel logged the user out, both on kick-out and on pay flag
     * 3100.
     */
    public IChannelNotifyCallBack notifyCallBack;

    @Override
    public void channelNotifyCallback(IChannelNotifyCallBack callBack) {
        this.notifyCallBack = callBack;
    }

    public CNChannelPlatform.ILoginCallBack loginCallBack;

    /**
     * Stores the callback, builds a config with YSDK auto login and its anti-addiction dialog
     * enabled, and opens the YSDK login UI. The game learns the result only through the listener
     * below and through loginVerify.
     */
    @Override
    public void channelLogin(CNChannelPlatform.ILoginCallBack loginCallBack) {
        this.loginCallBack = loginCallBack;

        YsdkLoginConfig ysdkLoginConfig = new YsdkLoginConfig.Builder()
            .configPhoneLoginPlatform(false)
            .configCouponViewShownInActivityClassName(AppConfig.gameActivity().getClass().getName())
            .configYsdkAutoLogin(true)
            .configSkipYsdkAntiAddiction(false)//  true 跳过sdk的实名与防沉迷，false不跳过
            .configYsdkAntiAddictionDialog(true) // true开启sdk的实名和防沉迷弹窗
            .create();

        YSDKApi.loginWithUi(ysdkLoginConfig, AppConfig.gameActivity(), new IYsdkLoginCallback() {

            // Platform 1 stores the pay token as openKey, while platform 2 reuses the access
            // token. Any other platform leaves the local openid and openkey empty and keeps the
            // earlier openKey and accountType. Even then, pf and pfKey are still taken and
            // certification still runs with platform 0.
            @Override
            public void onYsdkLoginSuccess(UserLoginRet ret, IYsdkLoginController iYsdkLoginController) {
                ChannelLog.d("onYsdkLoginSuccess:" + ret);
                String openid = "";
                String openkey = "";
                int platform = 0;

                // 1: QQ, 2: 微信
                if (ret.platform == 1) {
                    openid = ret.open_id;
                    openkey = ret.getAccessToken();
                    platform = 1;
                    openKey = ret.getPayToken();
                    accountType = "qq";
                    ChannelLog.d("QQ Login success, openid=" + openid);
                } else if (ret.platform == 2) {
                    openid = ret.open_id;
                    openkey = ret.getAccessToken();
                    platform = 2;
                    openKey = openkey;
                    accountType = "weixin";
                    ChannelLog.d("WX Login success, openid=" + openid);
                } else {
                    ChannelLog.d("YYB login success but not QQ or WX, UserLoginRet is :" + ret);
                }
                pf = ret.pf;
                pfKey = ret.pf_key;
                queryCertification(platform, openid, openkey, iYsdkLoginController);
            }

            // Only logs and returns false; loginCallBack is not called when login fails.
            @Override
            public boolean onYsdkLoginFail(UserLoginRet ret) {
                ChannelLog.d("onYsdkLoginFail:" + ret);
                return false;
            }

            // A kick-out is reported as an automatic channel logout, but only when a notify
            // callback has been registered.
            @Override
            public void onYsdkLoginKickOut(UserLoginRet ret) {
                ChannelLog.d("onYsdkLoginKickOut:" + ret);

                if (null != notifyCallBack) {
                    notifyCallBack.onChannelAutoLogout();
                }
            }

            // Closing the login UI is reported to the game as a cancel.
            @Override
            public void onYsdkLoginUiClose(UserLoginRet userLoginRet) {
                ChannelLog.d("onYsdkLoginUiClose:" + userLoginRet);
                if (null != PluginImpl.this.loginCallBack) {
                    PluginImpl.this.loginCallBack.onCancel();
                }
            }

            // Both anti-addiction limit events are only logged here.
            @Override
            public void onAntiAddictionLoginLimit(AntiAddictRet ret) {
                ChannelLog.d("onAntiAddictionLoginLimit:" + ret);
            }

            @Override
            public void onAntiAddictionTimeLimit(AntiAddictRet ret) {
                ChannelLog.d("onAntiAddictionTimeLimit:" + ret);
            }
        });
    }

    /**
     * Asks YSDK for the certification state and sets isTeenager only when the query succeeded with
     * isRealName 1 and adultType 1. It then confirms the game login to YSDK and sends the server
     * verification. A non-zero error code still proceeds, with isTeenager false.
     */
    public void queryCertification(final int platform, final String openid, final String openkey, final IYsdkLoginController iYsdkLoginController) {
        YSDKApi.queryCertification(new QueryCertificationCallback() {
            @Override
            public void onQueryCertification(CertificationRect certificationRect) {
                ChannelLog.d("queryCertification result:" + certificationRect.toString());
                boolean isTeenager = false;
                if (certificationRect.getErrorCode() == 0) {
                    int isRealNameUser = certificationRect.isRealName();
                    int adultType = certificationRect.getAdultType();
                    if (isRealNameUser == 1 && adultType == 1) {
                        isTeenager = true;
                    }
                }
                // Confirms the login to YSDK before the server answers; any verification failure
                // arrives later through loginCallBack.
                iYsdkLoginController.onGameLoginSuccess();
                loginVerify(platform, openid, openkey, isTeenager, iYsdkLoginController);
            }
        });
    }

    /**
     * Logs out of YSDK and reports success with code 0 at once, without waiting for a YSDK result.
     */
    @Override
    public void channelLogout(ILogoutCallBack logoutCallBack) {
        this.logoutCallBack = logoutCallBack;
        YSDKApi.logout();
        logoutCallBack.callLogoutResult(0, "yyb logout successfully");
    }

    public ILogoutCallBack logoutCallBack;

    /**
     * Reports the exit result first, then tells YSDK that the anti-addiction game session has
     * ended.
     */
    @Override
    public void channelExitGame(IExitGameCallBack exitGameCallBack) {
        this.exitGameCallBack = exitGameCallBack;
        exitGameCallBack.callExitResult(0, "yyb do not implement exit");
        YSDKApi.setAntiAddictGameEnd();
    }

    public IExitGameCallBack exitGameCallBack;

    /**
     * Session values filled on login and sent with each order through extensionCreateOrderParams.
     */
    public String openKey = "";
    public String accountType = "";
    public String pf = "";
    public String pfKey = "";


    /**
     * Extra parameters for server-side order creation. v=2 is added only when the channel value v
     * parsed to 2; for example, v=1 or a missing v adds nothing.
     */
    @Override
    public Map<String, Object> extensionCreateOrderParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("openkey", openKey);
        params.put("account_type", accountType);
        params.put("pf", pf);
        params.put("pfkey", pfKey);
        if (enableDirectPay == 2) {
            // 打开直购
            params.put("v", 2);
        }
        return params;
    }

    /**
     * Records the callback, reports the start of payment, then picks a path. A positive balance
     * always recharges. Otherwise, a non-empty d field in encodeCpOrder chooses direct buy with
     * that URL, while an empty d, invalid JSON or any other error falls back to recharge.
     */
    @Override
    public void channelPay(Integer amount, String productId, String productName, String productDesc, String expend, String cpOrder, String currency, String cpOrderInBalance, String encodeCpOrder, IPayCallBack payCallBack) {
        this.payCallBack = payCallBack;

        // 上报开始调用渠道支付
        try {
            // The report sends balance, order id and expend as one JSON string; a JSONException
            // skips the report but not the payment.
            JSONObject cpNeed = new JSONObject();

            cpNeed.put("balance", cpOrderInBalance);
            cpNeed.put("orderId", cpOrder);
            cpNeed.put("expand", expend);

            Map<String, Object> params = new HashMap<>();
            params.put("yyb", "start_call_channel_pay");
            params.put("yyb_data", cpNeed.toString());

            ChannelNetRequest.kibanaDataReport(params);
        } catch (JSONException e) {
            ChannelLog.w("yyb kibanaDataReport exception:" + e.getMessage());
        }

        // Balance is clamped to at least 0, and an empty or non-numeric cpOrderInBalance leaves it
        // at 0; for example, "-5" gives 0 and "abc" gives 0.
        int balance = 0;
        if (!TextUtils.isEmpty(cpOrderInBalance)) {
            try {
                balance = Integer.parseInt(cpOrderInBalance);
                if (balance < 0) {
                    balance = 0;
                }
            } catch (NumberFormatException e) {
                ChannelLog.w("yyb parseInt foreignSerial exception:" + e.getMessage());
            }
        }

        if (balance > 0) {
            payWithRecharge(amount, balance, cpOrder, expend);
        } else {
            // 订单中带有直购地址时走直购，否则走充值
            try {
                JSONObject encodedOrder = new JSONObject(encodeCpOrder);
                String directUrl = encodedOrder.optString("d", "");
                if (TextUtils.isEmpty(directUrl)) {
                    payWithRecharge(amount, balance, cpOrder, expend);
                } else {
                    payWithBuyGoods(directUrl, expend);
                }
            } catch (Throwable e) {
                ChannelLog.w("yyb directUrl exception:" + e.getMessage());
                payWithRecharge(amount, balance, cpOrder, expend);
            }
        }
    }

    /**
     * Direct purchase through YSDK buyGoods, passing the zone, the URL, the icon bytes and expend
     * as roleId. Success here is final: unlike recharge, no balance-deduction request follows.
     */
    private void payWithBuyGoods(String directUrl, String roleId) {
        YSDKApi.buyGoods(zoneId, directUrl, appResData, roleId, new PayListener() {
            @Override
            public void OnPayNotify(PayRet payRet) {
                ChannelLog.d("OnPayNotify:" + payRet);
                // With no pay callback set, the result is only logged and then dropped.
                if (null == PluginImpl.this.payCallBack) {
                    ChannelLog.d("OnPayNotify but payCallback null return");
                    return;
                }
                // When the call itself succeeded, payState decides the code; any unlisted state is
                // reported like the unknown state, with -116.
                if (payRet.ret == 0) {// 0 标识游戏调用支付接口的指令执行成功
                    switch (payRet.payState) {
                        case 0:// 支付成功
                            PluginImpl.this.payCallBack.callPayResult(0, "yyb pay success:" + payRet);// 接口调用成功
                            break;
                        case 1:// 用户取消支付
                            PluginImpl.this.payCallBack.callPayResult(-108, "yyb pay cancel:" + payRet);
                            break;
                        case 2:// 支付发生错误
                            PluginImpl.this.payCallBack.callPayResult(-107, "yyb pay failed:" + payRet);
                            break;
                        case -1:// 支付状态未知
                            PluginImpl.this.payCallBack.callPayResult(-116, "yyb pay unknown:" + payRet);
                            break;
                        default:
                            PluginImpl.this.payCallBack.callPayResult(-116, "yyb pay unknown code:" + payRet);
                            break;
                    }
                } else {
                    // Otherwise flag decides. 3100 also asks the game to log out, and any flag
                    // without its own case gets -109. These branches read the callback through
                    // getInstance(), which returns this same object because only PluginHolder
                    // constructs one.
                    switch (payRet.flag) {
                        case 3100:
                            // 标识token失效
                            PluginImpl.getInstance().payCallBack.callPayResult(-107, "yyb pay token invalid");
                            if (null != PluginImpl.getInstance().notifyCallBack) {
                                PluginImpl.getInstance().notifyCallBack.onChannelAutoLogout();
                            }
                            break;
                        case 4001:
                            // 标识用户取消
                            PluginImpl.getInstance().payCallBack.callPayResult(-108, "yyb pay user cancel");
                            break;
                        case 4002:
                            // 标识参数错误
                            PluginImpl.getInstance().payCallBack.callPayResult(-109, "yyb pay params error");
                            break;
                        default:
                            // 标识支付异常
                            PluginImpl.getInstance().payCallBack.callPayResult(-109, "yyb pay 支付异常");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Converts amount to points, recharges only the shortfall over the existing balance, and then
     * asks the server to deduct the order. When the balance already covers the price, it deducts
     * at once. Example with exchangeRate 10, amount 1050 and balance 30: 1050/100 = 10, times 10
     * gives 100 points, so 70 are recharged after a toast about the 30 already in the balance.
     */
    private void payWithRecharge(Integer amount, int balance, final String cpOrder, String roleId) {
        if (null != amount) {
            // The long division truncates before multiplying, so amount 199 counts as 1 hundred;
            // the product is then cast back to int.
            final int qPointPrice = (int) (amount.longValue() / 100L * exchangeRate);
            // A price equal to the balance goes to the direct deduction branch.
            if (qPointPrice > balance) {
                if (balance > 0) {
                    ChannelToast.INSTANCE.showText("您的未使用余额尚有" + balance + "Q点，将被优先使用。");
                }
                YSDKApi.recharge(zoneId, "" + (qPointPrice - balance), false, appResData, roleId, new PayListener() {
                    @Override
                    public void OnPayNotify(PayRet payRet) {
                        ChannelLog.d("OnPayNotify:" + payRet);
                        if (null == PluginImpl.this.payCallBack) {
                            ChannelLog.d("OnPayNotify but payCallback null return");
                            return;
                        }
                        if (payRet.ret == 0) {// 0 标识游戏调用支付接口的指令执行成功
                            // Only a successful recharge continues to payRequest, which reports
                            // the final result. Other states end the order here with the same
                            // codes as direct buy.
                            switch (payRet.payState) {
                                case 0:// 支付成功，请求扣除余额
                                    PluginImpl.this.payRequest(cpOrder);
                                    break;
                                case 1:// 用户取消支付
                                    PluginImpl.this.payCallBack.callPayResult(-108, "yyb pay cancel:" + payRet);
                                    break;
                                case 2:// 支付发生错误
                                    PluginImpl.this.payCallBack.callPayResult(-107, "yyb pay failed:" + payRet);
                                    break;
                                case -1:// 支付状态未知
                                    PluginImpl.this.payCallBack.callPayResult(-116, "yyb pay unknown:" + payRet);
                                    break;
                                default:
                                    PluginImpl.this.payCallBack.callPayResult(-116, "yyb pay unknown code:" + payRet);
                                    break;
                            }
                        } else {
                            switch (payRet.flag) {
                                case 3100:
                                    // 标识token失效
                                    PluginImpl.getInstance().payCallBack.callPayResult(-107, "yyb pay token invalid");
                                    if (null != PluginImpl.getInstance().notifyCallBack) {
                                        PluginImpl.getInstance().notifyCallBack.onChannelAutoLogout();
                                    }
                                    break;
                                case 4001:
                                    // 标识用户取消
                                    PluginImpl.getInstance().payCallBack.callPayResult(-108, "yyb pay user cancel");
                                    break;
                                case 4002:
                                    // 标识参数错误
                                    PluginImpl.getInstance().payCallBack.callPayResult(-109, "yyb pay params error");
                                    break;
                                default:
                                    // 标识支付异常
                                    PluginImpl.getInstance().payCallBack.callPayResult(-109, "yyb pay 支付异常");
                                    break;
                            }
                        }
                    }
                });
            } else {
                payRequest(cpOrder);
            }
        } else {
            // A null amount ends the order with -109, if a callback is set.
            if (null != payCallBack) {
                payCallBack.callPayResult(-109, "pay amount null");
            }
        }
    }

    /**
     * Posts the order number, plus channel id, open id and token from ComboConfig, to the
     * deduct-balance endpoint. Success reports code 0. Failure reports -107 with the server code
     * and message, and shows a long toast. Called both after a successful recharge and when the
     * balance already covered the price.
     */
    public void payRequest(String orderId) {
        Map<String, Object> postBody = new HashMap<>();
        postBody.put("order_no", orderId);
        Map<String, Object> who = new HashMap<>();
        who.put("channel_id", ComboConfig.getChannelId());
        who.put("account", ComboConfig.getOpenId());
        who.put("token", ComboConfig.getToken());
        postBody.put("who", who);

        ChannelNetRequest.yybRequestDeductBalance(postBody, new ChannelNetRequest.DeductBalanceCallBack() {
            @Override
            public void onSuccess() {
                if (null == PluginImpl.this.payCallBack) {
                    return;
                }
                PluginImpl.this.payCallBack.callPayResult(0, "yyb pay success");
            }

            @Override
            public void onFailed(int code, String msg) {
                if (null == PluginImpl.this.payCallBack) {
                    return;
                }
                PluginImpl.this.payCallBack.callPayResult(-107, "yyb pay failed --> code:" + code + " msg :" + msg);
                Toast.makeText(AppConfig.gameActivity(),
                        "商品发放异常，请您稍后尝试重新购买同一商品，并注意不要二次付款。", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each lifecycle hook runs the base class handler first, then forwards the same event to YSDK
     * with the game activity.
     */
    public void onRestart() {
        super.onRestart();
        YSDKApi.onRestart(AppConfig.gameActivity());
    }

    public void onResume() {
        super.onResume();
        YSDKApi.onResume(AppConfig.gameActivity());
    }

    /**
     * Starts YSDK anti-addiction timing when the game is entered, unless ComboConfig disables the
     * YSDK guard; channelExitGame ends it.
     */
    @Override
    public void channelGameEnter() {
        if (!ComboConfig.getDisableYSDKGuard()) {
            YSDKApi.setAntiAddictGameStart();
        } else {
            ChannelLog.d("没有开应用宝防沉迷");
        }
    }

    public void onPause() {
        super.onPause();
        YSDKApi.onPause(AppConfig.gameActivity());
    }

    public void onStop() {
        super.onStop();
        YSDKApi.onStop(AppConfig.gameActivity());
    }

    public void onDestroy() {
        super.onDestroy();
        YSDKApi.onDestroy(AppConfig.gameActivity());
    }

    /**
     * YSDK receives each new intent, and each activity result below, after the base class has
     * handled it.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YSDKApi.handleIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes a local file path. BitmapFactory returns null when the file is missing or is not an
     * image, and the screenshot poll relies on that null.
     */
    private Bitmap getLocalOrNetBitmap(String url) {
        try {
            return BitmapFactory.decodeFile(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends platform, openid, openkey and isTeenager to the combo server; a JSONException is
     * logged and the request still goes out with the fields already put. Results map to onSuccess
     * with the server entity, to -101 with code and message joined by |, or to -102 on cancel.
     * They are dropped when no login callback is set.
     */
    private void loginVerify(int platform, String openid, String openkey, boolean isTeenager, IYsdkLoginController iYsdkLoginController) {
        JSONObject postBody = new JSONObject();

        try {
            postBody.put("platform", platform);
            postBody.put("openid", openid);
            postBody.put("openkey", openkey);
            postBody.put("is_teenager", isTeenager);
        } catch (JSONException ex) {
            ChannelLog.w("login verify but the json exception", ex);
        }

        ChannelNetRequest.comboLoginVerify(postBody, new ChannelNetRequest.ComboVerifyCallBack() {
            @Override
            public void onSuccess(ChannelNetRequest.ComboLoginVerifyEntity entity) {
                if (null == PluginImpl.this.loginCallBack) {
                    return;
                }
                PluginImpl.this.loginCallBack.onSuccess("yyb verify success", entity);
            }

            @Override
            public void onFailed(int code, String msg) {
                if (null == PluginImpl.this.loginCallBack) {
                    return;
                }
                PluginImpl.this.loginCallBack.onFailed(-101, "yyb verify failed|" + code + "|" + msg);
            }

            @Override
            public void onCanceled() {
                if (null == PluginImpl.this.loginCallBack) {
                    return;
                }
                PluginImpl.this.loginCallBack.onFailed(-102, "yyb verify cancel");
            }
        });
    }

    /**
     * Opens the YSDK feature named bbs after the base handler; hasForum always returns true.
     */
    public void openForum() {
        super.openForum();
        ImmersiveIconApi.getInstance().performFeature("bbs");
    }

    @Override
    public boolean hasForum() {
        return true;
    }

    /**
     * The vplayer feature opens only when V+ is not closed by config; otherwise the call just
     * logs.
     */
    public void channelOpenUserCenter(CNChannelPlatform.OpenUcCallBack ucCallBack) {
        super.channelOpenUserCenter(ucCallBack);
        if (!isVPlusClosed) {
            ImmersiveIconApi.getInstance().performFeature("vplayer");
        } else {
            ChannelLog.d("没有v+");
        }
    }

    @Override
    public boolean hasUserCenter() {
        return !isVPlusClosed;
    }

    /**
     * Initialising the holder class creates the instance lazily on the first getInstance() call,
     * and JVM class initialisation makes this thread-safe.
     */
    private static class PluginHolder {
        private static final PluginImpl INSTANCE = new PluginImpl();
    }

    public static PluginImpl getInstance() {
        return PluginHolder.INSTANCE;
    }

    /**
     * Exit and logout are declared as no-dialog types; channelExitGame and channelLogout both
     * report their results immediately.
     */
    @Override
    public ChannelExitType channelExitType() {
        return ChannelExitType.EXIT_TYPE_NOT_DIALOG;
    }

    @Override
    public ChannelLogoutType channelLogoutType() {
        return ChannelLogoutType.LOGOUT_TYPE_NOT_DIALOG;
    }
}
