package ir.normebex.mpl.pecpayment.model;

/**
 * Asks the gateway to forget a saved card. The position of the card's row is sent back to the
 * listener.
 */
public final class CardDeleteRequest {
    private String token;
    private String cardNumber;
    /**
     * Not sent to the gateway; it is only echoed back to the listener.
     */
    private int position;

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

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }
}
