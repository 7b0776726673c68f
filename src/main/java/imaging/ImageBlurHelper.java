/*
 * Blurs a bitmap cheaply by working on a copy shrunk by 8 in each direction. It averages every
 * pixel with its 5×5 neighbourhood, channel by channel including alpha, then scales the result
 * back to the source size. The source bitmap is left as it was.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs the pictures of mystery puzzles: the bitmap is shrunk eightfold, box-blurred and scaled
 * back to its size.
 */
public class ImageBlurHelper {

    private static final int SHRINK = 8;
    private static final int RADIUS = 2;

    public static Bitmap blur(Context context, Bitmap source) {
        // A side is never smaller than 1, so a 100×50 source becomes 12×6 and a 5×3 source becomes
        // 1×1.
        int w = Math.max(1, source.getWidth() / SHRINK);
        int h = Math.max(1, source.getHeight() / SHRINK);
        // A mutable ARGB_8888 copy is taken because setPixels below writes into it.
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        small.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        // Neighbours beyond the edge are clamped to the nearest edge pixel, so n
                        // always reaches 25 and edge pixels lean toward their border colour.
                        int px = Math.min(w - 1, Math.max(0, x + dx));
                        int py = Math.min(h - 1, Math.max(0, y + dy));
                        int c = in[py * w + px];
                        // The unsigned shift keeps alpha in 0..255; a signed shift would make
                        // opaque pixels negative.
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        small.setPixels(out, 0, w, 0, 0, w, h);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }
}
