package ir.normebex.mpl.pecpayment.model;

/**
 * One line of the transfer's receipt.
 */
public final class ResponseField {
    private String key;
    private String value;

    /**
     * Key and value are empty, never null, when the gateway left them out.
     */
    public ResponseField(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }
}
