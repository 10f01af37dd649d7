/*
 * Stand-in for the Airbridge SDK's Airbridge class, which no registry here serves. It keeps the
 * current user and records and logs every event it is given; it sends nothing anywhere.
 */
package co.ab180.airbridge;

import android.app.Application;
import android.util.Log;

import co.ab180.airbridge.event.model.SemanticAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Airbridge {
    private static final String TAG = "Airbridge(stand-in)";

    /** Every event tracked, as "name user=id {custom} semantic". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private static AirbridgeConfig config;
    private static User currentUser = new User();

    /** The signed-in user events are attributed to. */
    public static class User {
        String id;
        String email;
        final Map<String, String> aliases = new TreeMap<>();

        public void setId(String id) {
            this.id = id;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setAlias(String key, String value) {
            aliases.put(key, value);
        }

        @Override
        public String toString() {
            return "id=" + id + " email=" + email + " alias=" + aliases;
        }
    }

    public static void init(Application application, AirbridgeConfig airbridgeConfig) {
        config = airbridgeConfig;
        Log.d(TAG, "init " + config);
    }

    public static void expireUser() {
        Log.d(TAG, "expire user " + currentUser);
        currentUser = new User();
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void trackEvent(String category) {
        trackEvent(category, null, null, null, null, null);
    }

    public static void trackEvent(String category, String action, String label, Number value,
                                  Map<String, Object> customAttributes, SemanticAttributes semanticAttributes) {
        String event = category + " user=" + currentUser.id
                + (customAttributes == null ? "" : " " + new TreeMap<>(customAttributes))
                + (semanticAttributes == null ? "" : " " + semanticAttributes);
        if (config == null) {
            Log.w(TAG, "not initialized, dropped: " + event);
            return;
        }
        events.add(event);
        Log.d(TAG, event);
    }
}
