package ir.normebex.mpl.pecpayment.request.listener;

import ir.normebex.mpl.pecpayment.model.CardDataSource;

/**
 * Told of the init answer: the card data, or a non-zero error type.
 */
public interface ResultCallback {
    /**
     * data is non-null only when errorType is 0; -1 also covers an answer that could not be read.
     */
    void onPaymentResult(CardDataSource data, int errorType);
}
