/*
 * Every AuthHandler plays one role, chosen by an integer kind, and its four untyped slots hold
 * whatever that role's constructor put there. One role listens on a method channel and forwards
 * login deep links from view intents back to Dart after checking them strictly. Another wraps a
 * binary messenger, a channel name, a codec and an optional task queue in order to send messages
 * and register handlers. Another guards a one-time store initialization with a mutex and a
 * deferred. As a Callback, kinds 5, 3 and 4 and a default branch drive encrypted writes, migration
 * completion and biometric key relocation, and every cast assumes the matching constructor filled
 * the slots.
 */
package app.auth

import actor.MessageConsumer
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import bridge.HandlerAdapter
import bridge.Receiver
import callbacks.Logger
import com.sytatec.booking.MainActivity
import common.Helpers
import crypto.CipherAlgorithm
import crypto.Encryptor
import app.notify.LoginCallback
import app.notify.LinkConstants
import enums.EnumIndex
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.k_2
import io.flutter.view.m_2
import java.io.File
import java.net.URI
import java.util.Locale
import javax.crypto.Cipher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BasicMessageChannel.Reply
import messaging.ReplyAdapter
import natives.LibraryInstaller
import relay.Listener
import storage.Callback
import app.bridge.ChannelDispatcher
import storage.Keys
import storage.Session
import storage.Store
import support.Buffer
import support.Holder
import tasks.TaskHandle

// The kind selects which role an instance plays and how its four slots are used.
public class AuthHandler : Callback {
    /**
     * This is fixed per constructor. onSuccess and onFailure switch on it, and any value other
     * than 5, 3 or 4 goes to the key-relocation branch.
     */
    val kind: Int
    /**
     * Its meaning depends on kind: the scope for 1, the activity for 2, the messenger for 10, the
     * mutex for 0 and the text for 9.
     */
    var target: Any? = null
    var channel: Any? = null
    var payload: Any? = null
    /**
     * For kind 2 this holds the last forwarded deep link, which handleAuthIntent uses to drop
     * repeats.
     */
    var cache: Any? = null

    /**
     * This is kind 1. An unlimited channel is the mailbox, so sends never suspend for lack of
     * capacity.
     */
    public constructor(scope: CoroutineScope, onComplete: CloseHandler, consumer: MessageConsumer) {
        this.kind = 1
        this.target = scope
        this.channel = consumer
        this.payload = Channel<Any?>(Channel.UNLIMITED)
        this.cache = Buffer(9)
        // A scope with no Job never registers ActorCompletion, so onComplete is not wired up on
        // that path.
        val job = scope.coroutineContext[Job]
        if (job != null) {
            job.invokeOnCompletion(ActorCompletion(onComplete, this))
        }
    }

    /**
     * This is kind 2. Calls from Dart go through ChannelDispatcher, and the same channel carries
     * the outgoing authReturn calls.
     */
    public constructor(activity: MainActivity, messenger: BinaryMessenger) {
        this.kind = 2
        this.target = activity
        val bus = MethodChannel(messenger, "kt_slide/native_auth_return")
        this.channel = bus
        bus.setMethodCallHandler(ChannelDispatcher(5, this))
    }

    /**
     * This constructor fills every slot directly for the callback kinds. Note that the argument
     * order starts with cache, not target.
     */
    public constructor(cache: Any?, target: Any?, channel: Any?, payload: Any?, kind: Int) {
        this.kind = kind
        this.cache = cache
        this.target = target
        this.channel = channel
        this.payload = payload
    }

    /**
     * Only kind 8 fills any slots here: a new set, a task handle and a library installer. Every
     * other kind leaves all four slots null.
     */
    public constructor(kind: Int) {
        this.kind = kind
        if (kind == 8) {
            val taskHandle = TaskHandle(17)
            val installer = LibraryInstaller()
            this.target = HashSet<Any?>()
            this.channel = taskHandle
            this.payload = installer
        }
    }

    /**
     * This is kind 10, used by send and setMessageHandler. A null taskQueue registers handlers
     * without a queue.
     */
    public constructor(messenger: BinaryMessenger, name: String, codec: MessageCodec<*>, taskQueue: TaskHandle?) {
        this.kind = 10
        this.target = messenger
        this.channel = name
        this.payload = codec
        this.cache = taskQueue
    }

    /**
     * This is kind 0. The mutex and the uncompleted deferred let runIfNeeded run the
     * initialization only once.
     */
    public constructor(engine: StoreEngine, initTasks: List<*>) {
        this.kind = 0
        this.cache = engine
        this.target = Mutex()
        val done = CompletableDeferred<Unit>()
        this.channel = done
        // toList copies the list, so later changes to the caller's list do not change which tasks
        // run.
        this.payload = initTasks.toList()
    }

