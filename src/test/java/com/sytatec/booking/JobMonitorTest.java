/*
 * Tests the job-monitor channel and the foreground service it starts for an active job. setEnabled
 * turns monitoring on, and sync reports a revision number along with whether a job is active; a
 * newer active revision starts the service and pushes stateChanged to Dart. The service stops on a
 * system timeout, when disabled, or after a stretch with no sync, and a timeout or silence leaves
 * notification 45833 behind. Enabling and opening battery settings both need the activity in the
 * foreground. Replies from host.call arrive in slot 0 as a list whose first item is the value or
 * an error code.
 */
package com.sytatec.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The customer job monitor and its foreground service. */
@RunWith(RobolectricTestRunner.class)
public class JobMonitorTest {
    static final String CHANNEL = "com.sytatec.booking/customer_job_monitor";
    static final String SERVICE = CustomerJobMonitorService.class.getName();
    Host host;

    @Before
    public void start() {
        host = Fresh.start();
    }

    /**
     * revision is typed Object so that null and negative values can be sent.
     */
    Object sync(Object revision, boolean active) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("revision", revision);
        arguments.put("active", active);
        return host.call(CHANNEL, "sync", arguments)[0];
    }

    Map<?, ?> state() {
        return (Map<?, ?>) host.value(CHANNEL, "state", null);
    }

    static Object error(Object reply) {
        return ((List<?>) reply).get(0);
    }

    @Test
    public void monitorsAnActiveJobInTheForegroundUntilDartFallsSilent() {
        assertEquals(true, ((Map<?, ?>) host.value(CHANNEL, "setEnabled", Map.of("enabled", true))).get("enabled"));
        // The sync reply holds a state map whose reason is starting, and the service is up with
        // foreground notification id 45832.
        assertEquals("starting", ((Map<?, ?>) ((List<?>) sync(1, true)).get(0)).get("reason"));
        assertTrue(host.services.containsKey(SERVICE));
        assertEquals(45832, shadowOf(host.services.get(SERVICE).get()).getLastForegroundNotificationId());
        MethodCall pushed = (MethodCall) host.toDart.get(host.toDart.size() - 1)[1];
        assertEquals("stateChanged", pushed.method);
        assertEquals(true, ((Map<?, ?>) pushed.arguments).get("running"));
        // An older revision changes nothing.
        sync(0, false);
        // active stays true from revision 1.
        assertEquals(true, state().get("active"));
        // Four minutes with no sync keep the service running; six minutes in all stop it and leave
        // notification 45833 with its own title.
        host.clock(240_000L);
        assertTrue(host.services.containsKey(SERVICE));
        host.clock(120_000L);
        assertFalse(host.services.containsKey(SERVICE));
        assertEquals("เปิดแอพเพื่อติดตามงานต่อ", host.notification(null, 45833).getNotification().extras.getString("android.title"));
    }

    @Test
    public void rejectsBadInputAndEnablingFromTheBackground() {
        assertEquals(false, state().get("enabled"));
        // A missing or negative revision is refused with monitor_input.
        assertEquals("monitor_input", error(sync(null, true)));
        assertEquals("monitor_input", error(sync(-1, true)));
        // Once the activity is paused, enabling and the battery-settings request are both refused
        // with monitor_foreground.
        host.controller.pause();
        assertEquals("monitor_foreground", error(host.call(CHANNEL, "setEnabled", Map.of("enabled", true))[0]));
        assertEquals("monitor_foreground", error(host.call(CHANNEL, "batterySettings", null)[0]));
        host.controller.resume();
        host.value(CHANNEL, "setEnabled", Map.of("enabled", true));
        sync(1, true);
        assertTrue(host.services.containsKey(SERVICE));
        // Disabling stops the running service and reports disabled as the reason.
        assertEquals("disabled", ((Map<?, ?>) host.value(CHANNEL, "setEnabled", Map.of("enabled", false))).get("reason"));
        assertFalse(host.services.containsKey(SERVICE));
        assertNull(host.call(CHANNEL, "unknown", null)[0]);
    }

    @Test
    public void aSystemTimeoutStopsMonitoringUntilTheAppComesBack() {
        host.value(CHANNEL, "setEnabled", Map.of("enabled", true));
        sync(1, true);
        ((CustomerJobMonitorService) host.services.get(SERVICE).get()).onTimeout(1, 0);
        host.idle();
        assertFalse(host.services.containsKey(SERVICE));
        assertNotNull(host.notification(null, 45833));
        // A later sync does not restart the service, and the state keeps timeout as its reason.
        sync(2, true);
        assertEquals("timeout", state().get("reason"));
        assertFalse(host.services.containsKey(SERVICE));
        // Bringing the activity back to the foreground restarts the service.
        host.controller.pause().resume();
        host.idle();
        assertTrue(host.services.containsKey(SERVICE));
    }

    @Test
    public void batterySettingsAnswerOnceFromTheActivityResult() {
        // The reply slot still holds unanswered until the settings screen returns.
        Object[] reply = host.call(CHANNEL, "batterySettings", null);
        assertEquals("unanswered", reply[0]);
        Intent request = shadowOf(host.activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The result for request code 45831 fills the reply with a list that holds a state map.
        host.activity().onActivityResult(45831, Activity.RESULT_OK, null);
        assertTrue(((List<?>) reply[0]).get(0) instanceof Map);
        // Resetting the slot and delivering the same result again shows the reply is not sent a
        // second time.
        reply[0] = "answered";
        host.activity().onActivityResult(45831, Activity.RESULT_OK, null);
        assertEquals("answered", reply[0]);
    }

    @Test
    public void keepsTheEngineForAMonitoredJobUntilMonitoringEnds() {
        host.value(CHANNEL, "setEnabled", Map.of("enabled", true));
        sync(1, true);
        // After the activity is destroyed, the channel still answers while a job is being
        // monitored.
        host.controller.pause().stop().destroy();
        assertNotNull(host.value(CHANNEL, "state", null));
        host.value(CHANNEL, "setEnabled", Map.of("enabled", false));
        // Once monitoring is disabled, a call on the channel gets no reply.
        assertNull(host.call(CHANNEL, "state", null)[0]);
    }
}
