/*
 * Volley JSON request that is always sent as POST. It reports its body type as bare
 * application/json, replacing JsonRequest's default, which appends a charset parameter.
 */
package ir.normebex.mpl.pecpayment.request;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

final class TokenJsonRequest extends JsonObjectRequest {
    private PaymentRequestManager manager;

    TokenJsonRequest(final PaymentRequestManager manager, final String url, final JSONObject body, final ResponseListener responseListener, final RequestErrorListener requestErrorListener) {
        super(Request.Method.POST, url, body, responseListener, requestErrorListener);
        this.manager = manager;
    }

    @Override
    public final String getBodyContentType() {
        return "application/json";
    }
}
