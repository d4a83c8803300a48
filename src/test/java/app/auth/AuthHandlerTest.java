/*
 * Tests AuthHandler built through several constructors, along with the storage, channel,
 * initializer and file-writer helpers around it. The Robolectric group covers an encrypted write
 * that retries, migration failure handling, a biometric re-encryption, relocation with nothing to
 * recover, span building, the library path and logging. The JVM group covers a codec-backed
 * message channel, an initializer that must run once under concurrent callers, and a file writer
 * after close. Recorder and Enc are shared fakes, and block runs a suspending call to completion
 * on the test thread.
 */
package app.auth;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.util.Base64;

import crypto.Encryptor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.view.k_2;
import io.flutter.view.m_2;
import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import javax.crypto.Cipher;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import relay.Listener;
import storage.*;
import support.Holder;
import tasks.TaskHandle;

/**
 * Enclosed runs each nested class as its own suite, so only OnAndroid uses the Robolectric runner.
 */
@RunWith(Enclosed.class)
public class AuthHandlerTest {
    /** The parts that need Android classes. */
    @RunWith(RobolectricTestRunner.class)
    public static class OnAndroid {
        private final Context context = RuntimeEnvironment.getApplication();

        /**
         * A null factory is passed wherever the test needs no custom encryptor creation.
         */
        private Store store(boolean resetOnError, Store.CipherFactory factory) {
            return new Store(context, new Store.Options("secure", resetOnError, false), factory);
        }

        @Test
        public void encryptedWriteRetriesOnce() {
            Store store = store(false, null);
            Recorder done = new Recorder();
            // Enc(1, ...) fails the first encrypt with a GeneralSecurityException and succeeds on
            // the second, so one retry stores Base64 of "enc:secret" and reports one success.
            new AuthHandler(store, "k", "secret", done, 5).onSuccess(new Enc(1, new GeneralSecurityException("bad key")));
            assertEquals(Base64.encodeToString("enc:secret".getBytes(), 0), store.prefs.getString("k", null));
            assertEquals(1, done.successes);

            // Two failures use up the single retry: the second error reaches the callback and
            // encrypt ran exactly twice.
            Enc twice = new Enc(2, new GeneralSecurityException("still bad"));
            new AuthHandler(store, "k2", "secret", done, 5).onSuccess(twice);
            assertEquals("still bad", done.failure.getMessage());
            assertEquals(2, twice.calls);

            // A non-security exception is not retried: it is reported after one call.
            Enc other = new Enc(1, new IllegalStateException("no retry"));
            new AuthHandler(store, "k3", "secret", done, 5).onSuccess(other);
            assertEquals("no retry", done.failure.getMessage());
            assertEquals(1, other.calls);
        }

        @Test
        public void migrationReportsOrResetsOnError() {
            Store store = store(false, null);
            Recorder result = new Recorder();
            // A null success result still counts as a completed migration.
            new AuthHandler(store, result, null, "RSA", 3).onSuccess(null);
            assertEquals(1, result.successes);
            Exception cause = new Exception("decrypt failed");
            // Without reset-on-error the failure is wrapped: the message names the algorithm and
            // the original exception is kept as the cause.
            new AuthHandler(store, result, null, "RSA", 3).onFailure(cause);
            assertTrue(result.failure.getMessage().startsWith("Migration failed after algorithm change (RSA)."));
            assertSame(cause, result.failure.getCause());

            // With reset-on-error set, the same failure clears every stored entry and reports
            // success instead; the "old" entry shows the wipe happened.
            Store resetting = store(true, null);
            // commit writes synchronously, so the entry exists before the handler runs.
            resetting.prefs.edit().putString("old", "x").commit();
            Recorder reset = new Recorder();
            new AuthHandler(resetting, reset, new Holder(), "RSA", 3).onFailure(cause);
            assertEquals(1, reset.successes);
            assertTrue(resetting.prefs.getAll().isEmpty());
        }

