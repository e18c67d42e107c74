package ir.normebex.mpl.pecpayment.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brineno.app.charge.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class CardToCardInitiatorTest extends AppTestBase {

    @Test
    public void startWithNoGatewayAnsweringEndsWithCodeThree() throws Exception {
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
}
