package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.ListPinActivity;
import com.brineno.app.charge.activity.PinActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.brineno.app.charge.activity.UriActivity;
import com.brineno.app.charge.customview.MySeekBar;
import com.brineno.app.res_2082.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PinTest extends AppTestBase {

    /** Dashboard -> ChargePin, 2,000 toman with the Internet gateway, submitted; returns the screen once the order exists. */
    private PinActivity orderPin() {
        saveUser("09121234567");
        grantStorage();
        idleUntil("the gateways", () -> G.sharePrefs.contains("payment_gateways"));
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dashboard.findViewById(R.id.ChargePin).performClick();
        PinActivity pin = startNext(dashboard);
        ((MySeekBar) pin.findViewById(R.id.SeekBar)).setProgress(1);
        pin.findViewById(R.id.BankInternet).performClick();
        // The order counts as created only once the last order hash changes from the one read
        // before the click. An earlier order is never taken for it.
        String before = server.lastOrderHash();
        pin.findViewById(R.id.ButtonSubmit).performClick();
        idleUntil("the order", () -> !Objects.equals(before, server.lastOrderHash()));
        return pin;
    }

    private static Cursor pins() {
        return G.database.rawQuery("SELECT pin_product_kind, pin FROM pin", null);
    }

    private static String shownCode() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextPin)).getText().toString();
    }

    @Test
    public void aPaidPinIsStoredShownAsItsChargeCodeAndDialledFromTheReport() throws Exception {
        orderPin();
        // Marked paid before coming back from the browser, so the check on return finds the order
        // paid.
        server.markPaid(server.lastOrderHash());
        // Coming back from the browser starts one activity, and that one starts the next.
        Activity first = startNext(payInBrowser());
        startNext(first);

        Cursor row = pins();
        assertTrue(row.moveToFirst());
        assertEquals("CC-MCI-2000", row.getString(0));
        // The charge code wraps the stored pin. Both the dialog and the clipboard must hold
        // exactly this text.
        String code = "*140*#" + row.getString(1) + "#";
        // Exactly one pin row is stored for the paid order.
        assertFalse(row.moveToNext());
        assertEquals(code, shownCode());
        ClipboardManager clipboard = (ClipboardManager) G.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Clears earlier starts so the next one is the pin list opened from the reports.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ReportsActivity reports = launch(ReportsActivity.class, null);
        reports.findViewById(R.id.ReportChargePin).performClick();
        ListPinActivity list = startNext(reports);
        ListView rows = list.findViewById(R.id.ListView);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ButtonRoot).performClick();
        assertEquals(code, shownCode());
        // Granted before the call button, so the call is the next start and no relay comes first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowDialog.getLatestDialog().findViewById(R.id.ButtonCall).performClick();
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Each # in the code becomes %23 in the tel: URI.
        assertEquals("tel:" + code.replace("#", "%23"), call.getDataString());

        // Buying again with the Internet gateway must place a new order, seen as a changed last
        // order hash.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBuyAgain).performClick();
        String before = server.lastOrderHash();
        ShadowDialog.getLatestDialog().findViewById(R.id.BankInternet).performClick();
        idleUntil("the order bought again", () -> !Objects.equals(before, server.lastOrderHash()));
    }

    /** The receipt as the payment page hands it back through the app's link. */
    private static void showReceipt(String type, String pin) throws Exception {
        String receipt = new JSONObject().put("status", "Success").put("refId", "1").put("date", "1403/01/01")
                .put("products", new JSONObject().put("type", type).put("name", "pin").put("price", "2000").put("count", "1")
                        .put("details", new JSONArray().put(new JSONObject().put("pin", pin).put("serial", "9")))).toString();
        // Base64 output can hold +, / and =, so it is URL-encoded as well before going into the
        // query.
        String data = Base64.getEncoder().encodeToString(receipt.getBytes(StandardCharsets.UTF_8));
        Uri link = Uri.parse("brineno2082://purchase/?data=" + URLEncoder.encode(data, "UTF-8"));
        // The link activity starts one activity, which starts another that shows the receipt.
        startNext(startNext(launch(UriActivity.class, new Intent(Intent.ACTION_VIEW, link))));
    }

    @Test
    public void aPinOfAnOperatorWithoutChargeCodeShowsNoEarlierCode() throws Exception {
        saveUser("09121234567");
        grantStorage();
        launch(PinActivity.class, null);
        showReceipt("CC-MCI-2000", "1111");
        assertEquals("*140*#1111#", shownCode());
        showReceipt("CC-TAL-2000", "2222");
        // The second pin kind has no charge code. The dialog must show nothing, not the code left
        // from the first receipt.
        assertEquals("", shownCode());
    }

    @Test
    public void backFromThePaymentPageVerifiesTheOrderUnpaidThenPaid() {
        PinActivity pin = orderPin();
        Intent page = paymentPage(pin).intent;
        // A RESULT_OK from the page is not taken as payment: the order is checked with the server,
        // and it is still unpaid here.
        shadowOf(pin).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals("پرداخت انجام نشد", errorShown());
        server.markPaid(server.lastOrderHash());
        shadowOf(pin).receiveResult(page, Activity.RESULT_OK, null);
        // The paid check and the storing run asynchronously, so the looper idles until the pin row
        // exists.
        idleUntil("the receipt", () -> pins().getCount() == 1);
        Cursor row = pins();
        row.moveToFirst();
        assertEquals("*140*#" + row.getString(1) + "#", shownCode());
    }

    @Test
    public void anUnpaidOrderShowsTheErrorAndStoresNothing() throws Exception {
        orderPin();
        Activity first = startNext(payInBrowser());
        startNext(first);
        assertEquals("پرداخت انجام نشد", errorShown());
        // An unpaid order stores no pin row.
        assertEquals(0, pins().getCount());
    }
}
