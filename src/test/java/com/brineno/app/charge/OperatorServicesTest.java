package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.brineno.app.charge.activity.OperatorsActivity;
import com.brineno.app.charge.activity.OperatorsServicesActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.res_2082.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OperatorServicesTest extends AppTestBase {

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void forgetTheLastServicesDialog() {
        // The dialog lives in a static field and would outlive the previous test's activities, so
        // it is cleared before each test.
        ServiceDetailsActivity.currentDialog = null;
    }

    @Test
    public void aPlainCodeDialsItsTelUriOnceTheCallIsAllowed() {
        ServiceDetailsActivity credit = openMtnCategory("خدمات اعتباری");
        tap(credit.findViewById(R.id.lstServices), "اعلام موجودی");
        // The adapter builds the first row afresh, and its guide web view must hold this
        // category's guide HTML.
        WebView guide = ((ListView) credit.findViewById(R.id.lstServices)).getAdapter().getView(0, null, null).findViewById(R.id.webViewGuide);
        assertTrue(shadowOf(guide).getLastLoadDataWithBaseURL().data.contains("کدهای دستوری خدمات اعتباری ایرانسل</p></div>"));
        // Confirming the explanation starts the permission relay. The call goes out only after the
        // permission is allowed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        PermissionsResultActivity relay = startNext(credit);
        allowRequestedPermissions(relay);
        // The # of the code is percent-encoded as %23 in the tel: URI.
        assertEquals("tel:*141*1%23", lastCall());

        // With the permission now held, a second tap dials straight away, with no dialog or relay.
        tap(credit.findViewById(R.id.lstServices), "اعلام موجودی");
        assertEquals("tel:*141*1%23", lastCall());
    }

    @Test
    public void aNumberPlaceholderDialsWithTheTypedNumber() {
        Dialog add = ask(openSpecialNumbers(), "افزودن");
        ((EditText) add.findViewById(R.id.edtNumber)).setText("09351234567");
        add.findViewById(R.id.btnConfirm).performClick();
        // The typed number takes the place of the placeholder inside the code.
        assertEquals("tel:*600*1*09351234567%23", lastCall());
    }

    @Test
    public void wrongNumbersAreRefusedWithTheirToast() {
        ServiceDetailsActivity special = openSpecialNumbers();
        Dialog add = ask(special, "افزودن");
        ((EditText) add.findViewById(R.id.edtNumber)).setText("09121234567");
        add.findViewById(R.id.btnConfirm).performClick();
        // A number that this category's operator does not take is refused with the
        // incorrect-cellphone toast.
        assertEquals(G.appResources.getString(R.string.incorrect_mtn_cellphone), ShadowToast.getTextOfLatestToast());

        // Cancelling first means the next entry opens a fresh dialog rather than reusing this one.
        add.cancel();
        Dialog change = ask(special, "تغییر");
        ((EditText) change.findViewById(R.id.edtOldNumber)).setText("09351234567");
        ((EditText) change.findViewById(R.id.edtNewNumber)).setText("09351234567");
        change.findViewById(R.id.btnConfirm).performClick();
        assertEquals(G.appResources.getString(R.string.same_cellphone), ShadowToast.getTextOfLatestToast());
        // Neither refusal may dial.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void theShortcutOpensTheOperatorsInternetPackages() {
        ServiceDetailsActivity buy = openMtnCategory("خرید");
        tap(buy.findViewById(R.id.lstServices), "خرید بسته اینترنت");
        Intent next = app.getNextStartedActivity();
        assertEquals(InternetPackageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("mtn", next.getStringExtra("operatorName"));
    }

    @Test
    public void aCategoryWithoutServicesOpensEmpty() throws Exception {
        JSONObject mtn = server.catalogue.getJSONObject("operatorsServices").getJSONObject("mtn");
        // An empty object is a category with no services.
        mtn.put("بدون خدمت", new JSONObject());
        try {
            // The stored services must exist before the fetch. openMtnCategory then waits until
            // they also name the added category.
            idleUntil("the start's services", () -> G.sharePrefs != null && G.sharePrefs.contains("operator_services"));
            G.fetchProducts();
            ServiceDetailsActivity empty = openMtnCategory("بدون خدمت");
            assertEquals(0, ((ListView) empty.findViewById(R.id.lstServices)).getAdapter().getCount());
        } finally {
            // Restores the catalogue even when an assertion above fails.
            mtn.remove("بدون خدمت");
        }
    }

    /** Dashboard -> operator services -> MTN -> the category, with the server's services. */
    private ServiceDetailsActivity openMtnCategory(String category) {
        saveUser("09351234567");
        grantStorage();
        // The dashboard opens only once the stored services name the category, so the row to tap
        // exists.
        idleUntil("the services", () -> G.sharePrefs != null && G.sharePrefs.getString("operator_services", "").contains(category));
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        app.clearNextStartedActivities();
        dashboard.findViewById(R.id.OperatorsServices).performClick();
        OperatorsActivity operators = startNext(dashboard);
        operators.findViewById(R.id.btnMtn).performClick();
        OperatorsServicesActivity categories = startNext(operators);
        tap(categories.findViewById(R.id.lstServices), category);
        return startNext(categories);
    }

    private ServiceDetailsActivity openSpecialNumbers() {
        // Granted up front, so the special-number entries dial without going through the
        // permission relay.
        app.grantPermissions(Manifest.permission.CALL_PHONE);
        return openMtnCategory("خدمات ویژه");
    }

    /** MTN's special numbers, a nested entry shown as a dialog, then its entry that asks for numbers. */
    private Dialog ask(ServiceDetailsActivity special, String entry) {
        tap(special.findViewById(R.id.lstServices), "شماره ویژه");
        Activity nested = startNext(special);
        // The nested entry's activity finishes at once; its entries appear in a dialog instead.
        assertTrue(nested.isFinishing());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.lstServices), entry);
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(View list, String text) {
        // Idling first lets the list lay out its rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View row = shadowOf((ListView) list).findItemContainingText(text);
        assertNotNull("no row " + text, row);
        row.performClick();
    }

    private String lastCall() {
        // Takes the next started activity, which must be a call, and returns its URI as a string.
        Intent call = app.getNextStartedActivity();
        assertNotNull("no call", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getDataString();
    }
}
