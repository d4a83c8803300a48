/*
 * Plays the Flutter and WebView side for several callback and handler classes: message handlers
 * that reply with a value or an error triple, pigeon replies turned into Kotlin Results, a
 * ValueCallback adapter, a result mapper, a main-thread registrar and a secure-storage migration
 * completion. Every message reply goes into one list, so tests read replies in the order they
 * arrived. JUnit builds a new instance for each test method, so the list starts empty in each one.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebViewClient;
import io.flutter.plugin.common.BasicMessageChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The WebView and secure-storage plug-ins' callbacks, with each test playing the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class WebViewCallbacksTest {
    private final List<Object> replies = new ArrayList<>();
    private final BasicMessageChannel.Reply<Object> reply = replies::add;

    /**
     * Checks only the shape: three elements, the exception class name as code, and a details
     * string that starts with the cause and stack-trace prefix; the message is not compared.
     */
    private static void assertErrorTriple(Object reply, String code) {
        List<?> error = (List<?>) reply;
        assertEquals(3, error.size());
        assertEquals(code, error.get(0));
        assertTrue(((String) error.get(2)).startsWith("Cause: null, Stacktrace: "));
    }

    @Test
    public void returnValueHandlerSetsFlagOrRepliesErrorOnce() {
        ReturnValueWebViewClient client = new ReturnValueWebViewClient();
        // A ReturnValueWebViewClient gets its flag set and a [null] reply; a plain WebViewClient
        // instead gets an IllegalStateException error reply.
        new Log2(7).onMessage(Arrays.asList(client, true), reply);
        new Log2(7).onMessage(Arrays.asList(new WebViewClient(), true), reply);
        assertTrue(client.returnValueForShouldOverrideUrlLoading);
        // Two replies for two messages: each message is answered once.
        assertEquals(2, replies.size());
        assertEquals(Collections.singletonList(null), replies.get(0));
        assertErrorTriple(replies.get(1), "IllegalStateException");
    }

    @Test
    public void decodingHandlerRepliesValueOrError() {
        // "42" decodes to 42, and the malformed "{" gives a JSONException error reply.
        new Log2(0).onMessage(Collections.singletonList("42"), reply);
        new Log2(0).onMessage(Collections.singletonList("{"), reply);
        assertEquals(Collections.singletonList(42), replies.get(0));
        assertErrorTriple(replies.get(1), "JSONException");
    }

    @Test
    public void pigeonReplyBecomesKotlinResult() {
        // ChannelDispatcher kinds 1 and 2, then Log2's WebViewClient reply report (variant 1).
        String[] channels = {"WebViewPoint.pigeon_newInstance", "X509Certificate.pigeon_newInstance", "WebViewClient.onPageFinished"};
        // For each of the three reply handlers: [null] becomes success with Unit, a three-element
        // reply becomes a NotificationHelper failure carrying code, message and details, and a
        // null reply becomes a channel-error that names the channel.
        for (int kind = 1; kind <= 3; kind++) {
            List<Object> results = new ArrayList<>();
            Function1<Object, Unit> pending = result -> {
                results.add(result);
                return Unit.INSTANCE;
            };
            // Log2's reportChannelError is adapted to the Reply interface through a method
            // reference.
            BasicMessageChannel.Reply<Object> dispatcher = kind < 3 ? new ChannelDispatcher(kind, pending) : new Log2(1, pending)::reportChannelError;
            dispatcher.reply(Collections.singletonList(null));
            dispatcher.reply(Arrays.asList("code", "message", "details"));
            dispatcher.reply(null);
            assertEquals(Results.success(Unit.INSTANCE), results.get(0));
            NotificationHelper error = (NotificationHelper) Results.exceptionOrNull(results.get(1));
            assertEquals(Arrays.asList("code", "message", "details"), Arrays.asList(error.code, error.message, error.details));
            NotificationHelper channelError = (NotificationHelper) Results.exceptionOrNull(results.get(2));
            assertEquals("channel-error", channelError.code);
            assertTrue(channelError.message.contains(channels[kind - 1]));
        }
    }

    @Test
    public void messageHandlerRegistersInstanceOrRepliesError() {
        // The same id 7 is sent twice: the first registration succeeds with [null], and the second
        // is refused with IllegalArgumentException.
        i_2 api = new i_2(new a2.h_2(0, new c_2(new a2.h_2(12, null))));
        ChannelDispatcher handler = new ChannelDispatcher(0, api);
        handler.onMessage(Collections.singletonList(7L), reply);
        handler.onMessage(Collections.singletonList(7L), reply);
        assertEquals(Collections.singletonList(null), replies.get(0));
        assertErrorTriple(replies.get(1), "IllegalArgumentException");
    }

    @Test
    public void valueCallbackHandsOnKotlinResult() {
        List<Object> results = new ArrayList<>();
        Function1<Object, Unit> callback = result -> {
            results.add(result);
            return Unit.INSTANCE;
        };
        // Both variants pass the received value on as a successful Result.
        new ValueCallbackAdapter(callback, 0).onReceiveValue(true);
        new ValueCallbackAdapter(callback, 1).onReceiveValue("text");
        assertEquals(Arrays.asList(Results.success(true), Results.success("text")), results);
    }

    @Test
    public void resultMapperRewrapsOrCompletesWithNull() {
        List<Object> seen = new ArrayList<>();
        Object outcome = Results.success("page");
        new ResultMapper((Function1<Object, Unit>) value -> {
            seen.add(value);
            return Unit.INSTANCE;
        }).invoke(outcome);
        // The first constructor rewraps the Result in n0_2 holding the same instance; this
        // constructor, given an exception, passes null to its callback.
        new ResultMapper((g4.c_2) seen::add, null).invoke(new RuntimeException("cancelled"));
        assertSame(outcome, ((n0_2) seen.get(0)).result);
        assertEquals(2, seen.size());
        assertNull(seen.get(1));
    }

    @Test
    public void registrarReusesListenerAndRunsOnMainThread() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        w2.f_2 source = new w2.f_2() {};
        // A null source is rejected at construction.
        assertThrows(NullPointerException.class, () -> new SecureStorageMigration(null, activity, null));
        SecureStorageMigration registrar = new SecureStorageMigration(source, activity, null);
        assertSame(registrar.getListener(), registrar.getListener());
        List<String> ran = new ArrayList<>();
        // With an Activity the runnable runs at once; with the application context it is posted to
        // the main looper and runs only after idle.
        registrar.runOnMainThread(() -> ran.add("activity"));
        assertEquals(Collections.singletonList("activity"), ran);
        new SecureStorageMigration(source, RuntimeEnvironment.getApplication(), null).runOnMainThread(() -> ran.add("posted"));
        assertEquals(1, ran.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("activity", "posted"), ran);
    }

    /** The secure-storage task completion: records o as "done" and q's error. */
    private static final class Completion implements e0.m_2 {
        final List<Object> events = new ArrayList<>();

        public void o(Object value) { events.add("done"); }

        public void q(Exception error) { events.add(error); }
    }

    @Test
    public void migrationReencryptsThenCompletesOrFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("migration", 0);
        HashMap<String, String> entries = new HashMap<>();
        entries.put("token", "secret");
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Initialising generates a random IV, which the decrypt check below reads back through
        // getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        h2.f_2 store = new h2.f_2(context, null);
        Completion completion = new Completion();

        // A successful run completes the task, installs the cipher in the store and writes each
        // entry encrypted and Base64-encoded under its original key.
        new SecureStorageMigration(store, cipher, entries, prefs, completion).o(null);
        assertEquals(Collections.singletonList("done"), completion.events);
        assertSame(cipher, store.d.cipher);
        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipher.getIV()));
        byte[] stored = Base64.decode(prefs.getString("token", null), 0);
        assertEquals("secret", new String(decrypt.doFinal(stored), StandardCharsets.UTF_8));

        // An unusable cipher fails the task and leaves the store's encryptor as it was.
        h2.f_2 other = new h2.f_2(context, null);
        // A cipher that was never initialised cannot encrypt, so the task fails with
        // IllegalStateException and other's d stays null.
        new SecureStorageMigration(other, Cipher.getInstance("AES/CBC/PKCS5Padding"), entries, prefs, completion).o(null);
        assertTrue(completion.events.get(1) instanceof IllegalStateException);
        assertNull(other.d);

        Exception refused = new Exception("refused");
        // A refused authentication cancels the migration with a fixed message and keeps the
        // original exception as the cause.
        new SecureStorageMigration(store, cipher, entries, prefs, completion).q(refused);
        Exception failure = (Exception) completion.events.get(2);
        assertEquals("Migration cancelled: Biometric authentication failed", failure.getMessage());
        assertSame(refused, failure.getCause());
    }
}
