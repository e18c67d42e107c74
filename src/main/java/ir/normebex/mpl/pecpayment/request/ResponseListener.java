/*
 * Handles a parsed JSON reply to a card-delete request. A Status of 0 notifies listeners of
 * success with the card's position, and any other status notifies them of failure.
 */
package ir.normebex.mpl.pecpayment.request;

import com.android.volley.Response;

import ir.normebex.mpl.pecpayment.model.CardDeleteRequest;

import org.json.JSONObject;

final class ResponseListener implements Response.Listener<JSONObject> {
    private PaymentRequestManager manager;
    private CardDeleteRequest request;

    ResponseListener(final PaymentRequestManager manager, final CardDeleteRequest request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public final void onResponse(final JSONObject response) {
        try {
            // getInt throws if Status is missing or not a number; the catch then prints it and no
            // listener is notified.
            if (response.getInt("Status") == 0) {
                manager.notifyListeners(request.getPosition(), false);
                return;
            }
            manager.notifyListeners(request.getPosition(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
