/*
 * Builds and posts one status notification for a customer job when invoked, then schedules an
 * expiry broadcast for it. A single id derived from the key by CustomerNotifier.stableId serves as
 * the notification id and as the request code of both PendingIntents. Invoking again with the same
 * key therefore replaces the notification and updates its intents. Delivery is split by API level:
 * from API 26 the builder comes from NotificationChannels with a timeout, and below it sound and
 * vibration are set on the notification itself.
 */
package app.notify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.sytatec.booking.CustomerJobExpiryReceiver;
import com.sytatec.booking.MainActivity;
import com.sytatec.booking.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class JobAlertBuilder implements Function0 {
    public final CustomerNotifier notifier;
    public final String key;
    public final String jobId;
    /**
     * Wall-clock milliseconds, since it is compared against System.currentTimeMillis().
     */
    public final long expiry;
    public final String kind;

    public JobAlertBuilder(CustomerNotifier notifier, String key, String jobId, long expiry, String kind) {
        this.notifier = notifier;
        this.key = key;
        this.jobId = jobId;
        this.expiry = expiry;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        String key = this.key;
        int notificationId = CustomerNotifier.stableId(key);
        CustomerNotifier notifier = this.notifier;
        Context context = notifier.context;
        // The job id extra lets MainActivity open the job from the notification.
        Intent openJob = new Intent(context, MainActivity.class)
                .setAction("com.sytatec.booking.customer.OPEN_JOB")
                .addFlags(603_979_776)
                .putExtra("customer_notification_job", this.jobId);
        // With FLAG_UPDATE_CURRENT, a later alert with the same id replaces this intent's extras
        // instead of reusing stale ones.
        PendingIntent openPending = PendingIntent.getActivity(
                context,
                notificationId,
                openJob,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Generic text with no job detail. Because the alert is VISIBILITY_PRIVATE, this version
        // is what a locked screen shows.
        Notification publicVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannels.customerJobsBuilder(context)
                : new Notification.Builder(context))
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle("มีการอัปเดตงานที่เรียก")
                .setContentText("เปิดแอพเพื่อตรวจสถานะล่าสุด")
                .build();
        String title;
        // Any kind not listed here gets the default title.
        switch (this.kind) {
            case "payment_submitted" -> title = "บันทึกหลักฐานการชำระเงินแล้ว";
            case "payment_reviewed" -> title = "ศูนย์บันทึกผลตรวจการชำระเงินแล้ว";
            case "payment_correction_requested" -> title = "กรุณาตรวจและแก้ไขหลักฐานการชำระเงิน";
            case "pickup_arrived" -> title = "คนขับถึงจุดรับแล้ว";
            case "destination_arrived" -> title = "รถถึงจุดส่งแล้ว";
            case "photos_updated" -> title = "คนขับยืนยันรูปภาพของงานแล้ว";
            case "price_offered" -> title = "มีราคาให้คุณตรวจสอบและยืนยัน";
            case "loaded" -> title = "เริ่มนำรถไปส่งแล้ว";
            case "payment_due" -> title = "ส่งมอบรถแล้ว กรุณาตรวจการชำระเงิน";
            case "completed" -> title = "งานของคุณเสร็จสมบูรณ์แล้ว";
            case "cancelled" -> title = "คำขอเรียกรถสิ้นสุดแล้ว";
            default -> title = "คนขับยืนยันรับงานแล้ว";
        }
        // The key and expiry travel with the notification as extras.
        Bundle extras = new Bundle();
        extras.putString("customer_notification_key", key);
        extras.putLong("customer_notification_expiry", expiry);
        Notification.Builder alert = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannels.customerJobsBuilder(context)
                : new Notification.Builder(context))
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(title)
                .setContentText("เปิดแอพเพื่อตรวจงานและข้อมูลล่าสุด")
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setContentIntent(openPending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .addExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The timeout is the time left until expiry. For example, an expiry 60,000 ms after
            // now gives 60,000.
            NotificationChannels.setTimeout(
                    alert,
                    expiry - System.currentTimeMillis());
        } else {
            // Before API 26 the sound URI is assembled from the raw resource's entry name under
            // this package.
            String soundName = context.getResources().getResourceEntryName(R.raw.kt_slide_job_alert);
            Uri sound = Uri.parse(
                    "android.resource://" + context.getPackageName() + "/raw/" + soundName);
            alert.setSound(sound).setVibrate(CustomerJobAlerts.vibrationPattern);
        }
        // The same tag and id replace any earlier alert for this key.
        notifier.notificationManager.notify("kt_slide_customer_job", notificationId, alert.build());
        Intent expireJob = new Intent(context, CustomerJobExpiryReceiver.class)
                .setAction("com.sytatec.booking.customer.EXPIRE_JOB_ALERT")
                .putExtra("customer_job_notification_id", notificationId);
        PendingIntent expirePending = PendingIntent.getBroadcast(
                context,
                notificationId,
                expireJob,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        try {
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarmManager != null) {
                // Wall-clock time remaining is converted to an elapsed-realtime trigger. Example:
                // 60,000 ms left at elapsed 5,000,000 gives a trigger of 5,060,000. The max(0, …)
                // makes an already-passed expiry fire at once.
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + Math.max(0, expiry - System.currentTimeMillis()),
                        expirePending
                );
            }
        } catch (SecurityException ignored) {
        }
        return Unit.INSTANCE;
    }
}
