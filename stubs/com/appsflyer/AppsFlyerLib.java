/*
 * Stand-in for AppsFlyer's AppsFlyerLib: the served af-android-sdk (6.9.0 to 6.13.0) does not load
 * here, as its optional LVL and referrer modules are served by no registry. It keeps its settings
 * and records and logs every event it is given; it sends nothing anywhere.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer(stand-in)";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** Every event logged, as "name {values}". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private String devKey;
    private boolean waitForCustomerUserId;
    private String customerUserId;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, Object conversionDataListener, Context context) {
        this.devKey = devKey;
        Log.d(TAG, "init with dev key " + devKey);
        return this;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "debug log " + debug);
    }

    public void start(Context context, String devKey) {
        started = !waitForCustomerUserId || customerUserId != null;
        Log.d(TAG, started ? "session started" : "session waits for a customer user id");
    }

    public void setCustomerIdAndLogSession(String customerUserId, Context context) {
        this.customerUserId = customerUserId;
        started = devKey != null;
        Log.d(TAG, "customer user id " + customerUserId + ", session started " + started);
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        String event = name + " " + new TreeMap<>(values);
        events.add(event);
        Log.d(TAG, event);
    }
}
