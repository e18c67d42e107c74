package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.res_2082.R;

import ir.normebex.mpl.pecpayment.model.DestCardInfo;
import ir.normebex.mpl.pecpayment.view.CardToCardDialog;
import ir.normebex.mpl.pecpayment.view.CardToCardInitiator;
import ir.normebex.mpl.pecpayment.view.KeyboardView;
import ir.normebex.mpl.pecpayment.view.PaymentCallback;
import ir.normebex.mpl.pecpayment.view.adapter.CardListAdapter;
import ir.normebex.mpl.pecpayment.view.adapter.PaymentCardAdapter;
import ir.normebex.mpl.pecpayment.view.adapter.SourceCardDropdownAdapter;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class CardPaymentTest extends AppTestBase {

    /** A top-up order paid through the card-payment gateway, as PurchaseFlow places it. */
    private static JSONObject placeOrder() throws Exception {
        // Posts the same form PurchaseFlow sends. The issuer field selects the card-payment
        // gateway.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/services/v3/EasyCharge/topup").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("cellphone=09121234567&type=MCI&amount=20000&paymentDetails=True&issuer=PecMplNew".getBytes(StandardCharsets.UTF_8));
        }
        // With "\\A" as the delimiter, the whole body is read as one token.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** ResultsActivity, as the Mobile gateway opens it, and the card-payment dialog it starts. */
    private static Dialog openPayment(ResultsActivity[] results, CardToCardInitiator[] initiators, JSONObject order) throws Exception {
        // The gateway's authority is passed as the Token extra.
        String token = order.getJSONObject("paymentInfo").getJSONObject("paymentGateway").getString("authority");
        results[0] = launch(ResultsActivity.class, new Intent().putExtra("Token", token).putExtra("OrderHash", order.getString("orderHash")));
        CardToCardInitiator initiator = initiators[0] = startNext(results[0]);
        // The progress dialog shows first; this waits for the next dialog that is showing.
        idleUntil("the card dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != initiator.progressDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog.findViewById(R.id.c1_pan) == null) {
            // the warning of a rooted device: the user goes on
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            dialog = ShadowDialog.getLatestDialog();
        }
        return dialog;
    }

    /** Taps a field of the card's secrets, then its digits on the keypad. */
    private static void type(View keyboard, int field, String digits) {
        keyboard.findViewById(field).performClick();
        for (char digit : digits.toCharArray()) {
            // Keys are found by their shown label, not their id, so the test holds whichever key
            // shows which digit.
            for (int key : new int[]{R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
                    R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9}) {
                TextView view = keyboard.findViewById(key);
                if (view.getText().toString().equals(String.valueOf(digit))) {
                    view.performClick();
                }
            }
        }
    }

    /** Types both cards and the amount, asks for the owner, and confirms. */
    private static void inquire(Dialog dialog, String source, String dest, String amount) {
        ((EditText) dialog.findViewById(R.id.c1_pan)).setText(source);
        ((EditText) dialog.findViewById(R.id.c2_pan)).setText(dest);
        ((EditText) dialog.findViewById(R.id.amount_ctc)).setText(amount);
        dialog.findViewById(R.id.InquiryBtn).performClick();
        idleUntil("the owner's name", () -> ((TextView) dialog.findViewById(R.id.destNameCTC)).getText().length() > 0);
    }

    /** The card's secrets on the keypad, then pay, and wait for the result page. */
    private static void pay(Dialog dialog, boolean saveCard) {
        dialog.findViewById(R.id.CTCPayBtn).performClick();
        KeyboardView keyboard = dialog.findViewById(R.id.PassKey);
        type(keyboard, R.id.password_field, "12345678");
        type(keyboard, R.id.cvv2_field, "123");
        type(keyboard, R.id.month_field, "11");
        type(keyboard, R.id.year_field, "05");
        ((CheckBox) dialog.findViewById(R.id.user_tsp_ctc)).setChecked(saveCard);
        dialog.findViewById(R.id.Paybutton).performClick();
        idleUntil("the result page", () -> ((TextView) dialog.findViewById(R.id.resultMessage)).getText().length() > 0);
    }

    @Test
    public void aFundedTransferEndsInTheReceiptAndTheSavedCardCanBeDeleted() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        JSONObject order = placeOrder();
        // Marked paid first, so the order verifies once the transfer returns.
        server.markPaid(order.getString("orderHash"));
        ResultsActivity[] results = new ResultsActivity[1];
        CardToCardInitiator[] initiator = new CardToCardInitiator[1];
        Dialog dialog = openPayment(results, initiator, order);
        inquire(dialog, "6037991234567890", "6104337654321098", "20000");
        assertEquals("مریم احمدی", ((TextView) dialog.findViewById(R.id.destNameCTC)).getText().toString());
        pay(dialog, true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.checkmarks).getVisibility());
        // Granted just before sharing, which writes the receipt image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.share_btn).performClick();
        // The share goes through a chooser; the real share intent is its EXTRA_INTENT.
        Intent share = shadowOf(initiator[0]).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri receipt = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", receipt.getScheme());
        assertTrue(new File(initiator[0].getCacheDir(), receipt.getLastPathSegment()).length() > 0);
        dialog.findViewById(R.id.extbtt).performClick();
        // Result code 1 is handed back to ResultsActivity as Android would, with the same data.
        assertEquals(1, shadowOf(initiator[0]).getResultCode());
        shadowOf(results[0]).receiveResult(initiator[0].getIntent(), 1, shadowOf(initiator[0]).getResultIntent());
        idleUntil("the receipt", () -> ShadowDialog.getLatestDialog().findViewById(R.id.TextrefId) != null);
        String refId = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextrefId)).getText().toString();
        // Twelve digits in a row, in Latin or Persian numerals.
        assertTrue(refId, refId.matches(".*[0-9۰-۹]{12}.*"));

        // A second order for the same user, so the card saved by the first payment is listed.
        Dialog next = openPayment(results, initiator, placeOrder());
        AutoCompleteTextView sourceCards = next.findViewById(R.id.c1_pan);
        assertEquals(1, sourceCards.getAdapter().getCount());
        View row = ((ArrayAdapter<?>) sourceCards.getAdapter()).getView(0, null, (ViewGroup) sourceCards.getParent());
        row.findViewById(R.id.delete_card_btn).performClick();
        // In this dialog the negative button is the one that confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the card to go", () -> sourceCards.getAdapter().getCount() == 0);
        // Deleting the source card leaves the saved destination card in its own list.
        assertEquals(1, ((AutoCompleteTextView) next.findViewById(R.id.c2_pan)).getAdapter().getCount());
    }

    @Test
    public void aDeclinedTransferShowsTheGatewaysMessageAndReturnsItsCode() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        ResultsActivity[] results = new ResultsActivity[1];
        CardToCardInitiator[] initiator = new CardToCardInitiator[1];
        Dialog dialog = openPayment(results, initiator, placeOrder());
        inquire(dialog, "6037991234567890", "6219864444555566", "30000");
        pay(dialog, false);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errormarks).getVisibility());
        assertEquals("موجودی کافی نیست", ((TextView) dialog.findViewById(R.id.resultMessage)).getText().toString());
        dialog.findViewById(R.id.extbtt).performClick();
        // The gateway's code comes back in "status"; 0 would mean the extra is missing.
        assertEquals(51, shadowOf(initiator[0]).getResultIntent().getIntExtra("status", 0));
    }

    /** Draws the first card's row, draws the second card into that same row, and taps its delete. */
    private static View redrawnRow(ArrayAdapter<?> adapter, ViewGroup parent) {
        // The second call reuses the first row as its convertView. The row and its delete button
        // must then show the second card, not the first.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        row.findViewById(R.id.delete_card_btn).performClick();
        return row;
    }

    private static String deleteAsked() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aRowRedrawnForACardOfABankWithNoLogoShowsAndDeletesThatCard() throws Exception {
        ResultsActivity[] results = new ResultsActivity[1];
        CardToCardInitiator[] initiator = new CardToCardInitiator[1];
        CardToCardDialog dialog = (CardToCardDialog) openPayment(results, initiator, placeOrder());
        ArrayList<DestCardInfo> cards = new ArrayList<>();
        for (String pan : new String[]{"603799******7890", "636795******4321"}) {
            DestCardInfo card = new DestCardInfo();
            card.setCardNumber(pan);
            card.setDisplayPan(pan);
            card.setOwnerName("owner " + pan);
            cards.add(card);
        }
        ViewGroup parent = (ViewGroup) dialog.findViewById(R.id.c1_pan).getParent();
        // The same redraw is checked for each of the three adapters that list saved cards.
        View row = redrawnRow(new CardListAdapter(initiator[0], R.layout.destcard_dropdown_item, cards, "T", dialog), parent);
        assertEquals("owner 636795******4321", ((TextView) row.findViewById(R.id.owner_name)).getText().toString());
        assertTrue(deleteAsked(), deleteAsked().endsWith("636795******4321"));
        redrawnRow(new SourceCardDropdownAdapter(initiator[0], R.layout.dropdown_item, cards, "T", dialog), parent);
        assertTrue(deleteAsked(), deleteAsked().endsWith("636795******4321"));
        redrawnRow(new PaymentCardAdapter(initiator[0], R.layout.dropdown_item, cards, "T", new PaymentCallback()), parent);
        assertTrue(deleteAsked(), deleteAsked().endsWith("636795******4321"));
    }
}
