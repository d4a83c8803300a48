/*
 * Tests the sign-in return channel, the open-inbox call and the push bridge in the customer app.
 * returns() delivers a link as a new VIEW intent and counts the authReturn calls to Dart that
 * carry exactly that link, so 1 means accepted and 0 means refused. Links are checked strictly on
 * scheme, host, path, query and fragment length, and a repeated confirm link reaches Dart only
 * once.
 */
package com.sytatec.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in return links and the push bridge in the customer app. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String CHANNEL = "kt_slide/native_auth_return";
    static final String PUSH = "com.sytatec.booking/push_notifications";
    static final String TOKEN = "abcdefghijklmnopqrstuvwxyz_ABCDEFGHIJ-01234";
    /**
     * A confirm link whose state and code are each 43 token characters.
     */
    static final String CONFIRM = "ktslidecustomer://auth/confirm?state=" + TOKEN + "&code=" + TOKEN;

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    static int returns(Host host, String link) {
        // Clears earlier calls so that only calls from this link are counted.
        host.toDart.clear();
        host.newIntent(view(link));
        int sent = 0;
        for (Object[] call : host.toDart) {
            if (call[0].equals(CHANNEL) && ((MethodCall) call[1]).method.equals("authReturn") && link.equals(((MethodCall) call[1]).arguments)) sent++;
        }
        return sent;
    }

    @Test
    public void signInLinksReachDartOnce() {
        Host host = Fresh.start(view("ktslidecustomer://auth/login"));
        // The link the activity was launched with is handed out once, then null.
        assertEquals("ktslidecustomer://auth/login", host.value(CHANNEL, "takeInitialLink", null));
        assertNull(host.value(CHANNEL, "takeInitialLink", null));
        assertEquals(1, returns(host, CONFIRM));
        // The same confirm link a second time is dropped.
        assertEquals(0, returns(host, CONFIRM));
        // An error link with the value link_expired is passed on just as a code link is.
        assertEquals(1, returns(host, "ktslidecustomer://auth/confirm?state=" + TOKEN + "&error=link_expired"));
        assertEquals(1, returns(host, "ktslidecustomer://auth/login"));
    }

    @Test
    public void malformedLinksAreRefused() {
        Host host = Fresh.start();
        String padding = "x".repeat(2048);
        // Refused: the provider scheme, a trailing slash, a port, an extra parameter, a repeated
        // state, a code one character short, an unknown error value, a percent-encoded state, and
        // a 2048-character fragment.
        for (String link : new String[]{
                "ktslideprovider://auth/login",
                "ktslidecustomer://auth/login/",
                "ktslidecustomer://auth:80/login",
                CONFIRM + "&x=1",
                "ktslidecustomer://auth/confirm?state=" + TOKEN + "&state=" + TOKEN,
                "ktslidecustomer://auth/confirm?state=" + TOKEN + "&code=" + TOKEN.substring(1),
                "ktslidecustomer://auth/confirm?state=" + TOKEN + "&error=unknown",
                "ktslidecustomer://auth/confirm?state=%41" + TOKEN.substring(1) + "&code=" + TOKEN,
                "ktslidecustomer://auth/confirm?state=" + TOKEN + "&code=" + TOKEN + "#" + padding}) {
            // The link is the assertion message, so a failure names the case.
            assertEquals(link, 0, returns(host, link));
        }
    }

    @Test
    public void openInboxAnswersWhetherAMailAppOpened() {
        Host host = Fresh.start();
        assertEquals(true, host.value(CHANNEL, "openInbox", null));
        // With activity checking on, Robolectric starts only activities it can resolve, so no mail
        // app is found and openInbox answers false.
        shadowOf(host.app).checkActivities(true);
        assertEquals(false, host.value(CHANNEL, "openInbox", null));
        assertNull(host.call(CHANNEL, "unknown", null)[0]);
    }

    @Test
    public void pushBridgeReportsAndClearsTheCustomerApp() {
        Host host = Fresh.start();
        // In the customer app a silenced offer channel does not change permissionGranted, which
        // stays true.
        host.notifications().createNotificationChannel(new NotificationChannel("kt_slide_driver_offers_v1", "offers", NotificationManager.IMPORTANCE_NONE));
        Map<?, ?> status = (Map<?, ?>) host.value(PUSH, "status", null);
        assertEquals("com.sytatec.booking", status.get("appId"));
        assertEquals(true, status.get("permissionGranted"));
        assertEquals(false, status.get("configured"));
        host.value(CustomerAlertsTest.CHANNEL, "sync", Map.of("jobs", List.of(CustomerAlertsTest.accepted(1))));
        assertNotNull(host.notification(CustomerAlertsTest.TAG, CustomerAlertsTest.id(CustomerAlertsTest.accepted(1))));
        assertNull(host.value(PUSH, "clear", null));
        assertNull(host.notification(CustomerAlertsTest.TAG, CustomerAlertsTest.id(CustomerAlertsTest.accepted(1))));
        // With configured false, getToken and consumeOpenJob answer null and registration fails
        // with push_unavailable.
        assertNull(host.value(PUSH, "getToken", null));
        assertNull(host.value(PUSH, "consumeOpenJob", null));
        assertEquals("push_unavailable", ((List<?>) host.call(PUSH, "setRegistration", Map.of("enabled", true))[0]).get(0));
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(false, ((Map<?, ?>) host.value(PUSH, "status", null)).get("permissionGranted"));
    }
}
