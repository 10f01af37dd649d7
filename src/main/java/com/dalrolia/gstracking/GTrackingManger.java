/*
 * Fans tracking calls out to Airbridge, AppsFlyer and Firebase, so the app reports each sign-in,
 * checkout, purchase and game event once and all three receive it. init must run first: it starts
 * the three managers in that order with keys read from GosuSDKConstant. Game events are built as
 * JSONObjects, usually carrying the current customer id from GosuSDKConstant, and passed through
 * trackingEvent to each manager's logEvent. The shared instance also exposes the FCM token and the
 * advertising id.
 */
package com.dalrolia.gstracking;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dalrolia.sdk.Gosu;
import com.dalrolia.sdk.utils.GosuSDKConstant;

import org.json.JSONObject;

public class GTrackingManger {

    Activity mActivity;

    private static volatile GTrackingManger instance;
    public static GTrackingManger getInstance() {
        if (instance == null) {
            synchronized (GTrackingManger.class) {
                if (instance == null) {
                    instance = new GTrackingManger();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the manifest's application meta-data, or null when the package lookup fails or no
     * meta-data is declared.
     */
    private Bundle getMeta(Activity context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        Bundle bundle = null;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA);
            bundle = applicationInfo.metaData;
        } catch (Exception e) {}
        return bundle;
    }

    /**
     * The activity is passed to every manager. Firebase's launcher registration needs it to be an
     * AppCompatActivity early in its lifecycle.
     */
    public void init(Activity activity) {
        mActivity = activity;
        Log.d("airAppName", GosuSDKConstant.airAppName);

        GAirbridgeManager.getInstance().init(mActivity,GosuSDKConstant.airAppName,GosuSDKConstant.airAppToken);
        GAppsflyerManager.getInstance().init(mActivity,GosuSDKConstant.af_dev_key);
        GFirebaseManager.getInstance().init(mActivity);

    }

    /**
     * Reports that the SDK sign-in screen was shown, as Verify_Install with the client id.
     */
    public void trackingShowSignInSDK(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_id", GosuSDKConstant.client_id);
            trackingEvent("Verify_Install", jsonObject);
        }catch (Exception e){}
    }

    public void trackingSignIn(String customerUserId, String username, String email){
        try {
            GAirbridgeManager.getInstance().trackingLogin(customerUserId,username,email);
            // AppsFlyer receives username as af_content and email as af_description.
            GAppsflyerManager.getInstance().trackingLogin(customerUserId,username,email);
            GFirebaseManager.getInstance().trackingLogin(customerUserId,username,email);
        }catch (Exception e){}

    }
    public void checkout(String id, String name, String price, String currency, String customerUserId) {
        try {
            GAirbridgeManager.getInstance().trackingCheckout(id,name,price,currency,customerUserId);
            GAppsflyerManager.getInstance().trackingCheckout(id,name,price,currency,customerUserId);
            GFirebaseManager.getInstance().trackingCheckout(id,name,price,currency,customerUserId);
        }catch (Exception e){}
    }
    public void purchase(String id, String orderId, String name, String price, String currency, String customerUserId) {
        try {
            GAirbridgeManager.getInstance().trackingPurchase(id,orderId,name,price,currency,customerUserId);
            GAppsflyerManager.getInstance().trackingPurchase(id,orderId,name,price,currency,customerUserId);
            GFirebaseManager.getInstance().trackingPurchase(id,orderId,name,price,currency,customerUserId);
        }catch (Exception e){}
    }

    public void doneNRU(String serverID, String roleId, String roleName){
        try {
            JSONObject jsonObject = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null response_userid leaves
            // customer_id out instead of failing.
            jsonObject.put("customer_id", GosuSDKConstant.response_userid);
            jsonObject.put("server_id",serverID);
            jsonObject.put("role_id",roleId);
            jsonObject.put("role_name",roleName);

            // The Gosu call runs only after Done_NRU has been handed to the three trackers.
            trackingEvent("Done_NRU",jsonObject);
            // Gosu SDK tracking event
            Gosu.getSharedInstance().gosuTrackingAppOpen(serverID,roleId,roleName);

        }catch (Exception e){}
    }

    public void trackingStartTrial(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customer_id", GosuSDKConstant.response_userid);
            jsonObject.put("username",GosuSDKConstant.username);
            jsonObject.put("game_id",GosuSDKConstant.game_id);

            trackingEvent("start_trial", jsonObject);
        }catch (Exception e){}
    }
    public void trackingTutorialCompleted(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customer_id", GosuSDKConstant.response_userid);
            jsonObject.put("username",GosuSDKConstant.username);
            jsonObject.put("game_id",GosuSDKConstant.game_id);

            trackingEvent("tutorial_completion", jsonObject);
        }catch (Exception e){}
    }
    /**
     * Event names are built from the number: level(5) sends level_5, and a null level gives
     * level_null.
     */
    public void level(Integer level) {
        trackingEvent(String.format("level_%d", level));
    }
    public void vip(Integer vipLevel) {
        trackingEvent(String.format("vip_%d", vipLevel));
    }
    /**
     * This overload sends only an event name; for example, purchase("99") sends app_99. It differs
     * from the six-argument purchase, which reports item details.
     */
    public void purchase(String money) {
        trackingEvent(String.format("app_%s", money));
    }


    /**
     * Sends the name with the current customer id as its only parameter.
     */
    public void trackingEvent(String name) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("customer_id", GosuSDKConstant.response_userid);
            trackingEvent(name, jsonObject);
        }catch (Exception e){}
    }
    /**
     * Each manager's logEvent catches exceptions inside itself, so one SDK failing doesn't stop
     * the later managers from being called.
     */
    public void trackingEvent(String name, String json) {
        GAirbridgeManager.getInstance().logEvent(name,json);
        GAppsflyerManager.getInstance().logEvent(name,json);
        GFirebaseManager.getInstance().logEvent(name,json);
    }
    public void trackingEvent(String name, JSONObject json) {
        GAirbridgeManager.getInstance().logEvent(name,json);
        GAppsflyerManager.getInstance().logEvent(name,json);
        GFirebaseManager.getInstance().logEvent(name,json);
    }
    public void getFcmToken(GFirebaseManager.iFcmTokenResult iFcmTokenResult) {
        GFirebaseManager.getInstance().getFcmToken(iFcmTokenResult);
    }
    /**
     * AdvertisingIdClient blocks and throws when called on the main thread, so this must run on a
     * background thread. A failure, including a missing activity, returns the empty string.
     */
    public String getAdvertisingId(){
        String advertisingId = "";
        try {
            AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
            advertisingId = advertisingInfo.getId(); // Google Play services advertising ID

        } catch (Exception e) {}
        return advertisingId;
    }
}
