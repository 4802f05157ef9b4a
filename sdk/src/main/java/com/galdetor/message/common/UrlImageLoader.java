/*
 * Loads images by URL into Bitmaps through a file cache in the app's cache directory, with one
 * file per URL named from the URL's hash code. loadImage runs fetchBitmap on the thread pool and
 * keeps one pending Future per URL, so a duplicate request is refused until the first one ends.
 * cancelAll cancels these Futures and clears the map, and a task that was already running then
 * reports failure to its callback. fetchBitmap reuses a cached file or downloads it, decodes it,
 * and deletes any file it could not decode. downloadBitmap is a separate static path that reads
 * over HTTPS straight into memory without the cache.
 */
package com.galdetor.message.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galdetor.core.callback.ResultCallback;
import com.galdetor.core.concurrent.SafeTask;
import com.galdetor.core.concurrent.ThreadPool;
import com.galdetor.core.http.HttpExecutor;
import com.galdetor.core.http.HttpRequest;
import com.galdetor.core.http.HttpResponse;
import com.galdetor.core.util.DeviceInfo;
import com.galdetor.core.util.IOUtil;
import com.galdetor.core.util.Logger;
import com.galdetor.core.util.NetworkUtil;
import com.galdetor.core.util.PerformanceProfiler;
import com.galdetor.message.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

public class UrlImageLoader {
    private Context context;
    /**
     * Maps each URL to the Future of its in-flight load; every access is synchronized on this map.
     */
    private HashMap<String, Future> pendingRequests;

    /**
     * Resolved lazily by getCacheDir and then kept.
     */
    private File cacheDir;

    public UrlImageLoader(Context context) {
        this.context = context;
        cacheDir = null;
        this.pendingRequests = new HashMap<>();
    }

    private Bitmap decodeBitmap(String filePath) {
        Bitmap bitmap = null;
        if (filePath != null) {
            // Decoded with the device's shortest screen side as the size bound passed to
            // ImageUtil.
            bitmap = ImageUtil.decodeSampledBitmap(filePath, DeviceInfo.getShortestSide(context));
            if (bitmap == null) {
                Logger.logWarnLevelError("UrlImageLoader", "decoded bitmap: null");
            }
        }
        return bitmap;
    }

    private boolean downloadToFile(Context context, String urlString, File cacheFile) throws IOException {
        // When offline, returns false without creating a request; fetchBitmap then finds no file
        // and returns null.
        if (!NetworkUtil.isNetworkConnected(context)) {
            Logger.logWarnLevelError("UrlImageLoader", "Network is not available");
            return false;
        }

        HttpRequest request = HttpRequest.download(urlString, cacheFile);
        if (request != null) {
            request.logRequest();
        }

        HttpResponse response = HttpExecutor.execute(request);
        String errorMessage = null;
        if (response != null) {
            response.log();

            // A successful response still fails if the target file is absent. A non-successful
            // response leaves errorMessage null, so only response.log() records it.
            if (response.isSuccessful()) {
                if (cacheFile.exists()) {
                    if (Logger.isDebugEnabled()) {
                        Logger.logDebug("UrlImageLoader", "download image size:" + cacheFile.length());
                    }
                    return true;
                } else {
                    errorMessage = "download image not exist";
                }
            }
        } else {
            errorMessage = "HTTP response is null";
        }

        if (errorMessage != null) {
            Logger.logWarnLevelError("UrlImageLoader", errorMessage);
        }
        return false;
    }

    private File getCacheFile(String urlString) {
        try {
            if (urlString == null || urlString.isEmpty()) {
                return null;
            }

            return new File(getCacheDir(), buildFileName(urlString));
        } catch (Throwable e) {
            Logger.logException(e);
        }

        return null;
    }

    private String buildFileName(String url) {
        // The name is "img" followed by the URL's hashCode, which may be negative.
        return "img" + url.hashCode();
    }

