/*
 * Tests the provider notification channel: syncing the offer list, the preview and permission
 * calls, taps, expiry, sign-in links and the push bridge. Each offer carries a three-part key, an
 * absolute expiry and an alert flag. Sync posts one notification under TAG with an alarm for each
 * valid alerting offer, reposts offers whose expiry changed, and cancels offers no longer listed.
 * Notification ids come from Session.notificationIdFor over the lower-cased key, which posted()
 * follows. Taps either go to Dart as openOffers or are held for consumeOpenOffers.
 */
package com.sytatec.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import app.notify.ExpiryReceiver;
import app.notify.Session;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider app's offer alerts, sign-in return and push bridge. */
@RunWith(RobolectricTestRunner.class)
public class ProviderOffersProviderTest {
    static final String CHANNEL = "com.sytatec.booking/provider_notifications";
    static final String TAG = "kt_slide_driver_offer";
    static final String PART = "part_0123456789abcdefghij";
    Host host;

    @Before
    public void start() {
        host = Fresh.start();
    }

    static Map<String, Object> offer(String key, Object inMillis, boolean alert) {
        Map<String, Object> offer = new HashMap<>();
        offer.put("key", key);
        // A Long offset becomes an absolute expiry measured from now; any other value is stored as
        // it is, so an expiry that is not a number can be tried.
        offer.put("expiresAt", inMillis instanceof Long ? System.currentTimeMillis() + (Long) inMillis : inMillis);
        offer.put("alert", alert);
        return offer;
    }

    static Map<String, Object> offer(int n, long inMillis) {
        return offer(PART + "|offer_" + n + "_0123456789abcdefgh|" + PART, inMillis, true);
    }

    Object sync(Object... offers) {
        return host.value(CHANNEL, "sync", Map.of("offers", Arrays.asList(offers)));
    }

    Notification posted(Map<String, Object> offer) {
        // Looks the offer up by the id of its lower-cased key and returns null when it is not
        // posted.
        var posted = host.notification(TAG, Session.notificationIdFor(((String) offer.get("key")).toLowerCase()));
        return posted == null ? null : posted.getNotification();
    }

    int count() {
        // Counts every active notification, whatever its tag.
        return host.notifications().getActiveNotifications().length;
    }

