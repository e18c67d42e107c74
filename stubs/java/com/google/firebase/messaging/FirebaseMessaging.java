// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push service this build
// cannot reach. A plain stand-in: it only records the topics subscribed to.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * This returns nothing, whereas the library's call returns a Task.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