        @Test
        public void biometricMigrationSwapsEncryptorLast() throws Exception {
            Enc fresh = new Enc(0, null);
            int[] creates = {0};
            // The factory throws on its first call and returns fresh afterwards, so the two runs
            // below see a failing and then a working encryptor.
            Store store = store(false, (ctx, c) -> {
                if (creates[0]++ == 0) throw new GeneralSecurityException("no cipher");
                return fresh;
            });
            store.prefs.edit().putString("backup", "b").commit();
            Recorder done = new Recorder();
            Session session = new Session(done, store, new Holder(), store.prefs, "backup");
            HashMap<String, String> data = new HashMap<>(Map.of("a", "1"));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // First run: the failure is reported, no encryptor is installed and the backup entry
            // stays, so a failed migration keeps the earlier state.
            new AuthHandler(session, cipher, data, fresh, 4).onSuccess(null);
            assertEquals("no cipher", done.failure.getMessage());
            assertNull(store.encryptor);
            assertEquals("b", store.prefs.getString("backup", null));

            // Second run: "1" is stored as Base64 of "enc:1", the backup entry is removed and
            // exactly the fresh instance becomes the store's encryptor.
            new AuthHandler(session, cipher, data, fresh, 4).onSuccess(null);
            assertEquals(1, done.successes);
            assertSame(fresh, store.encryptor);
            assertNull(store.prefs.getString("backup", null));
            assertEquals(Base64.encodeToString("enc:1".getBytes(), 0), store.prefs.getString("a", null));
        }

        @Test
        public void relocationWithoutKeyFailsToListener() throws Exception {
            Store store = store(false, null);
            Recorder owner = new Recorder();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The store is empty, so there is no key to recover and the failure reaches owner
            // through the Listener.
            new AuthHandler(store, new Keys("current", false), cipher, new Listener(owner, null, null, 0, false), 6).onSuccess(null);
            assertEquals("No biometric app key found to recover", owner.failure.getMessage());
        }

        @Test
        public void buildsSpans() {
            // VERBATIM covers 0..5 ("Hello") and German covers 6..11 ("world"); the URL and French
            // come from the constructor and span the text.
            List<m_2> attributes = List.of(new m_2(0, 5, m_2.Type.VERBATIM), new k_2(6, 11, "de"));
            SpannableString text = new AuthHandler("https://example.com", "Hello world", "fr", attributes, 7).buildSpannableString();
            TtsSpan[] tts = text.getSpans(0, 11, TtsSpan.class);
            // This is the value of TtsSpan.TYPE_VERBATIM.
            assertEquals("android.type.verbatim", tts[0].getType());
            assertEquals(5, text.getSpanEnd(tts[0]));
            assertEquals("https://example.com", text.getSpans(0, 11, URLSpan.class)[0].getURL());
            LocaleSpan[] locales = text.getSpans(0, 11, LocaleSpan.class);
            assertEquals(Locale.GERMAN, locales[0].getLocale());
            assertEquals(6, text.getSpanStart(locales[0]));
            assertEquals(Locale.FRENCH, locales[1].getLocale());
            // With no text, null is returned instead of a spannable.
            assertNull(new AuthHandler(null, null, null, null, 7).buildSpannableString());
        }

        @Test
        public void libraryFileAndLog() {
            AuthHandler engine = new AuthHandler(null, null, null, null, 7);
            // The expected file is the app-private "lib" directory plus whatever
            // System.mapLibraryName gives for "flutter" on the running JVM.
            assertEquals(new File(context.getDir("lib", 0), System.mapLibraryName("flutter")), engine.libraryFile(context));
            Locale before = Locale.getDefault();
            // Under a German default, String.format would give "2,5"; the expected "2.5" shows log
            // formats independently of the default locale.
            Locale.setDefault(Locale.GERMANY);
            try {
                engine.log("%.1f", 2.5);
                // Two calls but one expected "flutter" entry: the handler given a Logger does not
                // write under that tag.
                new AuthHandler(new callbacks.Logger() {}, null, null, null, 7).log("%.1f", 2.5);
            } finally {
                // Restoring the default keeps this test from changing the locale for later tests.
                Locale.setDefault(before);
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("flutter");
            assertEquals(1, logs.size());
            assertEquals("2.5", logs.get(0).msg);
        }
    }

    /** The parts that run on the JVM alone. */
    public static class OnJvm {
        /**
         * Wraps each message in a one-element list and unwraps it, so the tests can see that
         * encoding and decoding took place.
         */
        private final MessageCodec<Object> codec = new MessageCodec<>() {
            public Object encode(Object message) { return List.of(message); }
            public Object decode(Object message) { return ((List<?>) message).get(0); }
        };

