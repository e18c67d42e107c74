package ir.normebex.mpl.pecpayment.model;

/**
 * A saved destination card: a saved card with its owner's name.
 */
public final class DestCardInfo extends SavedCardItem {
    /**
     * Empty rather than null when the gateway sent no OwnerName.
     */
    private String ownerName;

    public final String getOwnerName() {
        return ownerName;
    }

    public final void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
}
