package ir.normebex.mpl.pecpayment.request;

import com.a.a.p;
import com.a.a.u;

final class RequestErrorListener implements p.a_2 {
    private PaymentRequestManager manager;

    RequestErrorListener(final PaymentRequestManager manager) {
        this.manager = manager;
    }

    @Override
    public final void a(final u error) {
        manager.notifyListeners(-1, true);
    }
}
