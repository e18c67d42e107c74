package ir.normebex.mpl.pecpayment.request.listener;

import ir.normebex.mpl.pecpayment.model.InquiryResponse;

/**
 * Told of the transfer's answer; a non-zero error code means no answer came.
 */
public interface InquiryResultListener {
    /**
     * A zero code can still carry a failed transfer, so check the response's status.
     */
    void onInquiryResult(InquiryResponse response, int errorCode);
}
