/*
 * Stand-in for Firebase Messaging: the served AAR needs Google Play services' own R classes and a
 * configured FirebaseApp, neither of which loads here. It hands out one registration token made on
 * this device and keeps the topics subscribed to, through real play-services-tasks Tasks; it
 * reaches no server.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging(stand-in)";
    // The topic names Firebase accepts
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9\\-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    /** The topics subscribed to. */
    public final Set<String> topics = Collections.synchronizedSet(new TreeSet<>());
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopic(topic, false);
    }

    private Task<Void> changeTopic(String topic, boolean subscribe) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        Log.d(TAG, (subscribe ? "subscribed to " : "unsubscribed from ") + topic);
        return Tasks.forResult(null);
    }
}
