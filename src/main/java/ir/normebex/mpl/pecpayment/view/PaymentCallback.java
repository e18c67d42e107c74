package ir.normebex.mpl.pecpayment.view;

import android.widget.ScrollView;

import ir.normebex.mpl.pecpayment.request.listener.ProgressListener;

/**
 * Listens to the saved-card requests of PaymentRequestManager, and holds the scroll view that
 * KeyboardView scrolls to its bottom when a field takes the focus.
 */
public class PaymentCallback implements ProgressListener {
    /**
     * Static, so every instance and KeyboardView share the last view set.
     */
    public static ScrollView scrollView;

    @Override
    public void onProgress(int progress) {
    }
}
