/*
 * Serves as one shared handler whose behavior is picked by the integer variant given at
 * construction, so the same class can back Flutter message channels, method channels and
 * callbacks. onMessage answers BasicMessageChannel requests: success is a one-element list, and an
 * error is a three-element list of code, message and details. onMethodCall sends job-monitor
 * commands to the static state kept in CustomerJobMonitor. reportChannelError turns a channel
 * reply into a Kotlin result passed to target, and the static helpers each build a message by
 * concatenation and then throw.
 */
package app.bridge;

import a2.FlutterDelegate;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;
import app.notify.CustomerJobMonitor;
import g3.ErrorReportingHandler;
import h2.ManagerHandle;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import i2.DefaultDelegate;
import i2.WebViewDelegate;
import io.flutter.plugin.common.MethodChannel;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import w1.ChannelCodec;
import w2.FocusChecker;
import z.Result;
import z.UrlLoadingHandler;

public final class Log2 implements BasicMessageChannel.MessageHandler, FocusChecker, UrlLoadingHandler, MethodChannel.MethodCallHandler, ErrorReportingHandler {
    /**
     * Chooses the branch taken in onMessage, createChannelDelegate and reportChannelError; values
     * that match no case fall to each switch's default.
     */
    public final int variant;
    // The Kotlin callback that reportChannelError hands its result to.
    public final Object target;

    /**
     * Leaves target null, so reportChannelError cannot be used on an instance built this way,
     * because reportReply casts and invokes target.
     */
    public Log2(int i) {
        variant = i;
        target = null;
    }

    /**
     * target must be a Function1 wherever reportChannelError will be called on this instance.
     */
    public Log2(int i, Object obj) {
        variant = i;
        target = obj;
    }

    public static void throwIllegalArgument(Object obj) {
        throw new IllegalArgumentException(obj.toString());
    }

    /**
     * The message is str followed by obj, though obj comes first in the parameters; e.g. (path,
     * "Missing: ") gives "Missing: " plus path.
     */
    public static void throwFileNotFound(Object obj, String str) throws FileNotFoundException {
        throw new FileNotFoundException(new StringBuilder(str).append(obj).toString());
    }

    public static void throwIllegalArgumentMessage(String str) {
        throw new IllegalArgumentException(str);
    }

    /**
     * Joins str, i and obj with no separators, e.g. ("Bad size: ", 3, " bytes") gives "Bad size: 3
     * bytes".
     */
    public static void throwIllegalArgumentDetailed(String str, int i, Object obj) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(obj);
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Parts join in argument order with no separators, so spacing belongs inside the strings; e.g.
     * ("Index ", 5, " out of bounds for length ", 3, "") gives "Index 5 out of bounds for length
     * 3".
     */
    public static void throwIndexOutOfBounds(String str, int i, Object obj, int i2, Object obj2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(obj);
        sb.append(i2);
        sb.append(obj2);
        throw new IndexOutOfBoundsException(sb.toString());
    }

    /**
     * As in the other concat helpers, str is the prefix and obj the suffix.
     */
    public static void throwIOException(Object obj, String str) throws IOException {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IOException(sb.toString());
    }

    public static void throwIllegalState(String str) {
        throw new IllegalStateException(str);
    }

    public static void throwIllegalArgumentConcat(Object obj, String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IllegalArgumentException(sb.toString());
    }

    public static void throwRuntime(String str) {
        throw new RuntimeException(str);
    }

    public static void throwIllegalStateConcat(Object obj, String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IllegalStateException(sb.toString());
    }

    public static void throwNoSuchField(Object obj, String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        // NoSuchFieldException is checked; with T bound to RuntimeException, sneakyThrow lets it
        // leave this method without a throws clause, so callers get it undeclared.
        Log2.<RuntimeException>sneakyThrow(new NoSuchFieldException(sb.toString()));
    }

    public static void throwIllegalStateDetailed(Object obj, String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(obj);
        throw new IllegalStateException(sb.toString().toString());
    }

    @Override
    public boolean isViewFocused(View view) {
        // hasFocus is true when the view itself or one of its descendants holds focus.
        return view.hasFocus();
    }

    @Override
    public Result passThrough(Result result) {
        // Returns the given result unchanged.
        return result;
    }

