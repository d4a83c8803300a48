/*
 * Launches the customer app through Host and checks that each of its channels answers successfully
 * through Host.value. It then tears the activity down and checks that push_notifications no longer
 * answers.
 */
package com.sytatec.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsCustomerAppWithEveryChannelAnswering() {
        Host host = new Host();
        assertEquals("com.sytatec.booking", host.start(new Intent(Intent.ACTION_MAIN)).getPackageName());
        assertNull(host.value("com.sytatec.booking/customer_notifications", "consumeOpenJob", null));
        // Here the job monitor's state is a map, whereas the provider test gets a null reply from
        // this channel.
        assertTrue(host.value("com.sytatec.booking/customer_job_monitor", "state", null) instanceof Map);
        assertEquals("com.sytatec.booking", ((Map<?, ?>) host.value("com.sytatec.booking/app_updates", "info", null)).get("packageId"));
        assertNull(host.value("kt_slide/native_auth_return", "takeInitialLink", null));
        assertNull(host.value("com.sytatec.booking/push_notifications", "getToken", null));
        // Without a monitored job the engine goes with the activity, and its channels with it.
        host.controller.pause().stop().destroy();
        // Uses call rather than value, because after destroy the reply is null, the
        // not-implemented answer, instead of a one-element list.
        assertNull(host.call("com.sytatec.booking/push_notifications", "getToken", null)[0]);
    }
}
