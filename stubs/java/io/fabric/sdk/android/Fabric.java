// Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting SDK host, which no registry serves.
// A plain stand-in: it only keeps the kits it was started with; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric instance;

    private final Crashlytics[] kits;

    private Fabric(Crashlytics[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        instance = new Fabric(kits);
        return instance;
    }
}
