/*
 * Stand-in for Firebase Analytics: the served AAR needs Google Play services' own R classes and a
 * configured FirebaseApp, neither of which loads here. It records and logs every event and user id
 * it is given; it sends nothing anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics(stand-in)";
    private static FirebaseAnalytics instance;

    /** Every event logged, as "name user=id {params}". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private String userId;

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String CURRENCY = "currency";
        public static final String TRANSACTION_ID = "transaction_id";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        String event = name + " user=" + userId + " " + values;
        events.add(event);
        Log.d(TAG, event);
    }
}
