package com.galrotia.nlstore.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Looks at the picture an ImageView shows (after Picasso has loaded it) to match the screen to the
 * picture's background.
 */
public abstract class ImageUtils {
    /**
     * Channels may differ by this much and still count as grey.
     */
    private static final int GREY_MAX_SPREAD = 24;
    /**
     * A pixel whose brightest channel reaches this counts as white.
     */
    private static final int WHITE_MIN = 245;

    /**
     * Colour of the top-left pixel of the shown bitmap, which for product photos is the
     * background. Color.TRANSPARENT when the view shows no bitmap (nothing loaded, or a
     * placeholder that is not a bitmap).
     */
    public static int getFirstPixelColor(ImageView view) {
        Bitmap bitmap = getBitmap(view);
        // A zero-sized bitmap has no pixel (0, 0) to read.
        if (bitmap == null || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) return Color.TRANSPARENT;
        try {
            return bitmap.getPixel(0, 0);
        } catch (Exception e) {
            // a recycled bitmap cannot be read
            return Color.TRANSPARENT;
        }
    }

    /**
     * True when the picture sits on a grey (not white, not transparent) background: its top-left
     * pixel is mostly opaque, its channels are nearly equal and it is darker than white. Such
     * items get the grey card style. False when there is no bitmap to look at.
     */
    public static boolean isGreyThemeItem(ImageView view) {
        int color = getFirstPixelColor(view);
        // Below half opacity counts as transparent. A missing bitmap gives Color.TRANSPARENT
        // (alpha 0) and lands here.
        if (Color.alpha(color) < 0x80) return false;

        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // Examples: (200,205,210) has spread 10 and max 210, so grey. (250,250,250) is white.
        // (200,230,200) has spread 30, so it is coloured.
        return max - min <= GREY_MAX_SPREAD && max < WHITE_MIN;
    }

    /**
     * Picasso's drawable is a BitmapDrawable, so the loaded bitmap is reached directly.
     */
    private static Bitmap getBitmap(ImageView view) {
        if (view == null) return null;
        Drawable drawable = view.getDrawable();
        // Any other drawable, such as a vector placeholder, gives null.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        return null;
    }
}
