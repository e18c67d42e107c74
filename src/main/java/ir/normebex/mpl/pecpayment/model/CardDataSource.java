package ir.normebex.mpl.pecpayment.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the gateway's init answer holds for one token: its public key, the banks it serves by card
 * prefix, the saved source and destination cards and the amount limits per card prefix.
 */
public final class CardDataSource {
    private String publicKey;
    private String cardData;
    /**
     * The three maps share one key set, since the init reader fills all three for each supported
     * bank key.
     */
    private HashMap<String, String> supportedBanks = new HashMap<>();
    private ArrayList<SavedCardItem> sourceCards = new ArrayList<>();
    private ArrayList<DestCardInfo> destCards = new ArrayList<>();
    private HashMap<String, Integer> minAmounts = new HashMap<>();
    private HashMap<String, Integer> maxAmounts = new HashMap<>();

    public final String getPublicKey() {
        return publicKey;
    }

    public final void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public final String getCardData() {
        return cardData;
    }

    public final void setCardData(String cardData) {
        this.cardData = cardData;
    }

    /**
     * Returns the live map rather than a copy, which is how the init reader fills it.
     */
    public final HashMap<String, String> getSupportedBanks() {
        return supportedBanks;
    }

    public final ArrayList<SavedCardItem> getSourceCards() {
        return sourceCards;
    }

    public final ArrayList<DestCardInfo> getDestCards() {
        return destCards;
    }

    public final HashMap<String, Integer> getMinAmounts() {
        return minAmounts;
    }

    public final HashMap<String, Integer> getMaxAmounts() {
        return maxAmounts;
    }

    /**
     * index must lie within the list, or remove throws; later cards shift down one place.
     */
    public final void removeSourceCard(int index) {
        sourceCards.remove(index);
    }

    public final void removeDestCard(int index) {
        destCards.remove(index);
    }
}
