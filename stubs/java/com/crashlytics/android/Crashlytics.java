// Stand-in for Crashlytics (com.crashlytics.android), the crash-reporting service, which no registry
// serves. A plain stand-in: custom keys are kept in memory; nothing is sent anywhere.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static final Map<String, String> keys = new HashMap<>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }
}
