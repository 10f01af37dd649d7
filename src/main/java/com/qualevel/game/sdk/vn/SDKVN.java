/*
 * Connects the game's SDK actions to the Gosu SDK for the vn build: login, in-app payment, logout
 * and analytics event tracking. The constructor sets the game language and initializes the shared
 * Gosu instance, which every later call uses. A successful login stores the SDK username, and pei
 * needs it for each payment. pei also stores the last order price, which report2Sdk reuses for its
 * step 10 event. Product ids come from setProductIdSetting when the price is mapped there, and
 * from a built-in price table otherwise.
 */
package com.qualevel.game.sdk.vn;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalrolia.sdk.DialogLoginID;
import com.dalrolia.sdk.Gosu;
import com.qualevel.game.R;
import com.qualevel.game.sdk.SdkAction;
import com.qualevel.game.sdk.SdkFactory;
import com.qualevel.game.sdk.SdkParams;

import java.util.HashMap;
import java.util.Map;

public class SDKVN extends SdkAction {

    private static final String tag = "SDKGOSU";

    private final Activity mActivity;
    private final SdkFactory mSdkFactory;
    private Gosu mGosu;

    /**
     * Set only in the login success callback and passed to payment_iap, so it stays null until a
     * login succeeds.
     */
    private String sdkUserName;
    /**
     * Written by pei and read by report2Sdk step 10, so that event names the price of the most
     * recent order.
     */
    private String rechargePrice; // 支付金额

    public SDKVN(SdkFactory sdkFactory, Activity activity, Bundle bundle) {
        mSdkFactory = sdkFactory;
        mActivity = activity;

        // Uses the game language from the SdkParams singleton when both the singleton and its
        // language exist; otherwise the language falls back to "vi".
        if (SdkParams.Companion.getInstance() != null && SdkParams.Companion.getInstance().getGameLanguage() != null) {
            mSdkFactory.setLanguage(SdkParams.Companion.getInstance().getGameLanguage());
        } else {
            mSdkFactory.setLanguage("vi");
        }

        // The shared instance is initialized before it is cached in mGosu, so every call through
        // mGosu uses the initialized object.
        Gosu.getSharedInstance().initialize(mActivity, "YOUR_GOSU_APP_ID");

        mGosu = Gosu.getSharedInstance();
    }

    @Override
    public void initAndLogin() {
        mGosu.showLogin(new DialogLoginID.OnLoginListener() {
            @Override
            public void onLoginFailed() {
                // Passing true makes the alert's confirm button end the process, so a failed login
                // closes the game.
                systemAlert("Sdk Login Fail", true);
            }

            @Override
            public void onLoginSuccessful(String uid, String username, String accessToken) {
                // Hands the SDK identity to the game under the keys uid, nickName and token.
                Map<String, String> map = new HashMap<>();
                map.put("uid", uid);
                map.put("nickName", username);
                map.put("token", accessToken);

                sdkUserName = username;

                mSdkFactory.startGame(map);
            }
        });
    }

    @Override
    public void login() {

    }

    @Override
    public void switchAccount() {

    }

    @Override
    public void userCenter() {

    }

    @Override
    public boolean showQuitView() {
        return false;
    }

