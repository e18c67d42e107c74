package ir.normebex.mpl.pecpayment.model;

/**
 * Keeps the card number of the transfer in progress.
 */
public final class CardStore {
    private static CardStore instance;
    private String pan;

    public static CardStore getInstance() {
        if (instance == null) {
            instance = new CardStore();
        }
        return instance;
    }

    /**
     * Replaces any earlier card number, because the one instance is shared.
     */
    public final void setPan(String pan) {
        this.pan = pan;
    }
}
