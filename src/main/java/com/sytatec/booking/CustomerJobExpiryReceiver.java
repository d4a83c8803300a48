/*
 * Handles the broadcast that expires a customer job alert and cancels that alert by the
 * notification id in the intent; broadcasts with any other action are ignored.
 */
package com.sytatec.booking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.notify.CustomerJobAlerts;

import kotlin.jvm.internal.Intrinsics;

public final class CustomerJobExpiryReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        if (!Intrinsics.areEqual(intent.getAction(), "com.sytatec.booking.customer.EXPIRE_JOB_ALERT")) return;
        // If the id extra is missing, -1 is passed on.
        CustomerJobAlerts.cancelCustomerJobAlert(context, intent.getIntExtra("customer_job_notification_id", -1));
    }
}
