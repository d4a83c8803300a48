/*
 * Routes Flutter platform-channel traffic and several unrelated callbacks through one class,
 * choosing behaviour from the integer kind fixed at construction and casting the shared target to
 * whatever that kind expects. reply unpacks answers coming back from Dart: kinds 1 and 2 decode
 * pigeon instance-creation replies for a Kotlin result callback, and every other kind reads a
 * key-event handled flag. onMethodCall serves method channels for the update installer (kind 3),
 * customer job alerts (4), the auth link handler (5), an a2.d notification bridge (6) and provider
 * offer alerts (any other kind). onMessage, z, b and a each read target directly without looking
 * at kind, so a dispatcher works for those callbacks only when it was built with the matching
 * target type.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthHandler;
import app.bridge.b1_2;
import app.bridge.c_2;
import app.errors.ErrorCallback;
import app.bridge.i_2;
import app.notify.CustomerJobAlerts;
import app.notify.CustomerNotifier;
import app.notify.Session;
import app.notify.ReadyNotifier;
import app.notify.CodedException;
import app.notify.UpdateInstaller;
import app.notify.TimeParser;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// One callback object shared by several channels and listeners; kind selects the behaviour.
public final class ChannelDispatcher
        implements BasicMessageChannel.Reply,
        BasicMessageChannel.MessageHandler,
        MethodChannel.MethodCallHandler,
        g3.b_2,
        f2.a_2,
        f2.b_2 {
    /**
     * Cast to a different type in each kind and in each interface method, so a dispatcher built
     * with the wrong target type fails with ClassCastException only when the matching callback
     * first fires, not when it is constructed.
     */
    public final Object target;
    /**
     * Selects the branch in reply and onMethodCall; onMessage, z, b and a never read it.
     */
    public final int kind;

    public ChannelDispatcher(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void reply(final Object message) {
        // Kinds 1 and 2 are pigeon replies; every other value, including 0 and anything from 3 up,
        // takes the key-event path.
        switch (kind) {
            default: {
                // The target wraps another dispatcher whose target receives the key event response.
                final ChannelDispatcher inner = (ChannelDispatcher) target;
                // Defaults to unhandled when the reply is null or lacks a readable handled flag,
                // so the key event still receives a definite answer.
                boolean handled = false;
                if (message != null) {
                    try {
                        // A JSONException from a missing or non-boolean key is only logged and
                        // leaves handled false.
                        handled = ((JSONObject) message).getBoolean("handled");
                    } catch (JSONException e) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                    }
                }
                ((l2.w_2) inner.target).a(handled);
                break;
            }
            case 1: {
                final Function1 pendingResult = (Function1) target;
                // A reply that is not a list means no answer came over the channel, so a fixed
                // channel-error code with an empty details string is reported.
                if (!(message instanceof List)) {
                    final NotificationHelper error = new NotificationHelper(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                            "");
                    pendingResult.invoke(Results.failure(error));
                } else {
                    final List list = ((List) message);
                    // A list with more than one item is read as code, message and details and
                    // reported as failure; an empty or one-item list counts as success carrying
                    // Unit.
                    if (list.size() > 1) {
                        final NotificationHelper error = new NotificationHelper(
                                (String) list.get(0),
                                (String) list.get(1),
                                (String) list.get(2));
                        pendingResult.invoke(Results.failure(error));
                    } else {
                        pendingResult.invoke(Results.success(Unit.INSTANCE));
                    }
                }
                break;
            }
            case 2: {
                final Function1 pendingResult = (Function1) target;
                // Same decoding as kind 1; only the channel name inside the connection error
                // differs.
                if (!(message instanceof List)) {
                    final NotificationHelper error = new NotificationHelper(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                            "");
                    pendingResult.invoke(Results.failure(error));
                } else {
                    final List list = ((List) message);
                    if (list.size() > 1) {
                        final NotificationHelper error = new NotificationHelper(
                                (String) list.get(0),
                                (String) list.get(1),
                                (String) list.get(2));
                        pendingResult.invoke(Results.failure(error));
                    } else {
                        pendingResult.invoke(Results.success(Unit.INSTANCE));
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        // Each branch casts target to its own bridge type and normally answers result once per
        // call; download and install instead pass result on, so the answer is given later by the
        // code that receives it.
        switch (kind) {
            case 3: {
                final UpdateInstaller updater = (UpdateInstaller) target;
                // call.getClass() has no other effect than throwing NullPointerException when call
                // is null.
                call.getClass();
                // Once the updater is cancelled, every method name is refused with
                // update_unavailable and nothing below runs.
                if (updater.cancelled) {
                    result.error("update_unavailable", "Update bridge closed", null);
                } else {
                    try {
                        // Any Exception thrown in the cases below, including the CodedException
                        // validation errors, is routed to UpdateInstaller.reportError instead of
                        // escaping to the channel.
                        switch ((String) call.method) {
                            case "info":
                                result.success(updater.buildDiagnostics());
                                return;
                            case "download": {
                                final Map release = (Map) call.argument("release");
                                if (release == null) {
                                    throw new CodedException("update_invalid", "Release metadata missing");
                                }
                                // Both release and wifiOnly are required; a missing one throws
                                // update_invalid before requestCheck, which receives result and is
                                // responsible for replying.
                                final Boolean wifiOnly = (Boolean) call.argument("wifiOnly");
                                if (wifiOnly == null) {
                                    throw new CodedException("update_invalid", "Download preference missing");
                                }
                                boolean wifi = wifiOnly.booleanValue();
                                updater.requestCheck(updater.parseManifest(release), wifi, result);
                                return;
                            }
                            case "install": {
                                // Accepts exactly 64 lowercase hexadecimal characters, the length
                                // of a hex SHA-256 digest; an uppercase digest fails the match.
                                final Pattern pattern = Pattern.compile("^[0-9a-f]{64}$");
                                final long version = TimeParser.toLong(call.argument("versionCode"));
                                String digest = (String) call.argument("sha256");
                                // A missing sha256 becomes empty so the matcher never receives
                                // null and the check fails as update_invalid.
                                if (digest == null) digest = "";
                                // Example: versionCode 0, or a digest of 63 characters, throws
                                // update_invalid; versionCode 12 with a 64-character lowercase
                                // digest passes on to the busy checks.
                                if (version <= 0L || !pattern.matcher(digest).matches()) {
                                    throw new CodedException("update_invalid", "Invalid cached update");
                                }
                                // A cheap per-instance busy check runs first, then the
                                // process-wide flag under LOCK, so checks started through
                                // different updater instances still exclude each other.
                                if (updater.activeCheck != null || updater.checkQueued) {
                                    result.error("update_busy", "Another update is being checked", null);
                                    return;
                                }
                                // Reading and setting checkRunning happen inside one synchronized
                                // block; split apart, two concurrent calls could both see false
                                // and both start.
                                synchronized (UpdateInstaller.LOCK) {
                                    if (UpdateInstaller.checkRunning) {
                                        result.error("update_busy", "Another update is being checked", null);
                                        return;
                                    }
                                    UpdateInstaller.checkRunning = true;
                                }
                                // This instance is marked busy before the task is queued, so a
                                // second install call arriving meanwhile is refused with
                                // update_busy.
                                updater.checkQueued = true;
                                // The install work runs on the updater's executor with the
                                // version, digest and result, so this call returns without
                                // replying itself.
                                updater.executor.execute(new l2.t_2(
                                        updater,
                                        version,
                                        digest,
                                        result));
                                return;
                            }
                            case "openInstallSettings":
                                result.success(updater.openInstallSettings());
                                return;
                            default:
                                // Unknown method names get notImplemented.
                                result.notImplemented();
                        }
                    } catch (Exception e) {
                        UpdateInstaller.reportError(result, e);
                    }
                }
                return;
            }
            case 4: {
                final CustomerNotifier notifier = (CustomerNotifier) target;
                call.getClass();
                // While paused, every method name is refused with notification_unavailable.
                if (notifier.paused) {
                    result.error(
                            "notification_unavailable",
                            "Notification bridge closed",
                            null);
                    return;
                }
                final Context context = notifier.context;
                switch ((String) call.method) {
                    case "preview":
                        // ensureChannel runs before preview, permissionGranted and openSettings so
                        // the customer jobs channel exists when it is shown, checked or opened.
                        notifier.ensureChannel();
                        result.success(CustomerJobAlerts.showTestAlert(
                                context,
                                "kt_slide_customer_jobs_v1"));
                        break;
                    case "sync":
                        try {
                            final List jobs = (List) call.argument("jobs");
                            // A missing jobs argument syncs an empty list; any exception during
                            // sync is reported as notification_unavailable instead of reaching the
                            // channel.
                            result.success(notifier.syncNotifications(jobs != null ? jobs : CollectionsKt.emptyList()));
                        } catch (Exception e) {
                            result.error(
                                    "notification_unavailable",
                                    "Cannot update job alerts",
                                    null);
                        }
                        break;
                    case "clear":
                        // clear bumps epoch and forgets pendingJob as well as cancelling shown
                        // alerts, so a later consumeOpenJob returns null.
                        notifier.epoch++;
                        notifier.pendingJob = null;
                        CustomerJobAlerts.cancelCustomerJobAlerts(context);
                        result.success(null);
                        break;
                    case "permissionGranted": {
                        notifier.ensureChannel();
                        // granted starts true because the runtime POST_NOTIFICATIONS permission
                        // only exists from API 33; older devices are judged by the later checks
                        // alone.
                        boolean granted = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            granted =
                                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                                            PackageManager.PERMISSION_GRANTED;
                        }
                        final NotificationManager notifications = context.getSystemService(
                                NotificationManager.class);
                        // With no NotificationManager, or notifications disabled app-wide, the
                        // result is false whatever the runtime permission says.
                        if (notifications == null
                                || !notifications.areNotificationsEnabled()) {
                            granted = false;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            final NotificationChannel channel = notifications.getNotificationChannel(
                                    "kt_slide_customer_jobs_v1");
                            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                granted = false;
                            }
                        }
                        // Only when granted is the ready channel created and the one-time ready
                        // notice possibly posted; exceptions there are swallowed so they cannot
                        // change the reported result.
                        if (granted) {
                            try {
                                CustomerJobAlerts.ensureAlertChannel(context, "kt_slide_app_ready_v1",
                                        "\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19",
                                        "\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e41\u0e08\u0e49\u0e07\u0e40\u0e15\u0e37\u0e2d\u0e19\u0e04\u0e23\u0e31\u0e49\u0e07\u0e41\u0e23\u0e01");
                                if (CustomerJobAlerts.canNotify(context, "kt_slide_app_ready_v1")) {
                                    CustomerJobAlerts.markOfferSeen(context, "kt_slide_installation_notice", "ready-v1", new ReadyNotifier(context));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        result.success(granted);
                        break;
                    }
                    case "openSettings":
                        notifier.ensureChannel();
                        result.success(CustomerJobAlerts.openChannelSettings(
                                context,
                                "kt_slide_customer_jobs_v1"));
                        break;
                    case "consumeOpenJob":
                        // consumeOpenJob marks the app ready and hands over the pending job id
                        // once; repeated calls return null until a new id is stored.
                        notifier.ready = true;
                        final String jobId = notifier.pendingJob;
                        notifier.pendingJob = null;
                        result.success(jobId);
                        break;
                    default:
                        result.notImplemented();
                }
                return;
            }
            case 5: {
                final AuthHandler bridge = (AuthHandler) target;
                call.getClass();
                switch ((String) call.method) {
                    case "takeInitialLink":
                        // The initial link is consumed: read, cleared, then returned, so only the
                        // first takeInitialLink call receives it and later calls get null.
                        final String link = (String) bridge.getPayload();
                        bridge.setPayload(null);
                        result.success(link);
                        break;
                    case "openInbox":
                        // Opens the device's email app in a new task; any failure, such as no
                        // matching activity, is answered as false rather than as a channel error.
                        try {
                            ((Activity) bridge.getTarget()).startActivity(
                                    Intent.makeMainSelectorActivity(
                                            Intent.ACTION_MAIN,
                                            Intent.CATEGORY_APP_EMAIL)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            result.success(true);
                        } catch (Exception e) {
                            result.success(false);
                        }
                        break;
                    default:
                        result.notImplemented();
                }
                return;
            }
            case 6: {
                final a2.d bridge = (a2.d) target;
                call.getClass();
                // While bridge.g is set, every method name is refused with
                // notification_unavailable.
                if (bridge.g) {
                    result.error(
                            "notification_unavailable",
                            "Notification bridge closed",
                            null);
                    return;
                }
                final Context context = (Context) bridge.h;
                switch ((String) call.method) {
                    // setRegistration always errors, while getToken and consumeOpenJob always
                    // return null, because this bridge does not use token push.
                    case "setRegistration":
                        result.error(
                                "push_unavailable",
                                "Token push is not used by this app",
                                null);
                        break;
                    case "getToken":
                        result.success(null);
                        break;
                    case "clear":
                        bridge.a();
                        // On the provider package, every active notification tagged as a driver
                        // offer is cancelled; on the customer package, the customer job alerts are
                        // cancelled instead.
                        if (Intrinsics.areEqual(context.getPackageName(), "com.sytatec.booking.provider")
                                && Intrinsics.areEqual(context.getPackageName(), "com.sytatec.booking.provider")) {
                            final NotificationManager manager =
                                    context.getSystemService(NotificationManager.class);
                            if (manager != null) {
                                final StatusBarNotification[] active = manager.getActiveNotifications();
                                if (active != null) {
                                    // Matches are collected from the getActiveNotifications
                                    // snapshot first and cancelled in a second pass by
                                    // notification id.
                                    final ArrayList<StatusBarNotification> driverOffers =
                                            new ArrayList<>();
                                    for (int index = 0; index < active.length; index++) {
                                        final StatusBarNotification notification = active[index];
                                        if (Intrinsics.areEqual(
                                                notification.getTag(),
                                                "kt_slide_driver_offer")) {
                                            driverOffers.add(notification);
                                        }
                                    }
                                    for (int index = 0; index < driverOffers.size(); index++) {
                                        final StatusBarNotification notification = driverOffers.get(index);
                                        CustomerJobAlerts.cancelProviderOffer(context, notification.getId());
                                    }
                                }
                            }
                        }
                        if (Intrinsics.areEqual(context.getPackageName(), "com.sytatec.booking")) {
                            CustomerJobAlerts.cancelCustomerJobAlerts(context);
                        }
                        result.success(null);
                        break;
                    case "status": {
                        // The channel whose importance is checked depends on the package: driver
                        // offers for the provider app, customer jobs for every other package.
                        final String channelId = Intrinsics.areEqual(context.getPackageName(), "com.sytatec.booking.provider")
                                ? "kt_slide_driver_offers_v1"
                                : "kt_slide_customer_jobs_v1";
                        final int sdk = Build.VERSION.SDK_INT;
                        // Same rule as the customer branch: runtime permission from API 33,
                        // app-wide enablement, then a channel muted to importance NONE.
                        boolean permission = true;
                        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                            permission = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                                    PackageManager.PERMISSION_GRANTED;
                        }
                        final NotificationManager manager =
                                context.getSystemService(NotificationManager.class);
                        if (manager == null || !manager.areNotificationsEnabled()) {
                            permission = false;
                        } else if (sdk >= Build.VERSION_CODES.O) {
                            final NotificationChannel channel =
                                    manager.getNotificationChannel(channelId);
                            if (channel != null
                                    && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                permission = false;
                            }
                        }
                        // Every field except appId and permissionGranted is constant, so Dart
                        // always sees push as unsupported and unconfigured with a self-hosted
                        // transport.
                        result.success(MapsKt.mapOf(new Pair[]{
                                new Pair("supported", Boolean.FALSE),
                                new Pair("configured", Boolean.FALSE),
                                new Pair("transport", "self_hosted"),
                                new Pair("appId", context.getPackageName()),
                                new Pair("installationId", null),
                                new Pair("permissionGranted", permission),
                                new Pair("registrationEnabled", Boolean.FALSE)}));
                        break;
                    }
                    case "consumeOpenJob":
                        result.success(null);
                        break;
                    default:
                        result.notImplemented();
                }
                return;
            }
            // Kind 0 and any kind above 6 end up here and require a Session target.
            default: {
                final Session notifier = (Session) target;
                call.getClass();
                // Refused with provider_only unless the session is not paused and the app runs
                // under the provider package name.
                if (notifier.paused || !Intrinsics.areEqual(
                        notifier.context.getPackageName(), "com.sytatec.booking.provider")) {
                    result.error("provider_only", "Provider app required", null);
                    return;
                }
                switch ((String) call.method) {
                    case "preview":
                        notifier.ensureChannel();
                        result.success(CustomerJobAlerts.showTestAlert(notifier.context, "kt_slide_driver_offers_v1"));
                        break;
                    case "sync":
                        try {
                            final List offers = (List) call.argument("offers");
                            // A missing offers argument syncs an empty list; any exception during
                            // sync becomes notification_unavailable.
                            result.success(notifier.syncOffers(offers != null ? offers : CollectionsKt.emptyList()));
                        } catch (Exception e) {
                            result.error(
                                    "notification_unavailable",
                                    "Cannot update offer alerts",
                                    null);
                        }
                        break;
                    case "clear": {
                        // clear bumps pendingRequestId and drops the pending open-offers flag
                        // before cancelling anything.
                        notifier.pendingRequestId++;
                        notifier.openOffersPending = false;
                        final ArrayList<StatusBarNotification> active = notifier.activeOfferNotifications();
                        final ArrayList<Integer> ids =
                                new ArrayList<>(CollectionsKt.collectionSizeOrDefault(active, 10));
                        for (int index = 0; index < active.size(); index++) {
                            final StatusBarNotification notification = active.get(index);
                            ids.add(notification.getId());
                        }
                        // Ids from shown offer notifications and from expiryTasks keys are merged
                        // into one insertion-ordered set so each is cancelled once; for example
                        // shown {4, 7} and tasks {7, 9} cancel 4, 7 and 9.
                        final Collection mappedIds = CollectionsKt.toSet(ids);
                        final Collection knownIds =
                                CollectionsKt.toSet(notifier.expiryTasks.keySet());
                        final Set<Object> allIds =
                                new LinkedHashSet<>(MapsKt.mapCapacity(mappedIds.size() + knownIds.size()));
                        allIds.addAll(mappedIds);
                        allIds.addAll(knownIds);
                        final Iterator<Object> ids_iterator = allIds.iterator();
                        while (ids_iterator.hasNext()) {
                            // Ids were stored as boxed Integers and are read back through Number.
                            notifier.cancelOffer(((Number) ids_iterator.next()).intValue());
                        }
                        result.success(null);
                        break;
                    }
                    case "permissionGranted": {
                        notifier.ensureChannel();
                        // canPostNotifications stands in for the inline permission checks of the
                        // customer branch; the ready notice handling that follows matches that
                        // branch.
                        final boolean granted = notifier.canPostNotifications();
                        if (granted) {
                            try {
                                CustomerJobAlerts.ensureAlertChannel(notifier.context, "kt_slide_app_ready_v1",
                                        "\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19",
                                        "\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e41\u0e08\u0e49\u0e07\u0e40\u0e15\u0e37\u0e2d\u0e19\u0e04\u0e23\u0e31\u0e49\u0e07\u0e41\u0e23\u0e01");
                                if (CustomerJobAlerts.canNotify(notifier.context, "kt_slide_app_ready_v1")) {
                                    CustomerJobAlerts.markOfferSeen(notifier.context, "kt_slide_installation_notice", "ready-v1", new ReadyNotifier(notifier.context));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        result.success(granted);
                        break;
                    }
                    case "openSettings":
                        notifier.ensureChannel();
                        result.success(CustomerJobAlerts.openChannelSettings(
                                notifier.context,
                                "kt_slide_driver_offers_v1"));
                        break;
                    case "consumeOpenOffers":
                        // consumeOpenOffers marks the app ready and returns the pending flag once,
                        // resetting it to false for the next call.
                        notifier.appReady = true;
                        final boolean opened = notifier.openOffersPending;
                        notifier.openOffersPending = false;
                        result.success(opened);
                        break;
                    default:
                        result.notImplemented();
                }
            }
        }
    }

    /**
     * Handles a Dart message whose first list item is a Long identifier, passes it with a new b1_2
     * callback to the c_2 reached through the i_2 target, and replies in pigeon list form.
     */
    @Override
    public final void onMessage(final Object args, final BasicMessageChannel.Reply reply) {
        final i_2 api = (i_2) target;
        final List<?> argList = ((List<?>) args);
        final Object argument = argList.get(0);
        // A message that is not a list, or whose first item is not a Long, throws here before the
        // try, so no reply is sent for it.
        final long identifier = (Long) argument;
        List replyList;
        try {
            final c_2 source = (c_2) api.a.h;
            source.a(identifier, new b1_2(api));
            // Success replies with a one-item list holding null.
            replyList = CollectionsKt.listOf((Object) null);
        } catch (Throwable error) {
            // NotificationHelper keeps its own code, message and details; any other Throwable
            // becomes its simple class name, its toString text and a cause-plus-stacktrace string.
            if (error instanceof NotificationHelper) {
                NotificationHelper bridgeError = (NotificationHelper) error;
                final Object[] items = new Object[3];
                items[0] = bridgeError.code;
                items[1] = bridgeError.message;
                items[2] = bridgeError.details;
                replyList = CollectionsKt.listOf(items);
            } else {
                final String errorName = error.getClass().getSimpleName();
                final String description = error.toString();
                final Throwable cause = error.getCause();
                final String stack = Log.getStackTraceString(error);
                final String details =
                        androidx.datastore.preferences.protobuf.e_2.j("Cause: ", cause, ", Stacktrace: ", stack);
                final Object[] items = new Object[3];
                items[0] = errorName;
                items[1] = description;
                items[2] = details;
                replyList = CollectionsKt.listOf(items);
            }
        }
        reply.reply(replyList);
    }

    /**
     * Answers the MethodChannel.Result held by the a2.h_2 target: true when the status carries a
     * response whose info has either flag set, otherwise an error whose code and message come from
     * e_2.f(3) and e_2.e(3).
     */
    @Override
    public final void z(final f2.j_2 status) {
        final MethodChannel.Result bridge = (MethodChannel.Result) ((a2.h_2) target).h;
        if (status.b()) {
            final c2.d settingsResponse =
                    (c2.d) status.a();
            if (settingsResponse != null) {
                final c2.f_2 info = settingsResponse.a.h;
                // A null info yields false rather than an error; only an unsuccessful status or a
                // null response takes the error path.
                final boolean enabled = info != null && info.g;
                final boolean filtered = info != null && info.h;
                bridge.success(enabled || filtered);
            } else {
                String errorCode;
                errorCode = androidx.datastore.preferences.protobuf.e_2.f(3);
                String errorMessage;
                errorMessage = androidx.datastore.preferences.protobuf.e_2.e(3);
                bridge.error(errorCode, errorMessage, null);
            }
        } else {
            String errorCode;
            errorCode = androidx.datastore.preferences.protobuf.e_2.f(3);
            String errorMessage;
            errorMessage = androidx.datastore.preferences.protobuf.e_2.e(3);
            bridge.error(errorCode, errorMessage, null);
        }
    }

    /**
     * Logs a failed last-known-location lookup and passes 2 to the callback's onError; the
     * exception itself is not forwarded.
     */
    @Override
    public final void b(final Exception error) {
        final ErrorCallback callback = (ErrorCallback) target;
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        callback.onError(2);
    }

    /**
     * Returns true when the view is an instance of any class in the target array, checking in
     * order and stopping at the first match; an empty array gives false.
     */
    @Override
    public final boolean a(final View view) {
        final Class[] classes = ((Class[]) target);
        int index = 0;
        while (index < classes.length) {
            final Class classToMatch = classes[index];
            if (classToMatch.isInstance(view)) return true;
            index++;
        }
        return false;
    }
}
