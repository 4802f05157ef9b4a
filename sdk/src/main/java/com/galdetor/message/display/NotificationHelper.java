/*
 * Builds and posts an Android system notification from a PushNotification, using a string map for
 * custom icon, color, target activity and intent extras. On API 26 and up the notification goes
 * through a channel from ensureChannel; earlier versions set a priority instead. The tap intent
 * gets the remaining map entries and the current app foreground state, and is wrapped in a
 * PendingIntent with a random request code. With an image URL the bitmap is downloaded on the
 * ThreadPool and the notification is posted from that thread; without one it is posted at once
 * with BigTextStyle.
 */
package com.galdetor.message.display;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.galdetor.analytics.events.AppStateTracker;
import com.galdetor.core.concurrent.SafeTask;
import com.galdetor.core.concurrent.ThreadPool;
import com.galdetor.core.util.Logger;
import com.galdetor.message.common.UrlImageLoader;
import com.galdetor.message.model.MessageEvent;
import com.galdetor.message.model.PushNotification;
import com.galdetor.message.push.MessageAnalytics;

import java.util.Map;

public class NotificationHelper {
    /**
     * Returns the channel id to build with. A null id becomes "spr_default_channel", and a channel
     * with that id is created at default importance when the manager has none. If creation throws,
     * the error is logged only when error logging is on, and the id is still returned. Below API
     * 26 the id passes through unchanged, but the only caller reaches it on 26 and up.
     */
    private static String ensureChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId == null) {
                channelId = "spr_default_channel";
            }
            try {
                NotificationManager notificationManager = getNotificationManager(context);
                if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                    // Because the channel is created only once, later changes to its name or
                    // importance never reach an existing channel.
                    notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Default", NotificationManager.IMPORTANCE_DEFAULT));
                }
            } catch (Exception e) {
                if (Logger.isErrorEnabled()) {
                    Logger.logErrorLevel("SphereNotification", "Create Channel Error");
                    Logger.setLevel(3);
                    Logger.logException(e);
                    Logger.setLevel(1);
                }
            }
        }
        return channelId;
    }

    /**
     * Returns false only when the OS is below Jelly Bean or the notification or its message is
     * null. Past that guard it returns true even if a later step throws, because the outer catch
     * only logs. The map is changed in place: customIcon and customColor are removed, and all
     * other entries become extras of the tap intent.
     */
    public static boolean showNotification(Context context, final PushNotification notification, Map<String, String> map) {
        Intent intent;
        PackageManager packageManager;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || notification == null || notification.message == null) {
                return false;
            }
            if (Logger.isErrorEnabled()) {
                Logger.logVerboseLevel("SphereNotification", "Build Start");
            }
            final Notification.Builder builder;
            // On API 26 and up the channel controls importance, so the builder is created with a
            // channel id. Earlier versions pass notification.importance as the priority instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SphereNotification", "Channel Setting Start");
                }
                builder = new Notification.Builder(context, ensureChannel(context, notification.channelId));
                builder.setWhen(System.currentTimeMillis()).setShowWhen(true);
            } else {
                builder = new Notification.Builder(context);
                builder.setPriority(notification.importance);
            }
            builder.setContentTitle(notification.title).setSmallIcon(context.getApplicationInfo().icon).setContentText(notification.message).setAutoCancel(true);
            // customIcon is parsed as a drawable resource id and customColor as an ARGB int. A
            // non-numeric value throws into the outer catch, and then nothing is posted.
            if (map.get("customIcon") != "" || map.get("customColor") != "") {
                if (!("".equals(map.get("customIcon")) || map.get("customIcon") == null)) {
                    builder.setSmallIcon(Integer.parseInt(map.get("customIcon")));
                }
                // The custom color is applied only on API 26 and up.
                if (!("".equals(map.get("customColor")) || map.get("customColor") == null)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setColor(Integer.parseInt(map.get("customColor")));
                    }
                }
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SphereNotification", "Custom Set");
                }
            }
            if (Logger.isErrorEnabled()) {
                Logger.logVerboseLevel("SphereNotification", "Builder built");
            }
            // The tap target is chosen in this order: an ACTION_VIEW intent for linkUrl, else the
            // activity named by notifyClass, else the app's launch intent. A link that no activity
            // resolves is only logged, and the intent is still used.
            if (notification.linkUrl != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.linkUrl));
                if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
                    Logger.logErrorLevel("SphereNotification", "Invalid app link url: " + notification.linkUrl);
                }
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SphereNotification", "link Set");
                }
            } else {
                intent = null;
            }
            if (intent == null) {
                if ("".equals(map.get("notifyClass")) || map.get("notifyClass") == null) {
                    Logger.logVerboseLevel("SphereNotification", "launcher : default");
                    packageManager = context.getPackageManager();
                    intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                } else {
                    try {
                        // If notifyClass names a class that cannot be loaded, the launch intent is
                        // used instead.
                        intent = new Intent(context, Class.forName(map.get("notifyClass")));
                    } catch (ClassNotFoundException e) {
                        Logger.logErrorLevel("SphereNotification", "Not found Class");
                        Logger.setLevel(3);
                        Logger.logException(e);
                        Logger.setLevel(1);
                        packageManager = context.getPackageManager();
                        intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    }
                }
            }
            // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP brings an
            // existing instance forward by clearing the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Logger.isErrorEnabled()) {
                Logger.logVerboseLevel("SphereNotification", "intent Check :" + intent);
            }
            // The styling keys are removed before copying so they do not become extras. This also
            // removes them from the caller's map.
            map.remove("customIcon");
            map.remove("customColor");
            for (String key : map.keySet()) {
                intent.putExtra(key, map.get(key));
            }
            // getExtras() is non-null here only when at least one extra exists.
            if (Logger.isErrorEnabled() && intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Logger.logVerboseLevel("SphereNotification", "intent key : " + key + ",  value:" + intent.getExtras().get(key));
                }
            }
            boolean isInForeground = AppStateTracker.getInstance().isInForeground();
            // The app's foreground state at post time is written onto the intent through
            // MessageAnalytics, after the map extras.
            MessageAnalytics.putAppState(intent, MessageEvent.toAppStateName(isInForeground));
            if (Logger.isErrorEnabled()) {
                Logger.logVerboseLevel("SphereNotification", "AppState Check:" + isInForeground);
            }
            try {
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SphereNotification", "pendingIntent Start");
                    Logger.logVerboseLevel("SphereNotification", "app Build VERSION:" + Build.VERSION.SDK_INT);
                }
                PendingIntent pendingIntent = null;
                // The mutability flag is required only on API 31 and up. A request code of its own
                // gives each notification its own PendingIntent and extras.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    Logger.logVerboseLevel("SphereNotification", "FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT");
                    pendingIntent = PendingIntent.getActivity(context, randomNotificationId(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, randomNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SphereNotification", "pendingIntent created:" + pendingIntent);
                }
                builder.setContentIntent(pendingIntent);
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SphereNotification", "builder set Intent");
                }
            } catch (Exception e) {
                Logger.setLevel(3);
                Logger.logException(e);
                Logger.setLevel(1);
            }
            // With an image, posting waits for the download, and this method returns before the
            // notification appears; the shared builder is finished on the pool thread. If the
            // download returns null or throws, the notification is still posted without the
            // picture.
            if (notification.imageUrl != null) {
                // The image is downloaded in the background before the notification is posted.
                ThreadPool.submit(new SafeTask() {
                    @Override
                    public void runSafely() {
                        try {
                            Bitmap bitmap = UrlImageLoader.downloadBitmap(notification.imageUrl);
                            if (bitmap != null) {
                                builder.setLargeIcon(bitmap);
                                // Passing null to bigLargeIcon hides the large icon in the
                                // expanded view, so only the big picture shows.
                                builder.setStyle(new Notification.BigPictureStyle().bigLargeIcon((Bitmap) null).bigPicture(bitmap));
                            } else if (Logger.isErrorEnabled()) {
                                Logger.logErrorLevel("SphereNotification", "Invalid image url: " + notification.imageUrl);
                            }
                        } catch (Exception e) {
                            Logger.setLevel(3);
                            Logger.logException(e);
                            Logger.setLevel(1);
                        }
                        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
                        if (notificationManager != null) {
                            if (Logger.isErrorEnabled()) {
                                Logger.logVerboseLevel("SphereNotification", "notificationManager is not null.(image Notification)");
                            }
                            // Each post gets a fresh random id, so a new notification stacks
                            // beside earlier ones instead of replacing them.
                            notificationManager.notify(NotificationHelper.randomNotificationId(), builder.build());
                        }
                    }
                });
            } else {
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SphereNotification", "style set start");
                }
                // Text-only notifications expand to the full message with BigTextStyle and are
                // posted right away on the calling thread.
                builder.setStyle(new Notification.BigTextStyle().bigText(notification.message));
                NotificationManager notificationManager = getNotificationManager(context);
                if (notificationManager != null) {
                    if (Logger.isErrorEnabled()) {
                        Logger.logVerboseLevel("SphereNotification", "notificationManager is not null.(text Notification)");
                    }
                    notificationManager.notify(randomNotificationId(), builder.build());
                }
                if (Logger.isErrorEnabled()) {
                    Logger.logVerboseLevel("SphereNotification", "builder set end");
                }
            }
        } catch (Exception e) {
            if (Logger.isErrorEnabled()) {
                Logger.setLevel(3);
                Logger.logException(e);
                Logger.setLevel(1);
            }
        }
        if (Logger.isErrorEnabled()) {
            Logger.logVerboseLevel("SphereNotification", "builder complete");
        }
        return true;
    }

    /**
     * Ids fall anywhere in the positive int range, so two notifications rarely share one.
     */
    private static int randomNotificationId() {
        // Math.random() is below 1, so the product truncates to a value from 0 up to
        // Integer.MAX_VALUE - 1.
        return (int) (Math.random() * Integer.MAX_VALUE);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
