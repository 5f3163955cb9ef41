/*
 * Posts local notifications for a Unity Android app. `_presentNotification` gets a notification
 * channel and takes an id from a shared atomic counter. It builds a tap intent that reopens the
 * app's launcher activity, with the string fields of a JSON payload as extras. It then picks a
 * small icon through a fallback chain and posts the notification through `showNotification`. Every
 * call uses `UnityPlayer.currentActivity` as its context, so a Unity activity must be current.
 * Each id serves as both the notification id and the `PendingIntent` request code.
 */
package com.jalvifen.scale.pushnotifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalvifen.scale.ScaleSDK;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ScaleSDK_PushNotifications {
    /**
     * Manifest meta-data key whose integer value is read as a drawable resource id in the icon
     * fallback chain.
     */
    public static final String METADATA_DEFAULT_ICON = "com.google.firebase.messaging.default_notification_icon";
    /**
     * Used on every call; creating a channel that already exists keeps the importance the user has
     * set for it.
     */
    public static final String DEFAULT_SCALE_CHANNEL_ID = "jalvifen_scale_default_notification_channel";
    public static final String DEFAULT_SCALE_CHANNEL_NAME = "General";

    public static boolean _areNotificationsEnabled()
    {
        // Reports only the app-wide switch; settings on individual channels are not checked here.
        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    /**
     * The elapsed milliseconds are cast to int, so the seed can be truncated or negative.
     * `incrementAndGet` wraps on overflow. Ids only need to differ between notifications that are
     * live together.
     */
    private static final AtomicInteger requestCodeProvider = new AtomicInteger((int) SystemClock.elapsedRealtime()); // Seed with a somewhat unique number

    public static void _presentNotification(String title, String message, String data){
        // Null when channels are unavailable (API below 26 or a target below 26), and it is passed
        // on as the channel id.
        String channelId = getOrCreateChannel(UnityPlayer.currentActivity);
        int notificationId = requestCodeProvider.incrementAndGet(); // Use unique IDs to allow multiple notifications at the same time
        // May be null when the package has no launcher activity; the notification is still built
        // and posted.
        PendingIntent contentIntent = createContentIntent(UnityPlayer.currentActivity, notificationId, data);
        Notification notification =
                new NotificationCompat.Builder(UnityPlayer.currentActivity, channelId)
                    .setSmallIcon(getApplicationIcon(UnityPlayer.currentActivity))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(contentIntent)
                    .build();
        showNotification(notificationId, notification);
    }

    /**
     * Copies only top-level String values. For example, {"a":"x","b":2} yields just a="x";
     * numbers, booleans and nested objects are dropped. If parsing fails, the error is printed and
     * only the two fixed keys remain.
     */
    private static Bundle buildExtrasBundle(String data, int notificationId) {
        Bundle extras = new Bundle();

        try {
            JSONObject jsonData = new JSONObject(data);
            Iterator<String> keys = jsonData.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if(jsonData.get(key) instanceof String) {
                    String value = (String) jsonData.get(key);
                    extras.putString(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



        // These are written after the payload, so payload keys with the same names are
        // overwritten.
        extras.putString("from", "nsp_campaign");
        extras.putString("google.message_id", String.valueOf(notificationId));
        return extras;
    }

    @Nullable
    private static PendingIntent createContentIntent(Context context, int notificationId, String data) {
        // The intent comes from the package manager and is specific to this package.
        Intent targetIntent = createTargetIntent(context);

        if(null == targetIntent) {
            ScaleSDK.logNativeError(
                    "Unable to get a proper launch intent for notifications. Did you miss to set a launcher activity in AndroidManifest.xml?",
                    null);
            return null;
        }

        // If the launcher activity is already in the task, the activities above it are cleared and
        // it receives this intent.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetIntent.putExtras(buildExtrasBundle(data, notificationId));
        // FLAG_ONE_SHOT lets this intent fire only once. The per-notification request code stops a
        // later notification from reusing an earlier intent. FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(context, notificationId, targetIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Nullable
    private static Intent createTargetIntent(Context context) {
        // Null when the package declares no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static int getApplicationIcon(Context context) {
        // The empty name skips the custom-icon checks, so the chain starts at the manifest
        // meta-data icon.
        return getApplicationIcon(context, "");
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Nullable
    private static String getOrCreateChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        // `packageManager` and `resources` are only used to read the target SDK; `resources`
        // itself is not read here.
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        int targetSdkVersion;
        try {
            targetSdkVersion = packageManager.getApplicationInfo(packageName, 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info is treated like an old target: no channel is created.
            return null;
        }

        // Notification channels are only possible if targeting 26 or higher
        if (targetSdkVersion < Build.VERSION_CODES.O) {
            return null;
        }

        // `getSystemService(Class)` needs API 23, which the API 26 guard above already ensures.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String channelId = DEFAULT_SCALE_CHANNEL_ID;
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, DEFAULT_SCALE_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        return channelId;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static boolean isValidIcon(Resources resources, int res) {
        // On Android O, adaptive icons are not accepted as small notification icons
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            try {
                Drawable drawable = resources.getDrawable(res, null);
                if (drawable instanceof AdaptiveIconDrawable) {
                    return false;
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                // A resource id that cannot be loaded is rejected, so the caller moves to its next
                // candidate.
                return false;
            }
        }

        return true;
    }

    /**
     * Any exception from posting is logged through ScaleSDK and swallowed, so the Unity caller
     * never receives it.
     */
    public static void showNotification(int id, Notification notification) {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UnityPlayer.currentActivity);
            notificationManager.notify(id, notification);
        } catch(Exception exception) {
            ScaleSDK.logNativeError("Notification failed to show", exception);
            exception.printStackTrace();
        }
    }

    /**
     * Tries candidates in order: named drawable, named mipmap, meta-data icon, app icon, then the
     * system default. Each candidate must be nonzero and pass `isValidIcon`. For example, on API
     * 26 an adaptive app icon with no meta-data icon ends at `sym_def_app_icon`.
     */
    private static int getApplicationIcon(Context context, String notificationIcon){
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // First check if a custom icon was set
        if (!TextUtils.isEmpty(notificationIcon)){
            //check if it is icon
            int icon = context.getResources().getIdentifier(notificationIcon, "drawable", packageName);
            // `getIdentifier` returns 0 when no resource of that name and type exists.
            if (icon != 0 && isValidIcon(resources, icon))
                return icon;

            //if not icon then maybe it an image.
            icon = resources.getIdentifier(notificationIcon, "mipmap", packageName);
            if (icon != 0 && isValidIcon(resources, icon))
                return icon;
        }

        // Check if a default icon was set
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The meta-data bundle is null when the manifest declares no meta-data.
            if (appInfo != null) {
                Bundle metadata = appInfo.metaData;
                if (metadata != null) {
                    int icon = metadata.getInt(METADATA_DEFAULT_ICON, 0);
                    if (icon != 0 && isValidIcon(resources, icon))
                        return icon;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Use the application icon
        try {
            // Flags 0 are enough here, since only the icon field is read.
            int appIcon = packageManager.getApplicationInfo(packageName, 0).icon;
            if (appIcon != 0 && isValidIcon(resources, appIcon))
                return appIcon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Default to Android icon
        return android.R.drawable.sym_def_app_icon;
    }
}
