/*
 * Turns a string into a black-and-white QR code bitmap using ZXing, requesting a 128 by 128
 * matrix. Each module becomes one pixel in darkColor or lightColor. The static colors are read on
 * each call, so changing them affects only bitmaps made afterwards. Returns null if encoding or
 * bitmap creation throws.
 */
package cz.calnora.eet.uctenkovka;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class QrCodeGenerator {

    public static int lightColor = 0xFFFFFFFF;
    public static int darkColor = 0xFF000000;

    public static Bitmap createQrBitmap(String content) {
        Bitmap bitmap = null;
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

            // encode to QR format
            BitMatrix matrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, 128, 128, null);

            // convert to bitmap
            int width  = matrix.getWidth();
            // The size is read back from the matrix rather than assumed to be 128.
            int height = matrix.getHeight();
            // Row-major layout with index y*width+x, matching the stride of width passed to
            // setPixels.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? darkColor : lightColor;
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch(Exception ex) {
            // Any failure, such as content too long for a QR code, is printed and turned into
            // null, so callers must check the result.
            ex.printStackTrace();
            return null;
        }

        return bitmap;
    }
}
