package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.ListBillActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.brineno.app.charge.activity.ToolbarActivity;
import com.brineno.app.charge.util.InquiryDialog;
import com.brineno.app.res_2082.R;

import java.text.NumberFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BillTest extends AppTestBase {
    /** A water bill (type 2) of 150,000 rials, with valid check digits. */
    private static final String BILL_ID = "123456710225", PAYMENT_ID = "150030578";

    @Before
    public void setUp() {
        // The number is static in InquiryDialog; cleared so one set by an earlier test doesn't
        // carry over.
        InquiryDialog.setPhoneNumber(null);
        saveUser("09121234567");
        grantStorage();
        // Emptied so that billRows counts only what this test saves.
        G.database.delete("bill", null, null);
    }

    @Test
    public void aScannedPairShowsTypeAndAmountAndAnInvalidOneIsRefused() {
        BillActivity bill = openPayBill();
        bill.findViewById(R.id.ButtonScann).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(bill).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scanned text holds the bill id and the payment id. Only the bill id is checked here.
        shadowOf(bill).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0" + BILL_ID + "0000" + PAYMENT_ID));
        assertEquals(BILL_ID, text(bill, R.id.editBillID));
        // A result starting with another character is ignored, so the fields keep the last good
        // scan.
        shadowOf(bill).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Q" + BILL_ID + "0000" + PAYMENT_ID));
        assertEquals("another barcode is not a bill's", BILL_ID, text(bill, R.id.editBillID));
        assertEquals(View.VISIBLE, bill.findViewById(R.id.layoutInformation).getVisibility());
        assertEquals(NumberFormat.getNumberInstance().format(150000), text(bill, R.id.billAmount));
        assertEquals(R.drawable.bill2, shadowOf(bill.findViewById(R.id.imageBillType).getBackground()).getCreatedFromResId());

        // The last order hash stays the same when the refused bill places no order.
        String before = server.lastOrderHash();
        // Differs from BILL_ID only in its last digit, which breaks the check digit.
        enter(bill, "123456710226", PAYMENT_ID);
        bill.findViewById(R.id.ButtonSubmit).performClick();
        assertEquals(bill.getString(R.string.invalid_bill_number), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.lastOrderHash());
    }

    @Test
    public void aPaidBillShowsItsReceiptAndTheReportListsAndDeletesIt() throws Exception {
        BillActivity bill = openPayBill();
        enter(bill, BILL_ID, PAYMENT_ID);
        String before = server.lastOrderHash();
        bill.findViewById(R.id.ButtonSubmit).performClick();
        // A new hash means the submit reached the server.
        idleUntil("the order", () -> server.lastOrderHash() != null && !server.lastOrderHash().equals(before));
        // Marked paid before the browser returns, so the check on return finds the order paid.
        server.markPaid(server.lastOrderHash());
        // The activity the link opens starts another one, which shows the receipt.
        Activity dialogHost = startNext(payInBrowser());
        startNext(dialogHost);
        assertEquals(BILL_ID, receiptText(R.id.TextBillID));
        assertEquals(1, billRows());

        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        dashboard.findViewById(R.id.Reports).performClick();
        ReportsActivity reports = startNext(dashboard);
        reports.findViewById(R.id.ReportPayBill).performClick();
        ListBillActivity list = startNext(reports);
        ListView rows = list.findViewById(R.id.ListView);
        // The ListView has no child rows in Robolectric until they are populated.
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getCount());
        rows.getChildAt(0).findViewById(R.id.ButtonRoot).performClick();
        assertEquals(BILL_ID, receiptText(R.id.TextBillID));

        // The trash and delete views are static in ToolbarActivity and belong to the screen shown
        // last.
        ToolbarActivity.trashImage.performClick();
        shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.chkDelete).performClick();
        ToolbarActivity.deleteText.performClick();
        assertEquals(0, billRows());
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoList).getVisibility());
        // The ids picked for deletion must be cleared after the delete.
        assertTrue(G.idsToDelete.isEmpty());
    }

    @Test
    public void aBillPaidThroughZarinpalIsVerifiedWhenThePaymentReturns() {
        BillActivity bill = openPayBill();
        enter(bill, BILL_ID, PAYMENT_ID);
        assertEquals(View.VISIBLE, bill.findViewById(R.id.BankZarinpal).getVisibility());
        bill.findViewById(R.id.BankZarinpal).performClick();
        bill.findViewById(R.id.ButtonSubmit).performClick();
        ShadowActivity.IntentForResult page = paymentPage(bill);
        // This request code marks the result coming back from this payment page.
        assertEquals(201, page.requestCode);
        // Three returns from the page. The first fails to reach the server and only ends the wait.
        returnWithServerUnreachable(bill, page.intent);
        // The second reaches the server while the order is still unpaid, so the error shows.
        shadowOf(bill).receiveResult(page.intent, Activity.RESULT_OK, null);
        assertEquals("پرداخت انجام نشد", errorShown());
        server.markPaid(server.lastOrderHash());
        // The third comes after the order is marked paid, so it verifies and saves the bill.
        shadowOf(bill).receiveResult(page.intent, Activity.RESULT_OK, null);
        idleUntil("the receipt", () -> billRows() == 1);
        assertEquals(PAYMENT_ID, receiptText(R.id.TextPaymentID));
    }

    @Test
    public void theMciInquiryFillsTheFields() {
        BillActivity bill = openPayBill();
        // saveUser stored a phone; removing it lets the dialog open with an empty field.
        G.userInfoPrefs.edit().remove("phone").commit();
        bill.findViewById(R.id.btnInquiry).performClick();
        Dialog inquiry = ShadowDialog.getLatestDialog();
        EditText phone = inquiry.findViewById(R.id.edtPhoneNumber);
        assertEquals("", phone.getText().toString());
        phone.setText("09351234567");
        inquiry.findViewById(R.id.btnInquiry).performClick();
        assertEquals(bill.getString(R.string.incorrect_mci_cellphone), ShadowToast.getTextOfLatestToast());

        phone.setText("09121234567");
        inquiry.findViewById(R.id.btnInquiry).performClick();
        // Peek leaves the activity on the list for startNext to take.
        idleUntil("the bill screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        BillActivity filled = startNext(bill);
        assertTrue(text(filled, R.id.editBillID).length() > 5);
        assertEquals(View.VISIBLE, filled.findViewById(R.id.layoutInformation).getVisibility());
        assertEquals(R.drawable.bill5, shadowOf(filled.findViewById(R.id.imageBillType).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aFinePickedFromTheInquiryFillsTheFieldsAndAWrongCaptchaIsRefused() {
        BillActivity bill = openPayBill();
        bill.findViewById(R.id.btnPayCarFine).performClick();
        // The fines screen opens from a posted step, so the looper must run first. The screen is
        // then reached through G.currentActivity.
        shadowOf(Looper.getMainLooper()).idle();
        BillActivity fines = (BillActivity) G.currentActivity;
        assertEquals(bill.getString(R.string.pay_car_fine), ToolbarActivity.logoText.getText().toString());

        fines.findViewById(R.id.btnInquiry).performClick();
        Dialog inquiry = ShadowDialog.getLatestDialog();
        ImageView captcha = inquiry.findViewById(R.id.imgCaptcha);
        // Moves the looper clock on by 600 ms so delayed posts run before the wait for the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        idleUntil("the captcha image", () -> captcha.getDrawable() != null);
        ((EditText) inquiry.findViewById(R.id.edtBarcode)).setText("1234567890");
        String shown = server.lastCaptcha();
        ((EditText) inquiry.findViewById(R.id.edtCaptcha)).setText("9" + shown);
        inquiry.findViewById(R.id.btnInquiry).performClick();
        idleUntil("the server's message", () -> "کد امنیتی اشتباه است".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After a wrong entry the server hands out a new captcha; this waits until it differs.
        idleUntil("a new captcha", () -> !shown.equals(server.lastCaptcha()));
        ((EditText) inquiry.findViewById(R.id.edtCaptcha)).setText(server.lastCaptcha());
        inquiry.findViewById(R.id.btnInquiry).performClick();
        idleUntil("the fines", () -> G.currentDialog != null && G.currentDialog.isShowing());
        ListView list = G.currentDialog.findViewById(R.id.lstContent);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.layoutCarFine).performClick();
        BillActivity filled = startNext(fines);
        assertEquals(View.VISIBLE, filled.findViewById(R.id.layoutInformation).getVisibility());
        assertEquals(R.drawable.bill9, shadowOf(filled.findViewById(R.id.imageBillType).getBackground()).getCreatedFromResId());
    }

    private BillActivity openPayBill() {
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        // Clears what the dashboard launch started, so startNext takes the bill screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dashboard.findViewById(R.id.PayBill).performClick();
        return startNext(dashboard);
    }

    private static void enter(Activity bill, String billId, String paymentId) {
        ((EditText) bill.findViewById(R.id.editBillID)).setText(billId);
        ((EditText) bill.findViewById(R.id.editPaymentID)).setText(paymentId);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String receiptText(int id) {
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertNotNull(receipt);
        return ((TextView) receipt.findViewById(id)).getText().toString();
    }

    private static int billRows() {
        try (Cursor c = G.database.rawQuery("SELECT bill_id FROM bill WHERE bill_id = ?", new String[]{BILL_ID})) {
            return c.getCount();
        }
    }
}
