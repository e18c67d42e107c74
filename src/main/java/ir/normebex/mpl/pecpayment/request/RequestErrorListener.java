/*
 * Turns any Volley error on a card-delete request, such as a timeout, network fault or HTTP error
 * status, into a failure notification with progress -1.
 */
package ir.normebex.mpl.pecpayment.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class RequestErrorListener implements Response.ErrorListener {
    private PaymentRequestManager manager;

    RequestErrorListener(final PaymentRequestManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        manager.notifyListeners(-1, true);
    }
}
