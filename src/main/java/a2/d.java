package a2;

import android.content.Context;

import app.bridge.ChannelDispatcher;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * The push bridge (ChannelDispatcher case 6). Token push is not used by this app: the bridge
 * reports its status and clears the app's job notifications.
 */
public final class d {
    /**
     * Set on teardown; every later call is refused.
     */
    public boolean g;
    public final Context h;

    public d(Context context, BinaryMessenger messenger) {
        this.h = context;
        new MethodChannel(messenger, "com.sytatec.booking/push_notifications")
                .setMethodCallHandler(new ChannelDispatcher(6, this));
    }

    /**
     * Drops what push delivery left behind: nothing, as no push transport is configured.
     */
    public void a() {
    }
}
