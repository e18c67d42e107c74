package ir.normebex.mpl.pecpayment.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.brineno.app.charge.AppTestBase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class CardToCardInitiatorTest extends AppTestBase {

    @Test
    public void startWithNoGatewayAnsweringEndsWithCodeThree() throws Exception {
        // Sends every request to a local port where nothing is expected to listen, so the gateway
        // call fails without any response.
        System.setProperty("standin.baseUrl", "http://127.0.0.1:9");
        Intent intent = new Intent().putExtra("Token", "T-1").putExtra("OrderID", 4321);
        ActivityController<CardToCardInitiator> controller =
                Robolectric.buildActivity(CardToCardInitiator.class, intent).setup();
        CardToCardInitiator activity = controller.get();
        idleUntil("the gateway's failure", activity::isFinishing);
        System.setProperty("standin.baseUrl", server.baseUrl());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(3, shadow.getResultCode());
        assertEquals(-1, shadow.getResultIntent().getIntExtra("errorType", 0));
        assertEquals(4321, shadow.getResultIntent().getIntExtra("OrderID", 0));
    }

    @Test
    public void theBankLogosStopSlidingWhenThePaymentScreenIsDestroyed() {
        ActivityController<CardToCardInitiator> controller = Robolectric.buildActivity(CardToCardInitiator.class,
                new Intent().putExtra("Token", "T-2").putExtra("OrderID", 4322)).setup();
        // The progress dialog shows first, so the wait ends only when another dialog is on top:
        // the card dialog or a warning.
        idleUntil("the card dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != controller.get().progressDialog);
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            // the warning of a rooted device: the user goes on
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause().stop().destroy();
        // These are the slides logged so far under this tag. Ten more idle seconds after destroy
        // must add none.
        int slides = ShadowLog.getLogsForTag("AAAAA").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(slides, ShadowLog.getLogsForTag("AAAAA").size());
    }
}
