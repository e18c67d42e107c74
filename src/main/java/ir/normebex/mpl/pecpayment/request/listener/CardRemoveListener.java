package ir.normebex.mpl.pecpayment.request.listener;

/**
 * Told when a saved card was deleted, with the row it stood in.
 */
public interface CardRemoveListener {
    /**
     * errorCode is the gateway's Status, or -1 when no answer came. index is the request's
     * position.
     */
    void onSourceCardRemoved(int errorCode, int index);

    void onDestCardRemoved(int errorCode, int index);
}
