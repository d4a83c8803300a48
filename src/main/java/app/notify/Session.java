/*
 * Keeps the provider app's offer notifications in step with the offer list handed to syncOffers,
 * and asks Flutter to open the offers screen when one of them is tapped. syncOffers filters and
 * dedupes the incoming maps, cancels posted offer notifications that are no longer wanted, then
 * re-arms, reposts or hands off each remaining offer. Each offer maps to a notification id hashed
 * from its lowercased key, and each posted offer gets two expiry paths from scheduleExpiry: a
 * main-thread Runnable tracked in expiryTasks and an alarm broadcast to ExpiryReceiver. A tap
 * returns as an OPEN_OFFERS intent, which handleIntent forwards over the method channel.
 */
package app.notify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.sytatec.booking.MainActivity;
import com.sytatec.booking.R;

import app.bridge.ChannelDispatcher;
import app.bridge.Log2;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import model.OfferData;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class Session {
    public final Context context;
    /**
     * Null when the constructor gets no messenger; each use below checks for null, so without it
     * handleIntent simply sends nothing.
     */
    public final MethodChannel bridge;
    public final NotificationManager notificationManager;
    public final Handler handler;
    /**
     * Maps a notification id to the expiry Runnable currently posted on handler, so there is at
     * most one per id and it can be removed before being replaced or cancelled.
     */
    public final LinkedHashMap expiryTasks;
    /**
     * paused and appReady are only read here; handleIntent sends openOffers only when paused is
     * false and appReady is true.
     */
    public boolean paused;
    public boolean appReady;
    /**
     * Passed to ResultSink with each openOffers call; its value is only read in the code shown.
     */
    public int pendingRequestId;
    /**
     * Set when an open-offers tap arrives and cleared only when the call is actually sent, so a
     * tap received while paused or not ready stays recorded.
     */
    public boolean openOffersPending;

    public Session(MainActivity activity, BinaryMessenger messenger) {
        this.context = activity;
        BinaryMessenger binaryMessenger = messenger;
        this.bridge = binaryMessenger != null ? new MethodChannel(binaryMessenger, "com.sytatec.booking/provider_notifications") : null;
        Object systemService = activity.getSystemService(NotificationManager.class);
        if (systemService == null) {
            // A missing NotificationManager is reported through Log2 before the cast below.
            Log2.throwIllegalArgumentMessage("Required value was null.");
        }
        this.notificationManager = (NotificationManager) systemService;
        this.handler = new Handler(Looper.getMainLooper());
        this.expiryTasks = new LinkedHashMap();
        // The session requires the running package to be the provider package; any other package
        // goes to Log2.throwIllegalState.
        boolean z = activity.getPackageName().equals("com.sytatec.booking.provider");
        if (!z) {
            Log2.throwIllegalState("Check failed.");
        }
        if (this.bridge != null) {
            this.bridge.setMethodCallHandler(new ChannelDispatcher(7, this));
        }
    }

    /**
     * Sends openOffers to Flutter for a tap on an offer notification, whose content intent carries
     * this action and extra.
     */
    public final void handleIntent(Intent intent) {
        boolean matches = Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.sytatec.booking.provider.OPEN_OFFERS");
        if (matches) {
            boolean booleanExtra = intent.getBooleanExtra("provider_open_offers", false);
            if (booleanExtra) {
                // Removing the extra means the same intent, if handled again, does not send a
                // second openOffers call.
                intent.removeExtra("provider_open_offers");
                this.openOffersPending = true;
                if (!this.paused) {
                    boolean ready = this.appReady;
                    if (ready) {
                        this.openOffersPending = false;
                        int i = this.pendingRequestId;
                        MethodChannel bridgeChannel = this.bridge;
                        if (bridgeChannel != null) {
                            bridgeChannel.invokeMethod("openOffers", null, new ResultSink(this, i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only if every gate allows posting: the runtime POST_NOTIFICATIONS permission
     * (checked from API 33; 0 is PERMISSION_GRANTED), notifications enabled for the app, and, from
     * API 26, an offers channel that is not at importance 0 (blocked).
     */
    public final boolean canPostNotifications() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 33 || this.context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
            NotificationManager notificationManager = this.notificationManager;
            boolean enabled = notificationManager.areNotificationsEnabled();
            if (enabled) {
                if (sdkInt >= 26) {
                    NotificationChannel channel = NotificationChannels.findDriverOffersChannel(notificationManager);
                    // A channel that does not exist yet does not block posting; ensureChannel runs
                    // before this in syncOffers.
                    if (channel != null && channel.getImportance() == 0) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes and unposts the handler task for the id first, so a later expiry Runnable cannot
     * fire for an id already cancelled, then makes the same cancelProviderOffer call that
     * ExpiryReceiver makes.
     */
    public final void cancelOffer(int i) {
        Runnable runnable = (Runnable) this.expiryTasks.remove(Integer.valueOf(i));
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
        CustomerJobAlerts.cancelProviderOffer(this.context, i);
    }

    // Stable positive notification id derived from the offer key.
    public static int notificationIdFor(String str) {
        // Equal keys always give the same id, so syncOffers can match an offer to an
        // already-posted notification across calls; different keys can still share an id.
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            // ByteBuffer reads the first four digest bytes big-endian, and the mask clears the
            // sign bit; for bytes 80 00 00 00 getInt is Integer.MIN_VALUE, the mask gives 0, and
            // the max below turns that into 1, so the result is always from 1 to 2147483647.
            int value = ByteBuffer.wrap(instance.digest(bytes)).getInt() & 2147483647;
            int max = Math.max(1, value);
            return max;
        } catch (Throwable thrown) {
            // sneakyThrow lets a checked exception from getInstance leave this method without a
            // throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public final void ensureChannel() {
        // The channel id here must match the one activeOfferNotifications filters on and the one
        // whose importance canPostNotifications checks.
        CustomerJobAlerts.ensureAlertChannel(this.context, "kt_slide_driver_offers_v1", "\u0e02\u0e49\u0e2d\u0e40\u0e2a\u0e19\u0e2d\u0e07\u0e32\u0e19\u0e16\u0e36\u0e07\u0e23\u0e16\u0e04\u0e38\u0e13", "\u0e40\u0e1b\u0e34\u0e14\u0e41\u0e2d\u0e1e\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e01\u0e48\u0e2d\u0e19\u0e15\u0e2d\u0e1a\u0e23\u0e31\u0e1a");
    }

    /**
     * Collects the posted notifications that belong to offers, tagged kt_slide_driver_offer and,
     * from API 26, also on the offers channel, so other notifications of the app are never treated
     * as stale.
     */
    public final ArrayList activeOfferNotifications() {
        StatusBarNotification[] activeNotifications = this.notificationManager.getActiveNotifications();
        ArrayList arrayList = new ArrayList();
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            if (Intrinsics.areEqual(statusBarNotification.getTag(), "kt_slide_driver_offer")
                    && (Build.VERSION.SDK_INT < 26
                    || Intrinsics.areEqual(statusBarNotification.getNotification().getChannelId(), "kt_slide_driver_offers_v1"))) {
                arrayList.add(statusBarNotification);
            }
        }
        return arrayList;
    }

    /**
     * Returns false after clearing offer notifications when canPostNotifications fails, and true
     * otherwise.
     */
    public final boolean syncOffers(List arrayList) {
        ensureChannel();
        long currentTimeMillis = System.currentTimeMillis();
        // Only the first 32 maps are read; any entries after that are dropped before validation.
        Iterable iterable = CollectionsKt.take(arrayList, 32);
        ArrayList offers = new ArrayList();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Map map = (Map) it.next();
            Object keyValue = map.get("key");
            String key = null;
            if (keyValue instanceof String) {
                key = (String) keyValue;
            }
            OfferData offerData = null;
            if (key != null) {
                // Lowercasing with Locale.ROOT happens before the check and the hash, so keys
                // differing only in case validate, dedupe and hash as one offer.
                String lowerCase = key.toLowerCase(Locale.ROOT);
                Object expiryValue = map.get("expiresAt");
                Number expiresAt = null;
                if (expiryValue instanceof Number) {
                    expiresAt = (Number) expiryValue;
                }
                // An entry with a non-String key or a non-Number expiresAt yields no OfferData and
                // is skipped.
                if (expiresAt != null) {
                    long longValue = expiresAt.longValue();
                    List parts = StringsKt.split(lowerCase, new char[]{'|'}, false, 0);
                    // A key has exactly three segments, each of which must be valid.
                    if (parts.size() == 3) {
                        boolean valid = true;
                        Iterator partIterator = parts.iterator();
                        while (partIterator.hasNext()) {
                            if (!CustomerJobAlerts.matchesPattern((String) partIterator.next())) {
                                valid = false;
                                break;
                            }
                        }
                        // Only offers expiring within the next 24 hours are kept.
                        if (valid && longValue > currentTimeMillis && longValue <= 86400000 + currentTimeMillis) {
                            // alert is true only for a Boolean TRUE value; a missing value or any
                            // other type counts as false.
                            offerData = new OfferData(lowerCase, longValue, Intrinsics.areEqual(map.get("alert"), Boolean.TRUE));
                        }
                    }
                }
            }
            if (offerData != null) {
                offers.add(offerData);
            }
        }
        HashSet seenKeys = new HashSet();
        ArrayList uniqueOffers = new ArrayList();
        for (Object offer : offers) {
            // HashSet.add returns false for a repeated key, so only the first entry of each key
            // survives, in input order.
            if (seenKeys.add(((OfferData) offer).key)) {
                uniqueOffers.add(offer);
            }
        }
        ArrayList wantedIdList = new ArrayList(CollectionsKt.collectionSizeOrDefault(uniqueOffers, 10));
        for (Object offer : uniqueOffers) {
            wantedIdList.add(Integer.valueOf(notificationIdFor(((OfferData) offer).key)));
        }
        Set wantedIds = CollectionsKt.toSet(wantedIdList);
        ArrayList active = activeOfferNotifications();
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(active, 10));
        // The map is pre-sized from the active count, never below 16 slots.
        LinkedHashMap activeById = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Object notification : active) {
            activeById.put(((StatusBarNotification) notification).getId(), notification);
        }
        ArrayList staleIds = new ArrayList();
        for (Object id : activeById.keySet()) {
            // An active offer notification whose id no wanted offer hashes to is stale and is
            // cancelled along with its expiry timers.
            if (!wantedIds.contains(((Number) id).intValue())) {
                staleIds.add(id);
            }
        }
        for (Object id : staleIds) {
            cancelOffer(((Number) id).intValue());
        }
        if (!canPostNotifications()) {
            // When posting is not allowed, every offer notification found at the start of the sync
            // is cancelled, including ones still wanted.
            Iterator idIterator = activeById.keySet().iterator();
            while (idIterator.hasNext()) {
                cancelOffer(((Number) idIterator.next()).intValue());
            }
            return false;
        }
        for (Object item : uniqueOffers) {
            OfferData offerData = (OfferData) item;
            String key = offerData.key;
            long expiresAt = offerData.expiresAt.longValue();
            boolean alert = offerData.alert;
            int id = notificationIdFor(key);
            StatusBarNotification existing = (StatusBarNotification) activeById.get(id);
            Notification notification;
            BaseBundle extras;
            if (existing != null && (notification = existing.getNotification()) != null) {
                extras = notification.extras;
            } else {
                extras = null;
            }
            // An active notification with the same key and expiry in its extras is left as it is;
            // only its expiry timers are re-armed.
            if (extras != null && Intrinsics.areEqual(extras.getString("provider_offer_notification_key"), key)
                    && extras.getLong("provider_offer_notification_expiry") == expiresAt) {
                scheduleExpiry(expiresAt, id);
                continue;
            }
            // A notification under this id whose key or expiry differ is replaced with alert
            // false, so the update does not raise another alert.
            if (activeById.get(id) != null) {
                showOfferNotification(this, key, expiresAt, false);
                continue;
            }
            // A wanted offer with no active notification is handed, with an OpenJobTask for its
            // key and expiry, to markOfferSeen only when alert is true; otherwise nothing is done
            // for it here.
            if (alert) {
                CustomerJobAlerts.markOfferSeen(this.context, "kt_slide_driver_offer_notifications", key, new OpenJobTask(this, key, expiresAt));
            }
        }
        return true;
    }

    /**
     * j is the wall-clock expiry in milliseconds and i the notification id; calling this again for
     * the same id replaces the earlier handler task.
     */
    public final void scheduleExpiry(long j, int i) {
        Runnable previous = (Runnable) this.expiryTasks.remove(Integer.valueOf(i));
        if (previous != null) {
            this.handler.removeCallbacks(previous);
        }
        // An expiry 5,000 ms ahead gives a 5,000 ms delay for both the Runnable and the alarm; an
        // expiry already past gives 0, so both fire as soon as they can.
        long startAt = Math.max(0L, j - System.currentTimeMillis());
        Task expiryTask = new Task(this, i, 0);
        this.expiryTasks.put(Integer.valueOf(i), expiryTask);
        this.handler.postDelayed(expiryTask, startAt);
        Intent intent = new Intent(this.context, ExpiryReceiver.class).setAction("com.sytatec.booking.provider.EXPIRE_OFFER").putExtra("provider_offer_notification_id", i);
        int i2 = 201326592;
        // The request code is the notification id, so each offer has its own alarm PendingIntent
        // and re-arming one id does not disturb another.
        PendingIntent broadcast = PendingIntent.getBroadcast(this.context, i, intent, i2);
        try {
            AlarmManager alarmManager = this.context.getSystemService(AlarmManager.class);
            if (alarmManager != null) {
                // Alarm type 3 is ELAPSED_REALTIME_WAKEUP, counted from elapsedRealtime rather
                // than wall-clock time, so it fires after the same delay that the handler uses.
                alarmManager.set(3, SystemClock.elapsedRealtime() + startAt, broadcast);
            }
        } catch (SecurityException e) {
            // Ignored; the handler task above still expires the offer while the app runs.
        }
    }

    /**
     * Posts or replaces the offer notification for key; alert raises its priority and, below API
     * 26, chooses sound and vibration.
     */
    public static void showOfferNotification(Session session, String key, long expiresAt, boolean alert) {
        Context context = session.context;
        int id = notificationIdFor(key);
        long triggerAt = Math.max(0, expiresAt - System.currentTimeMillis());
        // An offer that has already expired is cancelled rather than posted.
        if (triggerAt <= 0) {
            session.cancelOffer(id);
            return;
        }
        int identifier;
        int sdkInt = Build.VERSION.SDK_INT;
        Notification.Builder builder;
        if (sdkInt >= 26) {
            builder = NotificationChannels.driverOffersBuilder(context);
        } else {
            builder = new Notification.Builder(context);
        }
        identifier = context.getResources().getIdentifier("provider_location_notification", "drawable", context.getPackageName());
        // getIdentifier returns 0 when the drawable is not present, so the system map icon is used
        // instead.
        if (identifier == 0) {
            identifier = android.R.drawable.ic_dialog_map;
        }
        // publicVersion is the shorter notification shown in place of the full one where private
        // content is hidden; setVisibility(0) below marks the full one private.
        Notification publicVersion = builder.setSmallIcon(identifier).setContentTitle("\u0e21\u0e35\u0e01\u0e32\u0e23\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e02\u0e49\u0e2d\u0e40\u0e2a\u0e19\u0e2d\u0e07\u0e32\u0e19").setContentText("\u0e40\u0e1b\u0e34\u0e14\u0e41\u0e2d\u0e1e\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14").build();
        Notification.Builder contentText = sdkInt >= 26 ? NotificationChannels.driverOffersBuilder(context) : new Notification.Builder(context);
        int iconId = context.getResources().getIdentifier("provider_location_notification", "drawable", context.getPackageName());
        if (iconId == 0) {
            iconId = android.R.drawable.ic_dialog_map;
        }
        contentText = contentText.setSmallIcon(iconId).setContentTitle("\u0e21\u0e35\u0e01\u0e32\u0e23\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e02\u0e49\u0e2d\u0e40\u0e2a\u0e19\u0e2d\u0e07\u0e32\u0e19").setContentText("\u0e40\u0e1b\u0e34\u0e14\u0e41\u0e2d\u0e1e\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e15\u0e23\u0e27\u0e08\u0e2a\u0e16\u0e32\u0e19\u0e30\u0e25\u0e48\u0e32\u0e2a\u0e38\u0e14\u0e01\u0e48\u0e2d\u0e19\u0e15\u0e2d\u0e1a\u0e23\u0e31\u0e1a").setCategory("status").setVisibility(0).setPublicVersion(publicVersion);
        // Tapping opens MainActivity with the action and extra that handleIntent checks before
        // sending openOffers.
        Intent intent = new Intent(context, MainActivity.class).setAction("com.sytatec.booking.provider.OPEN_OFFERS").addFlags(67108864 | 536870912).putExtra("provider_open_offers", true);
        int requestCode = id;
        int flags = 201326592;
        PendingIntent activity = PendingIntent.getActivity(context, requestCode, intent, flags);
        contentText = contentText.setContentIntent(activity).setAutoCancel(true).setOnlyAlertOnce(true);
        Notification.Builder priority = contentText.setPriority(alert ? 1 : -1);
        Bundle bundle = new Bundle();
        bundle.putString("provider_offer_notification_key", key);
        // syncOffers reads these two extras back to decide whether a posted notification already
        // shows this exact offer.
        bundle.putLong("provider_offer_notification_expiry", expiresAt);
        priority = priority.addExtras(bundle);
        if (sdkInt >= 26) {
            // From API 26 the notification is given triggerAt, the remaining time until expiry, as
            // its timeout, through NotificationChannels.
            NotificationChannels.setTimeout(priority, triggerAt);
        } else {
            // Below API 26 the notification carries its own sound: non-alert offers get no sound
            // and a zero vibration pattern, alert offers get the kt_slide_job_alert raw resource
            // and CustomerJobAlerts.vibrationPattern.
            if (!alert) {
                Notification.Builder silent = priority.setSound(null);
                long[] vibratePattern = new long[]{0L};
                priority = silent.setVibrate(vibratePattern);
            } else {
                Resources resources = context.getResources();
                String relPath = resources.getResourceEntryName(R.raw.kt_slide_job_alert);
                String packageName = context.getPackageName();
                String str2 = "android.resource://";
                String str3 = "/raw/";
                Uri parse = Uri.parse(str2 + packageName + str3 + relPath);
                Notification.Builder withSound = priority.setSound(parse);
                priority = withSound.setVibrate(CustomerJobAlerts.vibrationPattern);
            }
        }
        NotificationManager notificationManager = session.notificationManager;
        String tag = "kt_slide_driver_offer";
        // The tag must stay kt_slide_driver_offer, because activeOfferNotifications recognises
        // offer notifications by it.
        notificationManager.notify(tag, id, priority.build());
        session.scheduleExpiry(expiresAt, id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