    /**
     * Expects payData to hold orderInfo and roleInfo as JSON strings, which are parsed in a second
     * step. orderInfo supplies price, orderSubject and productOrderId; roleInfo supplies roleId,
     * roleName and serverName.
     */
    @Override
    public void pei(String payData) {
        Log.e(tag, "payData: " + payData);

        try {
            JSONObject payJson = JSON.parseObject(payData);

            String orderInfo = payJson.getString("orderInfo");
            String roleInfo = payJson.getString("roleInfo");
            JSONObject jOrderInfo = JSON.parseObject(orderInfo);
            rechargePrice = jOrderInfo.getString("price");  // 支付金额
            String orderSubject = jOrderInfo.getString("orderSubject");
            String productOrderId = jOrderInfo.getString("productOrderId");
            final String price = rechargePrice;

            // The product id comes from the price, not from an id sent by the game.
            final String productId = convertId(rechargePrice);
            Log.e(tag, "商品id: " + productId);

            JSONObject jRoleInfo = JSON.parseObject(roleInfo);
            final String roleId = jRoleInfo.getString("roleId"); // 角色id
            final String roleName = jRoleInfo.getString("roleName"); // 角色名
            final String serverName = jRoleInfo.getString("serverName");

            // Joins the platform, package name, game order id and role id with "|", for example
            // "Android|pkg|order1|role7".
            final String extraInfo = "Android|" + mActivity.getApplication().getPackageName() + "|" + productOrderId + "|" + roleId;
            Log.e(tag, "extraInfo: " + extraInfo);

            // The payment call runs on the UI thread because pei may be called from another
            // thread.
            mActivity.runOnUiThread(() -> {
                mGosu.payment_iap(mActivity, sdkUserName, productId, serverName,
                        productOrderId, orderSubject, price, roleName, extraInfo,
                        new Gosu.OnPaymentIAPListener() {
                            @Override
                            public void onPaymentFailed(String message, int code, String orderId) {
                                // Passing false means this alert only closes itself, so the game
                                // keeps running after a failed payment.
                                systemAlert("pay fail:" + message, false);
                            }

                            @Override
                            public void onPaymentSuccessful(String orderId) {

                            }
                        });
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void giveLike(String url) {

    }

    @Override
    public void contact() {

    }

    @Override
    public void logout() {
        // Both outcomes are only logged; nothing is sent back to the game.
        mGosu.logOut(new DialogLoginID.OnLogoutListener() {
            @Override
            public void onLogoutSuccessful() {
                Log.d(tag, "logout success");
            }

            @Override
            public void onLogoutFailed() {
                Log.d(tag, "logout fail");
            }
        });
    }


    /**
     * Turns game progress reports into custom tracking events. The report needs a stepParam key
     * holding a JSON string, or the method returns early, and stepKey picks the event. Any other
     * stepKey sends nothing, and any exception is caught and printed.
     */
    @Override
    public void report2Sdk(String report2SdkData) {
        Log.v(tag, "report2SdkData: " + report2SdkData);

        try {
            JSONObject jsonData = JSON.parseObject(report2SdkData);

            if (!jsonData.containsKey("stepParam")) {
                return;
            }

            JSONObject jsonObjectStepParam = JSON.parseObject(jsonData.getString("stepParam"));

            String serverId = jsonObjectStepParam.getString("serverId");
            String roleId = jsonObjectStepParam.getString("roleId");
            String gameRoleName = jsonObjectStepParam.getString("userName");
            String gameUserId = jsonObjectStepParam.getString("sdkUserId");

            JSONObject trackJsonObject = new JSONObject();
            JSONObject trackJsonObjectParams = new JSONObject();

            switch (jsonData.getIntValue("stepKey")) {
                case 2:

                    trackJsonObject.put("event", "done_nru");
                    trackJsonObjectParams.put("af_description", "m318");
                    trackJsonObjectParams.put("af_content", gameRoleName);
                    trackJsonObjectParams.put("af_customer_user_id", gameUserId);
                    trackJsonObject.put("params", trackJsonObjectParams);

                    mGosu.trackingStartTrialEventCustomAF(mActivity, trackJsonObject.toString());

                    break;

                case 3:

                    // The server id becomes part of the event name, so server 3 sends
                    // "user_server_3".
                    trackJsonObject.put("event", "user_server_" + serverId);

                    trackJsonObjectParams.put("value", "1");
                    trackJsonObjectParams.put("currency", "USD");

                    trackJsonObject.put("params", trackJsonObjectParams);
                    mGosu.trackingStartTrialEventCustomAF(mActivity, trackJsonObject.toString());

                    break;

                case 4:

                    // For example, level 10 builds "user_level_10" and sends it, while level 11
                    // builds the event but sends nothing.
                    int level = jsonObjectStepParam.getInteger("userLevel");

                    trackJsonObject.put("event", "user_level_" + level);
                    trackJsonObjectParams.put("value", "1");
                    trackJsonObjectParams.put("currency", "USD");

                    trackJsonObject.put("params", trackJsonObjectParams);

                    // 只记录几个关键等级
                    if (level == 5 || level == 10 || level == 30 || level == 50) {
                        mGosu.trackingStartTrialEventCustomAF(mActivity, trackJsonObject.toString());
                    }

                    break;

                case 10:

                    // Uses the price stored by the last pei call, so a prior order of "49000"
                    // gives "user_napdau_49000".
                    trackJsonObject.put("event", "user_napdau_" + rechargePrice);

                    trackJsonObjectParams.put("value", "1");
                    trackJsonObjectParams.put("currency", "USD");
                    trackJsonObject.put("params", trackJsonObjectParams);

                    mGosu.trackingStartTrialEventCustomAF(mActivity, trackJsonObject.toString());

                    break;

                case 11:
                    trackJsonObject.put("event", "user_done_tutorial");

                    trackJsonObjectParams.put("value", "1");
                    trackJsonObjectParams.put("currency", "USD");
                    trackJsonObject.put("params", trackJsonObjectParams);

                    mGosu.trackingStartTrialEventCustomAF(mActivity, trackJsonObject.toString());
                    break;

                case 12:

                    int vipLevel = jsonObjectStepParam.getInteger("vipLevel");

                    // For example, vipLevel 2 sends "user_vip_2".
                    trackJsonObject.put("event", "user_vip_" + vipLevel);
                    trackJsonObjectParams.put("value", "1");
                    trackJsonObjectParams.put("currency", "USD");

                    trackJsonObject.put("params", trackJsonObjectParams);

                    mGosu.trackingStartTrialEventCustomAF(mActivity, trackJsonObject.toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setExtra(JSONObject extra) {

    }

    /**
     * Set by setProductIdSetting; maps a price string to a product id suffix.
     */
    private JSONObject productIdMap;
    /**
     * Put before each suffix; when null, convertId sets it to the package name plus a dot, and the
     * field keeps that value afterwards.
     */
    private String productPrefix;

    @Override
    public void setProductIdSetting(String productPrefix, JSONObject productIdMap) {
        this.productIdMap = productIdMap;
        this.productPrefix = productPrefix;
    }

    /**
     * Builds the product id as the prefix plus a suffix. The suffix comes from productIdMap when
     * it has the price, or else from the built-in table. For example, with no map and package pkg,
     * price "129000" gives "pkg.129".
     */
    private String convertId(String price) {
        if (this.productPrefix == null) {
            this.productPrefix = mActivity.getApplication().getPackageName() + ".";
        }

        if (this.productIdMap == null || !this.productIdMap.containsKey(price)) {
            HashMap<String, String> map = new HashMap<String, String>() {
                {
                    put("25000", "25");
                    put("49000", "49");
                    put("79000", "79");
                    put("129000", "129");
                    put("249000", "249");
                    put("329000", "329");
                    put("379000", "379");
                    put("499000", "499");
                    put("679000", "679");
                    put("729000", "729");
                    put("779000", "779");

                    put("1299000", "1299");
                    put("1499000", "1499");
                    put("2299000", "2299");
                    put("2499000", "2499");
                }
            };

            return this.productPrefix + map.get(price);
        } else {
            return this.productPrefix + this.productIdMap.getString(price);
        }
    }

    /**
     * Shows a non-cancelable dialog on the UI thread; its one button dismisses it and, when exit
     * is true, then calls System.exit(0).
     */
    final void systemAlert(final String msg, final boolean exit) {
        mActivity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.alert);
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
                if (exit) {
                    dialog.dismiss();
                    System.exit(0);
                } else {
                    dialog.dismiss();
                }
            });
            builder.show();
        });
    }

}