    @Override
    public void onMessage(Object obj, BasicMessageChannel.Reply replyChannel) {
        List response;
        switch (variant) {
            case 7: {
                // Expects the WebViewClient first and a Boolean second; these casts run before the
                // try, so they produce no error reply.
                List list = (List) obj;
                WebViewClient webViewClient = (WebViewClient) list.get(0);
                boolean booleanValue = ((Boolean) list.get(1)).booleanValue();
                try {
                    // Only ReturnValueWebViewClient stores the value; any other client type raises
                    // IllegalStateException, which the catch below turns into an error reply.
                    if (webViewClient instanceof ReturnValueWebViewClient) {
                        ((ReturnValueWebViewClient) webViewClient).returnValueForShouldOverrideUrlLoading = booleanValue;
                        // A one-element list holding null is the success reply when there is no
                        // value to return.
                        response = CollectionsKt.listOf((Object) null);
                    } else {
                        throw new IllegalStateException("This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.");
                    }
                } catch (Throwable e) {
                    // NotificationHelper supplies its own code, message and details; any other
                    // throwable is reported as its simple class name, its toString and a cause
                    // plus stack trace string.
                    if (e instanceof NotificationHelper) {
                        NotificationHelper notificationHelper = (NotificationHelper) e;
                        response = CollectionsKt.listOf(new Object[]{notificationHelper.code, notificationHelper.message, notificationHelper.details});
                    } else {
                        response = CollectionsKt.listOf(new String[]{e.getClass().getSimpleName(), e.toString(), "Cause: " + e.getCause() + ", Stacktrace: " + Log.getStackTraceString(e)});
                    }
                }
                replyChannel.reply(response);
                return;
            }
            default: {
                // The first list element is the string to decode; the decoded value is wrapped in
                // a one-element list as the success reply.
                String str = (String) ((List) obj).get(0);
                try {
                    response = CollectionsKt.listOf(ChannelCodec.decode(str));
                } catch (Throwable e) {
                    if (e instanceof NotificationHelper) {
                        NotificationHelper notificationHelper = (NotificationHelper) e;
                        response = CollectionsKt.listOf(new Object[]{notificationHelper.code, notificationHelper.message, notificationHelper.details});
                    } else {
                        response = CollectionsKt.listOf(new String[]{e.getClass().getSimpleName(), e.toString(), "Cause: " + e.getCause() + ", Stacktrace: " + Log.getStackTraceString(e)});
                    }
                }
                replyChannel.reply(response);
                return;
            }
        }
    }

    /**
     * Variant 15 gets a FlutterDelegate; every other variant gets a DefaultDelegate built from the
     * same context and handle.
     */
    public WebViewDelegate createChannelDelegate(Context context, ManagerHandle handle) throws Exception {
        switch (variant) {
            case 15:
                return new FlutterDelegate(context, handle);
            default:
                return new DefaultDelegate(context, handle);
        }
    }

