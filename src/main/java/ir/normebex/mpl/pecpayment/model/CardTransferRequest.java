package ir.normebex.mpl.pecpayment.model;

/**
 * The owner inquiry before a transfer: the encrypted cards and amount, or the saved cards' tokens.
 */
public final class CardTransferRequest {
    private String sessionId;
    private String encryptedData;
    /**
     * Only the fields that are set reach the body: either the encrypted data or the saved cards'
     * tokens.
     */
    private String sourceToken;
    private String destToken;

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getEncryptedData() {
        return encryptedData;
    }

    public final void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public final String getSourceToken() {
        return sourceToken;
    }

    public final void setSourceToken(String sourceToken) {
        this.sourceToken = sourceToken;
    }

    public final String getDestToken() {
        return destToken;
    }

    public final void setDestToken(String destToken) {
        this.destToken = destToken;
    }
}
