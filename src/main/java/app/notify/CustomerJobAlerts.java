/*
 * Static helpers around job alert notifications. They cancel one or all customer job alerts, or a
 * provider offer, each together with its pending expiry alarm. They also create the alert channel
 * with a custom sound and vibration, record seen offer keys in SharedPreferences, post a
 * rate-limited test alert, check whether posting is allowed and open notification settings. Two
 * static fields are shared across calls: lock serializes updates to the seen-offer set, and
 * lastShownAt holds the test alert's cooldown state. Each cancel helper does nothing unless the
 * running package name equals its fixed value.
 */
package app.notify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.sytatec.booking.CustomerJobExpiryReceiver;
import com.sytatec.booking.MainActivity;
import com.sytatec.booking.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class CustomerJobAlerts {
    /**
     * Serializes the read-modify-write in markOfferSeen within this process, so two concurrent
     * calls cannot overwrite each other's added key.
     */
    public static final Object lock = new Object();
    /**
     * elapsedRealtime of the last test alert actually posted; null until the first one.
     */
    public static Long lastShownAt;
    /**
     * Follows the platform pattern format: an initial delay, then alternating on and off durations
     * in ms. Here that is 0 delay, 650 on, 180 off, 650 on, 180 off, 900 on, about 2.5 s in all.
     */
    public static final long[] vibrationPattern = {0L, 650L, 180L, 650L, 180L, 900L};

    public static void cancelCustomerJobAlert(Context context, int id) {
        String str;
        // Ids of zero or below are treated as no notification and ignored.
        if (!Intrinsics.areEqual(context.getPackageName(), "com.sytatec.booking") || id <= 0) {
            return;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            str = "kt_slide_customer_job";
            notificationManager.cancel(str, id);
        }
        Intent putExtra = new Intent(context, CustomerJobExpiryReceiver.class).setAction("com.sytatec.booking.customer.EXPIRE_JOB_ALERT").putExtra("customer_job_notification_id", id);
        // Uses the notification id as request code, so each alert's expiry alarm is found
        // separately. Matching ignores extras, so action, component and request code must stay in
        // step with the code that schedules the alarm. When the lookup returns null, no alarm is
        // touched.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, id, putExtra, 603979776);
        if (broadcast != null) {
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarmManager != null) {
                alarmManager.cancel(broadcast);
            }
            // Cancels the PendingIntent itself as well as the alarm, so a later lookup with the
            // same request code no longer finds it.
            broadcast.cancel();
        }
    }

    /**
     * Creates the channel only when it does not exist yet. The platform ignores sound and
     * vibration changes to an existing channel, so edits to vibrationPattern or the sound reach
     * only devices where the channel is created anew.
     */
    public static void ensureAlertChannel(Context context, String channelId, String channelName, String description) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannels.prepareChannels();
                NotificationChannel channel = NotificationChannels.createChannel(channelId, channelName);
                channel.setDescription(description);
                NotificationChannels.setPrivateLockscreen(channel);
                NotificationChannels.enableVibration(channel);
                channel.setVibrationPattern(vibrationPattern);
                Uri sound = alertSoundUri(context);
                AudioAttributes build = new AudioAttributes.Builder().setUsage(5).setContentType(4).build();
                channel.setSound(sound, build);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Adds offerKey to the stored seen set, keeping at most 1024 keys. A key already present
     * causes no write and no onSaved call. With 1024 stored keys, adding one gives 1025 and one
     * key is evicted. The stored value is a HashSet, so after a reload the first key in iteration
     * order is not necessarily the oldest. The stored set is copied before editing because the
     * platform forbids modifying the instance that getStringSet returns.
     */
    public static void markOfferSeen(Context context, String offerPrefsName, String offerKey, Function0 onSaved) {
        synchronized (lock) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(offerPrefsName, 0);
            Set emptySet = SetsKt.emptySet();
            Set<String> stringSet = context.getSharedPreferences(offerPrefsName, 0).getStringSet("seen_offer_keys", emptySet);
            Set<String> mutableSet = new LinkedHashSet<>(stringSet != null ? stringSet : emptySet);
            if (!mutableSet.contains(offerKey)) {
                mutableSet.add(offerKey);
                while (mutableSet.size() > 1024) {
                    // Evicts the first key in iteration order.
                    mutableSet.remove(CollectionsKt.first(mutableSet));
                }
                // commit writes synchronously and reports success; onSaved runs only when the
                // write succeeded.
                if (sharedPreferences.edit().putStringSet("seen_offer_keys", new HashSet<>(mutableSet)).commit()) {
                    onSaved.invoke();
                }
            }
        }
    }

    /**
     * Returns "disabled" when canNotify fails or no NotificationManager is available, and
     * "cooldown" within 5000 ms of the last posted test. Otherwise it posts the test and returns
     * "sent". With a last post at 10000 ms, a call at 13000 gets "cooldown" (3000 < 5000), while
     * one at 15000 gets "sent".
     */
    public static String showTestAlert(Context context, final String channelId) {
        if (canNotify(context, channelId)) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            Long l = lastShownAt;
            if (l != null && elapsedRealtime - l < 5000L) {
                return "cooldown";
            }
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent activity = PendingIntent.getActivity(context, 45835, intent.addFlags(603979776), 201326592);
            android.app.Notification.Builder builder;
            int i2 = Build.VERSION.SDK_INT;
            // From API 26 the sound and vibration come from the channel. Older versions have no
            // channels, so the builder sets them itself further down.
            if (i2 >= 26) {
                builder = NotificationChannels.builderForChannel(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
            Notification.Builder category = builder.setSmallIcon(android.R.drawable.ic_dialog_map).setContentTitle("ทดสอบเสียงและสั่น").setContentText("นี่คือการทดสอบ ไม่ใช่งานเรียกรถ").setCategory("status");
            category.setVisibility(0).setContentIntent(activity).setAutoCancel(true).setPriority(1);
            if (i2 >= 26) {
                NotificationChannels.setTimeout8s(category);
            } else {
                category.setSound(alertSoundUri(context)).setVibrate(vibrationPattern);
            }
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // The fixed tag and id make each new test replace the previous one instead of
                // stacking.
                notificationManager.notify("kt_slide_alert_preview", 45835, category.build());
                // Updated only after a successful post, so a failed attempt does not start the
                // cooldown.
                lastShownAt = elapsedRealtime;
                return "sent";
            }
        }
        return "disabled";
    }

    /**
     * Gathers this app's active notifications that carry the customer-job tag, then cancels each
     * through cancelCustomerJobAlert, which also clears its expiry alarm. Ids of zero or below are
     * skipped there.
     */
    public static void cancelCustomerJobAlerts(Context context) {
        String str;
        if (!Intrinsics.areEqual(context.getPackageName(), "com.sytatec.booking")) {
            return;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        ArrayList arrayList = new ArrayList();
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            String tag = statusBarNotification.getTag();
            str = "kt_slide_customer_job";
            if (Intrinsics.areEqual(tag, str)) {
                arrayList.add(statusBarNotification);
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            cancelCustomerJobAlert(context, ((StatusBarNotification) it.next()).getId());
        }
    }

    public static Uri alertSoundUri(Context context) {
        Uri parse = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + context.getResources().getResourceEntryName(R.raw.kt_slide_job_alert));
        return parse;
    }

    /**
     * From API 33 the runtime notification permission must be granted first, and the app-level
     * switch must be on. Below API 26 nothing further is checked. A channel that does not exist
     * yet counts as allowed, since ensureAlertChannel creates it later; an existing channel with
     * importance 0 blocks posting.
     */
    public static boolean canNotify(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                return false;
            }
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT < 26) {
                return true;
            }
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            return notificationChannel == null || notificationChannel.getImportance() != 0;
        }
        return false;
    }

    public static boolean matchesPattern(String value) {
        // Null returns false without consulting the pattern.
        if (value != null && LinkConstants.jobIdPattern.matches(value)) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors cancelCustomerJobAlert for the provider package, with its own tag, receiver, action
     * and extra name, and the same id rule and alarm lookup.
     */
    public static void cancelProviderOffer(Context context, int id) {
        String str;
        if (!Intrinsics.areEqual(context.getPackageName(), "com.sytatec.booking.provider") || id <= 0) {
            return;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            str = "kt_slide_driver_offer";
            notificationManager.cancel(str, id);
        }
        Intent putExtra = new Intent(context, ExpiryReceiver.class).setAction("com.sytatec.booking.provider.EXPIRE_OFFER").putExtra("provider_offer_notification_id", id);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, id, putExtra, 603979776);
        if (broadcast != null) {
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarmManager != null) {
                alarmManager.cancel(broadcast);
            }
            broadcast.cancel();
        }
    }

    /**
     * From API 26 this opens the channel's own settings page; older versions open the app's
     * notification page. Any exception, such as no activity to handle the intent, makes it return
     * false instead of propagating.
     */
    public static boolean openChannelSettings(Context context, String channelId) {
        String str;
        Intent intent;
        Intent intent2;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                str = "android.settings.CHANNEL_NOTIFICATION_SETTINGS";
            } else {
                str = "android.settings.APP_NOTIFICATION_SETTINGS";
            }
            intent = new Intent(str);
            if (Build.VERSION.SDK_INT >= 26) {
                intent = intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                intent2 = intent.putExtra("android.provider.extra.CHANNEL_ID", channelId);
            } else {
                intent2 = intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                // Settings before O read the app's package and uid under these names.
                intent2.putExtra("app_package", context.getPackageName()).putExtra("app_uid", context.getApplicationInfo().uid);
            }
            context.startActivity(intent2.addFlags(268435456));
            return true;
        } catch (Exception unused) {
            return false;
        }
    }
}