    /**
     * Bypasses the cache and pending-request tracking. A URL that does not open an
     * HttpsURLConnection fails the cast, which is caught, and null is returned.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpsURLConnection connection = null;

        InputStream inputStream = null;
        try {
            URL imageUrl = new URL(url);
            connection = (HttpsURLConnection) imageUrl.openConnection();
            inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Throwable e) {
            Logger.logException(e);
        } finally {
            IOUtil.closeQuietly(inputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    public interface ImageCallback extends ResultCallback<Bitmap> {
        void onFailure();
    }

    /**
     * Cancels with interruption and clears the map. A task already running then finds its entry
     * gone and calls onFailure.
     */
    public void cancelAll() {
        try {
            synchronized (pendingRequests) {
                if (pendingRequests.isEmpty()) {
                    return;
                }

                for (Future future : pendingRequests.values()) {
                    if (future != null && !future.isCancelled()) {
                        future.cancel(true);
                    }
                }

                pendingRequests.clear();
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public void clearCache() {
        try {
            File cacheDir = getCacheDir();
            // listFiles returns null for a missing or unreadable directory. A null cache directory
            // throws here, and the catch logs it.
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public boolean deleteCachedImage(String urlString) {
        try {
            File cacheFile = getCacheFile(urlString);
            if (cacheFile != null && cacheFile.exists()) {
                return cacheFile.delete();
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }

        return false;
    }

    public boolean loadImage(final String url, final ImageCallback callback) {
        if (url == null || url.isEmpty()) {
            Logger.logWarnLevelError("UrlImageLoader", "invalid parameter");
            return false;
        }

        synchronized (pendingRequests) {
            // Allows one load per URL at a time. A second call returns false, and its callback is
            // never invoked.
            if (pendingRequests.containsKey(url)) {
                Logger.logWarnLevelError("UrlImageLoader", "request fail. downloading:" + url);

                return false;
            }

            // The task's own future: it removes only its own entry, never a newer request's.
            final Future<?>[] own = new Future<?>[1];
            // The put below happens before this lock is released. The task's synchronized checks
            // therefore always see own[0] and the map entry already set.
            Future<?> future = ThreadPool.submit(new SafeTask() {
                @Override
                public void runSafely() {
                    Bitmap bitmap = fetchBitmap(url);

                    Future future = null;
                    synchronized (pendingRequests) {
                        // This removal decides delivery. A Future removed here and not cancelled
                        // gets onResult, with a null bitmap when loading failed. If cancelAll
                        // already cleared the entry, the bitmap is recycled and onFailure is
                        // called.
                        if (pendingRequests.get(url) == own[0]) {
                            future = pendingRequests.remove(url);
                        }
                    }

                    if (callback != null) {
                        if (future != null && !future.isCancelled()) {
                            callback.onResult(bitmap);
                        } else {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            callback.onFailure();
                        }
                    }
                }

                @Override
                public void runFinally() {
                    synchronized (pendingRequests) {
                        if (pendingRequests.get(url) == own[0]) {
                            pendingRequests.remove(url);
                        }
                    }
                }
            });

            own[0] = future;
            pendingRequests.put(url, future);
            return true;
        }
    }

    public File getCacheDir() {
        if (cacheDir == null) {
            // Prefers external cache storage and falls back to internal. If both are null,
            // cacheDir stays null and is resolved again on the next call.
            File baseDir = context.getExternalCacheDir();
            if (baseDir == null) {
                Logger.logWarnLevelError("UrlImageLoader", "External Cache Dir file is null");
                baseDir = context.getCacheDir();
            }

            if (baseDir != null) {
                File cacheDir = new File(baseDir, "sphere_cache_image");
                // A failed mkdir is only logged; the directory is still kept, and later file
                // writes to it fail.
                if (!cacheDir.exists() && !cacheDir.mkdir()) {
                    Logger.logWarnLevelError("UrlImageLoader", "cacheDir.mkdir failed");
                }
                this.cacheDir = cacheDir;
            }
        }
        return cacheDir;
    }

    public boolean hasPendingRequests() {
        synchronized (pendingRequests) {
            return !pendingRequests.isEmpty();
        }
    }

    public Bitmap fetchBitmap(String urlString) {
        Bitmap bitmap = null;
        PerformanceProfiler profiler = new PerformanceProfiler().start();

        File cacheFile = null;
        try {
            cacheFile = getCacheFile(urlString);
            if (cacheFile != null) {
                String lastMsg;
                if (cacheFile.exists()) {
                    lastMsg = "image cached";
                    // A cache hit refreshes the file's modified time and skips the network.
                    cacheFile.setLastModified(System.currentTimeMillis());
                } else {
                    lastMsg = "image downloaded";
                    // The return value is ignored; success is judged by whether the file exists
                    // afterwards.
                    downloadToFile(context, urlString, cacheFile);
                }

                profiler.lap(lastMsg);

                if (cacheFile.exists()) {
                    bitmap = decodeBitmap(cacheFile.getAbsolutePath());
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            } else {
                Logger.logWarnLevelError("UrlImageLoader", "cache file: null");
                return null;
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }

        // Reached only on failure: no file after the download, a decode that returned null, or a
        // thrown exception. bitmap is still null here, so null is returned.
        profiler.stop("image decoded");

        // The cached file could not be decoded, so it is discarded
        try {
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }

        return bitmap;
    }
}
