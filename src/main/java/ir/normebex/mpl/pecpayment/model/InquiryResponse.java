package ir.normebex.mpl.pecpayment.model;

import java.util.ArrayList;

/**
 * The transfer's answer, shown on the result page: status 0 is paid.
 */
public final class InquiryResponse {
    private int status;
    private String message;
    private String reference;
    /**
     * Filled by the client through getItems after construction; it stays empty when the answer has
     * no Items.
     */
    private ArrayList<ResponseField> items = new ArrayList<>();

    public InquiryResponse(int status, String message, String reference) {
        this.status = status;
        this.message = message;
        this.reference = reference;
    }

    public final int getStatus() {
        return status;
    }

    public final String getMessage() {
        return message;
    }

    public final String getReference() {
        return reference;
    }

    public final ArrayList<ResponseField> getItems() {
        return items;
    }
}
