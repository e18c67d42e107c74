package ir.normebex.mpl.pecpayment.model;

/**
 * A saved source card: the gateway's token for it, its number and masked number, and its expiry
 * when the gateway keeps one.
 */
public class SavedCardItem {
    private String token;
    private String cardNumber;
    private String displayPan;
    private String expMonth;
    private String expYear;

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getCardNumber() {
        return cardNumber;
    }

    public final void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public final String getDisplayPan() {
        return displayPan;
    }

    public final void setDisplayPan(String displayPan) {
        this.displayPan = displayPan;
    }

    public final String getExpMonth() {
        return expMonth;
    }

    public final String getExpYear() {
        return expYear;
    }

    /**
     * Both parts are set together; they stay null when the gateway sent no ExpM.
     */
    public final void setExpiry(String expMonth, String expYear) {
        this.expMonth = expMonth;
        this.expYear = expYear;
    }
}
