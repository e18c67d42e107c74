package ir.normebex.mpl.pecpayment.request.listener;

/**
 * Told when the payment dialog ends: the receipt's reference, its message and its status.
 */
public interface PaymentListener {
    void finishWithResult(String reference, String message, int status);
}
