package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineno.app.charge.activity.AboutUsActivity;
import com.brineno.app.charge.activity.AntiVirusActivity;
import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.FrequentlyQuestionsActivity;
import com.brineno.app.charge.activity.GiftCardActivity;
import com.brineno.app.charge.activity.MessengerActivity;
import com.brineno.app.charge.activity.NewsActivity;
import com.brineno.app.charge.activity.OperatorsActivity;
import com.brineno.app.charge.activity.PinActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.brineno.app.charge.activity.SupportActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.brineno.app.charge.activity.UserInfoActivity;
import com.brineno.app.res_2082.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts from the AppTestBase state. Fields of server and G that a test changes are
 * static and outlive it, so the tests put them back in finally blocks.
 */
public class DashboardTest extends AppTestBase {

    /**
     * This is the text of the operator spinner's entry at position 1. It is also the value saved
     * under "operator" once that entry is chosen.
     */
    private static final String MTN = "\u0627\u06cc\u0631\u0627\u0646\u0633\u0644";

    /** The user set up before; the update check runs again as on a fresh start. */
    private static DashboardActivity dashboard(Intent intent) {
        saveUser("09121234567");
        grantStorage();
        // Without this reset, an update check done by an earlier test would be skipped, and the
        // launch would not ask the server again.
        G.updateChecked = false;
        // Cleared so that startNext returns an activity started by this launch, not one left from
        // before.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return launch(DashboardActivity.class, intent);
    }

