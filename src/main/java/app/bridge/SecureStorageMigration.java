/*
 * Plays one of two roles chosen by the constructor, reusing the same fields with different types
 * in each. Built from a w2.f_2 source, it keeps a c_2 wrapper in entries, the Context used by
 * runOnMainThread, and lazily creates a g_2 listener in prefs. Built from storage, a Cipher,
 * entries, SharedPreferences and an e0.m_2, it acts as an h2.l_2 callback: o re-encrypts every
 * entry with a fresh cipher and completes the e0.m_2, while q fails it.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

import javax.crypto.Cipher;

import app.bridge.c_2;
import app.bridge.e_2;
import app.bridge.g_2;
import app.bridge.r;

// Serves either as the webview API registrar or as the callback that finishes a biometric migration,
// depending on which constructor created it.
public final class SecureStorageMigration implements h2.l_2 {
    public final Object storage;

    public final Object source;

    public final Object entries;

    /**
     * Starts null in the registrar role and is filled once by getListener; in the migration role
     * it holds the SharedPreferences.
     */
    public Object prefs;

    /**
     * Holds a Context in the registrar role and the e0.m_2 in the migration role, so calling a
     * method of the other role fails with ClassCastException.
     */
    public Object context;

    public SecureStorageMigration(final w2.f_2 source, final Context context, final r storage) {
        source.getClass();
        this.source = source;
        final e_2 listener = new e_2(source);
        final a2.h_2 manager = new a2.h_2(12, listener);
        this.entries = new c_2(manager);
        this.context = context;
        this.storage = storage;
    }

    /**
     * Logs a throwable's simple class name, message and stack trace under the WebChromeClientImpl
     * tag.
     */
    public static void logError(final Throwable error) {
        final String errorName = error.getClass().getSimpleName();
        final String message = error.getMessage();
        final String stack = Log.getStackTraceString(error);
        Log.e("WebChromeClientImpl", errorName + ", Message: " + message + ", Stacktrace: " + stack);
    }

    public w2.m_2 getListener() {
        // Creates the g_2 on the first call only; later calls return the same instance.
        if (((g_2) this.prefs) == null) {
            this.prefs = new g_2(this);
        }
        g_2 container = (g_2) this.prefs;
        container.getClass();
        return container;
    }

    public void runOnMainThread(final Runnable action) {
        final Context context = ((Context) this.context);
        // An Activity context uses runOnUiThread, which runs at once when already on the UI
        // thread; any other context always posts to the main looper.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(action);
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(action);
    }

    @Override
    public void o(final Object value) {
        d1.c_2.v(value);
        final e0.m_2 taskCompletionSource = (e0.m_2) this.context;
        final h2.f_2 app = (h2.f_2) this.storage;
        try {
            android.util.Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...");
            // app.d is replaced only after every entry has been written with the new cipher, so an
            // exception in either step leaves it unchanged and fails the task.
            final i2.e_2 currentCipher = app.e.d(app.b, (Cipher) this.source);
            android.util.Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...");
            h2.f_2.h((HashMap) this.entries, (SharedPreferences) this.prefs, currentCipher);
            app.d = currentCipher;
            android.util.Log.i("FlutterSecureStorage", "Non-biometric\u2192Biometric migration completed! Data now requires biometric authentication.");
            taskCompletionSource.o(null);
        } catch (final java.lang.Exception e) {
            android.util.Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e);
            taskCompletionSource.q(e);
        }
    }

    /**
     * Authentication failure wraps the error in a migration-cancelled exception and fails the same
     * e0.m_2 that o completes.
     */
    @Override
    public void q(final java.lang.Exception error) {
        android.util.Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", error);
        final e0.m_2 taskCompletionSource = (e0.m_2) this.context;
        taskCompletionSource.q(new java.lang.Exception("Migration cancelled: Biometric authentication failed", error));
    }

    public SecureStorageMigration(final h2.f_2 storage, final Cipher source, final HashMap entries, final SharedPreferences prefs, final e0.m_2 context) {
        this.storage = storage;
        this.source = source;
        this.entries = entries;
        this.prefs = prefs;
        this.context = context;
    }
}
