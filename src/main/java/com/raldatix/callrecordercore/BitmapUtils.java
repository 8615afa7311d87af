/*
 * Image helpers for contact photos: toCircle crops a bitmap to a round thumbnail, blur runs
 * blurPass twice over an int pixel array to build a box-blurred copy, and setBackground puts a
 * bitmap behind a view.
 */
package com.raldatix.callrecordercore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/** Contact photo helpers: round thumbnail, blurred background. */
public class BitmapUtils {

    public static Bitmap toCircle(Bitmap source) {
        // The square side is the shorter edge, and the shader has no offset, so a 200x100 source
        // gives a 100x100 circle drawn from its left 100 columns.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /** A box blur of the given radius, horizontal then vertical, on a copy. */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = blurPass(pixels, w, h, radius, 1, w);
        // The second pass swaps the roles: each line is a column (lineStep 1), and step w walks
        // down it.
        pixels = blurPass(pixels, h, w, radius, w, 1);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        return output;
    }

    /** Averages each line of the image over [i - radius, i + radius]; step walks along a line. */
    private static int[] blurPass(int[] in, int length, int lines, int radius, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n shrinks there: with radius 2, i = 0
                // averages only j = 0..2 and n is 3.
                for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
                    int c = in[base + j * step];
                    // The unsigned shift stops alpha from sign-extending; each channel is summed
                    // on its own and divided with integer truncation.
                    a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(Activity activity, View view, Bitmap bitmap) {
        view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
    }
}
