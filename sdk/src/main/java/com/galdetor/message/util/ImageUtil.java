package com.galdetor.message.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galdetor.core.util.Logger;

public class ImageUtil {

    /**
     * Decodes the file at path, downsampled toward minSideLength. Returns null if the bounds pass
     * cannot read the file or all three attempts run out of memory.
     */
    public static Bitmap decodeSampledBitmap(String path, int minSideLength) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int attempt = 0;
        // -1 dimensions after the bounds-only pass mean the file could not be decoded.
        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }
        options.inSampleSize = roundSampleSize(options, minSideLength, -1);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Up to three attempts, doubling the sample size after each out-of-memory failure
        while (attempt < 3) {
            try {
                return BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                Logger.logException(e);
                options.inSampleSize *= 2;
                Logger.logWarnLevelError("ImageUtil", "retry to decode, change sample size: " + options.inSampleSize);
                attempt++;
            }
        }
        return null;
    }

    // Rounds up to a power of two up to 8, otherwise to a multiple of 8
    private static int roundSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int roundedSize = 1;
        if (minSideLength < 0 && maxNumOfPixels < 0) {
            return 1;
        }
        int initialSize = calculateSampleSize(options, minSideLength, maxNumOfPixels);
        if (initialSize <= 8) {
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = ((initialSize + 7) / 8) * 8;
        }
        return roundedSize;
    }

    private static int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double width = options.outWidth;
        double height = options.outHeight;
        // When maxNumOfPixels is negative it imposes no constraint (1).
        int lowerBound = maxNumOfPixels < 0 ? 1 : (int) Math.ceil(Math.sqrt((width * height) / maxNumOfPixels));
        // With a negative minSideLength the side ratio is taken as 128. A zero one would divide
        // by zero.
        int upperBound = minSideLength < 0 ? 128 : (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if (maxNumOfPixels < 0 && minSideLength < 0) {
            return 1;
        }
        return minSideLength < 0 ? lowerBound : upperBound;
    }
}
