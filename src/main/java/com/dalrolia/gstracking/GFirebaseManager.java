/*
 * Sends Firebase Analytics events and handles Firebase Cloud Messaging tokens, topics and the
 * notification-permission launcher, through one lazily created shared instance. init must run
 * first: it stores the activity, obtains the analytics instance every logging method uses, and
 * registers the permission launcher, which needs an AppCompatActivity. Logging methods turn their
 * inputs into a Bundle of string values and swallow or log any failure, so calling them before
 * init sends nothing. Token retrieval and topic changes run asynchronously and report back only
 * through the supplied callbacks; the topic methods are static and need no init.
 */
package com.dalrolia.gstracking;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;

import org.json.JSONObject;

class GFirebaseManager {
    Activity mActivity;
    /**
     * This is set only by init and is null until then, so the tracking methods fail inside their
     * try blocks and send nothing.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * This is registered in cloudMessageInit and stays null if the activity isn't an
     * AppCompatActivity or registration fails.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    private static volatile GFirebaseManager instance;
    public static GFirebaseManager getInstance() {
        if (instance == null) {
            synchronized (GFirebaseManager.class) {
                if (instance == null) {
                    instance = new GFirebaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * The Activity Result API accepts registration only before the activity is started, so init
     * belongs early in the lifecycle, such as in onCreate. A later call loses the launcher without
     * any error reaching the caller.
     */
    public void init(Activity activity) {
        mActivity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        cloudMessageInit();
    }


    public void logEvent(String name, String jsonData) {

        try {

            // Before init, the thrown message is logged and no event is sent.
            if (mActivity == null){
                throw new Exception("Vui lòng khởi tạo Firebase Activity");
            }

            final Bundle params = new Bundle();

            // Malformed or null JSON is swallowed, and the event is logged with whatever keys were
            // already copied; an empty object simply yields an empty Bundle.
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.getString(key);
                    params.putString(key, value);
                }
            }catch (Exception e){ }

            mFirebaseAnalytics.logEvent(name, params);

        }catch (Exception e){
            Log.d("FirebaseManager",e.getMessage());
        }

    }

    /**
     * This follows the same path as the String overload but reads keys straight from params; a
     * null params yields an event with no parameters.
     */
    public void logEvent(String name, JSONObject params) {

        try {

            if (mActivity == null){
                throw new Exception("Vui lòng khởi tạo Firebase Activity");
            }

            final Bundle paramsB = new Bundle();

            try {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.getString(key);
                    paramsB.putString(key, value);
                }
            }catch (Exception e){ }

            mFirebaseAnalytics.logEvent(name, paramsB);

        }catch (Exception e){
            Log.d("FirebaseManager",e.getMessage());
        }

    }

    public void trackingLogin(String customerUserId, String username, String email){
        try {
            // Setting the user id before logging ties this login event, and later ones, to
            // customerUserId.
            mFirebaseAnalytics.setUserId(customerUserId);

            Bundle bundle = new Bundle();
            bundle.putString("customerId",customerUserId);
            bundle.putString("username",username);
            bundle.putString("email",email);

            mFirebaseAnalytics.logEvent("login", bundle);
        }catch (Exception e){}

    }
    public void trackingCheckout(String itemId, String itemName, String price, String currency, String customerUserId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            // The price goes in as the caller's unparsed string, such as "9.99".
            bundle.putString(FirebaseAnalytics.Param.PRICE, price);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString("customerId", customerUserId);

            mFirebaseAnalytics.logEvent("checkout", bundle);
        }catch (Exception e){}
    }
    public void trackingPurchase(String itemId, String orderId, String itemName, String price, String currency, String customerUserId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.PRICE, price);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString("customerId", customerUserId);
            // These are checkout's parameters plus the order id as the transaction id, logged
            // under the name "charged".
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);

            mFirebaseAnalytics.logEvent("charged", bundle);
        }catch (Exception e){}
    }


    // Handle Cloud Message
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A request is launched only when the permission is missing and no rationale is due;
            // when the system says a rationale should be shown, nothing happens here.
            // requestPermissionLauncher must already be registered by init.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.POST_NOTIFICATIONS)){
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    private void cloudMessageInit() {
        try {
            // The cast throws ClassCastException for a plain Activity; that failure, like a null
            // activity, is swallowed and leaves the launcher null.
            AppCompatActivity activity = (AppCompatActivity) mActivity;
            if(activity == null){
                throw new Exception("NULL");
            }

            requestPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {

                } else {

                }
            });

        }catch (Exception e) {

        }
    }


    /**
     * iFcmTokenResult is called only on success. On failure, a warning is logged and the callback
     * is never invoked, so a caller waiting for it gets no call.
     */
    public void getFcmToken(iFcmTokenResult iFcmTokenResult) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("FirebaseManager", "Fetching FCM registration token failed", task.getException());
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();

            // The full token is written to the debug log before it is handed to the callback.
            Log.d("FirebaseManager", "FCM Registration token: " + token);
            iFcmTokenResult.onSuccess(token);
        });
    }

    /**
     * Receives the FCM registration token, on success only.
     */
    public interface iFcmTokenResult{
        void onSuccess(String token);
    }

    /**
     * Topic-change callback: it receives either a fixed success message or the failure's exception
     * message.
     */
    public interface OnFirebaseTopicListener{
        void onSuccessful(String message);
        void onFailed(String errMessage);
    }

    /**
     * This is static, so it works without init. listener must be non-null, because both outcomes
     * call it.
     */
    public static void firebaseSubscribeToTopic(String TOPIC_NAME, OnFirebaseTopicListener listener) {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_NAME)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    listener.onSuccessful("Subscribe Topic Success");
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    listener.onFailed(e.getMessage());
                }
            });
    }

    /**
     * This mirrors firebaseSubscribeToTopic for leaving a topic, with its own success message.
     */
    public static void firebaseUnSubscribeToTopic(String TOPIC_NAME, OnFirebaseTopicListener listener) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_NAME)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    listener.onSuccessful("UnSubscribe Topic Success");
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    listener.onFailed(e.getMessage());
                }
            });
    }


}
