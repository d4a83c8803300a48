/*
 * Holds process-wide static state for a customer job monitor and decides when the
 * CustomerJobMonitorService foreground service should run. onForegroundChanged records foreground
 * and background transitions and then calls tryStartMonitor. tryStartMonitor checks the
 * preferences flag, the notification permission, the session and a five-minute foreground window
 * before it starts the service. stopMonitor and clearSession tear that state down again. Each
 * change can be pushed to the Dart side as the buildState map through notifyStateChanged.
 * requestBatteryExemption parks its MethodChannel result in settingsCallback while the system
 * settings screen is shown.
 */
package app.notify;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;


import app.callback.Callback;

import com.sytatec.booking.CustomerJobMonitorService;
import com.sytatec.booking.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Never instantiated in the shown code; every member is static, so all callers share one copy of
 * this state.
 */
public abstract class CustomerJobMonitor {
  private static final String PREFERENCES = "kt_slide_customer_monitor_v1";

  private static final String KEY_ENABLED = "enabled";

  /**
   * 300,000 ms is five minutes, the longest gap since lastForegroundElapsed for which
   * tryStartMonitor will start the service.
   */
  private static final long BACKGROUND_TIMEOUT_MILLIS = 300_000L;

  public static Context appContext;

  public static MethodChannel stateListener;

  public static CustomerNotifier session;

  /**
   * -1 means no session; clearSession restores it.
   */
  public static long sessionToken = -1L;

  public static boolean active;

  public static boolean foreground;

  /**
   * Elapsed-realtime stamp of the first background transition during an active job, or null while
   * in the foreground or with no job.
   */
  public static Long backgroundSince;

  public static long lastForegroundElapsed;

  public static Callback pendingCallback;

  public static CustomerJobMonitorService service;

  public static boolean starting;

  public static boolean running;

  /**
   * timedOut and interrupted block tryStartMonitor until the next foreground transition clears
   * them.
   */
  public static boolean timedOut;

  public static boolean interrupted;

  public static String stateReason = "idle";

  /**
   * Non-null while a battery-settings request is outstanding, which makes requestBatteryExemption
   * reject a second request.
   */
  public static MethodChannel.Result settingsCallback;

  /**
   * Weak, so holding the activity here does not keep it alive.
   */
  public static WeakReference<MainActivity> activityRef = new WeakReference<>(null);

  // Invalidates the current session so that late results from it are ignored.
  public static void clearSession(Callback callback, boolean complete) {
    // Marking the notifier paused and bumping its epoch makes any SessionCallback created with the
    // old epoch drop its late result.
    CustomerNotifier current = session;
    if (current != null) {
      current.paused = true;
      current.epoch++;
      current.pendingJob = null;
      MethodChannel channel = current.channel;
      if (channel != null) channel.setMethodCallHandler(null);
    }
    session = null;
    MethodChannel listener = stateListener;
    if (listener != null) listener.setMethodCallHandler(null);
    stateListener = null;
    pendingCallback = null;
    active = false;
    sessionToken = -1L;
    backgroundSince = null;
    if (complete) {
      callback.complete();
    }
  }

  /**
   * Reads false when the flag was never stored.
   */
  public static boolean isEnabled(Context context) {
    return context
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getBoolean(KEY_ENABLED, false);
  }

  public static void onForegroundChanged(MainActivity activity, boolean isForeground) {
    // Events from any activity other than the registered one are ignored.
    if (activityRef.get() != activity) return;
    foreground = isForeground;
    long now = SystemClock.elapsedRealtime();
    if (isForeground) {
      backgroundSince = null;
      timedOut = false;
      interrupted = false;
    } else {
      // Stamped only when a job is active and no stamp exists yet, so repeated background events
      // keep the earliest time.
      if (isJobActive() && backgroundSince == null) backgroundSince = now;
    }
    // A return to the foreground is what retries a start after a timeout or interruption.
    if (isForeground && appContext != null) tryStartMonitor(appContext);
    notifyStateChanged();
  }

