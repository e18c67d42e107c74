package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.view.View;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.ListAntiVirusActivity;
import com.brineno.app.charge.activity.ListBillActivity;
import com.brineno.app.charge.activity.ListGiftCardActivity;
import com.brineno.app.charge.activity.ListInternetPackageActivity;
import com.brineno.app.charge.activity.ListPinActivity;
import com.brineno.app.charge.activity.ListTopUpActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.brineno.app.charge.util.PurchaseFlow;
import com.brineno.app.res_2082.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reports screen and the permission relay that Reports and the USSD dials go through. */
public class ReportsTest extends AppTestBase {
    private DashboardActivity dashboard;

    @Before
    public void openTheDashboard() {
        // Starting without a database means the tables checked below must be created by granting
        // storage in this test. Unlike the other tests, storage is not granted up front.
        G.database = null;
        saveUser("09121234567");
        dashboard = launch(DashboardActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void grantingStorageFromReportsMakesTheTablesAndTheButtonsOpenTheirLists() {
        dashboard.findViewById(R.id.Reports).performClick();
        ReportsActivity reports = startNext(dashboard);
        assertEquals(View.VISIBLE, reports.findViewById(R.id.layoutAccessDenied).getVisibility());
        assertEquals(View.GONE, reports.findViewById(R.id.scrollReports).getVisibility());
        reports.findViewById(R.id.btnAllowAccess).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        PermissionsResultActivity relay = startNext(reports);
        allowRequestedPermissions(relay);
        // The relay finishes itself once the permissions are answered.
        assertTrue(relay.isFinishing());
        // All five tables must exist after the grant.
        assertEquals(5, DatabaseUtils.longForQuery(G.database, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('topup', 'internet_package', 'pin', 'bill', 'news')", null));

        // Opened again so the screen reads the granted state and shows the reports.
        reports = launch(ReportsActivity.class, null);
        assertEquals(View.VISIBLE, reports.findViewById(R.id.scrollReports).getVisibility());
        // The buttons and lists pair up by index; each click must open the list at the same
        // position.
        int[] buttons = {R.id.ReportChargeTopUp, R.id.ReportChargePin, R.id.ReportPayBill, R.id.ReportGiftCard,
                R.id.ReportAntiVirus, R.id.ReportInternetPackage};
        Class<?>[] lists = {ListTopUpActivity.class, ListPinActivity.class, ListBillActivity.class, ListGiftCardActivity.class,
                ListAntiVirusActivity.class, ListInternetPackageActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            reports.findViewById(buttons[i]).performClick();
            assertEquals(lists[i].getName(), shadowOf(reports).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aUssdDialGoesOutOnlyOnceTheUserAllowsTheCall() {
        // The USSD dial is called directly. Without the call permission it shows the explanation
        // and then the relay.
        new PurchaseFlow.UssdPurchase().dialInternetPackage("102", "09121234567", "55000");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        PermissionsResultActivity relay = startNext(dashboard);
        ShadowActivity.PermissionsRequest request = shadowOf(relay).getLastRequestedPermission();
        // Every requested permission is answered as denied.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        relay.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(relay.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        // A denied request may not dial.
        assertNull(nextCall());

        new PurchaseFlow.UssdPurchase().dialInternetPackage("102", "09121234567", "55000");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        relay = startNext(dashboard);
        allowRequestedPermissions(relay);
        Intent relayed = nextCall();
        assertNotNull(relayed);
        // With the permission now held and the dashboard current, the third dial goes straight
        // out. It must use the same URI as the relayed one.
        G.currentActivity = dashboard;
        new PurchaseFlow.UssdPurchase().dialInternetPackage("102", "09121234567", "55000");
        assertEquals(nextCall().getData(), relayed.getData());
    }

    private static Intent nextCall() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Skips every start that is not a call; returns null when none is queued.
        for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
            if (Intent.ACTION_CALL.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }
}
