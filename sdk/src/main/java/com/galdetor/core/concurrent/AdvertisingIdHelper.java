/*
 * Keeps one process-wide helper that caches an advertising id, a limit-ad-tracking flag, an app
 * key and a locally generated id. getAdId first loads the stored values from AdPreferences. It
 * then starts a SafeTask that binds to the Google Play services advertising id service, reads both
 * values through raw Binder transactions, and writes them back to AdPreferences. getGeneratedId
 * returns a stored id, or creates one and stores it if none exists yet.
 */
package com.galdetor.core.concurrent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdetor.core.storage.AdPreferences;
import com.galdetor.core.util.Logger;
import com.galdetor.core.util.StringEncoder;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdHelper {

    private String generatedId = null;
    private static volatile AdvertisingIdHelper instance;
    private String adId = null;
    private boolean limitAdTracking = false;
    private String appKey = null;

    /**
     * A key is valid only if it is non-null, non-empty and has no space character, so "ab c" and
     * "" both fail.
     */
    public static boolean isValidAppKey(String appKey) {
        return appKey != null && !appKey.isEmpty() && !appKey.contains(" ");
    }

    private static AdInfo fetchAdInfo(Context context)
            throws PackageManager.NameNotFoundException, RemoteException, IOException, InterruptedException {
        // takeBinder below blocks until onServiceConnected delivers the binder, and Android
        // delivers that callback on the main thread. Waiting on the main thread would therefore
        // never finish.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        PackageManager pm = context.getPackageManager();
        // getPackageInfo throws NameNotFoundException when this package is not installed, so the
        // method fails before any bind is attempted.
        pm.getPackageInfo("com.android.vending", 0);
        AdServiceConnection connection = null;
        try {
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            connection = new AdServiceConnection();
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                // This blocks until the connection callback has queued the binder. If the waiting
                // thread is interrupted, InterruptedException propagates and the finally block
                // still unbinds.
                AdIdServiceProxy proxy = new AdIdServiceProxy(connection.takeBinder());
                AdInfo adInfo = new AdInfo();
                adInfo.adId = proxy.getAdId();
                adInfo.limitAdTracking = proxy.queryLimitAdTracking(true);
                return adInfo;
            }
            throw new IOException("Google Play connection failed");
        } finally {
            // This runs whenever a connection object was created, both after a successful read and
            // after a failed bind.
            if (connection != null) {
                context.unbindService(connection);
            }
        }
    }

    private static final class AdServiceConnection implements ServiceConnection {

        /**
         * The queue has capacity one and hands the binder from the callback thread to the single
         * thread waiting in takeBinder.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);
        private boolean connected = false;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            try {
                // If the wait is interrupted, the binder is dropped, and takeBinder keeps waiting
                // for a binder that will not arrive.
                this.queue.put(binder);
            } catch (InterruptedException interruptedException) {
                // ignored
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

        /**
         * Each connection serves one caller, so a second call throws IllegalStateException instead
         * of waiting again on an empty queue.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.connected) {
                throw new IllegalStateException();
            }
            this.connected = true;
            return this.queue.take();
        }
    }


    private static final class AdIdServiceProxy implements IInterface {
        private IBinder remote;

        public AdIdServiceProxy(IBinder remote) {
            this.remote = remote;
        }

        /**
         * The request is the interface token alone, sent as the first transaction code.
         * readException rethrows a failure reported by the remote side, and the reply string is
         * the id.
         */
        public String getAdId() throws RemoteException {
            Parcel data = Parcel.obtain();
            if (data == null) return null;
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                String id = null;
                if (reply != null) {
                    reply.readException();
                    id = reply.readString();
                }
                return id;
            } finally {
                if (reply != null) {
                    reply.recycle();
                }
                if (data != null) {
                    data.recycle();
                }
            }
        }

        /**
         * The request is the interface token plus the default written as an int, sent as the
         * second transaction code. For example, true is written as 1. Any non-zero int in the
         * reply yields true.
         */
        public boolean queryLimitAdTracking(boolean defaultValue) throws RemoteException {
            boolean limitAdTracking = false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(defaultValue ? 1 : 0);
                this.remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                if (reply != null) {
                    reply.readException();
                    if (reply.readInt() != 0) {
                        limitAdTracking = true;
                    }
                }
                return limitAdTracking;
            } finally {
                if (reply != null) {
                    reply.recycle();
                }
                if (data != null) {
                    data.recycle();
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }
    }


    /**
     * Uses double-checked locking on the volatile field, so concurrent first calls create only one
     * helper.
     */
    public static AdvertisingIdHelper getInstance() {
        if (instance == null) {
            synchronized (AdvertisingIdHelper.class) {
                if (instance == null) {
                    instance = new AdvertisingIdHelper();
                }
            }
       }
       return instance;
    }

    /**
     * Any Throwable from the lookup is logged, and the cached values stay as they were loaded from
     * storage.
     */
    private void refreshAdInfo(Context context) {
        AdInfo adInfo;
        try {
            adInfo = fetchAdInfo(context);
        } catch (Throwable e) {
            Logger.logException(e);
            adInfo = null;
        }
        if(adInfo != null) {
            this.adId = adInfo.adId;
            this.limitAdTracking = adInfo.limitAdTracking;
        }
    }

    public String getAppKey() {
        return this.appKey;
    }

    /**
     * On the first call, the cached values come from storage and a refresh task starts. If a
     * stored id exists, it is returned at once while the task refreshes it in the background. If
     * no id is stored and the caller is off the main thread, the caller waits up to 3000 ms for
     * the task. On the main thread it never waits, so the first call may return null.
     */
    public String getAdId(final Context context) {
        if (adId == null) {
            synchronized (this) {
                if (adId == null) {
                    adId = AdPreferences.getAdId(context);
                    limitAdTracking = AdPreferences.isLimitAdTracking(context);
                    SafeTask task = new SafeTask() {
                        @Override
                        public void runSafely() {
                            long entered = System.currentTimeMillis();
                            refreshAdInfo(context);
                            Logger.logInfo("SphereIdentifier", "updateADID, elapse time: " + (System.currentTimeMillis() - entered));
                            // An empty string records that a lookup finished without an id.
                            // Because adId is then non-null, later calls skip the reload and do
                            // not start another task.
                            if(adId == null){
                                adId = "";
                            }
                            AdPreferences.setAdId(context, adId);
                            AdPreferences.setLimitAdTracking(context, limitAdTracking);
                        }
                    };
                    if(adId == null && Looper.myLooper() != Looper.getMainLooper()) {
                        ThreadPool.executeWithTimeout(task, 3000L);
                    } else {
                        ThreadPool.execute(task);
                    }
                }
            }
        }
        return adId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The generated id is created once and persisted through AdPreferences, so it stays the same
     * across launches for as long as that stored value remains.
     */
    public String getGeneratedId(Context context) {
        if (generatedId == null) {
            synchronized (this) {
                if (generatedId == null) {
                    generatedId = AdPreferences.getUid(context);
                    if (generatedId == null) {
                        generatedId = StringEncoder.generateId();
                        AdPreferences.setUid(context, generatedId);
                    }
                }
            }
        }
        return generatedId;
    }

    /**
     * Returns true until a stored or fetched flag says that tracking is limited, because the flag
     * starts as false.
     */
    public boolean isAdTrackingEnabled() {
        return !limitAdTracking;
    }

    private static final class AdInfo {
        private String adId;
        private boolean limitAdTracking;
    }

}
