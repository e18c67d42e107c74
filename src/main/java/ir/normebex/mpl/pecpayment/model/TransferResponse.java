package ir.normebex.mpl.pecpayment.model;

/**
 * The owner inquiry's answer, shown on the confirm page.
 */
public final class TransferResponse {
    private String destPan;
    private String destBank;
    private String destName;
    private String amount;

    /**
     * Missing fields arrive as empty strings, since the client reads them with optString.
     */
    public TransferResponse(String destPan, String destBank, String destName, String amount) {
        this.destPan = destPan;
        this.destBank = destBank;
        this.destName = destName;
        this.amount = amount;
    }

    public final String getDestPan() {
        return destPan;
    }

    public final String getDestBank() {
        return destBank;
    }

    public final String getDestName() {
        return destName;
    }

    public final String getAmount() {
        return amount;
    }
}
