/*
 * Builds small callbacks that the Flutter engine, Play services and AndroidX invoke and drives
 * each one directly: a key-event reply, a view-class matcher, a system UI change report, several
 * DelayedCheckTask kinds and the text auto-size helpers. Each test records what the callback
 * passes on and compares it with the expected sequence.
 */
package app.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import app.bridge.ChannelDispatcher;
import engine.ChannelHolder;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugin.platform.e_2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Callbacks the Flutter engine, Play services and AndroidX make, with the test as the caller. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyEventReplyTellsResponderWhetherHandled() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // Only a JSON boolean true counts as handled: false, the string "maybe" and a null reply
        // all give false.
        ChannelDispatcher reply = new ChannelDispatcher(0, new ChannelDispatcher(0, (l2.w_2) handled::add));
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{\"handled\":false}"));
        reply.reply(new JSONObject("{\"handled\":\"maybe\"}"));
        reply.reply(null);
        assertEquals(Arrays.asList(true, false, false, false), handled);
    }

    @Test
    public void viewMatcherMatchesAnyListedClass() {
        // A Button is a TextView subclass, so it matches; a plain View matches neither listed
        // class.
        g3.b_2 matcher = new ChannelDispatcher(0, new Class[] {ImageView.class, TextView.class});
        assertTrue(matcher.a(new Button(context)));
        assertFalse(matcher.a(new View(context)));
    }

    @Test
    public void systemUiReportSendsWhetherFullscreenIsOff() {
        List<MethodCall> sent = new ArrayList<>();
        // Records each sent MethodCall and ignores handler registration, which this test does not
        // use.
        BinaryMessenger messenger = new BinaryMessenger() {
            public void send(String channel, Object message, BinaryReply callback) { sent.add((MethodCall) message); }

            public void setMessageHandler(String channel, BinaryMessageHandler handler) {}
        };
        // Links the listener to a "flutter/platform" channel over the recording messenger, so the
        // report can be read back.
        ChannelHolder holder = new ChannelHolder();
        holder.channel = new MethodChannel(messenger, "flutter/platform");
        e_2 listener = new e_2();
        listener.b = new PlatformPlugin();
        listener.b.b = holder;
        // Visibility 0 lacks the fullscreen flag, so [true] is sent; with
        // SYSTEM_UI_FLAG_FULLSCREEN set, [false] is sent.
        new Task(listener, 0, 1).run();
        new Task(listener, View.SYSTEM_UI_FLAG_FULLSCREEN, 1).run();
        assertEquals("SystemChrome.systemUIChange", sent.get(0).method);
        assertEquals(Collections.singletonList(true), sent.get(0).arguments);
        assertEquals(Collections.singletonList(false), sent.get(1).arguments);
    }

    @Test
    public void delayedTasksRunTheirKind() {
        // Kind 1 given this target throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new DelayedCheckTask(1, new c1.i_2()).run());
        List<String> events = new ArrayList<>();
        class Client implements o1.c_2 {
            public void e(String reason) { events.add(reason); }
        }
        p1.p_2 connection = new p1.p_2() {
            public void h() { events.add("h"); }
        };
        connection.c = new Client();
        p1.a0_2 signIn = new p1.a0_2();
        signIn.i = result -> events.add("result " + result.code);
        // Kinds 2 to 4 and the response form each add one event, in run order; kind 3 reaches
        // connection through its wrapper and yields the sign-out message naming Client's class.
        new DelayedCheckTask(2, connection).run();
        new DelayedCheckTask(3, new a2.h_2(0, connection)).run();
        new DelayedCheckTask(4, signIn).run();
        l2.b0_2 response = new l2.b0_2();
        // This form hands the given response object itself to the listener, which the "owner"
        // event confirms.
        new DelayedCheckTask(new p1.l_2() {
            public void a(l2.b0_2 target) { events.add(target == response ? "owner" : "other"); }
        }, response).run();
        assertEquals(Arrays.asList("h", Client.class.getName() + " disconnecting because it was signed out.", "result 4", "owner"), events);
    }

    @Test
    public void textSizeHelpersConfigureTextView() {
        TextView view = new TextView(context);
        // Min 10, max 40 and step 2 turn on uniform auto-sizing with exactly those values.
        NotificationChannels.setAutoSizeConfiguration(view, 10, 40, 2);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, view.getAutoSizeTextType());
        assertArrayEquals(new int[] {10, 40, 2},
                new int[] {view.getAutoSizeMinTextSize(), view.getAutoSizeMaxTextSize(), view.getAutoSizeStepGranularity()});
        // Preset sizes come back sorted ascending: {18, 12} reads back as {12, 18}.
        NotificationChannels.setAutoSizePresetSizes(view, new int[] {18, 12});
        assertArrayEquals(new int[] {12, 18}, view.getAutoSizeTextAvailableSizes());
        // The settings string is kept exactly as given.
        NotificationChannels.setFontVariationSettings(view, "'wght' 700");
        assertEquals("'wght' 700", view.getFontVariationSettings());
    }
}
