package ir.normebex.mpl.pecpayment.request;

import com.a.a.a.j;

import org.json.JSONObject;

final class TokenJsonRequest extends j {
    private PaymentRequestManager manager;

    TokenJsonRequest(final PaymentRequestManager manager, final String url, final JSONObject value, final ResponseListener responseListener, final RequestErrorListener requestErrorListener) {
        super(1, url, value, responseListener, requestErrorListener);
        this.manager = manager;
    }

    @Override
    public final String r() {
        return "application/json";
    }
}
