package ir.normebex.mpl.pecpayment.model;

/**
 * The transfer itself: the encrypted card secrets, the saved card's token when one was picked, and
 * whether the card is to be saved (TSP).
 */
public final class CardToCardRequest {
    /**
     * Stays null for a typed card, and a null field is left out of the body.
     */
    private String token;
    private String sessionId;
    /**
     * Sent as UseTsp; true asks the gateway to save the card.
     */
    private boolean useTsp;
    private String encryptedData;

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final boolean getUseTsp() {
        return useTsp;
    }

    public final void setUseTsp(boolean useTsp) {
        this.useTsp = useTsp;
    }

    public final String getEncryptedData() {
        return encryptedData;
    }

    public final void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }
}