    @Override
    public void onMethodCall(MethodCall replyChannel, MethodChannel.Result monitorReply) {
        Context context = CustomerJobMonitor.appContext;
        Context applicationContext = CustomerJobMonitor.appContext;
        // Until CustomerJobMonitor holds an application context, every method name is answered
        // with monitor_unavailable.
        if (applicationContext == null) {
            monitorReply.error("monitor_unavailable", "Job monitoring unavailable", null);
            return;
        }
        try {
            // Any exception from a case below, including casts of wrongly typed arguments, is
            // caught and answered as monitor_unavailable, so the caller never sees the underlying
            // message.
            switch ((String) replyChannel.method) {
                case "sync": {
                    Number revision = (Number) replyChannel.argument("revision");
                    Long valueOf = revision != null ? Long.valueOf(revision.longValue()) : null;
                    Boolean active = (Boolean) replyChannel.argument("active");
                    // Rejects a missing or negative revision or a missing active flag; e.g.
                    // revision -1 gives monitor_input.
                    if (valueOf == null || valueOf.longValue() < 0 || active == null) {
                        monitorReply.error("monitor_input", "Invalid monitoring state", null);
                        return;
                    }
                    // Only newer revisions update the monitor state.
                    if (valueOf.longValue() > CustomerJobMonitor.sessionToken) {
                        // With sessionToken 5, revision 7 stores 7, the active flag and the
                        // current elapsed time, then tries to start the monitor; a repeated
                        // revision 5 changes nothing.
                        CustomerJobMonitor.sessionToken = valueOf.longValue();
                        CustomerJobMonitor.active = active.booleanValue();
                        CustomerJobMonitor.lastForegroundElapsed = SystemClock.elapsedRealtime();
                        CustomerJobMonitor.tryStartMonitor(applicationContext);
                    }
                    // The current state is returned whether or not the revision was applied, so a
                    // stale sync still gets a reply.
                    monitorReply.success(CustomerJobMonitor.buildState(applicationContext));
                    return;
                }
                case "state":
                    monitorReply.success(CustomerJobMonitor.buildState(applicationContext));
                    return;
                case "setEnabled": {
                    Boolean enabled = (Boolean) replyChannel.argument("enabled");
                    // Disabling is always allowed, but enabling only while
                    // CustomerJobMonitor.foreground is true; a null argument also falls through to
                    // the monitor_foreground error.
                    if (enabled != null && (!enabled.booleanValue() || CustomerJobMonitor.foreground)) {
                        boolean booleanValue = enabled.booleanValue();
                        // The flag is written with commit, and the monitor is stopped or started
                        // only after the write succeeds; a failed write throws and ends as the
                        // monitor_unavailable reply.
                        if (applicationContext.getSharedPreferences("kt_slide_customer_monitor_v1", 0).edit().putBoolean("enabled", booleanValue).commit()) {
                            if (!booleanValue) {
                                CustomerJobMonitor.active = false;
                                CustomerJobMonitor.stopMonitor(applicationContext, "disabled");
                            } else {
                                CustomerJobMonitor.tryStartMonitor(applicationContext);
                            }
                            monitorReply.success(CustomerJobMonitor.buildState(applicationContext));
                            return;
                        }
                        throw new IllegalStateException("Check failed.");
                    }
                    monitorReply.error("monitor_foreground", "Open the app to enable job monitoring", null);
                    return;
                }
                case "batterySettings":
                    // The reply is handed on, so this case sends no answer itself.
                    CustomerJobMonitor.requestBatteryExemption(applicationContext, monitorReply);
                    return;
                default:
                    break;
            }
            // Reached only for unknown method names, since every matched case returns.
            monitorReply.notImplemented();
        } catch (Exception e) {
            monitorReply.error("monitor_unavailable", "Cannot update job monitoring", null);
        }
    }

    @Override
    public void reportChannelError(Object obj) {
        // The variant only chooses the channel named in the connection error message; the reply
        // handling is the same for every case.
        switch (variant) {
            case 0:
                reportReply(obj, "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError'.");
                return;
            case 1:
                reportReply(obj, "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onPageFinished'.");
                return;
            case 2:
                reportReply(obj, "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest'.");
                return;
            case 3:
                reportReply(obj, "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission'.");
                return;
            case 4:
                reportReply(obj, "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError'.");
                return;
            case 5:
                reportReply(obj, "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onScaleChanged'.");
                return;
            default:
                reportReply(obj, "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'.");
                return;
        }
    }

    // Builds the error for a channel reply; a non-list reply means the channel could not be reached.
    // The callback gets the error as a failure, or success for a list of one element or none.
    private void reportReply(Object obj, String channelErrorMessage) {
        if (obj instanceof List) {
            List list = (List) obj;
            // e.g. ["bad", "oops", "x"] becomes a failure carrying those three strings as code,
            // message and details.
            if (list.size() > 1) {
                String code = (String) list.get(0);
                String message = (String) list.get(1);
                String details = (String) list.get(2);
                ((Function1) target).invoke(Results.failure(new NotificationHelper(code, message, details)));
                int state = ReturnValueWebViewClient.state;
            } else {
                int state = ReturnValueWebViewClient.state;
                ((Function1) target).invoke(Results.success(Unit.INSTANCE));
            }
        } else {
            ((Function1) target).invoke(Results.failure(new NotificationHelper("channel-error", channelErrorMessage, "")));
            int state = ReturnValueWebViewClient.state;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op at runtime, so the original throwable is thrown as it is
        // while the compiler sees only T.
        throw (T) thrown;
    }
}
