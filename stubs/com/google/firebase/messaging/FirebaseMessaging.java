// Stand-in for Firebase Cloud Messaging (not served): keeps the device token and the subscribed
// topics, so a caller can read them; deleting the token makes getToken hand out a new one.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    @Nullable
    private String token;
    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging() {
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        return instance;
    }

    @NonNull
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    @NonNull
    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    @NonNull
    public synchronized Task<Void> subscribeToTopic(@NonNull String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    @NonNull
    public synchronized Task<Void> unsubscribeFromTopic(@NonNull String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The token handed out, or null when none is (or none is any longer). */
    @Nullable
    public synchronized String getCurrentToken() {
        return token;
    }

    @NonNull
    public synchronized Set<String> getSubscribedTopics() {
        return new HashSet<>(topics);
    }
}
