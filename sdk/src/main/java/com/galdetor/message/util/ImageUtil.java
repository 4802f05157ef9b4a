package com.galdetor.message.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galdetor.core.util.Logger;

public class ImageUtil {

    /**
     * Decodes the file at path str, downsampled toward minimum side i. Returns null if the bounds
     * pass cannot read the file or all three attempts run out of memory.
     */
    public static Bitmap decodeSampledBitmap(String str, int i) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, options);
        int i2 = 0;
        // -1 dimensions after the bounds-only pass mean the file could not be decoded.
        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }
        options.inSampleSize = roundSampleSize(options, i, -1);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Up to three attempts, doubling the sample size after each out-of-memory failure
        while (i2 < 3) {
            try {
                return BitmapFactory.decodeFile(str, options);
            } catch (OutOfMemoryError e) {
                Logger.logException(e);
                options.inSampleSize *= 2;
                Logger.logWarnLevelError("ImageUtil", "retry to decode, change sample size: " + options.inSampleSize);
                i2++;
            }
        }
        return null;
    }

    // Rounds up to a power of two up to 8, otherwise to a multiple of 8
    private static int roundSampleSize(BitmapFactory.Options options, int i, int i2) {
        int i3 = 1;
        if (i < 0 && i2 < 0) {
            return 1;
        }
        int calculateSampleSize = calculateSampleSize(options, i, i2);
        if (calculateSampleSize <= 8) {
            while (i3 < calculateSampleSize) {
                i3 <<= 1;
            }
        } else {
            i3 = ((calculateSampleSize + 7) / 8) * 8;
        }
        return i3;
    }

    private static int calculateSampleSize(BitmapFactory.Options options, int i, int i2) {
        double d = options.outWidth;
        double d2 = options.outHeight;
        // i2 is a pixel-count limit; when negative it imposes no constraint (1).
        int ceil = i2 < 0 ? 1 : (int) Math.ceil(Math.sqrt((d * d2) / i2));
        // With a negative i the side ratio is taken as 128. A zero i would divide by zero.
        int i3 = i < 0 ? 128 : (int) Math.min(Math.floor(d / i), Math.floor(d2 / i));
        if (i3 < ceil) {
            return ceil;
        }
        if (i2 < 0 && i < 0) {
            return 1;
        }
        return i < 0 ? ceil : i3;
    }
}
