/*
 * Draws the image as a centre-cropped circle. Each onDraw gets a bitmap from the drawable and
 * builds a BitmapShader whose matrix scales the bitmap to cover the padded content box and centres
 * it. It then paints a circle with that shader. A BitmapDrawable gives its own bitmap; any other
 * drawable is rendered once into a cached bitmap.
 */
package com.galnovan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image centre-cropped into a circle.
 */
public class CircleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private Drawable cachedDrawable;
    private Bitmap cachedBitmap;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bmp = getBitmap((int) w, (int) h);
        if (bmp == null) {
            return;
        }
        // Taking the larger scale fills the whole box. For a 200x100 bitmap in a 100x100 box, the
        // scale is max(0.5, 1) = 1 and the x offset is (100 - 200) / 2 = -50, so the middle 100
        // pixels show.
        float scale = Math.max(w / bmp.getWidth(), h / bmp.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(getPaddingLeft() + (w - bmp.getWidth() * scale) / 2,
                getPaddingTop() + (h - bmp.getHeight() * scale) / 2);
        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The radius is half the shorter side of the content box, centred in that box.
        canvas.drawCircle(getPaddingLeft() + w / 2, getPaddingTop() + h / 2, Math.min(w, h) / 2, paint);
    }

    private Bitmap getBitmap(int w, int h) {
        Drawable d = getDrawable();
        if (d == null || w <= 0 || h <= 0) {
            return null;
        }
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        // The cache is keyed on the drawable instance. A new bitmap is drawn only when getDrawable
        // returns a different object, or when nothing has been cached yet.
        if (d != cachedDrawable || cachedBitmap == null) {
            // A drawable with no intrinsic size (reported as zero or less) is rendered at the
            // view's content size.
            int bw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : w;
            int bh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : h;
            cachedBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(cachedBitmap);
            d.setBounds(0, 0, bw, bh);
            d.draw(c);
            cachedDrawable = d;
        }
        return cachedBitmap;
    }
}
