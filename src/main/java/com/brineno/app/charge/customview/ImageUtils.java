package com.brineno.app.charge.customview;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the avatars of the messenger screen.
 */
public class ImageUtils {

    /**
     * Scales the bitmap to a square of size pixels.
     */
    public static Bitmap resize(Bitmap bitmap, int size) {
        // Stretches rather than crops, so a non-square bitmap loses its aspect ratio; size must be
        // above zero. Filtering smooths the scaled avatar.
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }
}
