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

import app.bridge.a_2;
import app.bridge.b1_2;
import app.bridge.c_2;
import app.bridge.f_2;
import app.bridge.i_2;
import app.notify.CustomerJobAlerts;
import app.notify.CustomerNotifier;
import app.notify.OfferNotifier;
import app.notify.ReadyNotifier;
import notify.UpdateException;
import app.notify.UpdateInstaller;
import app.notify.ValueUtils;

// One callback object shared by several channels and listeners; kind selects the behaviour.
public final class ChannelDispatcher
        implements w2.b_2,
        w2.c_2,
        w2.n_2,
        g3.b_2,
        f2.a_2,
        f2.b_2 {
    public final Object target;
    public final int kind;

    public ChannelDispatcher(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void w(final Object message) {
        switch (kind) {
            default: {
                // The target wraps another dispatcher whose target receives the key event response.
                final ChannelDispatcher inner = (ChannelDispatcher) target;
                // A null message or a malformed reply both count as not handled, so the key event
                // falls through to the platform.
                boolean handled = false;
                if (message != null) {
                    try {
                        handled = ((JSONObject) message).getBoolean("handled");
                    } catch (JSONException e) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                    }
                }
                ((l2.w_2) inner.target).a(handled);
                break;
            }
            case 1: {
                final f_2 pendingResult = (f_2) target;
                // A reply that is not a List means the Dart side never answered, so it becomes a
                // channel-error failure.
                if (!(message instanceof List)) {
                    final a_2 error = new a_2(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                            "");
                    final h3.c_2 failure = new h3.c_2(error);
                    pendingResult.h(new h3.d(failure));
                } else {
                    // A list of more than one element is an error triple of code, message and
                    // details; size 2 would fail on get(2). A list of zero or one element means
                    // success.
                    final List list = ((List) message);
                    if (list.size() > 1) {
                        final a_2 error = new a_2(
                                (String) list.get(0),
                                (String) list.get(1),
                                (String) list.get(2));
                        final h3.c_2 failure = new h3.c_2(error);
                        pendingResult.h(new h3.d(failure));
                    } else {
                        final h3.h_2 result = h3.h_2.a;
                        pendingResult.h(new h3.d(result));
                    }
                }
                break;
            }
            case 2: {
                final f_2 pendingResult = (f_2) target;
                // Same reply protocol as case 1; only the channel name in the error differs.
                if (!(message instanceof List)) {
                    final a_2 error = new a_2(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                            "");
                    final h3.c_2 failure = new h3.c_2(error);
                    pendingResult.h(new h3.d(failure));
                } else {
                    final List list = ((List) message);
                    if (list.size() > 1) {
                        final a_2 error = new a_2(
                                (String) list.get(0),
                                (String) list.get(1),
                                (String) list.get(2));
                        final h3.c_2 failure = new h3.c_2(error);
                        pendingResult.h(new h3.d(failure));
                    } else {
                        final h3.h_2 result = h3.h_2.a;
                        pendingResult.h(new h3.d(result));
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void s(final v2.q_2 call, final h2.h_2 result) {
        switch (kind) {
            case 3: {
                final UpdateInstaller updater = (UpdateInstaller) target;
                call.getClass();
                // Once the installer is cancelled, every call is refused before the method name is
                // read.
                if (updater.cancelled) {
                    result.b("update_unavailable", "Update bridge closed", null);
                } else {
                    try {
                        switch ((String) call.h) {
                            case "info":
                                result.c(updater.info());
                                return;
                            case "download": {
                                final Map release = (Map) call.a("release");
                                if (release == null) {
                                    throw new UpdateException("update_invalid", "Release metadata missing");
                                }
                                final Boolean wifiOnly = (Boolean) call.a("wifiOnly");
                                if (wifiOnly == null) {
                                    throw new UpdateException("update_invalid", "Download preference missing");
                                }
                                boolean wifi = wifiOnly.booleanValue();
                                updater.download(updater.parseRelease(release), wifi, result);
                                return;
                            }
                            case "install": {
                                // The cached update must name a positive version code and a
                                // 64-character lowercase hex digest; uppercase hex is rejected.
                                final Pattern pattern = Pattern.compile("^[0-9a-f]{64}$");
                                final long version = ValueUtils.toLong(call.a("versionCode"));
                                String digest = (String) call.a("sha256");
                                // A missing digest becomes empty so it fails the pattern instead
                                // of throwing a NullPointerException.
                                if (digest == null) digest = "";
                                if (version <= 0L || !pattern.matcher(digest).matches()) {
                                    throw new UpdateException("update_invalid", "Invalid cached update");
                                }
                                // The per-instance check runs first without the lock; the static
                                // flag under LOCK then guards against a check started by another
                                // instance.
                                if (updater.activeCheck != null || updater.checkQueued) {
                                    result.b("update_busy", "Another update is being checked", null);
                                    return;
                                }
                                synchronized (UpdateInstaller.LOCK) {
                                    if (UpdateInstaller.checkRunning) {
                                        result.b("update_busy", "Another update is being checked", null);
                                        return;
                                    }
                                    // The flag is set while the lock is still held, so two callers
                                    // cannot both see it as false.
                                    UpdateInstaller.checkRunning = true;
                                }
                                // The worker task receives the result and is responsible for
                                // answering it, so this branch returns without replying.
                                updater.checkQueued = true;
                                updater.executor.execute(new l2.t_2(
                                        updater,
                                        version,
                                        digest,
                                        result));
                                return;
                            }
                            case "openInstallSettings":
                                result.c(updater.openInstallSettings());
                                return;
                            default:
                                result.a();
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
                if (notifier.closed) {
                    result.b(
                            "notification_unavailable",
                            "Notification bridge closed",
                            null);
                    return;
                }
                final Context context = notifier.context;
                switch ((String) call.h) {
                    case "preview":
                        notifier.ensureChannel();
                        result.c(CustomerJobAlerts.showPreview(
                                context,
                                "kt_slide_customer_jobs_v1"));
                        break;
                    case "sync":
                        try {
                            final List jobs = (List) call.a("jobs");
                            result.c(notifier.syncJobs(jobs != null ? jobs : i3.l_2.g));
                        } catch (Exception e) {
                            result.b(
                                    "notification_unavailable",
                                    "Cannot update job alerts",
                                    null);
                        }
                        break;
                    case "clear":
                        // Bumping the generation leaves the pending job id unusable by any sync
                        // work still in progress.
                        notifier.generation++;
                        notifier.pendingJobId = null;
                        CustomerJobAlerts.clearJobNotifications(context);
                        result.c(null);
                        break;
                    case "permissionGranted": {
                        notifier.ensureChannel();
                        boolean granted = true;
                        // Below API 33 there is no runtime notification permission, so only the
                        // app-wide and channel switches decide.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            granted =
                                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                                            PackageManager.PERMISSION_GRANTED;
                        }
                        final NotificationManager notifications = context.getSystemService(
                                NotificationManager.class);
                        if (notifications == null
                                || !notifications.areNotificationsEnabled()) {
                            granted = false;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            final NotificationChannel channel = notifications.getNotificationChannel(
                                    "kt_slide_customer_jobs_v1");
                            // A missing channel counts as allowed; only a channel the user has
                            // turned off to no importance denies.
                            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                granted = false;
                            }
                        }
                        if (granted) {
                            // The ready notice is best effort: any failure is ignored and the
                            // reply still reports the permission state.
                            try {
                                CustomerJobAlerts.createChannel(context, "kt_slide_app_ready_v1",
                                        "\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19",
                                        "\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e41\u0e08\u0e49\u0e07\u0e40\u0e15\u0e37\u0e2d\u0e19\u0e04\u0e23\u0e31\u0e49\u0e07\u0e41\u0e23\u0e01");
                                if (CustomerJobAlerts.isChannelEnabled(context, "kt_slide_app_ready_v1")) {
                                    // notifyOnce with a fixed key shows the notice at most once
                                    // for that key.
                                    CustomerJobAlerts.notifyOnce(context, "kt_slide_installation_notice", "ready-v1", new ReadyNotifier(context));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        result.c(granted);
                        break;
                    }
                    case "openSettings":
                        notifier.ensureChannel();
                        result.c(CustomerJobAlerts.openChannelSettings(
                                context,
                                "kt_slide_customer_jobs_v1"));
                        break;
                    case "consumeOpenJob":
                        // After this call, a job opened later is no longer held for pickup; the
                        // stored id is returned once and then cleared.
                        notifier.openJobConsumed = true;
                        final String jobId = notifier.pendingJobId;
                        notifier.pendingJobId = null;
                        result.c(jobId);
                        break;
                    default:
                        result.a();
                }
                return;
            }
            case 5: {
                final e0.m_2 bridge = (e0.m_2) target;
                call.getClass();
                switch ((String) call.h) {
                    case "takeInitialLink":
                        // The initial link is handed out once; later calls get null.
                        final String link = (String) bridge.j;
                        bridge.j = null;
                        result.c(link);
                        break;
                    case "openInbox":
                        // With no email app installed, startActivity throws and the reply is false
                        // rather than an error.
                        try {
                            ((Activity) bridge.h).startActivity(
                                    Intent.makeMainSelectorActivity(
                                            Intent.ACTION_MAIN,
                                            Intent.CATEGORY_APP_EMAIL)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            result.c(true);
                        } catch (Exception e) {
                            result.c(false);
                        }
                        break;
                    default:
                        result.a();
                }
                return;
            }
            case 6: {
                final a2.d bridge = (a2.d) target;
                call.getClass();
                if (bridge.g) {
                    result.b(
                            "notification_unavailable",
                            "Notification bridge closed",
                            null);
                    return;
                }
                final Context context = (Context) bridge.h;
                switch ((String) call.h) {
                    // Token push is not supported in this mode, so registration is always refused
                    // and the token is always null.
                    case "setRegistration":
                        result.b(
                                "push_unavailable",
                                "Token push is not used by this app",
                                null);
                        break;
                    case "getToken":
                        result.c(null);
                        break;
                    case "clear":
                        bridge.a();
                        // Offer notifications are found by tag and cancelled one by one; other
                        // notifications stay active.
                        if (s3.h_2.a(context.getPackageName(), "com.example.app.provider")
                                && s3.h_2.a(context.getPackageName(), "com.example.app.provider")) {
                            final NotificationManager manager =
                                    context.getSystemService(NotificationManager.class);
                            if (manager != null) {
                                final StatusBarNotification[] active = manager.getActiveNotifications();
                                if (active != null) {
                                    final ArrayList<StatusBarNotification> driverOffers =
                                            new ArrayList<>();
                                    for (int index = 0; index < active.length; index++) {
                                        final StatusBarNotification notification = active[index];
                                        if (s3.h_2.a(
                                                notification.getTag(),
                                                "kt_slide_driver_offer")) {
                                            driverOffers.add(notification);
                                        }
                                    }
                                    for (int index = 0; index < driverOffers.size(); index++) {
                                        final StatusBarNotification notification = driverOffers.get(index);
                                        CustomerJobAlerts.cancel(context, notification.getId());
                                    }
                                }
                            }
                        }
                        // Job notifications are cleared only for the customer package name.
                        if (s3.h_2.a(context.getPackageName(), "com.example.app")) {
                            CustomerJobAlerts.clearJobNotifications(context);
                        }
                        result.c(null);
                        break;
                    case "status": {
                        // The provider app reports on its offer channel; every other package
                        // reports on the customer job channel.
                        final String channelId = s3.h_2.a(context.getPackageName(), "com.example.app.provider")
                                ? "kt_slide_driver_offers_v1"
                                : "kt_slide_customer_jobs_v1";
                        final int sdk = Build.VERSION.SDK_INT;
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
                        // Status always says push is unconfigured; only permissionGranted reflects
                        // the device state.
                        result.c(i3.o_2.b0(new h3.b_2[]{
                                new h3.b_2("supported", Boolean.FALSE),
                                new h3.b_2("configured", Boolean.FALSE),
                                new h3.b_2("transport", "self_hosted"),
                                new h3.b_2("appId", context.getPackageName()),
                                new h3.b_2("installationId", null),
                                new h3.b_2("permissionGranted", permission),
                                new h3.b_2("registrationEnabled", Boolean.FALSE)}));
                        break;
                    }
                    case "consumeOpenJob":
                        result.c(null);
                        break;
                    default:
                        result.a();
                }
                return;
            }
            default: {
                final OfferNotifier notifier = (OfferNotifier) target;
                call.getClass();
                // Offer calls are refused when the notifier is closed or when the package is not
                // the provider app.
                if (notifier.closed || !s3.h_2.a(
                        notifier.context.getPackageName(), "com.example.app.provider")) {
                    result.b("provider_only", "Provider app required", null);
                    return;
                }
                switch ((String) call.h) {
                    case "preview":
                        notifier.ensureChannel();
                        result.c(CustomerJobAlerts.showPreview(notifier.context, "kt_slide_driver_offers_v1"));
                        break;
                    case "sync":
                        try {
                            final List offers = (List) call.a("offers");
                            result.c(notifier.syncOffers(offers != null ? offers : i3.l_2.g));
                        } catch (Exception e) {
                            result.b(
                                    "notification_unavailable",
                                    "Cannot update offer alerts",
                                    null);
                        }
                        break;
                    case "clear": {
                        notifier.generation++;
                        notifier.offersOpened = false;
                        final ArrayList<StatusBarNotification> active = notifier.activeOfferNotifications();
                        // Ids from visible notifications and ids of offers shown earlier are
                        // merged in a LinkedHashSet, so each offer is cancelled once, in
                        // first-seen order.
                        final ArrayList<Integer> ids =
                                new ArrayList<>(i3.f_2.O(active));
                        for (int index = 0; index < active.size(); index++) {
                            final StatusBarNotification notification = active.get(index);
                            ids.add(notification.getId());
                        }
                        final Collection mappedIds = i3.d.V(ids);
                        final Collection knownIds =
                                i3.d.V(notifier.shownOffers.keySet());
                        final Set<Object> allIds =
                                new LinkedHashSet<>(i3.o_2.a0(mappedIds.size() + knownIds.size()));
                        allIds.addAll(mappedIds);
                        allIds.addAll(knownIds);
                        final Iterator<Object> ids_iterator = allIds.iterator();
                        while (ids_iterator.hasNext()) {
                            notifier.cancelOffer(((Number) ids_iterator.next()).intValue());
                        }
                        result.c(null);
                        break;
                    }
                    case "permissionGranted": {
                        notifier.ensureChannel();
                        final boolean granted = notifier.notificationsAllowed();
                        if (granted) {
                            try {
                                CustomerJobAlerts.createChannel(notifier.context, "kt_slide_app_ready_v1",
                                        "\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19",
                                        "\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e41\u0e08\u0e49\u0e07\u0e40\u0e15\u0e37\u0e2d\u0e19\u0e04\u0e23\u0e31\u0e49\u0e07\u0e41\u0e23\u0e01");
                                if (CustomerJobAlerts.isChannelEnabled(notifier.context, "kt_slide_app_ready_v1")) {
                                    CustomerJobAlerts.notifyOnce(notifier.context, "kt_slide_installation_notice", "ready-v1", new ReadyNotifier(notifier.context));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        result.c(granted);
                        break;
                    }
                    case "openSettings":
                        notifier.ensureChannel();
                        result.c(CustomerJobAlerts.openChannelSettings(
                                notifier.context,
                                "kt_slide_driver_offers_v1"));
                        break;
                    case "consumeOpenOffers":
                        notifier.openOffersConsumed = true;
                        // The opened flag is read and reset together, so only the first caller
                        // after an open sees true.
                        final boolean opened = notifier.offersOpened;
                        notifier.offersOpened = false;
                        result.c(opened);
                        break;
                    default:
                        result.a();
                }
            }
        }
    }

    @Override
    public final void c(final Object args, final v2.q_2 reply) {
        final i_2 api = (i_2) target;
        final List<?> argList = ((List<?>) args);
        final Object argument = argList.get(0);
        // The first argument must be a Long identifier; any other type throws here, before the try
        // block.
        final long identifier = (Long) argument;
        List replyList;
        try {
            final c_2 source = (c_2) api.a.h;
            source.a(identifier, new b1_2(api));
            replyList = h4.a_2.v(null);
        } catch (Throwable error) {
            // Bridge errors keep their own code, message and details. Other throwables are
            // reported by class name, toString, cause and stack trace.
            if (error instanceof a_2) {
                a_2 bridgeError = (a_2) error;
                final Object[] items = new Object[3];
                items[0] = bridgeError.g;
                items[1] = bridgeError.h;
                items[2] = bridgeError.i;
                replyList = i3.e_2.N(items);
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
                replyList = i3.e_2.N(items);
            }
        }
        // A reply is sent on both paths: a one-element list on success, or a three-element error
        // list.
        reply.w(replyList);
    }

    @Override
    public final void z(final f2.j_2 status) {
        final h2.h_2 bridge = (h2.h_2) ((a2.h_2) target).h;
        if (status.b()) {
            final c2.d settingsResponse =
                    (c2.d) status.a();
            if (settingsResponse != null) {
                final c2.f_2 info = settingsResponse.a.h;
                // A missing info block counts as neither enabled nor filtered, so the result is
                // false.
                final boolean enabled = info != null && info.g;
                final boolean filtered = info != null && info.h;
                bridge.c(enabled || filtered);
            } else {
                // A null response and a failed status both produce the same error code 3 reply.
                String errorCode;
                errorCode = androidx.datastore.preferences.protobuf.e_2.f(3);
                String errorMessage;
                errorMessage = androidx.datastore.preferences.protobuf.e_2.e(3);
                bridge.b(errorCode, errorMessage, null);
            }
        } else {
            String errorCode;
            errorCode = androidx.datastore.preferences.protobuf.e_2.f(3);
            String errorMessage;
            errorMessage = androidx.datastore.preferences.protobuf.e_2.e(3);
            bridge.b(errorCode, errorMessage, null);
        }
    }

    @Override
    public final void b(final Exception error) {
        final f1.f_2 callback = (f1.f_2) target;
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        // Any failure fetching the last location is reported as error code 2.
        callback.onError(2);
    }

    @Override
    public final boolean a(final View view) {
        // The view matches when it is an instance of any listed class; an empty array never
        // matches.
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
