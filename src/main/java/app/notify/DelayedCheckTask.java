/*
 * Runnable whose behaviour is chosen by the kind fixed at construction. Kind 0 is a watchdog for
 * CustomerJobMonitorService: it reads CustomerJobMonitor's static state and either re-posts itself
 * on the service's handler or stops monitoring. The int constructor leaves owner null.
 */
package app.notify;

import android.os.SystemClock;

import com.sytatec.booking.CustomerJobMonitorService;

import a2.h_2;
import c1.i_2;
import l2.b0_2;
import n1.a_2;
import o1.c_2;
import p1.a0_2;
import p1.l_2;
import p1.p_2;

public final class DelayedCheckTask implements Runnable {
    public final int kind;
    public final Object target;
    public final l_2 owner;

    /**
     * This constructor always uses kind 5, which hands the target to the owner.
     */
    public DelayedCheckTask(l_2 owner, b0_2 target) {
        this.kind = 5;
        this.target = target;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                CustomerJobMonitorService monitor = (CustomerJobMonitorService) this.target;
                // Once the service is finished the task neither re-posts nor stops, which ends the
                // loop.
                if (monitor.finished) return;
                long now = SystemClock.elapsedRealtime();
                // 20,700,000 ms is 345 minutes. Example: backgroundSince 1,000,000 and now
                // 21,800,000 gives a gap of 20,800,000, so this is true.
                boolean softWarning =
                        CustomerJobMonitor.backgroundSince != null
                                && now - CustomerJobMonitor.backgroundSince >= 20_700_000L;
                // True when more than 300,000 ms (five minutes) have passed since
                // lastForegroundElapsed; a value of 0 makes this true for any elapsed time past
                // five minutes.
                boolean foregroundTimeout =
                        now - CustomerJobMonitor.lastForegroundElapsed > 300_000L;
                boolean monitorEnabled = CustomerJobMonitor.isEnabled(monitor);
                boolean jobActive = CustomerJobMonitor.active;
                boolean canPostNotifications = CustomerJobMonitor.canPostNotifications(monitor);
                long lastForegroundElapsed = CustomerJobMonitor.lastForegroundElapsed;
                Long backgroundSince = CustomerJobMonitor.backgroundSince;
                // Continuing needs the monitor enabled, a job active, notifications allowed, and
                // neither time limit reached.
                boolean canContinue =
                        monitorEnabled
                                && jobActive
                                && canPostNotifications
                                && now - lastForegroundElapsed <= 300_000L
                                && (backgroundSince == null || now - backgroundSince < 20_700_000L);
                if (canContinue) {
                    // Check again in 45 seconds while monitoring may continue.
                    monitor.acquireWakeLock();
                    monitor.handler.postDelayed(this, 45_000L);
                } else {
                    // The first flag is true when either time limit was hit; the second is true
                    // only when the background limit was reached.
                    monitor.stopMonitoring(softWarning || foregroundTimeout, softWarning);
                }
            }
            case 1 -> {
                ((i_2) this.target).getClass();
                throw new IllegalStateException("FragmentManager has not been attached to a host.");
            }
            case 2 -> ((p_2) this.target).h();
            case 3 -> {
                p_2 engine = (p_2) ((h_2) this.target).h;
                c_2 client = engine.c;
                String serviceName = client.getClass().getName();
                client.e(serviceName.concat(" disconnecting because it was signed out."));
            }
            case 4 -> ((a0_2) this.target).i.b(new a_2(4));
            case 5 -> this.owner.a((b0_2) this.target);
            default -> throw null;
        }
    }

    public DelayedCheckTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.owner = null;
    }
}