    /**
     * Clicks the view with this id and returns the activity it starts. Earlier starts are cleared
     * first, so the result is never one left over from an earlier click.
     */
    private static <T extends Activity> T open(Activity from, int id) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        from.findViewById(id).performClick();
        return startNext(from);
    }

    /** Runs the drawer's slide, which Android steps frame by frame as it draws. */
    private static void slide(DrawerLayout drawer) {
        // Sixty frames of 16 ms come to 960 ms of looper time. computeScroll is called after each
        // frame so the drawer moves on even though nothing draws it.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void tilesAndDrawerButtonsOpenTheirScreensAndBadgesCount() {
        saveUser("09121234567");
        grantStorage();
        // Two unread rows and one read row, so the news badge must show 2.
        G.database.execSQL("INSERT INTO news (title, content, is_read, date) VALUES ('a', 'b', '0', ''), ('c', 'd', '0', ''), ('e', 'f', '1', '')");
        // The ticket badge is read from this preference, so it is written before the launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE)
                .edit().putInt("ticket_count", 3).commit();
        DashboardActivity dashboard = dashboard(null);
        assertEquals("2", ((TextView) dashboard.findViewById(R.id.txtNewsCount)).getText().toString());
        assertEquals("3", ((TextView) dashboard.findViewById(R.id.txtTicketCount)).getText().toString());
        // The tile image is sized in code to 13% of the screen width, cut to an int. For example,
        // 1080 px gives 140.
        assertEquals((int) (dashboard.getResources().getDisplayMetrics().widthPixels * 0.13),
                dashboard.findViewById(R.id.image1).getLayoutParams().width);

        DrawerLayout drawer = dashboard.findViewById(R.id.drawerLayout);
        // The logo toggles the drawer: the first click opens it on the right edge and the second
        // closes it.
        DashboardActivity.logoLayout.performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        DashboardActivity.logoLayout.performClick();
        slide(drawer);
        // isDrawerVisible is stricter than isDrawerOpen: a drawer left partway out also fails.
        assertFalse(drawer.isDrawerVisible(Gravity.RIGHT));

        // The ids and screens arrays are paired by index and must keep the same length and order.
        int[] ids = {R.id.ChargeTopUp, R.id.ChargePin, R.id.PayBill, R.id.InternetPackages, R.id.OperatorsServices,
                R.id.GiftCard, R.id.AntiVirus, R.id.Reports, R.id.ButtonFrequentlyQuestions, R.id.ButtonNews,
                R.id.ButtonSupport, R.id.ButtonUserInfo, R.id.btnAboutUs};
        // InternetPackages and OperatorsServices both lead to OperatorsActivity.
        Class<?>[] screens = {TopUpActivity.class, PinActivity.class, BillActivity.class, OperatorsActivity.class,
                OperatorsActivity.class, GiftCardActivity.class, AntiVirusActivity.class, ReportsActivity.class,
                FrequentlyQuestionsActivity.class, NewsActivity.class, SupportActivity.class, UserInfoActivity.class,
                AboutUsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            Activity screen = open(dashboard, ids[i]);
            assertEquals(screens[i], screen.getClass());
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void settingsSavedAreReadBackByTheNextScreen() {
        DashboardActivity dashboard = dashboard(null);
        UserInfoActivity settings = open(dashboard, R.id.ButtonUserInfo);
        Spinner operators = settings.findViewById(R.id.spinOperators);
        // Position 1 is checked before it is chosen, so a reordered list fails here rather than at
        // the read-back.
        assertEquals(MTN, operators.getAdapter().getItem(1));
        ((EditText) settings.findViewById(R.id.editEmail)).setText("reza@mail.example");
        ((EditText) settings.findViewById(R.id.editPhone)).setText("09351234567");
        operators.setSelection(1);
        settings.findViewById(R.id.layoutSave).performClick();
        // Saving closes the settings screen.
        assertTrue(settings.isFinishing());

        UserInfoActivity again = open(dashboard, R.id.ButtonUserInfo);
        assertEquals("reza@mail.example", ((EditText) again.findViewById(R.id.editEmail)).getText().toString());
        assertEquals("09351234567", ((EditText) again.findViewById(R.id.editPhone)).getText().toString());
        // The reopened screen must restore the spinner from what was saved.
        assertEquals(MTN, ((Spinner) again.findViewById(R.id.spinOperators)).getSelectedItem());

        // An email of blanks counts as none.
        ((EditText) again.findViewById(R.id.editEmail)).setText("   ");
        again.findViewById(R.id.layoutSave).performClick();
        assertTrue(again.isFinishing());
        // Stored as an empty string, not left out: the null default would reveal a missing key.
        assertEquals("", G.userInfoPrefs.getString("email", null));
    }

    @Test
    public void firstRunTakesTheOperatorFromTheSimCard() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM reports its name in English. The test expects the value saved to be the
        // spinner's MTN entry.
        shadowOf(telephony).setSimOperatorName("MTN Irancell");
        // With no saved user, the dashboard goes straight to the settings screen.
        UserInfoActivity setup = startNext(launch(DashboardActivity.class, null));
        ((EditText) setup.findViewById(R.id.editPhone)).setText("09121234567");
        setup.findViewById(R.id.layoutSave).performClick();
        assertEquals(MTN, RuntimeEnvironment.getApplication().getSharedPreferences("select_operator", Context.MODE_PRIVATE)
                .getString("operator", null));
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogAndTheDownloadReachesTheInstallCheck() {
        // Version 2 makes the server offer an update. It is reset in finally because server
        // outlives the test.
        server.version = 2;
        try {
            saveUser("09121234567");
            G.updateChecked = false;
            // No grantStorage here, so accepting the update must first ask for storage access.
            DashboardActivity dashboard = launch(DashboardActivity.class, null);
            idleUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idles so that the dialog raised by the click comes up.
            shadowOf(Looper.getMainLooper()).idle();
            // No storage access yet: the app explains, then asks for it.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
            allowRequestedPermissions(dashboard);
            // Cleared so the check that nothing was installed sees only starts made during the
            // download.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

            Dialog progress = ShadowDialog.getLatestDialog();
            TextView percent = progress.findViewById(R.id.txtPercent);
            // Waits both for the full percentage and for the error toast before checking the
            // outcome.
            idleUntil("the download", () -> "% 100".equals(percent.getText().toString())
                    && dashboard.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("0.00 / 0.00", ((TextView) progress.findViewById(R.id.downloaderDialog_Downloaded)).getText().toString());
            assertEquals("MB", ((TextView) progress.findViewById(R.id.txtMb)).getText().toString());
            // The stand-in build is not signed like this app: it is not installed and not kept.
            assertNull(shadowOf(dashboard).getNextStartedActivity());
            assertFalse(new File(G.storageDir + "2.apk").exists());
        } finally {
            server.version = 1;
        }
    }

    @Test
    public void anErrorAnswerPutsUpTheExitDialogOnTheScreensThatCheckIt() {
        // An Error status with a message must show that message in a dialog that cannot be
        // dismissed.
        server.updateStatus = "Error";
        server.updateErrorMessage = "این نسخه از کار افتاده است";
        try {
            DashboardActivity dashboard = dashboard(null);
            idleUntil("the exit dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.txtDescription) != null);
            assertExitDialog(server.updateErrorMessage);

            // The gift card screen runs the same check when it opens, so its dialog becomes the
            // latest.
            open(dashboard, R.id.GiftCard);
            assertExitDialog(server.updateErrorMessage);
        } finally {
            server.updateStatus = "Success";
            server.updateErrorMessage = "";
        }
    }

    private static void assertExitDialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so back cannot close it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.txtDescription)).getText().toString());
    }

    @Test
    public void aNewsPushStoresAndShowsTheNews() {
        // need_saving "1" stores the push in the news table. The dashboard then opens
        // NewsActivity.
        Intent push = new Intent().putExtra("title", "تخفیف").putExtra("content", "شارژ با تخفیف").putExtra("need_saving", "1");
        NewsActivity news = startNext(dashboard(push));
        assertEquals("تخفیف", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtNewsTitle)).getText().toString());
        // Exactly one row: the push is stored once.
        assertEquals(1, DatabaseUtils.queryNumEntries(G.database, "news", "title = ?", new String[]{"تخفیف"}));
        assertFalse(news.isFinishing());
    }

    @Test
    public void aTicketPushOpensTheTicketAndCountsIt() {
        // The push carries JSON under "data". Its ticketId must reach MessengerActivity as
        // "ticket_id", and the badge goes from 0 to 1.
        Intent push = new Intent().putExtra("data", "{\"title\": \"پاسخ\", \"ticketId\": \"41\"}");
        DashboardActivity dashboard = dashboard(push);
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.txtTicketCount)).getText().toString());
        MessengerActivity ticket = startNext(dashboard);
        assertEquals("41", ticket.getIntent().getStringExtra("ticket_id"));
        assertFalse(ticket.isFinishing());
    }

    @Test
    public void theBalanceCodeIsDialledAndTheAppShared() {
        // Granted beforehand so the call starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        DashboardActivity dashboard = dashboard(null);
        dashboard.findViewById(R.id.ButtonChargePhone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutMCI).performClick();
        Intent call = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The # may come through as %23 in the URI, so it is decoded before comparing.
        assertEquals("tel:*140*11#", call.getData().toString().replace("%23", "#"));

        dashboard.findViewById(R.id.ButtonShareApp).performClick();
        // Sharing goes through a chooser. The SEND intent itself is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void faqAnswersExpandAndCollapseAndAboutShowsVersionAndSite() {
        // Cleared so the list is built from the answers resource, not from items left by another
        // test.
        G.faqItems.clear();
        DashboardActivity dashboard = dashboard(null);
        FrequentlyQuestionsActivity faq = open(dashboard, R.id.ButtonFrequentlyQuestions);
        ListView list = faq.findViewById(R.id.lstContent);
        // A null convertView makes the adapter build a fresh row.
        View row = list.getAdapter().getView(0, null, list);
        TextView answer = row.findViewById(R.id.txtDescription);
        assertEquals(faq.getResources().getStringArray(R.array.answers)[0], answer.getText().toString());
        row.findViewById(R.id.btnTitle).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        row.findViewById(R.id.btnTitle).performClick();
        assertEquals(View.GONE, answer.getVisibility());
        FrequentlyQuestionsActivity.logoLayout.performClick();
        // Leaving through the logo empties G.faqItems.
        assertTrue(G.faqItems.isEmpty());

        AboutUsActivity about = open(dashboard, R.id.btnAboutUs);
        assertTrue(((TextView) about.findViewById(R.id.txtAboutVersion)).getText().toString().endsWith("1.0"));
        about.findViewById(R.id.lnrGoToSite).performClick();
        assertEquals(G.siteUrl, shadowOf(about).getNextStartedActivity().getDataString());
    }
}
