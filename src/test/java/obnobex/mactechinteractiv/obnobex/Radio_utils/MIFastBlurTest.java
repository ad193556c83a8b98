/*
 * Checks the blur on real bitmap pixels. A half-black, half-white square must turn grey only near
 * the boundary and stay intact when a copy is requested. A radius beyond the bitmap must spread
 * one white pixel evenly.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MIFastBlurTest {

    @Test
    public void blursSharpEdgeIntoIntermediateValuesOnACopy() {
        Bitmap sharp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(Color.BLACK);
        // Columns 10 to 19 are white, so the edge lies between x 9 and x 10.
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                sharp.setPixel(x, y, Color.WHITE);
            }
        }

        Bitmap blurred = MIFastBlur.doBlur(sharp, 3, false);

        assertNotSame(sharp, blurred);
        assertEquals(Color.BLACK, sharp.getPixel(9, 5));
        // With radius 3, pixel 9's row window is 6 to 12, three white of seven, so red is 765 / 7
        // = 109; every row is alike, so the column pass keeps it.
        int edge = Color.red(blurred.getPixel(9, 5));
        assertTrue("edge " + edge, edge > 0 && edge < 255);
        assertEquals(edge, Color.blue(blurred.getPixel(9, 5)));
        // x 5's window 2 to 8 holds only black and x 14's window 11 to 17 only white, so both stay
        // unchanged.
        assertEquals(Color.BLACK, blurred.getPixel(5, 5));
        assertEquals(Color.WHITE, blurred.getPixel(14, 5));
        assertSame(sharp, MIFastBlur.doBlur(sharp, 3, true));
    }

    @Test
    public void radiusLargerThanTheBitmapAveragesAllOfIt() {
        Bitmap small = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        small.eraseColor(Color.BLACK);
        small.setPixel(0, 0, Color.WHITE);

        Bitmap blurred = MIFastBlur.doBlur(small, 40, true);

        // 255 over the row's 4 pixels is 63, then over the column's 4 pixels is 15.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                assertEquals(Color.rgb(15, 15, 15), blurred.getPixel(x, y));
            }
        }
    }
}
