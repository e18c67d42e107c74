package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.LoginActivity;
import com.brineno.app.charge.activity.SupportActivity;
import com.brineno.app.charge.activity.SupportOnlineActivity;
import com.brineno.app.charge.activity.VerificationActivity;
import com.brineno.app.res_2082.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts signed out, with a saved user and storage granted. It reaches the login screen
 * through the dashboard's support entry.
 */
public class LoginTest extends AppTestBase {
    private static final String PHONE = "09121234567";
    private SharedPreferences session;
    private ShadowApplication app;

    @Before
    public void signedOut() {
        session = G.appContext.getSharedPreferences("user_identifier_variable", 0);
        // commit() writes synchronously, so no login flag from an earlier test is still pending
        // when the activities read the session.
        session.edit().clear().commit();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // The login screen is expected to prefill this number; the first test checks the phone
        // field against it.
        saveUser(PHONE);
        grantStorage();
    }

    /** Dashboard -> Support -> online support, signed out: the login screen. */
    private LoginActivity openLogin() {
        DashboardActivity dashboard = launch(DashboardActivity.class, null);
        // Drops the starts queued while the dashboard opened, so the next started activity is the
        // one the click opens.
        app.clearNextStartedActivities();
        dashboard.findViewById(R.id.ButtonSupport).performClick();
        SupportActivity support = startNext(dashboard);
        support.findViewById(R.id.layoutOnlineSupport).performClick();
        return startNext(support);
    }

    private VerificationActivity requestCode(LoginActivity login) {
        login.findViewById(R.id.btnNextStep).performClick();
        // The code screen starts only after the server answers the request, so the looper runs
        // until that start is queued.
        idleUntil("the code screen", () -> app.peekNextStartedActivity() != null);
        return startNext(login);
    }

    @Test
    public void theIssuedCodeSignsInAndOpensOnlineSupport() {
        LoginActivity login = openLogin();
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.edtPhoneNumber)).getText().toString());
        VerificationActivity verification = requestCode(login);
        assertEquals(PHONE, verification.getIntent().getStringExtra("phone_number"));

        ((EditText) verification.findViewById(R.id.edtVerificationCode)).setText(server.verificationCode(PHONE));
        // Only the text is set and no button is pressed, so entering the code alone must trigger
        // the check and the move on.
        idleUntil("online support", () -> app.peekNextStartedActivity() != null);
        assertEquals(SupportOnlineActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(session.getBoolean("is_login", false));
        assertEquals(PHONE, session.getString("cellphone", null));
        assertFalse(session.getString("token", "").isEmpty());
        // The avatar URL must be built from this server's base URL.
        assertTrue(session.getString("avatar_url", "").startsWith(server.baseUrl()));

        // The FCM token is sent once a signed-in dashboard opens; the session flag records that it
        // went out.
        launch(DashboardActivity.class, null);
        idleUntil("the FCM token sent", () -> session.getBoolean("fcm_token_updated", false));
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndStays() {
        VerificationActivity verification = requestCode(openLogin());
        // Picks whichever of two codes differs from the issued one, so the "wrong" code can never
        // match by chance.
        String wrong = server.verificationCode(PHONE).equals("123456") ? "654321" : "123456";
        ((EditText) verification.findViewById(R.id.edtVerificationCode)).setText(wrong);
        idleUntil("the server's answer", () -> "کد تایید اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app.getNextStartedActivity());
        assertFalse(session.getBoolean("is_login", false));
    }

    @Test
    public void resendComesAfterTheCountdownAndRestartsIt() {
        VerificationActivity verification = requestCode(openLogin());
        String first = server.verificationCode(PHONE);
        TextView resend = verification.findViewById(R.id.txtResend);
        TextView seconds = verification.findViewById(R.id.txtTime);
        assertEquals(View.GONE, resend.getVisibility());
        // Advancing the main looper 61 seconds lets the countdown reach 0 without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("0", seconds.getText().toString());
        assertEquals(View.VISIBLE, resend.getVisibility());

        resend.performClick();
        // A restarted countdown shows a non-zero count again, and the server has issued a code
        // different from the first.
        idleUntil("the new countdown", () -> !"0".equals(seconds.getText().toString()));
        assertEquals(View.GONE, resend.getVisibility());
        assertNotEquals(first, server.verificationCode(PHONE));
    }

    @Test
    public void aResendThatFailsOrFindsNoNetworkBringsTheLinkBack() {
        VerificationActivity verification = requestCode(openLogin());
        TextView resend = verification.findViewById(R.id.txtResend);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A request that fails must still bring the link back, or the user could never retry.
        withServerUnreachable(() -> {
            resend.performClick();
            idleUntil("the link back", () -> resend.getVisibility() == View.VISIBLE);
        });

        // With no active network the click is refused at once. The link stays, and the toast is
        // already shown without idling.
        shadowOf(verification.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        resend.performClick();
        assertEquals(View.VISIBLE, resend.getVisibility());
        // The toast only has to begin with the no-internet text; more may follow it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(verification.getString(R.string.no_internet_access)));
    }

    @Test
    public void aShortPhoneShowsTheLengthToastAndSendsNothing() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.edtPhoneNumber)).setText("0912123");
        login.findViewById(R.id.btnNextStep).performClick();
        ((EditText) login.findViewById(R.id.edtPhoneNumber)).setText("09512345678");
        login.findViewById(R.id.btnNextStep).performClick();
        // Half a second of real time while idling gives any request a chance to answer. None may
        // start the code screen.
        long end = System.currentTimeMillis() + 500;
        idleUntil("a server answer, if one was asked for", () -> System.currentTimeMillis() > end);
        // Exactly one toast per click, so no server message was shown either.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(login.getString(R.string.more_than_11_character)));
        assertEquals(login.getString(R.string.not_valid_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
    }
}
