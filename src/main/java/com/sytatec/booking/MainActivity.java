package com.sytatec.booking;

import android.content.Context;
import android.content.Intent;

import intents.IntentDelegate;

import app.notify.CustomerJobMonitor;
import app.notify.CustomerNotifier;
import app.notify.OfferNotifier;
import app.notify.UpdateInstaller;

import navigation.NavigationHandler;

import l2.d;

import s3.h_2;

public final class MainActivity extends d {
    public NavigationHandler navigationHandler;

    public IntentDelegate intentDelegate;

    public CustomerNotifier intentListener;

    public UpdateInstaller engineBinding;

    public OfferNotifier tabController;

    /**
     * In this package, j() is true only when no customer job is active.
     */
    @Override public boolean j() {
        // Outside this package, the destroy_engine_with_activity extra decides. When e() is null
        // and b.g is false, a missing extra defaults to true; otherwise it defaults to false.
        if (h_2.a(getPackageName(), "com.sytatec.booking")) return !CustomerJobMonitor.isJobActive();
        boolean requested = getIntent().getBooleanExtra("destroy_engine_with_activity", false);
        return e() == null && !b.g ? getIntent().getBooleanExtra("destroy_engine_with_activity", true) : requested;
    }

    @Override public void onResume() {
        super.onResume();
        // Foreground state is reported to the monitor on every resume and pause, which decides
        // when background time starts.
        if (h_2.a(getPackageName(), "com.sytatec.booking")) CustomerJobMonitor.onForegroundChanged(this, true);
    }

    @Override public void onPause() {
        if (h_2.a(getPackageName(), "com.sytatec.booking")) CustomerJobMonitor.onForegroundChanged(this, false);
        super.onPause();
    }

    /**
     * Request 45831 returns from the settings screen.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (h_2.a(getPackageName(), "com.sytatec.booking")
                && requestCode == 45831) {
            h2.h_2 result = CustomerJobMonitor.settingsCallback;
            // The callback is cleared before it is invoked, so it fires at most once. Without an
            // app context it is dropped without firing.
            CustomerJobMonitor.settingsCallback = null;
            Context context = CustomerJobMonitor.appContext;
            if (context != null && result != null) result.c(CustomerJobMonitor.buildState(context));
        }
    }

    @Override public void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        // The new intent is stored first, so later getIntent calls see it rather than the launch
        // intent.
        setIntent(intent);
        // Each handler is optional and runs only if it has been set.
        OfferNotifier offers = tabController; if (offers != null) offers.handleOfferIntent(intent);
        CustomerNotifier customers = intentListener; if (customers != null) customers.handleCustomerIntent(intent);
        if (navigationHandler != null) NavigationHandler.handleNavigationIntent(intent);
        IntentDelegate delegate = intentDelegate; if (delegate != null) delegate.handleIntent(intent);
    }
}
