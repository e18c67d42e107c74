package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.ListTopUpActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.charge.activity.ToolbarActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.res_2082.R;

import ir.normebex.mpl.pecpayment.view.CardToCardInitiator;

import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TopUpTest extends AppTestBase {

    /**
     * Shared ending of every expected USSD code.
     */
    private static final String USSD_TAIL = "0000000000000*1%23";

    @Before
    public void forgetLastReceipt() throws Exception {
        // Static state survives between tests. A receipt or intent left pending by an earlier test
        // would show here.
        DialogManager.pendingResponse = null;
        G.pendingIntent = null;
        // The private static detailsHidden is set back to true by reflection.
        java.lang.reflect.Field hidden = DialogManager.class.getDeclaredField("detailsHidden");
        hidden.setAccessible(true);
        hidden.set(null, true);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void ussdTopUpFromTheDashboardDialsItsCodeOnceCallAndSmsAreAllowed() {
        TopUpActivity topUp = openTopUp();
        topUp.findViewById(R.id.ButtonMTN).performClick();
        ((EditText) topUp.findViewById(R.id.editPhone)).setText("09351234567");
        // Runs the work posted by the phone entry before the amount is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) topUp.findViewById(R.id.SeekBar)).setProgress(3);
        ((CheckBox) topUp.findViewById(R.id.AmazingCharge)).setChecked(true);
        topUp.findViewById(R.id.BankUSSD).performClick();
        topUp.findViewById(R.id.ButtonSubmit).performClick();

        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        // The call starts from the permission relay screen once both permissions are granted, not
        // from the top-up screen.
        PermissionsResultActivity relay = startNext(topUp);
        allowRequestedPermissions(relay);
        Intent call = shadowOf(relay).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // 733 service, numeric id 2082, top-up, MTN amazing, 2,000 toman, the phone without its 0
        assertEquals("tel:*733*4*97*002082" + "1" + "2100" + "002000" + "9351234567" + USSD_TAIL, call.getDataString());
    }

    @Test
    public void aPaidWiMaxTopUpEndsInTheReceiptAndItsBuyAgainDialsWiMax() throws Exception {
        prepareUser();
        Intent wiMax = new Intent(RuntimeEnvironment.getApplication(), TopUpActivity.class)
                .putExtra("activityName", "WiMax").putExtra("activityTitle", "شارژ وایمکس");
        TopUpActivity topUp = launch(TopUpActivity.class, wiMax);
        ((EditText) topUp.findViewById(R.id.editPhone)).setText("09441234567");
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) topUp.findViewById(R.id.SeekBar)).setProgress(5);
        topUp.findViewById(R.id.BankInternet).performClick();
        // The order is marked paid before the browser step, so the return lands on a receipt.
        server.markPaid(orderOf(() -> topUp.findViewById(R.id.ButtonSubmit).performClick()));

        Dialog receipt = receiptAfter(payInBrowser());
        assertEquals(topUp.getString(R.string.wimax), text(receipt, R.id.TextOperator));
        assertEquals("09441234567", text(receipt, R.id.TextPhone));
        assertEquals("5,000", text(receipt, R.id.TextAmount));
        assertEquals("WiMax", storedTopUp("operator"));
        String refId = storedTopUp("tran_id");
        assertEquals(refId, text(receipt, R.id.TextrefId));

        receipt.findViewById(R.id.imgShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutShareText).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the reference id after ": ".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + refId));

        // With both permissions already granted, buy-again dials without the explanation dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
        receipt.findViewById(R.id.btnBuyAgain).performClick();
        // Buy-again first shows the bank choices inside the receipt.
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.layoutBanks).getVisibility());
        receipt.findViewById(R.id.BankUSSD).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the operator part and the amount differ from the MTN code above.
        assertEquals("tel:*733*4*97*002082" + "1" + "2300" + "005000" + "9441234567" + USSD_TAIL, call.getDataString());
    }

    @Test
    public void anUnpaidOnlineTopUpShowsTheGatewaysMessageAndStoresNothing() throws Exception {
        TopUpActivity topUp = openTopUp();
        topUp.findViewById(R.id.BankInternet).performClick();
        // The order is never marked paid.
        orderOf(() -> topUp.findViewById(R.id.ButtonSubmit).performClick());

        Dialog error = receiptAfter(payInBrowser());
        assertEquals("پرداخت انجام نشد", text(error, R.id.txtError));
        // A failed payment stores no top-up row.
        assertEquals(0, DatabaseUtils.queryNumEntries(G.database, "topup"));
    }

    @Test
    public void mobileGatewayHandsTheOrdersTokenToTheCardPaymentAndAPaidResultShowsTheReceipt() throws Exception {
        TopUpActivity topUp = openTopUp();
        topUp.findViewById(R.id.BankMobile).performClick();
        String order = orderOf(() -> topUp.findViewById(R.id.ButtonSubmit).performClick());

        idleUntil("the results screen", () -> shadowOf(topUp).peekNextStartedActivity() != null);
        ResultsActivity results = startNext(topUp);
        // The card payment gets the order's token in "Token", and marking that token paid marks
        // the order.
        Intent card = shadowOf(results).getNextStartedActivityForResult().intent;
        assertEquals(CardToCardInitiator.class.getName(), card.getComponent().getClassName());
        server.markPaid(card.getStringExtra("Token"));
        assertTrue(server.isPaid(order));

        shadowOf(results).receiveResult(card, 1, new Intent());
        idleUntil("the receipt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.TextrefId) != null);
        assertEquals("09121234567", text(ShadowDialog.getLatestDialog(), R.id.TextPhone));
        assertEquals("MCI", storedTopUp("operator"));
    }

    @Test
    public void theReportListsTopUpsShowsTheirReceiptAndDeletesThem() {
        prepareUser();
        for (String phone : new String[]{"09121234567", "09351234567"}) {
            ContentValues row = new ContentValues();
            // The id ends with the phone's last 4 digits, e.g. "1234" + "4567" = "12344567".
            row.put("tran_id", "1234" + phone.substring(7));
            // "MTN!" is shown as mtn_amazing on the receipt.
            row.put("operator", phone.startsWith("091") ? "MCI" : "MTN!");
            row.put("status", "100");
            row.put("amount", "2000");
            row.put("cell_phone", phone);
            row.put("date", "1403/01/15 10:20");
            row.put("isOffline", "0");
            G.database.insert("topup", null, row);
        }
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dashboard.findViewById(R.id.Reports).performClick();
        ReportsActivity reports = startNext(dashboard);
        reports.findViewById(R.id.ReportChargeTopUp).performClick();
        ListTopUpActivity list = startNext(reports);
        ListView listView = list.findViewById(R.id.ListView);
        assertEquals(2, listView.getAdapter().getCount());

        // Position 0 holds the MTN row, although it was inserted second.
        row(listView, 0).findViewById(R.id.ButtonRoot).performClick();
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals("09351234567", text(receipt, R.id.TextPhone));
        assertEquals(list.getString(R.string.mtn_amazing), text(receipt, R.id.TextOperator));

        // The toolbar views are static and belong to the latest toolbar screen.
        ToolbarActivity.trashImage.performClick();
        row(listView, 0).findViewById(R.id.chkDelete).performClick();
        ToolbarActivity.deleteText.performClick();
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(1, DatabaseUtils.queryNumEntries(G.database, "topup"));
        // The deleted ids must be cleared after each delete.
        assertTrue("ids deleted here would be deleted again by the next report", G.idsToDelete.isEmpty());

        // Marking all and deleting empties the table, brings back the empty label and restores the
        // logo.
        ToolbarActivity.markAllText.performClick();
        ToolbarActivity.deleteText.performClick();
        assertEquals(0, DatabaseUtils.queryNumEntries(G.database, "topup"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoList).getVisibility());
        assertEquals(View.VISIBLE, ToolbarActivity.logoLayout.getVisibility());
    }

    /** First-run setup done with an MCI phone, storage granted and the catalogue (gateways) fetched. */
    private static void prepareUser() {
        saveUser("09121234567");
        grantStorage();
        idleUntil("the catalogue", () -> G.sharePrefs.contains("payment_gateways"));
    }

    private static TopUpActivity openTopUp() {
        prepareUser();
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dashboard.findViewById(R.id.ChargeTopUp).performClick();
        return startNext(dashboard);
    }

    /** Submits, waits until the server has taken the new order, and returns its hash. */
    private static String orderOf(Runnable submit) {
        // Objects.equals allows a null hash, so the very first order also ends the wait.
        String before = server.lastOrderHash();
        submit.run();
        idleUntil("the order", () -> !Objects.equals(before, server.lastOrderHash()));
        assertNotEquals(null, server.lastOrderHash());
        return server.lastOrderHash();
    }

    /** The deep link's UriActivity hands over to DialogActivity, which shows the result dialog. */
    private static Dialog receiptAfter(Activity uriActivity) {
        // Each startNext launches the screen the previous one started.
        Activity relay = startNext(uriActivity);
        startNext(relay);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String storedTopUp(String column) {
        // Exactly one row is required, so the query reads that row.
        assertEquals(1, DatabaseUtils.queryNumEntries(G.database, "topup"));
        return DatabaseUtils.stringForQuery(G.database, "SELECT " + column + " FROM topup", null);
    }

    private static View row(ListView listView, int position) {
        return listView.getAdapter().getView(position, null, listView);
    }
}
