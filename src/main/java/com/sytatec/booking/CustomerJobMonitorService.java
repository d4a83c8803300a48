/*
 * Foreground service that keeps job monitoring alive in the background, working through the static
 * state held in CustomerJobMonitor. onStartCommand goes on only when the monitor has flagged a
 * start, holds a pending callback, is enabled and active, may post notifications and has not timed
 * out. It then goes foreground with an ongoing notification, takes a partial wake lock and posts a
 * 45-second timeout task. stopMonitoring and onDestroy both remove that task and release the lock,
 * and onDestroy posts the pending callback's complete() to the main thread.
 */
package com.sytatec.booking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;


import app.notify.CustomerJobMonitor;
import app.notify.DelayedCheckTask;
import app.notify.NotificationChannels;

import app.callback.Callback;

import kotlin.jvm.internal.Intrinsics;

public final class CustomerJobMonitorService extends Service {
    /**
     * Main-thread handler that runs timeoutRunnable; each start removes the earlier post before
     * adding a new one.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DelayedCheckTask timeoutRunnable = new DelayedCheckTask(0, this);
    /**
     * Created lazily by acquireWakeLock and set to null on each release, so the next acquire
     * builds a new lock.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Set by stopMonitoring and onDestroy; once true, stopMonitoring returns at once, so teardown
     * and the completion notice happen at most once.
     */
    public boolean finished;

    @Override public IBinder onBind(android.content.Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions skip channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is built only when it does not exist yet; if the manager is missing, nothing
        // is done.
        if (manager == null || NotificationChannels.findCustomerMonitorChannel(manager) != null) return;
        NotificationChannels.prepareChannels();
        NotificationChannel channel = NotificationChannels.customerMonitorChannel();
        NotificationChannels.setMonitorDescription(channel);
        NotificationChannels.disableSound(channel);
        NotificationChannels.disableVibration(channel);
        manager.createNotificationChannel(channel);
    }

    @Override public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        Handler runtimeHandler = handler;
        DelayedCheckTask runtimeTimeoutRunnable = timeoutRunnable;
        // Under any other package id the service stops itself at once.
        if (!Intrinsics.areEqual(getPackageName(), "com.sytatec.booking")) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // Every condition must hold; if any fails, the service stops without going foreground, and
        // START_NOT_STICKY keeps the system from restarting it.
        if (!CustomerJobMonitor.starting
            || CustomerJobMonitor.pendingCallback == null
            || !CustomerJobMonitor.isEnabled(this)
            || !CustomerJobMonitor.active
            || !CustomerJobMonitor.canPostNotifications(this)
            || CustomerJobMonitor.timedOut) {
            stopSelf(); return Service.START_NOT_STICKY;
        }
        // This instance claims the monitor; running stays false until startForeground returns.
        CustomerJobMonitor.service = this;
        CustomerJobMonitor.starting = false;
        CustomerJobMonitor.running = false;
        CustomerJobMonitor.stateReason = "starting";
        // Background time starts counting here only if the app is not in the foreground and no
        // start time is recorded yet.
        if (!CustomerJobMonitor.foreground && CustomerJobMonitor.backgroundSince == null) CustomerJobMonitor.backgroundSince = SystemClock.elapsedRealtime();
        try {
            // From API 29 the data-sync foreground type is passed; id 45832 is the ongoing notice
            // and 45833 the completion notice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(45832, buildNotification(false), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else startForeground(45832, buildNotification(false));
            // Running is set only if this instance still owns the monitor.
            if (CustomerJobMonitor.service == this) {
                CustomerJobMonitor.running = true;
                CustomerJobMonitor.stateReason = "monitoring";
                CustomerJobMonitor.notifyStateChanged();
            }
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Removes a completion notice left by an earlier stop.
            if (manager != null) manager.cancel(45833);
            acquireWakeLock();
            // Removing before posting leaves a single pending timeout after repeated start
            // commands.
            runtimeHandler.removeCallbacks(runtimeTimeoutRunnable);
            runtimeHandler.postDelayed(runtimeTimeoutRunnable, 45_000L);
        } catch (Exception error) { stopMonitoring(true, false); }
        return Service.START_NOT_STICKY;
    }

    /**
     * The system's foreground time limit is handled as a timeout: timedOut is set and the
     * completion notice is posted.
     */
    @Override public void onTimeout(int startId, int fgsType) { stopMonitoring(true, true); }

    @Override public void onDestroy() {
        // Set first so that a later stopMonitoring call does nothing.
        finished = true;
        handler.removeCallbacks(timeoutRunnable);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Only the owning instance resets the shared state; a run that was starting or running is
        // marked interrupted.
        if (CustomerJobMonitor.service == this) {
            CustomerJobMonitor.service = null;
            if (CustomerJobMonitor.running || CustomerJobMonitor.starting) {
                CustomerJobMonitor.stateReason = "interrupted";
                CustomerJobMonitor.interrupted = true;
            }
            CustomerJobMonitor.running = false;
            CustomerJobMonitor.starting = false;
            CustomerJobMonitor.notifyStateChanged();
            Callback pending = CustomerJobMonitor.pendingCallback;
            // Posted rather than called, so complete() runs after this destroy has returned.
            if (pending != null) new Handler(Looper.getMainLooper()).post(pending::complete);
        }
        super.onDestroy();
    }

    public final void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager manager = getSystemService(PowerManager.class);
            wakeLock = manager == null ? null : manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":customer-job-sync");
            // Not reference counted, so the acquire on each start needs only one release.
            if (wakeLock != null) wakeLock.setReferenceCounted(false);
        }
        // The 10-minute limit (10 × 60000 = 600000 ms) frees the lock even if no stop path runs,
        // and each start renews it.
        if (wakeLock != null) wakeLock.acquire(10 * 60_000L);
    }

    public final void stopMonitoring(boolean clearForeground, boolean notifyUser) {
        if (finished) return;
        finished = true;
        handler.removeCallbacks(timeoutRunnable);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        // A timeout sets timedOut, which makes later start commands stop at once; both paths mark
        // interrupted.
        if (notifyUser) {
            CustomerJobMonitor.timedOut = true;
        }
        CustomerJobMonitor.interrupted = true;
        CustomerJobMonitor.stopMonitor(this, notifyUser ? "timeout" : "interrupted");
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        // Posted after leaving foreground, under id 45833, which the next successful start
        // cancels; a SecurityException from notify is ignored.
        if (clearForeground && CustomerJobMonitor.canPostNotifications(this)) {
            try {
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) manager.notify(45833, buildNotification(true));
            } catch (SecurityException ignored) {}
        }
    }

    /**
     * complete picks between the ongoing monitoring notice and a dismissible completion notice;
     * both open MainActivity and reuse an instance already on top through the same request code
     * 45832.
     */
    public final Notification buildNotification(boolean complete) {
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent open = PendingIntent.getActivity(this, 45832, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Below API 26 the builder has no channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannels.monitorBuilder(this) : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(complete ? "เปิดแอพเพื่อติดตามงานต่อ" : "กำลังติดตามงานรถที่เรียก")
                .setContentText(complete
                        ? "การติดตามขณะพักหน้าจอหยุดแล้ว แตะเพื่อตรวจสถานะล่าสุด"
                        : "แจ้งเมื่อคนขับถึงและส่งมอบรถ จบงานแล้วหยุดเอง")
                .setContentIntent(open).setOngoing(!complete).setAutoCancel(complete).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_SECRET).build();
        notification.getClass(); return notification;
    }
}