  public static void requestBatteryExemption(Context context, MethodChannel.Result callback) {
    Activity activity = activityRef.get();
    if (!foreground || activity == null || settingsCallback != null) {
      callback.error(
          "monitor_foreground",
          "Open the app to change battery settings",
          null);
      return;
    }
    PowerManager power = context.getSystemService(PowerManager.class);
    // If the app is already exempt, the current state is returned at once and no settings screen
    // opens.
    if (power != null && power.isIgnoringBatteryOptimizations(context.getPackageName())) {
      callback.success(buildState(context));
      return;
    }
    Intent request =
        new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + context.getPackageName()));
    // Set before launching the screen and cleared if the launch throws, so a failed launch does
    // not block later requests.
    settingsCallback = callback;
    try {
      activity.startActivityForResult(request, 45831);
    } catch (Exception error) {
      settingsCallback = null;
      callback.error("monitor_settings", "Battery settings unavailable", null);
    }
  }

  public static void notifyStateChanged() {
    Context context = appContext;
    MethodChannel listener = stateListener;
    if (context == null || listener == null) return;
    listener.invokeMethod("stateChanged", buildState(context), null);
  }

  public static boolean isJobActive() {
    // A live service reference counts as active even when both flags are false.
    return running || starting || service != null;
  }

  public static void tryStartMonitor(Context context) {
    // The reason is picked in order: "disabled" first, then "idle", then "permission". For
    // example, enabled with active false gives "idle".
    if (!isEnabled(context) || !active || !canPostNotifications(context)) {
      stopMonitor(
          context,
          !isEnabled(context)
              ? "disabled"
              : !active ? "idle" : "permission");
      return;
    }
    // Avoids starting a second service while one is starting or running.
    if (isJobActive()) return;
    // Example: with lastForegroundElapsed at 1,000,000 and now at 1,250,000, the gap is 250,000,
    // which is at most 300,000, so this is true. At now 1,400,000 it is false. A value of 0 is
    // always false.
    boolean foregroundReady =
        lastForegroundElapsed > 0L
            && SystemClock.elapsedRealtime() - lastForegroundElapsed <= BACKGROUND_TIMEOUT_MILLIS;
    if (isEnabled(context)
        && active
        && canPostNotifications(context)
        && foreground
        && pendingCallback != null
        && !timedOut
        && !interrupted
        && foregroundReady) {
      starting = true;
      stateReason = "starting";
      try {
        Intent intent = new Intent(context, CustomerJobMonitorService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationChannels.startForegroundService(context, intent);
        } else {
          context.startService(intent);
        }
      } catch (Exception error) {
        starting = false;
        interrupted = true;
        stateReason = "interrupted";
      }
      return;
    }
    // Reached when the service is not started because the app is not in the foreground, there is
    // no pending callback, or the window has passed.
    stateReason = timedOut ? "timeout" : "open_app";
  }

  public static void stopMonitor(Context context, String reason) {
    stateReason = reason;
    starting = false;
    running = false;
    // Stops the service even if it was never started.
    context.stopService(new Intent(context, CustomerJobMonitorService.class));
    notifyStateChanged();
    Callback callback = pendingCallback;
    if (callback == null) return;
    // Posting to the main looper makes the callback complete on the main thread whatever thread
    // called stopMonitor.
    new Handler(Looper.getMainLooper()).post(callback::complete);
  }

  public static boolean canPostNotifications(Context context) {
    // From API 33, the runtime POST_NOTIFICATIONS permission must be granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    // Before API 26 there are no channels, so app-level enablement is enough.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel channel =
        manager.getNotificationChannel("kt_slide_customer_jobs_v1");
    // A channel that does not exist yet counts as allowed; only a channel the user set to
    // IMPORTANCE_NONE blocks posting.
    return channel == null
        || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  public static Map<String, Object> buildState(Context context) {
    PowerManager power = context.getSystemService(PowerManager.class);
    // Reported as false when the PowerManager is unavailable.
    boolean exempt =
        power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    return MapsKt.mapOf(
        new Pair("supported", true),
        new Pair("enabled", isEnabled(context)),
        new Pair("running", running),
        new Pair("active", active),
        new Pair("notificationsAllowed", canPostNotifications(context)),
        new Pair("batteryExempt", exempt),
        new Pair("reason", stateReason));
  }
}
