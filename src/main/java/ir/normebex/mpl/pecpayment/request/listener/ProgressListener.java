package ir.normebex.mpl.pecpayment.request.listener;

/**
 * Told of a request's progress: the request code when it ends, -1 when it fails.
 */
public interface ProgressListener {
    void onProgress(int progress);
}
