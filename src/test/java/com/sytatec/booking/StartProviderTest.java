/*
 * Checks that a launch through Host under Robolectric brings up the provider app and that each of
 * its channels answers. Host.value throws unless the reply is a one-element list, so every value
 * call here proves a successful answer, and the asserted null or false is the answered value
 * itself.
 */
package com.sytatec.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartProviderTest {
    @Test
    public void startsProviderAppWithEveryChannelAnswering() {
        Host host = new Host();
        assertEquals("com.sytatec.booking.provider", host.start(new Intent(Intent.ACTION_MAIN)).getPackageName());
        assertEquals(false, host.value("com.sytatec.booking/provider_notifications", "consumeOpenOffers", null));
        // The app_updates info map carries the running app's package id, which must match the
        // package the launch reported above.
        assertEquals("com.sytatec.booking.provider", ((Map<?, ?>) host.value("com.sytatec.booking/app_updates", "info", null)).get("packageId"));
        assertNull(host.value("kt_slide/native_auth_return", "takeInitialLink", null));
        assertNull(host.value("com.sytatec.booking/push_notifications", "consumeOpenJob", null));
        // The job monitor and the job alerts are the customer app's alone.
        assertNull(host.call("com.sytatec.booking/customer_job_monitor", "state", null)[0]);
    }
}
