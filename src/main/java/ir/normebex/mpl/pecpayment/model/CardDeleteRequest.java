package ir.normebex.mpl.pecpayment.model;

/**
 * Asks the gateway to forget a saved card. The position of the card's row is sent back to the
 * listener as the request code.
 */
public final class CardDeleteRequest {
    private String token;
    private String cardNumber;
    private int requestCode;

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

    public final int getRequestCode() {
        return requestCode;
    }

    public final void setPosition(int position) {
        this.requestCode = position;
    }
}
