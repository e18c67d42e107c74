package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.UserInfoActivity;
import com.brineno.app.res_2082.R;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Start-up as a user meets it: setup on the first run, moving the database off shared storage,
 * phone validation and storing the catalogue.
 */
public class StartTest extends AppTestBase {

    @Test
    public void firstRunAsksForThePhoneThenOpensTheDashboard() {
        DashboardActivity first = launch(DashboardActivity.class, null);
        // With no saved user the dashboard opens the setup screen at once. Its explanation dialog
        // is dismissed before the permission request, and the database is open once that request
        // is granted.
        UserInfoActivity setup = startNext(first);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        allowRequestedPermissions(setup);
        assertTrue(G.database.isOpen());
        ((EditText) setup.findViewById(R.id.editPhone)).setText("09121234567");
        setup.findViewById(R.id.layoutSave).performClick();
        assertEquals("09121234567", G.userInfoPrefs.getString("phone", null));

        DashboardActivity dashboard = startNext(setup);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.ChargeTopUp).getVisibility());
        // Earlier start requests are cleared so the null check below sees only what the second
        // launch started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        DashboardActivity second = launch(DashboardActivity.class, null);
        // With the phone saved, a later launch stays on the dashboard and opens no setup screen.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void withSharedStorageMountedTheDatabaseIsKeptInTheAppsOwnStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the purchases an earlier version kept on shared storage
        File shared = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + app.getPackageName() + "/databases/database.db");
        // The file must exist before onCreate runs, since start-up looks for it there.
        shared.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(shared, null);
        old.execSQL("CREATE TABLE pin (id INTEGER PRIMARY KEY, pin TEXT, serial TEXT)");
        old.execSQL("INSERT INTO pin (pin, serial) VALUES ('1234567890123456', '5550001')");
        old.close();
        // Both storage permissions come before onCreate: the move reads this file and then removes
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        forgetAcraInit();
        app.onCreate();   // the app starts with shared storage mounted

        // The database now lives under the app's files dir, the shared file is gone and its pin
        // row arrived unchanged.
        assertTrue(G.database.getPath(), G.database.getPath().startsWith(app.getFilesDir().getPath()));
        assertFalse(shared.exists());
        assertEquals("1234567890123456|5550001", DatabaseUtils.stringForQuery(G.database, "SELECT pin || '|' || serial FROM pin", null));
    }

    @Test
    public void aPhoneThatIsNoMobileNumberIsRefused() {
        UserInfoActivity setup = startNext(launch(DashboardActivity.class, null));
        ((EditText) setup.findViewById(R.id.editPhone)).setText("02188776655");
        setup.findViewById(R.id.layoutSave).performClick();
        assertEquals(setup.getString(R.string.incorrect_cellphone), ShadowToast.getTextOfLatestToast());
        // The number is refused with a toast, and no user info is saved.
        assertTrue(!G.isUserInfoSaved());
    }

    @Test
    public void startStoresTheCatalogueAndTheShareButtonFollowsIt() throws Exception {
        // The catalogue is fetched in the background. All three values, the date included, must be
        // present before any is read.
        idleUntil("the catalogue", () -> G.sharePrefs.contains("payment_gateways")
                && G.sharePrefs.contains("internet_packages") && !G.lastUpdateDate.isEmpty());
        assertEquals(server.catalogue.getJSONArray("paymentGateways").toString(),
                new JSONArray(G.sharePrefs.getString("payment_gateways", "")).toString());
        assertEquals("733", G.sharePrefs.getString("ussd", null));
        assertTrue(G.sharePrefs.getString("operator_services", "").contains("mci"));
        // More than 2 characters is longer than an empty JSON array "[]".
        assertTrue(G.sharePrefs.getString("internet_packages_old_version", "").length() > 2);
        assertTrue(G.sharePrefs.getBoolean("sharing", false));

        saveUser("09121234567");
        grantStorage();
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.ButtonShareApp).getVisibility());
        server.catalogue.getJSONObject("features").put("sharing", false);
        // The flag is put back in finally, even when the wait fails, so the catalogue is left as
        // the other tests expect.
        try {
            // A fresh fetch is enough: the open dashboard hides the button without being
            // relaunched.
            G.fetchProducts();
            idleUntil("the share button to hide", () -> dashboard.findViewById(R.id.ButtonShareApp).getVisibility() == View.GONE);
        } finally {
            server.catalogue.getJSONObject("features").put("sharing", true);
        }
    }
}
