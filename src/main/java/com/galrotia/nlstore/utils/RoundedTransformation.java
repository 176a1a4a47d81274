/*
 * Picasso transformation that redraws a bitmap with rounded corners of a fixed radius. It paints a
 * new bitmap of the same size through a clamped BitmapShader, so the source pixels fill a rounded
 * rectangle, and then recycles the source.
 */
package com.galrotia.nlstore.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {
    public static final String ROUNDED_TRANSFORMATION_KEY = "RoundedTransformationKey";

    private final int conner_radius;
    /**
     * Stays ALL when the one-argument constructor is used.
     */
    private Type type = Type.ALL;

    public enum Type {
        ALL, TOP, BOTTOM, LEFT, RIGHT
    }

    public RoundedTransformation(int cornerRadius) {
        this.conner_radius = cornerRadius;
    }

    public RoundedTransformation(int cornerRadius, Type type) {
        this.conner_radius = cornerRadius;
        this.type = type;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(
                bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // ARGB_8888 keeps an alpha channel, so the area outside the rounded corners stays
        // transparent.
        Bitmap output =
                Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                conner_radius, conner_radius, paint);
        // For TOP, a full-width strip as tall as the radius repaints the bottom edge with square
        // corners, so only the top two corners stay round: with radius 16 on a 100x60 image the
        // strip covers y 44 to 60.
        switch (type) {
            case TOP:
                // square off the bottom corners
                canvas.drawRect(0, bitmap.getHeight() - conner_radius,
                        bitmap.getWidth(), bitmap.getHeight(), paint);
        }
        // Picasso expects transform to recycle its input when it returns a different bitmap, and
        // createBitmap here always returns a new one.
        if (bitmap != output) {
            bitmap.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return ROUNDED_TRANSFORMATION_KEY;
    }
}