        @Test
        public void messageChannelEncodesAndDecodes() {
            Messenger messenger = new Messenger();
            AuthHandler channel = new AuthHandler(messenger, "chan", codec, null);
            List<Object> replies = new ArrayList<>();
            // "ping" is encoded as ["ping"], the fake replies ["pong"], and the channel decodes
            // that to "pong".
            channel.send("ping", replies::add);
            assertEquals(List.of("chan", List.of("ping")), messenger.sent);
            assertEquals(List.of("pong"), replies);

            channel.setMessageHandler((message, reply) -> reply.reply("got " + message));
            // The handler gets the decoded "hi", and its reply is encoded back into a list before
            // it reaches replies.
            messenger.handlers.get("chan").onMessage(List.of("hi"), replies::add);
            assertEquals(List.of("got hi"), replies.get(1));
            channel.setMessageHandler(null);
            assertTrue(messenger.handlers.isEmpty());

            // With a task queue, registration goes through the three-argument messenger method,
            // which records the queue.
            TaskHandle queue = new TaskHandle(17);
            AuthHandler queued = new AuthHandler(messenger, "queued", codec, queue);
            queued.setMessageHandler((message, reply) -> {});
            assertSame(queue, messenger.queue);
            queued.setMessageHandler(null);
            assertTrue(messenger.handlers.isEmpty());
        }

        @Test
        public void initRunsOnceUnderConcurrentCallers() throws Exception {
            AtomicInteger runs = new AtomicInteger();
            // The 50 ms park keeps the task running while the other callers arrive, so they
            // overlap with it.
            Function0<Unit> task = () -> {
                runs.incrementAndGet();
                LockSupport.parkNanos(50_000_000L);
                return Unit.INSTANCE;
            };
            StoreEngine engine = new StoreEngine("data");
            AuthHandler init = new AuthHandler(engine, List.of(task));
            ExecutorService pool = Executors.newFixedThreadPool(4);
            Callable<Object> caller = () -> block(init::runIfNeeded);
            // invokeAll waits for all four callers, and get rethrows any failure from them.
            for (Future<Object> call : pool.invokeAll(Collections.nCopies(4, caller))) call.get();
            pool.shutdown();
            // A call after completion must not run the task again either.
            block(init::runIfNeeded);
            assertEquals(1, runs.get());
            assertEquals("data", engine.getMemoryCache().getCurrent().getValue());
        }

        @Test
        public void fileWriterRefusesOnceClosed() throws Exception {
            File file = File.createTempFile("writer", null);
            file.deleteOnExit();
            FileDataWriter writer = new FileDataWriter(file);
            block(c -> writer.writeToFile("v1", c));
            assertEquals("v1", Files.readString(file.toPath()));
            writer.close();
            try {
                block(c -> writer.writeToFile("v2", c));
                fail();
            } catch (IllegalStateException e) {
                assertEquals("This scope has already been closed.", e.getMessage());
            }
            assertEquals("v1", Files.readString(file.toPath()));
        }

        /**
         * Hands runBlocking's continuation to the suspending call and returns its result.
         */
        private static Object block(Function1<Continuation<? super Unit>, Object> call) throws InterruptedException {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
        }
    }

    /**
     * Counts successes but keeps only the latest failure, so each check reads the newest error.
     */
    static final class Recorder implements Callback {
        int successes;
        Exception failure;
        public void onSuccess(Object result) { successes++; }
        public void onFailure(Exception e) { failure = e; }
    }

    /** Prefixes "enc:", after failing the first calls. */
    static final class Enc implements Encryptor {
        final int failures;
        final Exception error;
        int calls;
        Enc(int failures, Exception error) { this.failures = failures; this.error = error; }

        public byte[] encrypt(byte[] input) throws Exception {
            // calls counts every attempt, failed ones included; with failures 1 the first call
            // throws and the second returns.
            if (++calls <= failures) throw error;
            return ("enc:" + new String(input)).getBytes();
        }
    }

    /**
     * Records the last send and answers ["pong"] synchronously; the queued registration records
     * the queue and then delegates, so a null handler removes the channel on both paths.
     */
    static final class Messenger implements BinaryMessenger {
        final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        List<Object> sent;
        TaskQueue queue;

        public void send(String channel, Object message, BinaryReply callback) {
            sent = List.of(channel, message);
            callback.reply(List.of("pong"));
        }

        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) handlers.remove(channel);
            else handlers.put(channel, handler);
        }

        public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
            queue = taskQueue;
            setMessageHandler(channel, handler);
        }
    }
}
