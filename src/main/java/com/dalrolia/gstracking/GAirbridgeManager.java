/*
 * Forwards sign-in, checkout, purchase and free-form events to the Airbridge SDK through one
 * lazily created shared instance. init must run first: it stores the activity and starts Airbridge
 * with the app name and token, and logEvent(String, String) refuses to send until that activity is
 * set. Checkout and purchase wrap a single product with quantity 1 in semantic attributes and put
 * the customer id into custom attributes. The logEvent overloads copy JSON entries into custom
 * attributes as strings. Each tracking method catches its own exceptions, so a tracking failure
 * doesn't reach the caller.
 */
package com.dalrolia.gstracking;

import android.app.Activity;
import android.util.Log;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeConfig;
import co.ab180.airbridge.event.StandardEventCategory;
import co.ab180.airbridge.event.model.Product;
import co.ab180.airbridge.event.model.SemanticAttributes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class GAirbridgeManager {

    Activity mActivity;

    /**
     * Double-checked locking: volatile makes the instance written inside the synchronized block
     * visible to threads that read it without taking the lock.
     */
    private static volatile GAirbridgeManager instance;
    public static GAirbridgeManager getInstance() {
        if (instance == null) {
            synchronized (GAirbridgeManager.class) {
                if (instance == null) {
                    instance = new GAirbridgeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sessions time out after 300 seconds of inactivity, and SDK logging is set to debug level.
     * activity must be non-null because Airbridge is started with its Application; any failure
     * here is silently swallowed.
     */
    public void init(Activity activity, String AirAppName, String AirAppToken) {
        mActivity = activity;
        try {
            AirbridgeConfig config = new AirbridgeConfig.Builder(AirAppName, AirAppToken)
                .setSessionTimeoutSeconds(300)
                .setLogLevel(Log.DEBUG)
                .build();
            Airbridge.init(mActivity.getApplication(), config);
        }catch (Exception e){}

    }

    public void trackingLogin(String customerUserId, String username, String email){
        try {
            // Clearing the stored user first keeps a new login from carrying over the earlier
            // user's id, email or alias into the SIGN_IN event.
            Airbridge.expireUser();
            Airbridge.getCurrentUser().setId(customerUserId);
            Airbridge.getCurrentUser().setEmail(email);
            Airbridge.getCurrentUser().setAlias("username",username);
            Airbridge.trackEvent(StandardEventCategory.SIGN_IN);
        }catch (Exception e){}
    }
    public void trackingCheckout(String id, String name, String price, String currency, String customerUserId) {
        try {
            Product product = new Product();
            product.setId(id);
            product.setName(name);
            product.setQuantity(1);
            product.setCurrency(currency);
            product.setPosition(0);
            // A price that doesn't parse, or is null, is sent as 0: "9.99" becomes 9.99f, while
            // "abc" becomes 0.
            try {
                product.setPrice(Float.parseFloat(price));
            } catch (Exception e) {
                product.setPrice(0);
            }

            Map<String, Object> airbridgeCustom = new HashMap<>();
            SemanticAttributes semanticAttributes = new SemanticAttributes();
            // The product name doubles as the product list id.
            semanticAttributes.setProductListId(name);
            semanticAttributes.setProducts(Arrays.asList(product));

            airbridgeCustom.put("customerId",customerUserId);
            // The category is the literal "checkout"; action, label and value are left null.
            Airbridge.trackEvent("checkout", null, null, null,airbridgeCustom, semanticAttributes);
        }catch (Exception e){}
    }
    public void trackingPurchase(String id, String orderId, String name, String price, String currency, String customerUserId) {
        try {
            Product product = new Product();
            product.setId(id);
            product.setName(name);
            product.setQuantity(1);
            product.setCurrency(currency);
            product.setPosition(0);
            try {
                product.setPrice(Float.parseFloat(price));
            } catch (Exception e) {
                product.setPrice(0);
            }


            Map<String, Object> airbridgeCustom = new HashMap<>();
            SemanticAttributes semanticAttributes = new SemanticAttributes();
            semanticAttributes.setProductListId(name);
            semanticAttributes.setProducts(Arrays.asList(product));

            airbridgeCustom.put("customerId",customerUserId);
            airbridgeCustom.put("orderId",orderId);
            // trackingCheckout's payload plus the order id, sent under the event name "charged".
            Airbridge.trackEvent("charged", null, null, null,airbridgeCustom, semanticAttributes);
        }catch (Exception e){}
    }

    /**
     * Unlike the String overload, this one doesn't check that init has run.
     */
    public void logEvent(String name, JSONObject params) {
        try {
            Map<String, Object> airbridgeCustom = new HashMap<>();
            SemanticAttributes semanticAttributes = new SemanticAttributes();
            // Each value is read with getString, so numbers and booleans are sent as text; for
            // example, {"level":5} yields "5". A null params or a failing read is swallowed here;
            // entries copied before the failure stay, and the event is still sent.
            try {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.getString(key);
                    airbridgeCustom.put(key, value);
                }
            }catch (Exception e){ }

            // The value argument is 0 here, whereas checkout and purchase pass null.
            Airbridge.trackEvent(name, null, null, 0,airbridgeCustom, semanticAttributes);
        }catch (Exception e ){
            Log.d("Air-logEvent-error",e.getMessage());
        }
    }

    public void logEvent(String name, String jsonData) {
        try {
            // Before init, the thrown message is logged and no event is sent.
            if (mActivity == null){
                throw new Exception("Vui lòng khởi tạo Firebase Activity");
            }
            Map<String, Object> airbridgeCustom = new HashMap<>();
            SemanticAttributes semanticAttributes = new SemanticAttributes();
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // An empty object, like malformed JSON, ends copying early; the event still goes
                // out with no custom attributes.
                if (jsonObject.length() < 1) {
                    throw new Exception("Empty");
                }
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    airbridgeCustom.put(key, value);
                }
            }catch (Exception e){ }

            Airbridge.trackEvent(name, null, null, 0,airbridgeCustom, semanticAttributes);
        }catch (Exception e ){
            Log.d("Air-errorEvent",e.getMessage());
        }
    }
}