    @Test
    public void syncPostsRefreshesAndCancelsOffers() {
        Map<String, Object> first = offer(1, 600_000L), second = offer(2, 600_000L);
        // The offer with alert false is not posted, so two notifications and two alarms remain.
        assertEquals(true, sync(first, second, offer(PART + "|silent_0123456789abcdefgh|" + PART, 600_000L, false)));
        assertEquals(2, count());
        assertEquals(2, shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        Notification unchanged = posted(second);
        // Changing the first offer's expiry reposts it at low priority, while the unchanged second
        // keeps the very same Notification object.
        sync(offer(1, 900_000L), second);
        assertSame(unchanged, posted(second));
        assertEquals(Notification.PRIORITY_LOW, posted(first).priority);
        // Dropping first from the list cancels it.
        sync(second);
        assertNull(posted(first));
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Without permission, sync answers false and every notification is gone.
        assertEquals(false, sync(second));
        assertEquals(0, count());
    }

    @Test
    public void syncKeepsOnlyThreeValidPartsExpiringWithinADay() {
        // All are refused: two parts, a short middle part, four parts, an expiry just over a day
        // (86,400,000 ms), one already past, and a string expiry.
        sync(offer(PART + "|" + PART, 600_000L, true), offer(PART + "|short|" + PART, 600_000L, true),
                offer(PART + "|" + PART + "|" + PART + "|" + PART, 600_000L, true), offer(1, 86_500_000L),
                offer(2, -1_000L), offer(PART + "|offer_3_0123456789abcdefgh|" + PART, "soon", true));
        assertEquals(0, count());
        // Upper-case parts are accepted when expiring 86,000,000 ms ahead, which is under a day,
        // and the offer is posted under the id of the lower-cased key.
        Map<String, Object> upper = offer(PART.toUpperCase() + "|OFFER_4_0123456789ABCDEFGH|" + PART, 86_000_000L, true);
        sync(upper);
        assertNotNull(posted(upper));
    }

    @Test
    public void callsAnswerAndTapsOpenOffers() {
        assertEquals("sent", host.value(CHANNEL, "preview", null));
        assertEquals("cooldown", host.value(CHANNEL, "preview", null));
        assertEquals(true, host.value(CHANNEL, "permissionGranted", null));
        assertNotNull(host.notification("kt_slide_ready", 45834));
        assertEquals(true, host.value(CHANNEL, "openSettings", null));
        sync(offer(1, 600_000L), offer(2, 600_000L), offer(3, 600_000L));
        // The first tap is held rather than sent to Dart; consumeOpenOffers then reports true once
        // and false after that.
        host.tap(TAG, Session.notificationIdFor((String) offer(1, 0L).get("key")));
        assertEquals(0, host.toDart.size());
        assertEquals(true, host.value(CHANNEL, "consumeOpenOffers", null));
        assertEquals(false, host.value(CHANNEL, "consumeOpenOffers", null));
        // The second tap reaches Dart as openOffers and leaves nothing held.
        host.tap(TAG, Session.notificationIdFor((String) offer(2, 0L).get("key")));
        assertEquals("openOffers", ((MethodCall) host.toDart.get(0)[1]).method);
        assertEquals(false, host.value(CHANNEL, "consumeOpenOffers", null));
        // When Dart answers false, the tap is held again.
        host.dartReply = List.of(false);
        host.tap(TAG, Session.notificationIdFor((String) offer(3, 0L).get("key")));
        assertEquals(true, host.value(CHANNEL, "consumeOpenOffers", null));
        sync(offer(4, 600_000L));
        // clear cancels the offer but leaves the ready notice posted.
        assertNull(host.value(CHANNEL, "clear", null));
        assertNull(posted(offer(4, 0L)));
        assertNotNull(host.notification("kt_slide_ready", 45834));
    }

    @Test
    public void timerAndExpiryBroadcastCancelTheirOffer() {
        Map<String, Object> soon = offer(1, 60_000L), later = offer(2, 600_000L);
        sync(soon, later);
        // Advancing the clock to the first offer's expiry cancels it through its timer.
        host.clock(60_000L);
        assertNull(posted(soon));
        Intent expire = new Intent("com.sytatec.booking.provider.EXPIRE_OFFER").setClass(host.app, ExpiryReceiver.class);
        // A broadcast without the offer id extra cancels nothing.
        host.app.sendBroadcast(expire);
        host.idle();
        assertNotNull(posted(later));
        // With the id extra set, the matching offer is cancelled.
        host.app.sendBroadcast(expire.putExtra("provider_offer_notification_id", Session.notificationIdFor((String) later.get("key"))));
        host.idle();
        assertNull(posted(later));
    }

    @Test
    public void signInAndPushInTheProviderApp() {
        // Here only the provider scheme's login link reaches Dart.
        assertEquals(1, SignInTest.returns(host, "ktslideprovider://auth/login"));
        assertEquals(0, SignInTest.returns(host, "ktslidecustomer://auth/login"));
        Map<?, ?> status = (Map<?, ?>) host.value(SignInTest.PUSH, "status", null);
        assertEquals("com.sytatec.booking.provider", status.get("appId"));
        assertEquals(true, status.get("permissionGranted"));
        sync(offer(1, 600_000L));
        assertEquals(1, count());
        assertNull(host.value(SignInTest.PUSH, "clear", null));
        assertEquals(0, count());
        // An offer channel with importance none makes the status report permission as not granted.
        host.notifications().createNotificationChannel(new NotificationChannel("kt_slide_driver_offers_v1", "offers", NotificationManager.IMPORTANCE_NONE));
        assertEquals(false, ((Map<?, ?>) host.value(SignInTest.PUSH, "status", null)).get("permissionGranted"));
    }
}
