package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.activity.CreateTicketActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.LoginActivity;
import com.brineno.app.charge.activity.MessengerActivity;
import com.brineno.app.charge.activity.NewsActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.SupportActivity;
import com.brineno.app.charge.activity.SupportOnlineActivity;
import com.brineno.app.charge.activity.VerificationActivity;
import com.brineno.app.charge.util.ImageCache;
import com.brineno.app.res_2082.R;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test signs in with its own phone number, so tickets made by one test never show up in
 * another test's counts.
 */
public class SupportTest extends AppTestBase {
    private SharedPreferences session;
    private ShadowApplication app;

    @Before
    public void signedOut() {
        // Sign-in state lives in this prefs file. Clearing it with commit, which writes at once,
        // starts every test signed out.
        session = G.appContext.getSharedPreferences("user_identifier_variable", 0);
        session.edit().clear().commit();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Signs in through the app's own login screens; each test uses its own phone, so its own tickets. */
    private void signIn(String phone) {
        saveUser(phone);
        grantStorage();
        LoginActivity login = launch(LoginActivity.class, null);
        // Cleared so the wait below sees only the screen the button starts.
        app.clearNextStartedActivities();
        login.findViewById(R.id.btnNextStep).performClick();
        idleUntil("the code screen", () -> app.peekNextStartedActivity() != null);
        VerificationActivity verification = startNext(login);
        ((EditText) verification.findViewById(R.id.edtVerificationCode)).setText(server.verificationCode(phone));
        // Typing the code is the whole step. The wait is on the is_login flag, not on a screen.
        idleUntil("the sign-in", () -> session.getBoolean("is_login", false));
        app.clearNextStartedActivities();
    }

    private <T extends Activity> T next(Class<T> type) {
        idleUntil(type.getSimpleName(), () -> app.peekNextStartedActivity() != null);
        assertEquals(type.getName(), app.peekNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so the next call waits for a new
        // start.
        return started(launch(type, app.getNextStartedActivity()));
    }

    /** Lets the screen's short delays pass (its first load is posted 50 ms after onCreate). */
    private static <T extends Activity> T started(T activity) {
        // 100 ms covers the 50 ms posted first load with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private SupportOnlineActivity openOnlineSupport() {
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        app.clearNextStartedActivities();
        dashboard.findViewById(R.id.ButtonSupport).performClick();
        SupportActivity support = next(SupportActivity.class);
        support.findViewById(R.id.layoutOnlineSupport).performClick();
        return next(SupportOnlineActivity.class);
    }

    private static RecyclerView ticketsShown(SupportOnlineActivity list, int count) {
        // The count comes from the adapter. The layout below creates the row views that getChildAt
        // and scrollBy act on.
        RecyclerView tickets = list.findViewById(R.id.rclTicket);
        idleUntil(count + " tickets", () -> tickets.getAdapter() != null && tickets.getAdapter().getItemCount() == count);
        tickets.measure(0, 0);   // laid out as the next frame would
        tickets.layout(0, 0, 480, 800);
        return tickets;
    }

    private static ViewGroup messagesShown(MessengerActivity messenger, int count) {
        ViewGroup messages = messenger.findViewById(R.id.layoutMessage);
        idleUntil(count + " messages", () -> messages.getChildCount() == count);
        return messages;
    }

    /**
     * Depth-first search for a TextView with exactly this text. EditTexts count too, being
     * TextViews.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private MessengerActivity createTicket(SupportOnlineActivity list, String title, String message) {
        list.findViewById(R.id.layoutCreateNewTicket).performClick();
        CreateTicketActivity create = next(CreateTicketActivity.class);
        ((EditText) create.findViewById(R.id.edtTitle)).setText(title);
        ((EditText) create.findViewById(R.id.edtMessage)).setText(message);
        create.findViewById(R.id.layoutCreate).performClick();
        return next(MessengerActivity.class);
    }

    @Test
    public void creatingATicketOpensItsConversation() {
        signIn("09121110001");
        SupportOnlineActivity list = openOnlineSupport();
        idleUntil("the empty list", () -> list.findViewById(R.id.layoutNoTicket).getVisibility() == View.VISIBLE);
        // By the time the list shows, an avatar named after the phone is saved.
        assertTrue(new ImageCache().listSavedImages().contains("09121110001.png"));

        list.findViewById(R.id.layoutCreateNewTicket).performClick();
        CreateTicketActivity create = next(CreateTicketActivity.class);
        // The title is checked first: with both empty only fill_title shows, and with a title
        // alone fill_message_box shows.
        create.findViewById(R.id.layoutCreate).performClick();
        assertEquals(create.getString(R.string.fill_title), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.edtTitle)).setText("شارژ نرسید");
        create.findViewById(R.id.layoutCreate).performClick();
        assertEquals(create.getString(R.string.fill_message_box), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.edtMessage)).setText("شارژ ۱۰ هزار تومانی پرداخت شد ولی نرسید");
        create.findViewById(R.id.layoutCreate).performClick();

        MessengerActivity messenger = next(MessengerActivity.class);
        assertTrue(shows(messagesShown(messenger, 1), "شارژ ۱۰ هزار تومانی پرداخت شد ولی نرسید"));
        // The title goes to a static view of MessengerActivity and can arrive after the messages,
        // hence its own wait.
        idleUntil("the ticket's title", () -> "شارژ نرسید".equals(MessengerActivity.logoText.getText().toString()));
    }

    @Test
    public void aSentMessageIsListedByTheServerAndShown() {
        signIn("09121110002");
        MessengerActivity messenger = createTicket(openOnlineSupport(), "بسته اینترنت", "بسته فعال نشد");
        messagesShown(messenger, 1);
        ((EditText) messenger.findViewById(R.id.edtMessage)).setText("شماره ۰۹۱۲۱۱۱۰۰۰۲ است");
        messenger.findViewById(R.id.imgSendMessage).performClick();
        assertTrue(shows(messagesShown(messenger, 2).getChildAt(1), "شماره ۰۹۱۲۱۱۱۰۰۰۲ است"));

        // The avatar is deleted so that the last check proves the reopened screen fetched it
        // again.
        File avatar = new File(G.appContext.getDir("imageDir", 0), "09121110002.png");
        assertTrue(avatar.delete());
        // Reopening with the same intent reloads the conversation from the server, in sending
        // order.
        MessengerActivity reopened = started(launch(MessengerActivity.class, messenger.getIntent()));
        ViewGroup messages = messagesShown(reopened, 2);
        assertTrue(shows(messages.getChildAt(0), "بسته فعال نشد"));
        assertTrue(shows(messages.getChildAt(1), "شماره ۰۹۱۲۱۱۱۰۰۰۲ است"));
        assertTrue("the avatar fetched again", avatar.exists());
    }

    @Test
    public void closingMovesTheTicketToTheClosedTab() {
        signIn("09121110003");
        MessengerActivity created = createTicket(openOnlineSupport(), "قبض", "قبض پرداخت نشد");
        messagesShown(created, 1);
        // The copy keeps only the ticket id. The screen must still load the message and allow
        // closing.
        Intent byIdAlone = new Intent(created.getIntent());   // opened with no status and no message
        byIdAlone.removeExtra("ticket_status");
        byIdAlone.removeExtra("message");
        messagesShown(started(launch(MessengerActivity.class, byIdAlone)), 1);
        // closeText is static, so it belongs to the latest MessengerActivity created.
        MessengerActivity.closeText.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtYes).performClick();

        // Confirming the close returns to the ticket list, where the open tab is now empty.
        SupportOnlineActivity list = next(SupportOnlineActivity.class);
        idleUntil("no open ticket", () -> list.findViewById(R.id.layoutNoTicket).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.layoutClosedTicket).performClick();
        RecyclerView closed = ticketsShown(list, 1);
        View row = closed.getChildAt(0);
        assertTrue(shows(row, "قبض"));
        assertTrue(shows(row, "بسته شده"));

        row.performClick();
        MessengerActivity again = next(MessengerActivity.class);
        MessengerActivity.closeText.performClick();
        // Closing an already closed ticket shows closed_before.
        assertEquals(again.getString(R.string.closed_before), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ticketsLoadPageByPageWhileScrolling() throws Exception {
        signIn("09121110004");
        // 25 open and 11 closed tickets are made through the API. With pages of 10, the open tab
        // shows 10, 20, then 25, and the closed tab 10, then 11.
        for (int i = 1; i <= 25; i++) {
            post("/api/createTicket", "title=" + URLEncoder.encode("تیکت " + i, "UTF-8") + "&message=x");
        }
        for (int i = 1; i <= 11; i++) {
            post("/api/closeTicket/" + post("/api/createTicket", "title=closed&message=x").getString("ticketId"), "");
        }
        SupportOnlineActivity list = openOnlineSupport();
        RecyclerView tickets = ticketsShown(list, 10);
        // Scrolling far past the end asks for the next page.
        tickets.scrollBy(0, 100000);
        tickets.scrollBy(0, -10);   // a fling's further steps while the next page loads
        tickets.scrollBy(0, 10);
        tickets = ticketsShown(list, 20);
        tickets.scrollBy(0, 100000);
        ticketsShown(list, 25);
        // Every wait dialog from the page loads, including those from the extra scroll steps, must
        // be dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a wait left showing", dialog.isShowing());
        }
        list.findViewById(R.id.layoutClosedTicket).performClick();
        ticketsShown(list, 10).scrollBy(0, 100000);
        ticketsShown(list, 11);
    }

    @Test
    public void anUnknownTokenLogsOut() {
        signIn("09121110005");
        // A token the server does not know. The first authorized call must sign the user out.
        session.edit().putString("token", "0123456789abcdef").commit();
        SupportOnlineActivity list = openOnlineSupport();
        next(LoginActivity.class);
        assertTrue(list.isFinishing());
        assertFalse(session.getBoolean("is_login", true));
        // The token is set to an empty string, not removed.
        assertEquals("", session.getString("token", null));
        assertEquals(list.getString(R.string.can_not_access), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callingSupportAsksForThePhonePermissionThenDials() {
        saveUser("09121110006");
        grantStorage();
        // Denied first, so the tap goes through the explanation dialog and the permission relay
        // screen.
        app.denyPermissions(Manifest.permission.CALL_PHONE);
        SupportActivity support = launch(SupportActivity.class, null);
        support.findViewById(R.id.layoutCallSupport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
        PermissionsResultActivity relay = next(PermissionsResultActivity.class);
        allowRequestedPermissions(relay);
        // Once granted, the dial starts without another tap.
        Intent call = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02155550100", call.getDataString());
    }

    @Test
    public void aStoredNewsItemShowsAndIsMarkedReadOnTap() {
        saveUser("09121110007");
        grantStorage();
        // Cleared so position 0 is the inserted item. is_read is stored as the text '0' or '1'.
        G.database.execSQL("DELETE FROM news");
        G.database.execSQL("INSERT INTO news (title, content, is_read, date) VALUES (?, ?, '0', ?)",
                new Object[]{"تخفیف شارژ", "<b>ده درصد</b> تخفیف", "1403/05/01"});
        NewsActivity news = launch(NewsActivity.class, null);
        ListView list = news.findViewById(R.id.ListView);
        assertEquals(View.GONE, news.findViewById(R.id.txtNoList).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgRead).getVisibility());

        row.findViewById(R.id.layoutNewsTitle).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.imgRead).getVisibility());
        // A freshly built row hides the mark too, so the adapter's data changed, not just the
        // tapped view.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.imgRead).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("تخفیف شارژ", ((TextView) dialog.findViewById(R.id.txtNewsTitle)).getText().toString());
        // The WebView load is posted to the main looper, so it runs before the last load is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = dialog.findViewById(R.id.webViewDescription);
        // The content is loaded as HTML with its markup kept, and closes the page's div.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<b>ده درصد</b> تخفیف</div>"));
        try (Cursor c = G.database.rawQuery("SELECT is_read FROM news", null)) {
            c.moveToFirst();
            assertEquals("1", c.getString(0));
        }
    }

    @Test
    public void withoutStorageNewsLeadsToThePermissionAndItsDatabase() {
        saveUser("09121110008");
        // No storage grant and the database closed: the screen must offer the permission.
        if (G.database != null) G.database.close();
        NewsActivity news = launch(NewsActivity.class, null);
        assertEquals(View.VISIBLE, news.findViewById(R.id.layoutPermission).getVisibility());
        app.clearNextStartedActivities();
        news.findViewById(R.id.btnAccess).performClick();
        allowRequestedPermissions(next(PermissionsResultActivity.class));
        assertTrue(G.database.isOpen());
        // The reopened database holds the news table.
        G.database.rawQuery("SELECT * FROM news", null).close();
    }

    /** The test's own request to the stand-in server, as the signed-in user. */
    private JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        // The token is read at call time, so requests run as whoever signed in last.
        c.setRequestProperty("Authorization", "Bearer " + session.getString("token", ""));
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            // With the "\\A" delimiter, next() returns the whole body at once.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
