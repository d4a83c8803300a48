package com.sytatec.booking;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host under Robolectric and the Dart side of MainActivity's engine: what the start
 * and the tests drive. After each step it starts and stops services as Android would.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    /** Calls the app made to Dart: channel and call. */
    public final List<Object[]> toDart = new ArrayList<>();
    /** How Dart answers them: a reply as the messenger carries it, unless {@link #dartAnswers} is false. */
    public Object dartReply = Collections.singletonList(Boolean.TRUE);
    public boolean dartAnswers = true;
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** A call's reply until one arrives. */
    public static final String UNANSWERED = "unanswered";
    /** The id of the last service start, as Android hands it to the service. */
    int startId;

    public MainActivity start(Intent launch) {
        // Shown, and so with window focus, as on a device.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true);
        activity().getFlutterEngine().getDartExecutor().dart = (channel, message, reply) -> {
            toDart.add(new Object[]{channel, message});
            if (dartAnswers && reply != null) reply.reply(dartReply);
        };
        idle();
        return activity();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public DartExecutor dart() {
        return activity().getFlutterEngine().getDartExecutor();
    }

    /** Dart calls a channel's method; the reply (null: not implemented) is in the array once answered. */
    public Object[] call(String channel, String method, Object arguments) {
        Object[] reply = {UNANSWERED};
        dart().dispatch(channel, new MethodCall(method, arguments), answer -> reply[0] = answer);
        idle();
        return reply;
    }

    /** The value of a successful reply; anything else fails. */
    public Object value(String channel, String method, Object arguments) {
        Object reply = call(channel, method, arguments)[0];
        if (!(reply instanceof List) || ((List<?>) reply).size() != 1) throw new AssertionError(channel + " " + method + ": " + reply);
        return ((List<?>) reply).get(0);
    }

    public void newIntent(Intent intent) {
        controller.newIntent(intent);
        idle();
    }

    /** A tap on a posted notification: its content intent reaches the activity, and auto-cancel removes it. */
    public void tap(String tag, int id) {
        StatusBarNotification posted = notification(tag, id);
        if (posted == null) throw new IllegalArgumentException("No notification " + tag + " " + id);
        Notification notification = posted.getNotification();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(tag, id);
        newIntent(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** Sends the broadcast of every alarm whose time has come. */
    public void alarms() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean elapsed = alarm.getType() == AlarmManager.ELAPSED_REALTIME || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
            if (alarm.getTriggerAtMs() <= now) alarms.fireAlarm(alarm);
        }
        idle();
    }

    public void clock(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    public StatusBarNotification notification(String tag, int id) {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            if (java.util.Objects.equals(tag, posted.getTag()) && posted.getId() == id) return posted;
        }
        return null;
    }

    public NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Runs what is due on the main thread, after the updater's worker, then services as Android would. */
    public void idle() {
        try {
            MainActivity activity = controller.get();
            if (activity.engineBinding != null) activity.engineBinding.executor.submit(() -> {}).get();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
