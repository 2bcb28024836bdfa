// Stand-in for Firebase Cloud Messaging (a push service): topic subscriptions recorded in memory.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subscriptions only change the static topics set here, whereas Firebase Cloud Messaging registers
 * them with its server asynchronously.
 */
public class FirebaseMessaging {
    public static final Set<String> topics = ConcurrentHashMap.newKeySet();
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
