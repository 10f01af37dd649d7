/*
 * Sends sign-in, checkout, purchase and free-form events to AppsFlyer as named events with
 * string-keyed value maps, through one lazily created shared instance. init must come first,
 * because it stores the activity that every logEvent call passes as context. The SDK is told to
 * wait for a customer user id, which trackingLogin later supplies, so the login path completes the
 * start-up. Price, ids and JSON values are passed on as strings without conversion, and exceptions
 * are swallowed or only logged.
 */
package com.dalrolia.gstracking;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GAppsflyerManager {

    Activity mActivity;

    private static volatile GAppsflyerManager instance;
    public static GAppsflyerManager getInstance() {
        if (instance == null) {
            synchronized (GAppsflyerManager.class) {
                if (instance == null) {
                    instance = new GAppsflyerManager();
                }
            }
        }
        return instance;
    }

    /**
     * waitForCustomerUserId(true) holds back the SDK's reporting until a customer user id is set.
     * setDebugLog turns on verbose SDK logging, and start begins tracking for the Application. A
     * null activity throws inside the try and is silently ignored.
     */
    public void init(Activity activity, String AppsflyerDevKey) {
        mActivity = activity;
        try {
            AppsFlyerLib.getInstance().init(AppsflyerDevKey, null, mActivity);
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().start(mActivity.getApplication(), AppsflyerDevKey);
        }catch (Exception e){}

    }

    public void trackingLogin(String customerUserId, String afContent,String afDescription){
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_customer_user_id", customerUserId);
            eventValue.put("af_content", afContent); //username
            eventValue.put("af_description", afDescription); // email
            // The login event is logged before the customer id is set; setCustomerIdAndLogSession
            // then supplies the id that init's wait is holding for.
            AppsFlyerLib.getInstance().logEvent(mActivity, "af_login", eventValue);
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customerUserId, mActivity);
        }catch (Exception e){}
    }
    public void trackingCheckout(String id, String name, String price, String currency, String customerUserId) {
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // Revenue is the raw price string, such as "9.99", not a parsed number, and the
            // product name goes under af_content_type.
            eventValue.put("af_revenue", price);
            eventValue.put("af_content_id", id);
            eventValue.put("af_content_type", name);
            eventValue.put("af_currency", currency);
            eventValue.put("af_customer_user_id", customerUserId);
            AppsFlyerLib.getInstance().logEvent(mActivity, "af_initiated_checkout", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void trackingPurchase(String id, String orderId, String name, String price, String currency, String customerUserId) {
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue", price);
            eventValue.put("af_content_id", id);
            eventValue.put("af_content_type", name);
            eventValue.put("af_currency", currency);
            eventValue.put("af_customer_user_id", customerUserId);
            // This is the checkout map plus af_order_id, sent as af_purchase.
            eventValue.put("af_order_id", orderId);
            AppsFlyerLib.getInstance().logEvent(mActivity, "af_purchase", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logEvent(String name, JSONObject params) {
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            // Values are copied with getString, so {"level":5} becomes "5". A null params or a
            // failed read stops the copying, but the event is still logged with whatever was
            // copied.
            try {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.getString(key);
                    eventValue.put(key,value);
                }
            }catch (Exception e){}
            AppsFlyerLib.getInstance().logEvent(mActivity, name, eventValue);
        }catch (Exception e){
            Log.d("AF-logEvent-error1",e.getMessage());
        }

    }

    public void logEvent(String name, String jsonData) {
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();

            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // An empty object or malformed JSON leaves the map empty, and the event is still
                // logged under name.
                if (jsonObject.length() < 1) {
                    throw new Exception("Empty");
                }
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    eventValue.put(key,value);
                }
            }catch (Exception e){}

            AppsFlyerLib.getInstance().logEvent(mActivity, name, eventValue);
        }catch (Exception e ){
            Log.d("AF-logEvent-error2",e.getMessage());
        }
    }
}
