package app.notify;

import android.content.BroadcastReceiver;

/**
 * Receives the alarm broadcast that expires an offer notification.
 */
public abstract class ExpiryReceiver extends BroadcastReceiver {
}
