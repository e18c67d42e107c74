package com.brineno.app.charge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.res_2082.R;
import com.brineno.standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in Robolectric against the stand-in server on this machine, which is started once
 * and reached through the HTTP helper's base-URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per JVM and shared by every test class. Port 0 lets the system pick a free
        // port.
        if (server == null) {
            server = StandInServer.start(0);
        }
        // Set again for each class, since withServerUnreachable points it elsewhere for a while.
        System.setProperty("standin.baseUrl", server.baseUrl());
    }

    /** A device has an ANDROID_ID, which the sign-in and the card gateway are sent; Robolectric leaves it unset. */
    @Before
    public void deviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0e7d41b386");
    }

    /** A new process holds no receipt message of an earlier flow; the JVM's statics do. */
    @Before
    public void noMessageLeft() {
        DialogManager.pendingMessage = null;
    }

    /** Each test starts the app anew in the same JVM, where ACRA would refuse a second init. */
    @After
    public void forgetAcraInit() throws Exception {
        // getDeclaredField throws if ACRA has no field of this name, which would fail every test.
        java.lang.reflect.Field application = ACRA.class.getDeclaredField("mApplication");
        application.setAccessible(true);
        application.set(null, null);
    }

    /** Runs the main looper until the condition holds, for answers that come over the network. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        // A wall-clock limit of 30 seconds, because answers arrive on real network threads. The
        // looper is idled again after each 20 ms pause.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits for the purchase screen to open the payment page, and returns it with its request code.
     * Robolectric lists every started activity here, the purchase screen's own start too (code -1),
     * so only the page's VIEW intent counts: the order's answer may come after the first look.
     */
    protected static ShadowActivity.IntentForResult paymentPage(Activity from) {
        // A one-element array, since the lambda can only capture effectively final locals.
        ShadowActivity.IntentForResult[] page = new ShadowActivity.IntentForResult[1];
        // Each look takes the next started activity off the list, so started activities that are
        // not VIEW intents are dropped.
        idleUntil("the payment page", () -> (page[0] = shadowOf(from).getNextStartedActivityForResult()) != null
                && Intent.ACTION_VIEW.equals(page[0].intent.getAction()));
        return page[0];
    }

    /** Runs the steps while the server can't be reached: each request fails as a dropped connection does. */
    protected static void withServerUnreachable(Runnable steps) {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port that nothing listens on, so
        // connections to it are refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("standin.baseUrl", "http://127.0.0.1:" + closedPort);
        try {
            steps.run();
        } finally {
            // Restored even when the steps fail, so later tests reach the server.
            System.setProperty("standin.baseUrl", server.baseUrl());
        }
    }

    /** Back from the payment page while the server can't be reached: the failed verify ends the wait. */
    protected static void returnWithServerUnreachable(Activity screen, Intent page) {
        withServerUnreachable(() -> {
            shadowOf(screen).receiveResult(page, Activity.RESULT_OK, null);
            // Taken before idling: the latest dialog is the wait that the result just opened.
            android.app.Dialog wait = ShadowDialog.getLatestDialog();
            idleUntil("the wait to end", () -> !wait.isShowing());
        });
    }

    /** Waits for the error dialog of an unpaid order, and returns its message. */
    protected static String errorShown() {
        idleUntil("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtError) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtError)).getText().toString();
    }

    /** The user has been through the first-run setup with this phone. */
    protected static void saveUser(String phone) {
        // commit writes at once, so the app reads these values straight away.
        G.userInfoPrefs.edit().putString("phone", phone).putString("email", "").commit();
        G.setUserInfoSaved(true);
    }

    /** Storage granted, and the database made as the app does on that grant. */
    protected static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        G.createDatabaseDir(G.appContext);
        G.createTables();
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // An activity finishing in onCreate is not started or resumed, as on a device.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Starts, as Android would, the activity that this one just asked for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The browser's part: waits for the app to open a web page, opens it, and follows the page's
     * redirect back into the app through the activity that Android resolves for the link.
     */
    protected static <T extends Activity> T payInBrowser() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] page = new Intent[1];
        idleUntil("the payment page", () -> {
            Intent next = app.getNextStartedActivity();
            // Only web pages count. Other started activities are taken off the list and dropped.
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction()) && next.getDataString().startsWith("http")) {
                page[0] = next;
            }
            return page[0] != null;
        });
        HttpURLConnection connection = (HttpURLConnection) new URL(page[0].getDataString()).openConnection();
        // The redirect is not followed, because its Location header is the link back into the app.
        connection.setInstanceFollowRedirects(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
        connection.disconnect();
        // Resolved through the manifest's intent filters, as Android picks the target of the link.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity for " + link, target);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(target.activityInfo.name);
        return launch(type, link);
    }

    /** The user allows what the activity last asked for in the system's permission dialog. */
    protected static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked for", request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every permission reads
        // as allowed.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
