package ir.normebex.mpl.pecpayment.request.listener;

/**
 * Marks the dialog that slides its bank logos.
 */
public interface SlideChangeListener {
}
