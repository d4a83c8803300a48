/*
 * Receives the expiry alarm that Session.scheduleExpiry arms and passes the notification id from
 * its extra to CustomerJobAlerts.cancelProviderOffer, without using Session's main-thread handler.
 */
package app.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class ExpiryReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any broadcast carrying another action is ignored, so only the alarm PendingIntent built
        // in scheduleExpiry reaches the cancel call.
        if (!Intrinsics.areEqual(intent.getAction(), "com.sytatec.booking.provider.EXPIRE_OFFER")) return;
        // A missing id extra arrives as -1, which cancelProviderOffer ignores.
        CustomerJobAlerts.cancelProviderOffer(context, intent.getIntExtra("provider_offer_notification_id", -1));
    }
}
