/*
 * Static wrappers around notification-channel, builder, foreground-service and TextView calls that
 * exist only from API 26. None of them checks the SDK level, so callers must, as
 * ensureAlertChannel and showTestAlert do. Several methods hardcode channel ids, and a builder
 * posts to a channel only if some code created that channel under the same id. Lookups such as
 * findDriverOffersChannel return null until the channel exists.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sytatec.booking.CustomerJobMonitorService;

public abstract class NotificationChannels {
    /**
     * Importance is fixed at 4 whatever the caller passes. ensureAlertChannel relies on this for
     * the alert channel.
     */
    public static NotificationChannel createChannel(String id, String name) {
        int importance;
        importance = 4;
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder builderForChannel(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * The same id appears in findCustomerMonitorChannel and monitorBuilder; all three must change
     * together or the builder posts to a channel that was never created.
     */
    public static NotificationChannel customerMonitorChannel() {
        String str;
        str = "kt_slide_customer_monitor_v1";
        return new NotificationChannel(str, "ติดตามงานระหว่างพักหน้าจอ", 2);
    }

    public static NotificationChannel findDriverOffersChannel(NotificationManager manager) {
        String str;
        str = "kt_slide_driver_offers_v1";
        return manager.getNotificationChannel(str);
    }

    public static Notification.Builder driverOffersBuilder(Context context) {
        String str;
        str = "kt_slide_driver_offers_v1";
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel findCustomerMonitorChannel(NotificationManager manager) {
        String str;
        str = "kt_slide_customer_monitor_v1";
        return manager.getNotificationChannel(str);
    }

    public static Notification.Builder customerJobsBuilder(Context context) {
        String str;
        str = "kt_slide_customer_jobs_v1";
        return new Notification.Builder(context, str);
    }

    /**
     * Importance 0, unlike every other channel created here.
     */
    public static NotificationChannel geolocatorChannel(String name) {
        int importance;
        importance = 0;
        return new NotificationChannel("geolocator_channel_01", name, importance);
    }

    public static Notification.Builder monitorBuilder(CustomerJobMonitorService service) {
        String str;
        str = "kt_slide_customer_monitor_v1";
        return new Notification.Builder(service, str);
    }

    public static Notification.Builder appReadyBuilder(Context context) {
        String str;
        str = "kt_slide_app_ready_v1";
        return new Notification.Builder(context, str);
    }

    /**
     * Passing null for both the URI and the attributes removes the channel's sound.
     */
    public static void disableSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    /**
     * Lockscreen visibility 0 is applied to the alert channel by ensureAlertChannel.
     */
    public static void setPrivateLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(0);
    }

    /**
     * ensureAlertChannel calls this before createChannel; it has no effect.
     */
    public static void prepareChannels() {
        // No-op.
    }

    /**
     * Removes the notification 8000 ms after posting; showTestAlert uses it only on API 26 and up.
     */
    public static void setTimeout8s(Notification.Builder builder) {
        builder.setTimeoutAfter(8000L);
    }

    public static void setTimeout(Notification.Builder builder, long timeoutMs) {
        builder.setTimeoutAfter(timeoutMs);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /**
     * The platform requires the started service to call startForeground shortly after starting, or
     * the system stops the app.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * Passes 0 as the unit argument for the three sizes.
     */
    public static void setAutoSizeConfiguration(TextView textView, int minSize, int maxSize, int stepGranularity) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, stepGranularity, 0);
    }

    public static void setFontVariationSettings(TextView textView, String settings) {
        textView.setFontVariationSettings(settings);
    }

    /**
     * Uses the same unit value 0 for the preset sizes.
     */
    public static void setAutoSizePresetSizes(TextView textView, int[] presetSizes) {
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, 0);
    }

    public static void setMonitorDescription(NotificationChannel channel) {
        // Fixed description text shown in the channel's system settings.
        channel.setDescription("\u0e41\u0e2a\u0e14\u0e07\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21\u0e07\u0e32\u0e19\u0e17\u0e35\u0e48\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e08\u0e1a \u0e2b\u0e22\u0e38\u0e14\u0e40\u0e2d\u0e07\u0e40\u0e21\u0e37\u0e48\u0e2d\u0e08\u0e1a\u0e07\u0e32\u0e19");
    }
}
