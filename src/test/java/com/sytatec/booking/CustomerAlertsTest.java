/*
 * Exercises the customer notification channel: syncing the list of job alerts, the preview and
 * permission calls, taps on an alert, and alert expiry. Each entry built by entry() carries a key
 * of pipe-separated parts, a job id, an optional kind, an absolute expiry and an alert flag. Sync
 * posts one notification under TAG for each acceptable alerting entry, schedules an alarm for it,
 * and cancels alerts missing from the list. posted() counts only notifications under TAG, so the
 * ready notice is left out. Notification ids come from CustomerNotifier.stableId over the key,
 * which id() reuses.
 */
package com.sytatec.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;

import app.notify.CustomerNotifier;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job status alerts, alert taps and alert expiry in the customer app. */
@RunWith(RobolectricTestRunner.class)
public class CustomerAlertsTest {
    static final String CHANNEL = "com.sytatec.booking/customer_notifications";
    static final String CUSTOMER = "customer_0123456789abcdef";
    static final String DRIVER = "driver_0123456789abcdefgh";
    static final String TAG = "kt_slide_customer_job";
    Host host;

    @Before
    public void start() {
        host = Fresh.start();
    }

    static String job(int n) {
        return "job_" + n + "_0123456789abcdefgh";
    }

    static Map<String, Object> entry(String key, String jobId, String kind, long inMillis, boolean alert) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("key", key);
        entry.put("jobId", jobId);
        if (kind != null) entry.put("kind", kind);
        // expiresAt is absolute wall-clock milliseconds, so inMillis is an offset from now; a
        // negative offset gives an entry that has already expired.
        entry.put("expiresAt", System.currentTimeMillis() + inMillis);
        entry.put("alert", alert);
        return entry;
    }

    static Map<String, Object> accepted(int n) {
        // A three-part customer|job|driver key with no kind and alert on, expiring ten minutes
        // ahead.
        return entry(CUSTOMER + "|" + job(n) + "|" + DRIVER, job(n), null, 600_000L, true);
    }

    Object sync(Object... jobs) {
        return host.value(CHANNEL, "sync", Collections.singletonMap("jobs", Arrays.asList(jobs)));
    }

    int posted() {
        int count = 0;
        for (var posted : host.notifications().getActiveNotifications()) if (TAG.equals(posted.getTag())) count++;
        return count;
    }

    static int id(Map<String, Object> entry) {
        return CustomerNotifier.stableId((String) entry.get("key"));
    }

    @Test
    public void syncPostsEachAlertOnceWithItsAlarmAndCancelsTheRest() {
        Map<String, Object> first = accepted(1), second = accepted(2);
        // Of the four entries, the malformed key and the copy of accepted(4) with alert turned to
        // false are dropped, which leaves two posted alerts and two alarms.
        assertEquals(true, sync(first, second, entry("not|a|key", job(3), null, 600_000L, true), accepted(4).entrySet().stream()
                .collect(HashMap::new, (map, e) -> map.put(e.getKey(), e.getKey().equals("alert") ? false : e.getValue()), HashMap::putAll)));
        assertEquals(2, posted());
        assertEquals(2, shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // Once per key: an alert the user dismissed is not posted again.
        host.notifications().cancel(TAG, id(first));
        // The dismissed first alert stays gone while the second remains.
        assertEquals(true, sync(first, second));
        assertEquals(1, posted());
        // Leaving second out of the list cancels its alert.
        assertEquals(true, sync(first));
        assertEquals(0, posted());
        assertEquals(true, sync(accepted(5)));
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With notification permission denied, sync answers false and no alert stays posted.
        assertEquals(false, sync(accepted(5), accepted(6)));
        assertEquals(0, posted());
    }

    @Test
    public void syncKeepsOnlyWellFormedJobKeys() {
        String base = CUSTOMER + "|" + job(1) + "|";
        // Accepted shapes: a fourth payment_due part with a matching kind, an unassigned slot
        // followed by cancelled and a driver with a matching kind, and an upper-case key.
        List<Map<String, Object>> valid = Arrays.asList(
                entry(base + DRIVER + "|payment_due", job(1), "payment_due", 600_000L, true),
                entry(base + "unassigned|cancelled|" + DRIVER, job(1), "cancelled", 600_000L, true),
                entry(base.toUpperCase() + DRIVER, job(1).toUpperCase(), null, 600_000L, true));
        // Each of these is refused: a non-string kind, a suffix that does not match its kind,
        // unassigned followed by loaded, a jobId that differs from the key, an arrived suffix, a
        // too-short part before completed, an expiry twenty minutes out where ten is accepted, and
        // one already past.
        List<Map<String, Object>> invalid = Arrays.asList(
                entry(base + DRIVER + "|accepted", job(1), "accepted", 600_000L, true),
                entry(base + DRIVER + "|loaded", job(1), "payment_due", 600_000L, true),
                entry(base + "unassigned|loaded", job(1), "loaded", 600_000L, true),
                entry(base + DRIVER, job(2), null, 600_000L, true),
                entry(base + DRIVER + "|arrived", job(1), "arrived", 600_000L, true),
                entry(base + "short|completed", job(1), "completed", 600_000L, true),
                entry(CUSTOMER + "|" + job(3) + "|" + DRIVER, job(3), null, 1_200_000L, true),
                entry(CUSTOMER + "|" + job(4) + "|" + DRIVER, job(4), null, -1_000L, true));
        // Replaces the first entry's kind with a number, so it is refused for its type.
        invalid.get(0).put("kind", 7);
        for (Map<String, Object> entry : invalid) sync(entry);
        assertEquals(0, posted());
        sync(valid.toArray());
        assertEquals(3, posted());
        // The upper-case key is posted under the id of its lower-case form, so keys are folded to
        // lower case before the id is derived.
        assertNotNull(host.notification(TAG, CustomerNotifier.stableId(((String) valid.get(2).get("key")).toLowerCase())));
    }

    @Test
    public void previewClearAndPermission() {
        // A second preview right away hits a cooldown, which has ended once the host clock moves
        // five seconds.
        assertEquals("sent", host.value(CHANNEL, "preview", null));
        assertEquals("cooldown", host.value(CHANNEL, "preview", null));
        host.clock(5_000L);
        assertEquals("sent", host.value(CHANNEL, "preview", null));
        sync(accepted(1), accepted(2));
        // clear answers null and cancels every job alert.
        assertNull(host.value(CHANNEL, "clear", null));
        assertEquals(0, posted());
        // Granting permission posts the ready notice once; after the user cancels it, asking again
        // does not post it back.
        assertEquals(true, host.value(CHANNEL, "permissionGranted", null));
        assertNotNull(host.notification("kt_slide_ready", 45834));
        host.notifications().cancel("kt_slide_ready", 45834);
        host.value(CHANNEL, "permissionGranted", null);
        assertNull(host.notification("kt_slide_ready", 45834));
        assertEquals(true, host.value(CHANNEL, "openSettings", null));
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(false, host.value(CHANNEL, "permissionGranted", null));
        // With permission denied, permissionGranted turns false and preview answers disabled
        // instead of sending.
        assertEquals("disabled", host.value(CHANNEL, "preview", null));
    }

    @Test
    public void tapOpensTheJobOrHoldsIt() {
        sync(accepted(1));
        // This first tap is not pushed to Dart; the job is held until consumeOpenJob takes it, and
        // it can be taken only once.
        host.tap(TAG, id(accepted(1)));
        assertEquals(0, host.toDart.size());
        assertEquals(job(1), host.value(CHANNEL, "consumeOpenJob", null));
        assertNull(host.value(CHANNEL, "consumeOpenJob", null));
        sync(accepted(2), accepted(3));
        // This time the tap reaches Dart as openJob with the job id, and nothing is held.
        host.tap(TAG, id(accepted(2)));
        MethodCall call = (MethodCall) host.toDart.get(0)[1];
        assertEquals("openJob", call.method);
        assertEquals(job(2), call.arguments);
        assertNull(host.value(CHANNEL, "consumeOpenJob", null));
        // When Dart answers false to openJob, the job is held again for consumeOpenJob.
        host.dartReply = Collections.singletonList(false);
        host.tap(TAG, id(accepted(3)));
        assertEquals(job(3), host.value(CHANNEL, "consumeOpenJob", null));
    }

    @Test
    public void expiryCancelsTheAlertAndItsAlarm() {
        sync(accepted(1));
        // An expiry broadcast with no extras leaves the alert in place.
        host.app.sendBroadcast(new Intent("com.sytatec.booking.customer.EXPIRE_JOB_ALERT").setClass(host.app, CustomerJobExpiryReceiver.class));
        host.idle();
        assertEquals(1, posted());
        // Moving the clock to the ten-minute expiry and firing the due alarms cancels the alert
        // and leaves no alarm scheduled.
        host.clock(600_000L);
        host.alarms();
        assertEquals(0, posted());
        assertEquals(0, shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