    public constructor(text: String, values: Array<String>, label: String, receiver: Receiver) {
        this.kind = 9
        this.target = text
        this.channel = values
        this.cache = label
        this.payload = receiver
    }

    /**
     * Returns null when there is no text. Otherwise it applies the ranged spans from payload
     * first, then URL and locale spans over the whole text.
     */
    fun buildSpannableString(): SpannableString? {
        if (target as String? == null) {
            return null
        }
        val text = SpannableString(target as String)
        val attributes = payload as List<*>?
        if (attributes != null) {
            // Each attribute covers the range a to b with flags 0. Ordinal 0 adds a verbatim
            // speech span, ordinal 1 adds a locale span, and other ordinals add nothing.
            for (attribute in attributes as List<m_2>) {
                when (EnumIndex.ordinalOf(attribute.c)) {
                    0 -> text.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                        attribute.a,
                        attribute.b,
                        0
                    )
                    1 -> {
                        val locale = Locale.forLanguageTag((attribute as k_2).d)
                        text.setSpan(LocaleSpan(locale), attribute.a, attribute.b, 0)
                    }
                }
            }
        }
        // A non-empty URL spans the whole text, so a 12-character text gets a URLSpan over 0..12.
        // A null or empty URL adds no span.
        val url = cache as String?
        if (url != null && !url.isEmpty()) {
            text.setSpan(URLSpan(cache as String), 0, (target as String).length, 0)
        }
        // The whole-text language span is added after the ranged ones, so both kinds of span can
        // cover the same characters.
        val language = channel as String?
        if (language != null && !language.isEmpty()) {
            val locale = Locale.forLanguageTag(channel as String)
            text.setSpan(LocaleSpan(locale), 0, (target as String).length, 0)
        }
        return text
    }

    public fun handleAuthIntent(intent: Intent?) {
        // A null intent also returns here, because its action evaluates to null.
        if (intent?.action != Intent.ACTION_VIEW) return

        val url = intent.dataString ?: return
        val packageName = (target as Activity).packageName
        // Each of the two known package names maps to its own scheme. Any other package leaves
        // scheme null, so every link is rejected.
        val scheme = when (packageName) {
            "com.sytatec.booking" -> "ktslidecustomer"
            "com.sytatec.booking.provider" -> "ktslideprovider"
            else -> null
        }

        // Accepts only <scheme>://auth/login, or <scheme>://auth/confirm with exactly a state and either a code or a known error.
        val link: LoginCallback? = run parse@{
            // Links over 2048 characters are rejected before any parsing.
            if (scheme == null || url.length > 2048) return@parse null
            for (ch in url) {
                // Rejecting '%' means no percent-escapes reach URI, so the raw path and query
                // checked below equal their decoded forms.
                if (ch < ' ' || ch == ' ' || ch == '\u007f' || ch == '%' || ch == '\\') return@parse null
            }
            // Malformed syntax yields null rather than an exception.
            val uri = try {
                URI(url)
            } catch (err: Exception) {
                return@parse null
            }
            // The authority must be exactly "auth", so a form like "auth:443" or one with user
            // info fails this check.
            if (uri.scheme != scheme || uri.rawAuthority != "auth" || uri.host != "auth" ||
                uri.userInfo != null || uri.port != -1 || uri.rawFragment != null
            ) return@parse null
            // The whole string must match, so a login link with any query or a trailing slash
            // falls through and then fails the path check.
            if (url == scheme + "://auth/login") return@parse LoginCallback(null, null, null, 15)
            if (uri.rawPath != "/confirm") return@parse null
            val rawQuery = uri.rawQuery ?: return@parse null
            // The query must have exactly two pairs: state plus either code or error, for example
            // "state=s&code=c".
            val parts = rawQuery.split('&')
            if (parts.size != 2) return@parse null
            val params = LinkedHashMap<String, String>()
            for (part in parts) {
                val separator = part.indexOf('=')
                // Each pair needs exactly one '=' that is not at index 0, so "=x" and "a=b=c" are
                // rejected. An empty value is left to the pattern checks.
                if (separator <= 0 || separator != part.lastIndexOf('=')) return@parse null
                val key = part.substring(0, separator)
                // A repeated key, as in "state=a&state=b", rejects the link.
                if (params.containsKey(key)) return@parse null
                params[key] = part.substring(separator + 1)
            }
            val state = params["state"] ?: return@parse null
            if (!LinkConstants.tokenPattern.matches(state)) return@parse null
            val code = params["code"]
            // A valid code takes precedence. If the second key is code but the value fails the
            // pattern, error is absent and the link is rejected.
            if (code != null && LinkConstants.tokenPattern.matches(code)) {
                return@parse LoginCallback(code, state, null, 12)
            }
            val error = params["error"]
            if (error != null && LinkConstants.failureCodes.contains(error)) {
                return@parse LoginCallback(null, state, error, 9)
            }
            null
        }

        // The parsed LoginCallback only decides acceptance, and the raw URL is what gets
        // forwarded. A repeat of the previously forwarded URL is dropped, and the call expects no
        // reply.
        if (link != null && url != cache as String?) {
            cache = url
            payload = url
            (channel as MethodChannel).invokeMethod("authReturn", url, null)
        }
    }

    /**
     * With init tasks, they run under the engine coordinator's lock. Otherwise state is read
     * directly. Either result replaces the memory cache.
     */
    suspend fun doRun() {
        val engine = cache as StoreEngine
        val tasks = payload as List<*>?
        val state: StoreState = if (tasks != null && !tasks.isEmpty()) {
            engine.coordinator.lock { engine.runInitTasks(this@AuthHandler) }
        } else {
            engine.readState(false)
        }
        engine.memoryCache.update(state)
    }

    fun libraryFile(context: Context): File {
        // On Android this yields a name such as libflutter.so inside the app-private "lib"
        // directory.
        val name = System.mapLibraryName("flutter")
        return File(context.getDir("lib", 0), name)
    }

    /**
     * Formats with Locale.US so that number formatting does not follow the device locale. The
     * message is passed on only when cache holds a Logger.
     */
    fun log(format: String, vararg args: Any?) {
        val message = String.format(Locale.US, format, *args)
        if ((cache as Logger?) != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * This is a double-checked run. The first check skips the lock once initialization is done,
     * and the second stops waiting callers from repeating doRun. If doRun throws, done stays
     * incomplete and the next call retries.
     */
    suspend fun runIfNeeded() {
        val done = channel as CompletableDeferred<Unit>
        if (done.isCompleted) return
        (target as Mutex).withLock {
            if (done.isCompleted) return@withLock
            doRun()
            done.complete(Unit)
        }
    }

    /**
     * The message is encoded with the slot codec. A reply is wrapped only when one is given, so
     * fire-and-forget sends pass null.
     */
    fun send(message: Any?, reply: Reply<Any?>?) {
        (target as BinaryMessenger).send(
            channel as String,
            (payload as MessageCodec<Any?>).encode(message),
            if (reply == null) null else ReplyAdapter(0, this, reply)
        )
    }

    /**
     * A null handler unregisters the channel. The task-queue overload is used only when cache
     * holds a TaskHandle.
     */
    fun setMessageHandler(handler: MessageHandler<Any?>?) {
        val name = channel as String
        val taskQueue = cache as TaskHandle?
        val messenger = target as BinaryMessenger
        if (taskQueue != null) {
            messenger.setMessageHandler(name, if (handler != null) HandlerAdapter(2, this, handler) else null, taskQueue)
            return
        }
        messenger.setMessageHandler(name, if (handler != null) HandlerAdapter(2, this, handler) else null)
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            5 -> {
                // This is kind 5. It encrypts the plaintext, Base64-encodes it with flags 0 and
                // stores it under key.
                val encryptor = result as Encryptor
                val plaintext = channel as String
                val key = target as String
                val ctx = cache as Store
                val completion = payload as Callback
                try {
                    val editor = ctx.prefs.edit()
                    editor.putString(key, Base64.encodeToString(encryptor.encrypt(plaintext.toByteArray(Store.charset)), 0))
                    editor.apply()
                    // apply writes asynchronously, so success is reported once the in-memory edit
                    // is made.
                    completion.onSuccess(null)
                } catch (err: Exception) {
                    // Store.shouldRetry allows one retry. If the retry fails, its exception is
                    // reported instead of the first one.
                    if (Store.shouldRetry(ctx, "write", key, err)) {
                        try {
                            val editor = ctx.prefs.edit()
                            editor.putString(key, Base64.encodeToString(encryptor.encrypt(plaintext.toByteArray(Store.charset)), 0))
                            editor.apply()
                            completion.onSuccess(null)
                        } catch (retryErr: Exception) {
                            completion.onFailure(retryErr)
                        }
                    } else {
                        completion.onFailure(err)
                    }
                }
            }
            // This is kind 3, called when migration finishes; it reports success to the caller's
            // callback.
            3 -> {
                Log.i("FlutterSecureStorage", "Data migration completed successfully!")
                (target as Callback).onSuccess(null)
            }
            // This is kind 4, which runs after the second biometric authentication. It re-encrypts
            // first, then deletes the backup, updates markers and removes the old key, and swaps
            // store.encryptor last. A failure at any earlier step leaves the old encryptor in
            // place and reports the error.
            4 -> {
                val storageCache = channel as HashMap<*, *>
                val session = cache as Session
                val currentCallback = session.callback
                val store = session.store
                try {
                    Log.d("FlutterSecureStorage", "Step 4/8: Initializing current biometric cipher...")
                    val holder = session.holder
                    val prefs = session.prefs
                    val context = store.context
                    val newEncryptor = store.cipherFactory.create(store.context, target as Cipher)
                    // An empty cache still goes through backup deletion and the marker update.
                    if (storageCache.isEmpty()) {
                        Log.i("FlutterSecureStorage", "Step 5/8: No data to encrypt, skipping...")
                    } else {
                        Log.d("FlutterSecureStorage", "Step 5/8: Encrypting all data with current biometric cipher...")
                        Store.encryptAll(storageCache, prefs, newEncryptor)
                    }
                    Log.d("FlutterSecureStorage", "Step 6/8: Deleting backup after successful re-encryption...")
                    Helpers.deleteBackup(prefs, session.backupKey, holder, store.options.preferencesName)
                    Log.d("FlutterSecureStorage", "Step 7/8: Updating algorithm markers to current...")
                    store.updateMarkers(holder)
                    Log.d("FlutterSecureStorage", "Step 8/8: Deleting old biometric AES key from Android KeyStore...")
                    // The old key is removed only when biometrics are in use and the options ask
                    // for it. A failed removal is logged and does not stop the migration.
                    if (store.cipherFactory.usesBiometrics() && store.options.deletesOldKeys()) {
                        try {
                            store.cipherFactory.keyStore(context).delete()
                            (payload as Encryptor).deleteKey(context)
                            Log.d("FlutterSecureStorage", "Old key deleted from KeyStore")
                        } catch (err: Exception) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", err)
                        }
                    }
                    store.encryptor = newEncryptor
                    Log.i(
                        "FlutterSecureStorage",
                        "Biometric\u2192Biometric migration WITH BACKUP completed! Data now uses new biometric cipher."
                    )
                    Log.i("FlutterSecureStorage", "Migrated " + storageCache.size + " data items with new biometric algorithm.")
                    currentCallback.onSuccess(null)
                } catch (err: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after second authentication", err)
                    currentCallback.onFailure(err)
                }
            }
            else -> {
                // This is the relocation branch. The authenticated cipher decrypts the stored app
                // key from the old location, and then a second authentication starts with a fresh
                // AES-GCM cipher for the same keys.
                val oldKeys = target as Keys
                val store = cache as Store
                try {
                    val context = store.context
                    val cipher = channel as Cipher
                    val name = oldKeys.currentName()
                    // Non-legacy keys use the relocated location for the current name. Legacy keys
                    // use the legacy location.
                    val location = if (!oldKeys.isLegacy()) oldKeys.relocated(name) else oldKeys.legacy()
                    // A missing stored key throws, which sends control to the catch block and on
                    // to the payload Listener.
                    val stored = context.getSharedPreferences(location.fileName(), 0)
                        .getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
                        ?: throw Exception("No biometric app key found to recover")
                    val appKeyBytes = cipher.doFinal(Base64.decode(stored, 0))
                    val newCipher = CipherAlgorithm.AES_GCM_NoPadding.factory.forKeys(context, oldKeys).cipher(context)
                    // The Listener carries newCipher and the decrypted key bytes into the next
                    // step.
                    store.authenticate(newCipher, Listener(this, newCipher, appKeyBytes, 11, false))
                } catch (err: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to decrypt biometric app key during relocation", err)
                    (payload as Listener).onFailure(err)
                }
            }
        }
    }

    override fun onFailure(throwable: Exception) {
        when (kind) {
            // Unlike onSuccess, no retry happens here, and the failure is passed through
            // unchanged.
            5 -> {
                val completion = payload as Callback
                completion.onFailure(throwable)
            }
            3 -> {
                val resultCallback = target as Callback
                Log.e("FlutterSecureStorage", "Data migration failed: ${throwable.message}", throwable)
                val ctx = cache as Store
                // With resetOnError set, deleteAll decides the final outcome for resultCallback.
                // Otherwise the error is wrapped, and a null payload prints as "null" in the
                // message.
                if (ctx.options.resetOnError) {
                    Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
                    ctx.deleteAll(channel as Holder, resultCallback)
                } else {
                    Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
                    resultCallback.onFailure(Exception("Migration failed after algorithm change (" + (payload as String?) + "). Enable resetOnError=true or call deleteAll().", throwable))
                }
            }
            // Failure of the second authentication cancels the migration with a wrapped error, and
            // nothing is re-encrypted.
            4 -> {
                Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", throwable)
                val session = cache as Session
                session.callback.onFailure(Exception("Migration cancelled: Second biometric authentication failed", throwable))
            }
            else -> {
                // Failures during relocation are logged and then passed to the waiting Listener.
                Log.e("FlutterSecureStorage", "Authentication failed while relocating biometric app key (old location)", throwable)
                (payload as Listener).onFailure(throwable)
            }
        }
    }

}
