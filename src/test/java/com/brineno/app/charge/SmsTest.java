package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.UriActivity;
import com.brineno.app.charge.util.DialogManager;
import com.brineno.app.res_2082.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The operator's receipts by SMS: the phone receives them, the app stores and shows them. */
public class SmsTest extends AppTestBase {
    /**
     * The only sender whose messages are taken; another number is ignored in the last test.
     */
    private static final String OPERATOR = "3000000001";

    @Before
    public void appNotOpen() {
        // No open activity, pending intent or pending response is left from an earlier test, as if
        // the app were closed.
        G.currentActivity = null;
        G.pendingIntent = null;
        DialogManager.pendingResponse = null;
        // The catalogue is loaded first; the package receipts below are checked against its listed
        // packages.
        idleUntil("the catalogue", () -> G.sharePrefs.contains("internet_packages_old_version"));
        saveUser("09121234567");
        grantStorage();
    }

    @Test
    public void eachSmsTypeFromTheOperatorIsStoredAndShownAsItsReceipt() {
        Dialog topUp = showReceipt(receiveSms(OPERATOR, "سامانه خرید\nشارژ مستقیم شگفت انگیز ایرانسل\nمبلغ: 10000 تومان\n"
                + "شماره: 09351234567\nک پ: 884201\n"));
        // Since no activity was open, the receipt brought the dashboard up.
        assertTrue(G.currentActivity instanceof DashboardActivity);
        assertEquals(G.appContext.getString(R.string.mtn_amazing), text(topUp, R.id.TextOperator));
        assertEquals("09351234567", text(topUp, R.id.TextPhone));
        // Receipts that arrive by SMS are stored with isOffline 1.
        assertEquals("MTN!|10000|09351234567|1", row("SELECT operator, amount, cell_phone, isOffline FROM topup WHERE tran_id = ?", "884201"));

        Dialog pin = showReceipt(receiveSms(OPERATOR, "سامانه خرید\nکارت شارژ همراه اول\nمبلغ: 20000 تومان\n"
                + "رمز: 1234567890123456\nک پ: 884202\n"));
        assertEquals("*140*#1234567890123456#", text(pin, R.id.TextPin));
        assertEquals("CC-MCI-20000|1234567890123456|1", row("SELECT pin_product_kind, pin, isOffline FROM pin WHERE tran_id = ?", "884202"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        pin.findViewById(R.id.ButtonCall).performClick();
        assertEquals("tel:*140*%231234567890123456%23", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // With storage denied, sharing as an image must go through the permission relay.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pin.findViewById(R.id.imgShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutShareImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        assertEquals(PermissionsResultActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        Dialog bill = showReceipt(receiveSms(OPERATOR, "سامانه خرید\nپرداخت قبض برق\nشناسه قبض: 7748150200125\n"
                + "شناسه پرداخت: 12000164\nمبلغ: 120000 ریال\nک پ: 884203\n"));
        assertEquals("7748150200125", text(bill, R.id.TextBillID));
        // The bill's named type is stored as a number; a bill with no named type stores 0, as the
        // next test shows.
        assertEquals("2|120000|12000164|1", row("SELECT bill_type, bill_amount, payment_id, isOffline FROM bill WHERE tran_id = ?", "884203"));

        String name = "همراه اول ماهانه - 5 گیگابایت سی روزه";
        Dialog internetPackage = showReceipt(receiveSms(OPERATOR, "سامانه خرید\n" + name + "\nبسته اینترنت شما فعال شد\n"
                + "شماره:09121234567\nک پ:884204\n"));
        assertEquals(name, text(internetPackage, R.id.TextOperator));
        assertEquals("884204", text(internetPackage, R.id.TextrefId));
        assertEquals("102;1002|55000|09121234567|1",
                row("SELECT package_id, amount, cell_phone, isOffline FROM internet_package WHERE tran_id = ?", "884204"));
    }

    @Test
    public void aBillOfNoNamedTypeIsShownAsUnknown() {
        Dialog bill = showReceipt(receiveSms(OPERATOR, "سامانه خرید\nپرداخت قبض\nشناسه قبض: 7748150200125\n"
                + "شناسه پرداخت: 12000164\nمبلغ: 120000 ریال\nک پ: 884205\n"));
        assertEquals("884205", text(bill, R.id.TextRefId));
        assertEquals("0", row("SELECT bill_type FROM bill WHERE tran_id = ?", "884205"));
    }

    @Test
    public void aPackageTheAppDoesNotListIsShownUnderItsName() {
        String name = "بسته اینترنت پرسرعت همراه اول - 20 گیگابایت";
        Dialog internetPackage = showReceipt(receiveSms(OPERATOR, "سامانه خرید\n" + name + "\nشماره:09121234567\nک پ:8842070\n"));
        assertEquals(name, text(internetPackage, R.id.TextOperator));
        // A package that the catalogue does not list keeps its name, with an empty package id and
        // amount.
        assertEquals("|" + name + "|", row("SELECT package_id, package_name, amount FROM internet_package WHERE tran_id = ?", "8842070"));
    }

    @Test
    public void anSmsFromAnotherNumberIsIgnored() {
        assertNull(receiveSms("09129876543", "سامانه خرید\nشارژ مستقیم همراه اول\nمبلغ: 10000 تومان\n"
                + "شماره: 09121234567\nک پ: 884206\n"));
        // Nothing from another sender is stored.
        assertEquals(0, DatabaseUtils.queryNumEntries(G.database, "topup", "tran_id = ?", new String[] {"884206"}));
    }

    /**
     * The network's part: delivers the text from that number as the platform does, in UCS-2
     * SMS-DELIVER segments with a concatenation header. Android starts what the app asks for;
     * the link it opened is returned.
     */
    private static Intent receiveSms(String sender, String text) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        // The text is carried as big-endian 16-bit units, two bytes per character.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // An odd number of digits is padded with F so the digits fill whole bytes.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        // Ceiling division: 300 bytes of text need (300 + 133) / 134 = 3 segments, of 134, 134 and
        // 32 bytes.
        Object[] pdus = new Object[(body.length + 133) / 134];
        for (int i = 0; i < pdus.length; i++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            int length = Math.min(134, body.length - i * 134);
            pdu.write(0);
            pdu.write(0x44);
            // This is the real digit count, not the padded one.
            pdu.write(sender.length());
            pdu.write(0x81);
            for (int d = 0; d < digits.length(); d += 2) {
                // The digits are packed two per byte, the second digit of each pair in the high
                // nibble.
                pdu.write(Character.digit(digits.charAt(d + 1), 16) << 4 | Character.digit(digits.charAt(d), 16));
            }
            // Of these header bytes, only the length (6 plus this segment's bytes), the segment
            // count and this segment's 1-based number change.
            pdu.write(new byte[] {0, 8, 0x52, 0x10, 0x10, 0x21, 0x43, 0, 0, (byte) (6 + length), 5, 0, 3, 7, (byte) pdus.length, (byte) (i + 1)}, 0, 16);
            pdu.write(body, i * 134, length);
            pdus[i] = pdu.toByteArray();
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        // Idling runs the receiver, which starts what it asks for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = null;
        // Dashboard starts are launched so the app is open. The last VIEW start is the receipt
        // link; any other start fails the test.
        for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                link = next;
            } else {
                assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
                launch(DashboardActivity.class, next);
            }
        }
        return link;
    }

    /** Android opens the link in the activity it resolves for it, which shows the receipt. */
    private static Dialog showReceipt(Intent link) {
        assertNotNull("no receipt link", link);
        // The link must resolve through the manifest to UriActivity, as it would on a device.
        assertEquals(UriActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        Dialog before = ShadowDialog.getLatestDialog();
        launch(UriActivity.class, link);
        Dialog receipt = ShadowDialog.getLatestDialog();
        // The dialog must be new and showing, not one left from an earlier receipt.
        assertNotNull("no receipt", receipt != before && receipt.isShowing() ? receipt : null);
        return receipt;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String row(String query, String tranId) {
        try (Cursor cursor = G.database.rawQuery(query, new String[] {tranId})) {
            // Exactly one row per transaction id.
            assertEquals("rows", 1, cursor.getCount());
            cursor.moveToFirst();
            // Columns are joined with |. An empty column leaves nothing between the bars, as in
            // "|name|". A null later column appends "null", and a null first column throws.
            StringBuilder values = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                values.append('|').append(cursor.getString(i));
            }
            return values.toString();
        }
    }
}
