/*
 * Copies the bitmap's pixels into one int array, blurs the rows, feeds that result to a column
 * pass, and writes the array back, so the two passes together give a square box average. Each pass
 * writes into a fresh array, so later pixels on a line still average unblurred values.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;

/**
 * Box blur: every channel of each pixel becomes the average of the pixels within radius of it
 * (those past the edges left out), in a horizontal pass and then a vertical one.
 */
public class MIFastBlur {

    /**
     * Blurs sentBitmap itself when canReuseInBitmap is set, else a mutable copy of it, and returns
     * the blurred bitmap.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // The copy is made mutable (true), which setPixels needs.
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // Rows: h lines of w pixels, each line starting w apart, pixels 1 apart.
        pix = blurLines(pix, h, w, w, 1, radius);
        // Columns: w lines of h pixels, each line starting 1 apart, pixels w apart.
        pix = blurLines(pix, w, h, 1, w, radius);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages every pixel along each of the lines: a line starts at line * lineStep and holds
     * length pixels, step apart.
     */
    private static int[] blurLines(int[] pix, int lines, int length, int lineStep, int step, int radius) {
        int[] out = new int[pix.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                // Edge pixels average fewer neighbours: with radius 3, pixel 1 averages pixels 0
                // to 4, so n is 5.
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                long a = 0, r = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int c = pix[line * lineStep + j * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = to - from + 1;
                // Integer division truncates, e.g. 255 / 4 gives 63.
                out[line * lineStep + i * step] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return out;
    }
}
