package ir.normebex.mpl.pecpayment.request.listener;

import ir.normebex.mpl.pecpayment.model.TransferResponse;

/**
 * Told of the owner inquiry's answer; a non-zero error code comes with the gateway's message.
 */
public interface TransferResultListener {
    /**
     * response is null whenever errorCode is non-zero.
     */
    void onTransferResult(TransferResponse response, int errorCode, String message);
}
