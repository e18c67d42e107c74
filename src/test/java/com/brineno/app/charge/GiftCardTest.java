package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineno.app.charge.activity.AntiVirusActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.GiftCardActivity;
import com.brineno.app.charge.activity.ListAntiVirusActivity;
import com.brineno.app.charge.activity.ListGiftCardActivity;
import com.brineno.app.res_2082.R;

import java.time.Duration;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Gift card and antivirus screens share one flow: brands, then a details screen, then payment.
 * Both are tested through the same helpers.
 */
public class GiftCardTest extends AppTestBase {

    /** Dashboard -> the tile -> the first brand: the details screen. */
    private static Activity openFirstBrand(int tile) {
        saveUser("09121234567");
        grantStorage();
        // Waits until the catalogue's gateways are saved, so the details screen has them to show.
        idleUntil("the catalogue", () -> G.sharePrefs.contains("payment_gateways"));
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dashboard.findViewById(tile).performClick();
        Activity brands = startNext(dashboard);
        brands.findViewById(R.id.btn1).performClick();
        Activity details = startNext(brands);
        // Idles so the details screen's products are loaded before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** The first product bought with the Internet gateway: back from the payment page unpaid, then paid. */
    private static void buyAndPay(int tile) {
        Activity details = openFirstBrand(tile);
        details.findViewById(R.id.BankInternet).performClick();
        // A changed hash after submit proves a new order reached the server.
        String before = server.lastOrderHash();
        details.findViewById(R.id.ButtonSubmit).performClick();
        idleUntil("the order", () -> !Objects.equals(before, server.lastOrderHash()));
        Intent page = paymentPage(details).intent;
        returnWithServerUnreachable(details, page);
        shadowOf(details).receiveResult(page, Activity.RESULT_OK, null);
        // The first result comes back before anything is paid, so the server's unpaid message is
        // shown.
        assertEquals("پرداخت انجام نشد", errorShown());
        // Only now is the order paid, so the second result must store a row in pin.
        server.markPaid(server.lastOrderHash());
        shadowOf(details).receiveResult(page, Activity.RESULT_OK, null);
        idleUntil("the receipt", () -> G.database.rawQuery("SELECT id FROM pin", null).getCount() == 1);
    }

    private static View firstReportRow(Class<? extends Activity> report) {
        ListView rows = launch(report, null).findViewById(R.id.ListView);
        // Exactly one row: the purchase is reported once.
        assertEquals(1, rows.getAdapter().getCount());
        return rows.getAdapter().getView(0, null, rows);
    }

    @Test
    public void aBrandTapListsThatBrandsProductsWithPrices() {
        Activity details = openFirstBrand(R.id.GiftCard);
        Spinner spinner = details.findViewById(R.id.spinner);
        // The first brand has two entries. Position 1 is the product checked below.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("گیفت کارت گوگل پلی 25 دلاری", spinner.getAdapter().getItem(1).toString());
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The price is shown with comma grouping.
        assertEquals("1,600,000", ((TextView) details.findViewById(R.id.txtAmount)).getText().toString());
    }

    @Test
    public void aPaidGiftCardIsStoredAndReported() {
        buyAndPay(R.id.GiftCard);
        Cursor row = G.database.rawQuery("SELECT pin_product_kind, pin FROM pin", null);
        row.moveToFirst();
        assertEquals("GC-GooglePlay-10", row.getString(0));
        View report = firstReportRow(ListGiftCardActivity.class);
        assertEquals(row.getString(1), ((TextView) report.findViewById(R.id.TextPin)).getText().toString());
    }

    @Test
    public void aPaidAntivirusLicenceIsStoredAndReported() {
        buyAndPay(R.id.AntiVirus);
        Cursor row = G.database.rawQuery("SELECT pin_product_kind, pin_product_name FROM pin", null);
        row.moveToFirst();
        assertEquals("AN-Eset-1U1Y", row.getString(0));
        View report = firstReportRow(ListAntiVirusActivity.class);
        assertEquals(row.getString(1), ((TextView) report.findViewById(R.id.TextPin)).getText().toString());
    }

    @Test
    public void withOnlinePaymentOffTheHiddenGatewayIsNotPreselected() throws Exception {
        Object gateways = server.catalogue.get("paymentGateways");
        // Internet is listed first, so it would be the preselected gateway if it were shown.
        server.catalogue.put("paymentGateways", new JSONArray("[\"Internet\", \"Mobile\"]"));
        // The app learns this from the update answer, which the loop waits for before opening
        // screens.
        server.onlinePaymentGateway = false;
        G.updateChecked = false;
        try {
            saveUser("09121234567");
            idleUntil("the start's catalogue", () -> G.sharePrefs.contains("payment_gateways"));
            // Fetched again after the start's own fetch, so the changed gateway list is the one
            // saved.
            G.fetchProducts();
            idleUntil("the gateways, Internet first", () -> G.sharePrefs.getString("payment_gateways", "").startsWith("[\"Internet\""));
            launch(DashboardActivity.class, null);
            idleUntil("the update answer", () -> !G.onlinePaymentEnabled);
            for (int tile : new int[]{R.id.GiftCard, R.id.AntiVirus}) {
                Activity details = openFirstBrand(tile);
                assertEquals(View.GONE, details.findViewById(R.id.BankInternet).getVisibility());
                details.findViewById(R.id.ButtonSubmit).performClick();
                // With the only preselectable gateway hidden, nothing is chosen, and submit asks
                // for a payment method.
                assertEquals(details.getString(R.string.choose_pay_method), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server.catalogue.put("paymentGateways", gateways);
            server.onlinePaymentGateway = true;
            // G.onlinePaymentEnabled was set from the server's answer, so it is reset here too.
            G.onlinePaymentEnabled = true;
        }
    }

    @Test
    public void aCatalogueThatCannotBeFetchedEndsInTheConnectionError() throws Exception {
        idleUntil("the catalogue", () -> G.sharePrefs.contains("payment_gateways"));
        JSONObject giftCards = (JSONObject) server.catalogue.remove("giftCard");
        // The cached lists are cleared so both screens must fetch, and the fetch fails without
        // "giftCard".
        G.giftCardProducts = null;
        G.antivirusProducts = null;
        try {
            for (Class<? extends Activity> screen : java.util.Arrays.asList(GiftCardActivity.class, AntiVirusActivity.class)) {
                Activity brands = launch(screen, null);
                assertEquals(View.VISIBLE, brands.findViewById(R.id.layoutPleaseWait).getVisibility());
                // Two seconds of looper time lets the failed fetch replace the wait layout with
                // the error layout.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                assertEquals(View.VISIBLE, brands.findViewById(R.id.layoutConnectionError).getVisibility());
                assertEquals(View.GONE, brands.findViewById(R.id.scrollProducts).getVisibility());
            }
        } finally {
            server.catalogue.put("giftCard", giftCards);
        }
    }
}
