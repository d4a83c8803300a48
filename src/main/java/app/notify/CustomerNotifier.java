/*
 * Bridges a Flutter method channel and Android notifications for customer job updates. Intents
 * asking to open a job become an "openJob" call to the Dart side, and lists of alert maps from the
 * channel are checked, grouped by key, then posted or cancelled. The constructor registers a
 * ChannelDispatcher as the channel handler and fails unless the NotificationManager exists and the
 * package name matches. handleIntent keeps a job id in pendingJob and sends it only while ready is
 * true and paused is false. syncNotifications removes outdated tagged notifications, cancels every
 * alert when posting is blocked, and passes each alert-flagged winner to markOfferSeen.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import app.bridge.ChannelDispatcher;
import app.bridge.Log2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class CustomerNotifier {
    private static final String ACTION_OPEN_JOB = "com.sytatec.booking.customer.OPEN_JOB";
    private static final String EXTRA_JOB_ID = "customer_notification_job";

    public final Context context;
    public final MethodChannel channel;
    public final NotificationManager notificationManager;
    /**
     * ready and paused gate handleIntent: a job id is sent at once only when ready is true and
     * paused is false; otherwise it stays in pendingJob.
     */
    public boolean ready;
    public boolean paused;
    /**
     * Copied into each SessionCallback at send time as the generation the call belongs to.
     */
    public int epoch;
    /**
     * Last validated job id from an intent that has not been sent yet; cleared just before the
     * openJob call.
     */
    public String pendingJob;

    public CustomerNotifier(Context context, BinaryMessenger messenger) {
        this.context = context;
        // A null messenger leaves channel null, so no handler is registered and handleIntent never
        // sends anything.
        this.channel = messenger == null ? null : new MethodChannel(
                messenger,
                "com.sytatec.booking/customer_notifications"
        );
        // Construction fails with an exception when the service is unavailable, so
        // notificationManager is never null afterwards.
        NotificationManager systemService = context.getSystemService(NotificationManager.class);
        if (systemService == null) {
            Log2.throwIllegalArgumentMessage("Required value was null.");
            throw null;
        }
        this.notificationManager = systemService;
        // Construction also fails when the running package name differs from the expected one.
        if (!Intrinsics.areEqual(context.getPackageName(), "com.sytatec.booking")) {
            Log2.throwIllegalState("Check failed.");
            throw null;
        }
        if (channel != null) {
            channel.setMethodCallHandler(new ChannelDispatcher(4, this));
        }
    }

    // Positive notification id derived from the SHA-256 hash of the key.
    public static int stableId(String value) {
        try {
            // The first four digest bytes are read big-endian as an int and the sign bit is masked
            // off, giving 0 to Integer.MAX_VALUE; 0 is raised to 1. Equal keys always give equal
            // ids, which lets syncNotifications match posted notifications back to keys.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(Charsets.UTF_8)
            );
            int id = ByteBuffer.wrap(digest).getInt() & Integer.MAX_VALUE;
            return id < 1 ? 1 : id;
        } catch (Throwable throwable) {
            // Checked exceptions such as NoSuchAlgorithmException leave through sneakyThrow
            // unchanged instead of being wrapped.
            throw sneakyThrow(throwable);
        }
    }

    public void handleIntent(Intent intent) {
        // A null intent or any other action is ignored.
        if (!ACTION_OPEN_JOB.equals(intent == null ? null : intent.getAction())) return;
        String value = intent.getStringExtra(EXTRA_JOB_ID);
        if (value == null) return;
        // Values that fail the id pattern are dropped and the extra stays on the intent.
        String id = CustomerJobAlerts.matchesPattern(value) ? value : null;
        if (id == null) return;
        // Removing the extra first means delivering the same Intent object again finds no value
        // and opens nothing.
        intent.removeExtra(EXTRA_JOB_ID);
        pendingJob = id;
        if (!ready || paused) return;
        pendingJob = null;
        int generation = epoch;
        MethodChannel c = channel;
        if (c != null) c.invokeMethod(
                "openJob",
                id,
                new SessionCallback(this, generation, id)
        );
    }

    public void ensureChannel() {
        // Creates the alert channel with id kt_slide_customer_jobs_v1; syncNotifications later
        // reads that channel's importance by the same id.
        CustomerJobAlerts.ensureAlertChannel(
                context,
                "kt_slide_customer_jobs_v1",
                "สถานะรถที่เรียก",
                "แจ้งความคืบหน้างานและการส่งมอบ เปิดแอพเพื่อตรวจสถานะล่าสุด"
        );
    }

    /**
     * Returns false after cancelling all customer alerts when posting is blocked (permission
     * missing, notifications off or channel importance none); otherwise returns true, even if
     * nothing was posted.
     */
    public boolean syncNotifications(List<?> value) {
        ensureChannel();
        long now = System.currentTimeMillis();
        // Only the first 32 entries are read, and each is cast to Map, so a non-map entry makes
        // the cast throw.
        Iterable<?> entries = CollectionsKt.take(value, 32);
        ArrayList<CustomerAlertPayload> offers = new ArrayList<>();
        for (Object entry : entries) {
            Map<?, ?> map = (Map<?, ?>) entry;
            CustomerAlertPayload offer = null;
            // Every failed check breaks out of this block with offer still null, which drops the
            // entry without error.
            parse:
            {
                Object keyValue = map.get("key");
                String rawKey = keyValue instanceof String ? (String) keyValue : null;
                if (rawKey == null) break parse;
                // Key and jobId are lower-cased with Locale.ROOT so they compare equal to the key
                // parts checked below.
                String key = rawKey.toLowerCase(Locale.ROOT);
                Object jobValue = map.get("jobId");
                String rawJob = jobValue instanceof String ? (String) jobValue : null;
                if (rawJob == null) break parse;
                String job = rawJob.toLowerCase(Locale.ROOT);
                String kind;
                // A missing kind means accepted, but a kind that is present and not a String
                // rejects the entry.
                if (!map.containsKey("kind")) {
                    kind = "accepted";
                } else {
                    Object kindValue = map.get("kind");
                    kind = kindValue instanceof String ? (String) kindValue : null;
                    if (kind == null) break parse;
                }
                if (!CustomerAlertPayload.knownJobStatuses.contains(kind) || !CustomerJobAlerts.matchesPattern(job)) break parse;
                // The key is a '|'-separated list; "accepted" keys have 3 parts, others 4 or 5.
                List<?> parts = StringsKt.split(key, new char[]{'|'}, false, 0);
                if (kind.equals("accepted")) {
                    if (parts.size() != 3) break parse;
                } else {
                    int size = parts.size();
                    if (4 > size || size >= 6) break parse;
                }
                for (Object part : CollectionsKt.take(parts, 2)) {
                    if (!CustomerJobAlerts.matchesPattern((String) part)) break parse;
                }
                // Parts 0 and 1 must match the id pattern, part 1 must equal jobId, part 2 must
                // match the pattern or be unassigned for a cancelled kind, part 3 if present must
                // equal kind, and part 4 of a 5-part key must match the pattern. Example: kind
                // cancelled with key a|j|unassigned|cancelled passes when a and j match and j
                // equals jobId.
                if (!((CustomerJobAlerts.matchesPattern((String) parts.get(2))
                        || kind.equals("cancelled") && Intrinsics.areEqual(parts.get(2), "unassigned"))
                        && Intrinsics.areEqual(parts.get(1), job)
                        && (parts.size() < 4 || Intrinsics.areEqual(parts.get(3), kind))
                        && (parts.size() != 5 || CustomerJobAlerts.matchesPattern((String) parts.get(4))))) {
                    break parse;
                }
                long expiresAt;
                try {
                    // Any exception from TimeParser.toLong drops the entry. Example: with now
                    // 1,000,000, an expiresAt of 1,900,000 is kept (900,000 ms ahead) and
                    // 1,900,001 is dropped.
                    expiresAt = TimeParser.toLong(map.get("expiresAt"));
                    // Only offers expiring within the next 15 minutes are kept.
                    if (now <= 0L || expiresAt <= now || expiresAt - now > 900000L) break parse;
                } catch (Exception e) {
                    break parse;
                }
                // alert is true only for Boolean.TRUE; a missing key or any other value gives
                // false.
                offer = new CustomerAlertPayload(key, job, kind, expiresAt, Intrinsics.areEqual(map.get("alert"), Boolean.TRUE));
            }
            if (offer != null) offers.add(offer);
        }
        // LinkedHashMap keeps keys in the order they first appeared, so winners and posting follow
        // the input order.
        LinkedHashMap<String, List<CustomerAlertPayload>> groups = new LinkedHashMap<>();
        for (CustomerAlertPayload offer : offers) {
            List<CustomerAlertPayload> group = groups.get(offer.key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(offer.key, group);
            }
            group.add(offer);
        }
        // Per key, keep the offer that expires first.
        ArrayList<CustomerAlertPayload> winners = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(groups.values(), 10));
        for (Iterable<CustomerAlertPayload> group : groups.values()) {
            Iterator<CustomerAlertPayload> iterator = group.iterator();
            if (!iterator.hasNext()) throw new NoSuchElementException();
            CustomerAlertPayload item = iterator.next();
            if (iterator.hasNext()) {
                long minimum = item.expiresAt;
                do {
                    CustomerAlertPayload candidate = iterator.next();
                    long time = candidate.expiresAt;
                    // The strict comparison keeps the earlier offer on a tie, e.g. two offers
                    // expiring at 5000 keep the first one seen.
                    if (minimum > time) {
                        item = candidate;
                        minimum = time;
                    }
                } while (iterator.hasNext());
            }
            winners.add(item);
        }
        ArrayList<Integer> activeIds = new ArrayList<Integer>(CollectionsKt.collectionSizeOrDefault(winners, 10));
        for (CustomerAlertPayload winner : winners) {
            activeIds.add(stableId(winner.key));
        }
        Set<Integer> visible = CollectionsKt.toSet(activeIds);
        StatusBarNotification[] active = notificationManager.getActiveNotifications();
        ArrayList<StatusBarNotification> stale = new ArrayList<>();
        for (StatusBarNotification item : active) {
            // Only notifications tagged kt_slide_customer_job whose id is not a winner's id are
            // cancelled. Winners with alert false still count as visible, so a notification
            // already shown for them stays.
            if ("kt_slide_customer_job".equals(item.getTag()) && !visible.contains(item.getId())) {
                stale.add(item);
            }
        }
        for (StatusBarNotification item : stale) {
            CustomerJobAlerts.cancelCustomerJobAlert(context, item.getId());
        }
        int sdk = Build.VERSION.SDK_INT;
        // POST_NOTIFICATIONS is checked only on API 33 and above; a result of 0 is
        // PERMISSION_GRANTED.
        boolean granted = sdk < 33 || context.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS"
        ) == 0;
        NotificationManager manager = granted ? context.getSystemService(NotificationManager.class) : null;
        NotificationChannel channelInfo;
        // Importance 0 is IMPORTANCE_NONE, meaning the channel is blocked; the channel lookup runs
        // only on API 26 and above, where channels exist.
        if (!granted || manager == null || !manager.areNotificationsEnabled() ||
                (sdk >= 26 && (channelInfo = manager.getNotificationChannel("kt_slide_customer_jobs_v1")) != null
                        && channelInfo.getImportance() == 0)) {
            CustomerJobAlerts.cancelCustomerJobAlerts(context);
            return false;
        }
        for (CustomerAlertPayload winner : winners) {
            // Only alert-flagged winners are posted; the permission, enabled and channel checks
            // are repeated for each one, and a failed check skips that winner instead of stopping
            // the loop.
            if (!winner.alert) continue;
            String key = winner.key;
            String job = winner.jobId;
            long expires = winner.expiresAt;
            String kind = winner.kind;
            ensureChannel();
            int currentSdk = Build.VERSION.SDK_INT;
            if (currentSdk >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) continue;
            NotificationManager currentManager = context.getSystemService(NotificationManager.class);
            if (currentManager == null || !currentManager.areNotificationsEnabled()) continue;
            if (currentSdk >= 26) {
                NotificationChannel currentChannel = currentManager.getNotificationChannel("kt_slide_customer_jobs_v1");
                if (currentChannel != null && currentChannel.getImportance() == 0) continue;
            }
            // Offers that expired after now was read are skipped.
            if (expires > System.currentTimeMillis()) {
                final String fKey = key;
                final String fJob = job;
                final long fExpires = expires;
                final String fKind = kind;
                // markOfferSeen gets the name kt_slide_customer_job_notifications, the key and a
                // JobAlertBuilder carrying this notifier with the offer's key, job, expiry and
                // kind.
                CustomerJobAlerts.markOfferSeen(
                        context,
                        "kt_slide_customer_job_notifications",
                        key,
                        new JobAlertBuilder(this, fKey, fJob, fExpires, fKind)
                );
            }
        }
        return true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
