package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.brineno.app.charge.activity.ListInternetPackageActivity;
import com.brineno.app.charge.activity.OperatorsActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.brineno.app.charge.activity.ToolbarActivity;
import com.brineno.app.res_2082.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InternetPackageTest extends AppTestBase {

    /**
     * PREPAID is the MCI group in the catalogue, and MONTHLY is its second category.
     */
    private static final String PREPAID = "سیم کارت اعتباری", MONTHLY = "ماهانه";
    private String packages;

    @Before
    public void keepCatalogue() throws Exception {
        // Tests edit server.catalogue in place, so a copy is kept as text and restored after each
        // one.
        packages = server.catalogue.getJSONObject("internetPackage").toString();
    }

    @After
    public void restoreCatalogue() throws Exception {
        server.catalogue.put("internetPackage", new JSONObject(packages));
    }

    @Test
    public void aCategoryAndAPickedPackageFillTheDetails() throws Exception {
        // Gives the first monthly package an "other" text so its layout becomes visible.
        mciPackage(MONTHLY, 0).put("other", "هدیه شبانه");
        InternetPackageActivity screen = openMciPackages();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutOther).getVisibility());   // the daily package has none

        TextView monthly = screen.findViewById(R.id.txtCategory2);
        assertEquals(MONTHLY, monthly.getText().toString());
        monthly.performClick();
        assertEquals(G.formatWithCommas("55000"), ((TextView) screen.findViewById(R.id.txtPrice)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutOther).getVisibility());

        Dialog picker = pickPackage(screen, 1);
        assertFalse(picker.isShowing());
        assertEquals(G.formatWithCommas("90000"), ((TextView) screen.findViewById(R.id.txtPrice)).getText().toString());
        assertEquals(mciPackage(MONTHLY, 1).getString("other"), ((TextView) screen.findViewById(R.id.txtOther)).getText().toString());
        // The package code follows the package picked at position 1.
        assertEquals("103", InternetPackageActivity.packageCode);
    }

    @Test
    public void aCategoryWithAMalformedPackageKeepsNoPackageOfTheLastOne() throws Exception {
        // Without "other", a monthly package is malformed. Opening the category must then clear
        // the code and price to "0", not keep the daily package's 101.
        mciPackage(MONTHLY, 1).remove("other");
        InternetPackageActivity screen = openMciPackages();
        assertEquals("101", InternetPackageActivity.packageCode);
        screen.findViewById(R.id.txtCategory2).performClick();
        assertEquals("0", InternetPackageActivity.packageCode);
        assertEquals("0", ((TextView) screen.findViewById(R.id.txtPrice)).getText().toString());
    }

    @Test
    public void aPaidPurchaseIsStoredShownAndListedInTheReport() throws Exception {
        InternetPackageActivity screen = openMciPackages();
        screen.findViewById(R.id.BankInternet).performClick();
        String before = server.lastOrderHash();
        screen.findViewById(R.id.ButtonSubmit).performClick();
        // The null check covers the case where no order existed before submit.
        idleUntil("the order", () -> server.lastOrderHash() != null && !server.lastOrderHash().equals(before));
        server.markPaid(server.lastOrderHash());
        Dialog receipt = receiptAfterPaying();
        String name = mciPackage("روزانه", 0).getString("name");
        assertEquals(name, ((TextView) receipt.findViewById(R.id.TextOperator)).getText().toString());
        assertEquals("09121234567", ((TextView) receipt.findViewById(R.id.TextPhone)).getText().toString());
        try (Cursor row = G.database.rawQuery("SELECT package_id, amount, status FROM internet_package", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // package_id is stored as two ids joined by ";", here 101 and 1001.
            assertEquals("101;1001", row.getString(0));
            assertEquals("12000", row.getString(1));
            assertEquals("100", row.getString(2));
        }

        ReportsActivity reports = launch(ReportsActivity.class, null);
        reports.findViewById(R.id.ReportInternetPackage).performClick();
        ListInternetPackageActivity report = startNext(reports);
        ListView list = report.findViewById(R.id.ListView);
        row(list, 0).findViewById(R.id.ButtonRoot).performClick();
        assertEquals(name, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextOperator)).getText().toString());

        // Delete must also drop ids left by other reports, not only the ones marked here.
        G.idsToDelete.add(999);   // left by a delete in another report
        // Trash enters select mode, then mark all and delete empty the list.
        ToolbarActivity.trashImage.performClick();
        ToolbarActivity.markAllText.performClick();
        ToolbarActivity.deleteText.performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(G.idsToDelete.isEmpty());
        assertEquals(View.VISIBLE, report.findViewById(R.id.txtNoList).getVisibility());
        assertEquals(View.VISIBLE, ToolbarActivity.logoLayout.getVisibility());
    }

    @Test
    public void anUnpaidPurchaseShowsTheServersMessageAndStoresNothing() throws Exception {
        InternetPackageActivity screen = openMciPackages();
        screen.findViewById(R.id.BankInternet).performClick();
        screen.findViewById(R.id.ButtonSubmit).performClick();
        Dialog error = receiptAfterPaying();
        assertEquals("پرداخت انجام نشد", ((TextView) error.findViewById(R.id.txtError)).getText().toString());
        try (Cursor rows = G.database.rawQuery("SELECT * FROM internet_package", null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void theUssdPathDialsThePackagesCodeUpToItsLimit() throws Exception {
        // A price of 250000 puts the monthly package at position 1 over the USSD limit.
        mciPackage(MONTHLY, 1).put("price", "250000");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
        InternetPackageActivity screen = openMciPackages();
        screen.findViewById(R.id.BankUSSD).performClick();
        screen.findViewById(R.id.ButtonSubmit).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled text is "*733*4*97*", six digits, "4", package 1001, the phone without its
        // leading 0, nineteen zeros, then "*1#" with # encoded as %23.
        assertTrue(call.getDataString(), call.getDataString().matches("tel:\\*733\\*4\\*97\\*\\d{6}4" + "1001" + "9121234567" + "0{19}\\*1%23"));

        screen.findViewById(R.id.txtCategory2).performClick();
        pickPackage(screen, 1);
        screen.findViewById(R.id.ButtonSubmit).performClick();
        assertEquals(screen.getString(R.string.prevent_ussd_high_purchase), ShadowToast.getTextOfLatestToast());
        // Over the limit, only the toast appears and no call is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aReportRowMissingItsPackageIsFilledInAndBoughtAgainByUssdInEnglishDigits() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
        userWithCatalogue();
        // an SMS receipt stored before its package was known, the phone in Persian digits as the operator's text may give it
        storeWithoutPackage("556677", mciPackage("روزانه", 0).getString("name"), "۰۹۱۲۱۲۳۴۵۶۷", "1");

        ListInternetPackageActivity report = launch(ListInternetPackageActivity.class, null);
        row(report.findViewById(R.id.ListView), 0).findViewById(R.id.ButtonRoot).performClick();
        Dialog receipt = ShadowDialog.getLatestDialog();
        receipt.findViewById(R.id.btnBuyAgain).performClick();
        receipt.findViewById(R.id.BankUSSD).performClick();
        Intent call = shadowOf(report).getNextStartedActivity();
        assertNotNull("no call", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone reaches the dial string in English digits, without its leading 0.
        assertTrue(call.getDataString(), call.getDataString().contains("4" + "1001" + "9121234567"));
        try (Cursor row = G.database.rawQuery("SELECT package_id, amount FROM internet_package", null)) {
            row.moveToFirst();
            // Viewing the row fills in its package id and amount, found in the catalogue by
            // package name.
            assertEquals("101;1001", row.getString(0));
            assertEquals("12000", row.getString(1));
        }
    }

    @Test
    public void anOnlineReportRowWhosePriceIsUnknownOpensWithoutTheAmount() throws Exception {
        userWithCatalogue();
        storeWithoutPackage("556688", "بسته قدیمی - 1 گیگابایت", "09121234567", "0");   // bought online, of a package no longer listed

        ListInternetPackageActivity report = launch(ListInternetPackageActivity.class, null);
        row(report.findViewById(R.id.ListView), 0).findViewById(R.id.ButtonRoot).performClick();
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertTrue(receipt.isShowing());
        assertEquals("556688", ((TextView) receipt.findViewById(R.id.TextrefId)).getText().toString());
        // The price is unknown, so the amount row is hidden rather than shown empty.
        assertEquals(View.GONE, receipt.findViewById(R.id.layoutAmount).getVisibility());
    }

    /** A report row whose package id and amount are not known. */
    private static void storeWithoutPackage(String tranId, String name, String phone, String isOffline) {
        // package_id and amount are empty strings, which the report must treat as unknown.
        ContentValues row = new ContentValues();
        row.put("status", "100");
        row.put("tran_id", tranId);
        row.put("package_id", "");
        row.put("package_name", name);
        row.put("amount", "");
        row.put("cell_phone", phone);
        row.put("date", "1403/01/01 10:00");
        row.put("isOffline", isOffline);
        G.database.insert("internet_package", null, row);
    }

    /** A package of the server's MCI prepaid catalogue (changes reach the app when it opens the screen). */
    private static JSONObject mciPackage(String category, int index) throws Exception {
        return server.catalogue.getJSONObject("internetPackage").getJSONObject("mci").getJSONObject(PREPAID)
                .getJSONArray(category).getJSONObject(index);
    }

    /** The user has set up the app with an MCI phone, and the app has the server's catalogue. */
    private static void userWithCatalogue() throws Exception {
        saveUser("09121234567");
        grantStorage();
        String expected = server.catalogue.getJSONObject("internetPackage").toString();
        // the start's own fetches may hold the catalogue as it was before the test changed it
        idleUntil("the start's catalogue", () -> G.sharePrefs.contains("payment_gateways") && G.sharePrefs.contains("internet_packages"));
        // Fetched again so that this test's catalogue changes land in the preferences.
        G.fetchProducts();
        G.fetchCategorizedPackages();
        // Both the USSD code and the exact catalogue text must match before the test goes on.
        idleUntil("the catalogue", () -> G.sharePrefs.getString("ussd", "").equals("733")
                && G.sharePrefs.getString("internet_packages", "").equals(expected));
    }

    /** Dashboard -> internet packages -> MCI, with the user's MCI phone and the server's catalogue. */
    private InternetPackageActivity openMciPackages() throws Exception {
        userWithCatalogue();
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dashboard.findViewById(R.id.InternetPackages).performClick();
        OperatorsActivity operators = startNext(dashboard);
        operators.findViewById(R.id.btnMci).performClick();
        InternetPackageActivity screen = startNext(operators);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The browser's part, then the deep link's relay to the dialog host: the dialog it shows. */
    private static Dialog receiptAfterPaying() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        startNext(startNext(payInBrowser()));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Compared by identity, so a dialog left from before the payment does not pass.
        assertTrue(shown != before && shown.isShowing());
        return shown;
    }

    /** The user opens the package list and taps the package at this position: the list's dialog. */
    private static Dialog pickPackage(InternetPackageActivity screen, int position) {
        screen.findViewById(R.id.layoutChoosePackage).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        row((ListView) picker.findViewById(R.id.lstContent), position).findViewById(R.id.layoutRoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** The list's row at this position, laid out as the screen shows it. */
    private static View row(ListView list, int position) {
        // getChildAt only returns rows once the list is laid out, hence the idle. The position
        // must be one the list shows.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position);
        assertNotNull("no row " + position, row);
        return row;
    }
}
