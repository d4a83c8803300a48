/*
 * When invoked, posts one auto-cancelling notification that opens MainActivity, tagged
 * kt_slide_ready with id 45834 so repeated calls replace it rather than add another.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sytatec.booking.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReadyNotifier implements Function0 {
    public final Context context;

    public ReadyNotifier(Context context) {
        this.context = context;
    }

    @Override
    public Object invoke() {
        Context context = this.context;
        // 603979776 is FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP, and 201326592 is
        // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
        PendingIntent activity = PendingIntent.getActivity(context, 45834, new Intent(context, MainActivity.class).addFlags(603979776), 201326592);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationChannels.appReadyBuilder(context) : new Notification.Builder(context);
        // Below API 26 there are no channels, so setDefaults(3), DEFAULT_SOUND | DEFAULT_VIBRATE,
        // supplies sound and vibration.
        if (Build.VERSION.SDK_INT < 26) {
            builder.setDefaults(3);
        }
        NotificationManager systemService = context.getSystemService(NotificationManager.class);
        if (systemService != null) {
            // Visibility 0 is VISIBILITY_PRIVATE; if the manager is missing, nothing is posted.
            systemService.notify("kt_slide_ready", 45834, builder.setSmallIcon(android.R.drawable.ic_dialog_map).setContentTitle("พร้อมใช้งานแล้ว").setContentText("ตั้งค่าการแจ้งเตือนแล้ว เปิดแอพเพื่อเริ่มใช้งาน").setContentIntent(activity).setAutoCancel(true).setVisibility(0).build());
        }
        return Unit.INSTANCE;
    }
}
