/*
 * Downloads, verifies and caches Android update packages for a Flutter app, and registers a
 * dispatcher built with this instance as the handler of its method channel. A check request
 * becomes one in-flight check that later callers with the same release and Wi-Fi setting join; a
 * static flag guarded by a shared lock allows one check per process, and the check runs on a
 * single-thread executor. A download goes through the active network into a randomly named
 * temporary file in the private cache and is hashed as it is written. The file is then verified as
 * an APK against the parsed release and renamed into place, with a JSON metadata file written
 * beside it. loadCachedUpdate reads that metadata back and parses it again, so a cached update can
 * be loaded only after writeMetadata has run. reportError turns any failure into a short channel
 * error code.
 */
package app.notify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sytatec.booking.MainActivity;

import app.bridge.ChannelDispatcher;
import app.bridge.Log2;
import app.bridge.UpdateCheckTask;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInstaller {

    public final Activity activity;
    public final MethodChannel store;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final PackageManager packageManager;
    public final ConnectivityManager connectivityManager;
    public final File cacheDir;
    /**
     * Volatile so a flag set on one thread is seen by the executor thread. requireNetwork and
     * downloadUpdate throw "Download cancelled" while it is set, and the final rename is refused.
     */
    public volatile boolean cancelled;
    /**
     * Holds the connection of the transfer in progress, or null. downloadUpdate clears it in its
     * finally block only if it still holds that download's own connection.
     */
    public volatile HttpsURLConnection activeConnection;
    /**
     * The check in flight. requestCheck adds callers with an equal release and Wi-Fi setting to
     * its result list and answers all other callers with "update_busy".
     */
    public Flight activeCheck;
    /**
     * While true, requestCheck refuses every new caller with "update_busy", even when no check is
     * active.
     */
    public boolean checkQueued;

    /**
     * Static, so one lock and one running flag are shared by all instances in the process.
     * requestCheck claims the flag under this lock before it starts a check.
     */
    public static final Object LOCK = new Object();
    public static boolean checkRunning;

    public UpdateInstaller(final MainActivity activity, final BinaryMessenger messenger) {

        this.activity = activity;
        this.store = new MethodChannel(
                messenger,
                "com.sytatec.booking/app_updates"
        );
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.packageManager = activity.getPackageManager();
        this.connectivityManager = activity.getSystemService(
                ConnectivityManager.class
        );
        // Only the path is built here. privateCacheDir creates the folder on first use and checks
        // where it resolves.
        this.cacheDir = new File(
                activity.getCacheDir(),
                "app_updates"
        );
        // Registered after every field is assigned, so the dispatcher only ever receives a fully
        // built instance.
        store.setMethodCallHandler(new ChannelDispatcher(
                3, this
        ));
    }

    /**
     * Returns the lower-case hex SHA-256 of the single signing certificate, or null when there are
     * none or more than one. On API 28 and later the signers come from SigningInfo, which is
     * filled only when GET_SIGNING_CERTIFICATES was requested, as installedPackageInfo does. Older
     * releases use the signatures array.
     */
    public static String signingSha256(final PackageInfo packageInfo)
            throws NoSuchAlgorithmException {
        final Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            final SigningInfo signingInfo = packageInfo.signingInfo;
            signatures = signingInfo != null
                    ? signingInfo.getApkContentsSigners()
                    : null;
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length != 1) {
            return null;
        }
        final MessageDigest digest = MessageDigest
                .getInstance("SHA-256");
        return hex(digest.digest(signatures
                [0]
                .toByteArray()));
    }

    /**
     * The error code comes from the exception type; only CodedException carries its own code. The
     * channel message is then chosen from that code, so the exception's own text is never sent.
     * For example, a CodedException with "wifi_required" yields "Wi-Fi required for this
     * download", and "update_busy" falls to "Update is unavailable". The error details are always
     * null.
     */
    public static void reportError(
            final MethodChannel.Result result,
            final Exception error
    ) {
        final String code;
        if (error instanceof CodedException updateException) {
            code = updateException.code;
        } else if (error instanceof IllegalArgumentException) {
            code = "update_invalid";
        } else if (error instanceof IOException) {
            code = "network_unavailable";
        } else if (error instanceof ActivityNotFoundException) {
            code = "install_unavailable";
        } else {
            code = "update_unavailable";
        }
        final String message = switch (code) {
            case "wifi_required" -> "Wi-Fi required for this download";
            case "install_unavailable" -> "Android installer is unavailable";
            case "network_unavailable" -> "Cannot download the update now";
            case "update_invalid" -> "Update verification failed";
            default -> "Update is unavailable";
        };
        result.error(
                code,
                message,
                null
        );
    }

    /**
     * Writes two lower-case hex digits per byte. Masking with 0xff removes sign extension, so byte
     * -1 becomes 255 and gives "ff", and byte 10 gives "0a".
     */
    public static String hex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(
                bytes.length * 2
        );
        for (final byte value : bytes) {
            final int unsigned = value & 0xff;
            builder.append(
                    Character.forDigit(unsigned >> 4, 16)
            );
            builder.append(
                    Character.forDigit(unsigned & 0x0f, 16)
            );
        }
        return builder.toString();
    }

    // Trims characters that are whitespace or space separators from both ends.
    private static String trimmed(final String value) {
        int start = 0;
        int end = value.length();
        while (start < end && isSpace(value.charAt(start))) {
            start++;
        }
        // This loop stops at start, so a string made only of spaces yields an empty result rather
        // than crossing over.
        while (end > start && isSpace(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(start, end);
    }

    private static boolean isSpace(final char value) {
        // isSpaceChar also accepts Unicode space separators such as the no-break space, which
        // isWhitespace excludes.
        return Character.isWhitespace(value) || Character.isSpaceChar(value);
    }

    // Splits on any of the given characters, keeping empty parts.
    private static List<String> split(final String value, final char[] delimiters) {
        final List<String> parts = new ArrayList<>();
        int start = 0;
        for (int index = 0; index < value.length(); index++) {
            final char current = value.charAt(index);
            for (final char delimiter : delimiters) {
                if (current == delimiter) {
                    parts.add(value.substring(start, index));
                    start = index + 1;
                    break;
                }
            }
        }
        // The text after the last delimiter is always added, so n delimiters give n+1 parts. For
        // example, "a/b/" split on '/' gives "a", "b" and "".
        parts.add(value.substring(start));
        return parts;
    }

    /**
     * Returns null for any text Long.parseLong rejects: non-digits, surrounding spaces, an empty
     * string, or a value beyond the long range. For example, " 12" and "9223372036854775808" both
     * give null.
     */
    private static Long parseLongOrNull(final String value) {
        try {
            return Long.parseLong(value);
        } catch (final NumberFormatException error) {
            return null;
        }
    }

    /**
     * Creates the folder if it is missing. It then requires the folder to be a directory whose
     * canonical path equals app_updates under the canonical app cache. A symlink or a plain file
     * put in its place therefore fails before anything is read or written there.
     */
    public File privateCacheDir()
            throws CodedException, IOException {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new CodedException(
                    "update_unavailable",
                    "Private update cache unavailable"
            );
        }
        if (!cacheDir.isDirectory()
                || !cacheDir.getCanonicalFile()
                .equals(new File(
                        activity.getCacheDir()
                                .getCanonicalFile(),
                        "app_updates"
                ))
        ) {
            throw new CodedException(
                    "update_unavailable",
                    "Invalid private update cache"
            );
        }
        return cacheDir;
    }

    public Pair<File, AppUpdateRelease> loadCachedUpdate(
            final String sha256,
            final long versionCode
    )
            throws PackageManager.NameNotFoundException, CodedException,
            IOException, NoSuchAlgorithmException, JSONException {
        final File directory = privateCacheDir();
        // The file name comes from the version code and hash. For example, version 42 with hash
        // "ab12…" gives "update-42-ab12….apk", and the metadata file is that name plus ".json".
        final String apkName =
                "update-" + versionCode
                        + "-" + sha256
                        + ".apk";
        final File apk = new File(
                directory,
                apkName
        );
        final File metadataFile = new File(
                directory,
                apk.getName() + ".json"
        );
        // The metadata must be a regular file that resolves inside the cache folder and is 1 to
        // 8192 bytes long. The upper bound is exclusive at 8193.
        if (!metadataFile.isFile()
                || !metadataFile.getCanonicalFile()
                .equals(new File(
                        directory.getCanonicalFile(),
                        metadataFile.getName()
                ))
                || metadataFile.length() < 1
                || metadataFile.length() >= 8193
        ) {
            throw new CodedException(
                    "update_unavailable",
                    "Download the update first"
            );
        }
        final String json;
        try (final InputStreamReader reader = new InputStreamReader(
                new FileInputStream(metadataFile),
                StandardCharsets.UTF_8
        )) {
            final StringWriter writer = new StringWriter();
            final char[] buffer = new char[8192];
            // Reads until read returns -1. The size check above keeps the text within one
            // 8192-character buffer's worth.
            for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                writer.write(buffer, 0, read);
            }
            json = writer.toString();
        }
        final JSONObject object = new JSONObject(json);
        final Map<String, Object> decoded = new LinkedHashMap<>();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            Object value = object.get(key);
            // JSON arrays are handed on as lists.
            if (value instanceof JSONArray array) {
                final List<Object> items = new ArrayList<>(array.length());
                for (int index = 0; index < array.length(); index++) {
                    items.add(array.get(index));
                }
                value = items;
            }
            decoded.put(key, value);
        }
        // The metadata goes through the same parsing as a fresh release, including the comparison
        // with the installed version code. An update stops loading once the installed app has
        // reached its version.
        final AppUpdateRelease manifest = parseManifest(decoded);
        // Guards against a metadata file that parses but describes another version, hash or file
        // name than the one asked for.
        if (manifest.versionCode != versionCode
                || !manifest.sha256.equals(sha256)
                || !manifest.apkFileName().equals(apk.getName())
        ) {
            throw new CodedException(
                    "update_invalid",
                    "Cached metadata differs"
            );
        }
        return new Pair<>(apk, manifest);
    }

    /**
     * Throws unless there is an active network with internet capability. When Wi-Fi is required,
     * that network must be Wi-Fi and, if requiredNetwork is given, the same network.
     * downloadUpdate calls it first with null and then before every chunk with the network it
     * started on. A Wi-Fi-only download therefore fails if the default network changes during the
     * transfer.
     */
    public Network requireNetwork(
            final boolean wifiRequired,
            final Network requiredNetwork
    ) throws CodedException {
        // Cancellation is checked first, so a cancelled download reports "update_unavailable" even
        // when offline.
        if (cancelled
                || Thread.currentThread()
                .isInterrupted()) {
            throw new CodedException(
                    "update_unavailable",
                    "Download cancelled"
            );
        }
        final ConnectivityManager manager = connectivityManager;
        if (manager == null) {
            throw new CodedException(
                    "network_unavailable",
                    "No network manager"
            );
        }
        final Network network = manager.getActiveNetwork();
        if (network == null) {
            throw new CodedException(
                    "network_unavailable",
                    "No active network"
            );
        }
        final NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            throw new CodedException(
                    "network_unavailable",
                    "No active network"
            );
        }
        if (!capabilities.hasCapability(
                NetworkCapabilities
                        .NET_CAPABILITY_INTERNET
        )) {
            throw new CodedException(
                    "network_unavailable",
                    "No internet network"
            );
        }
        // Since && binds tighter than ||, this reads: Wi-Fi required and (not on Wi-Fi, or a
        // required network was given and the active one differs).
        if (wifiRequired
                && (!capabilities.hasTransport(
                NetworkCapabilities
                        .TRANSPORT_WIFI
        ) || requiredNetwork != null
                && !requiredNetwork.equals(
                network
        ))
        ) {
            throw new CodedException(
                    "wifi_required",
                    "Wi-Fi required for this download"
            );
        }
        return network;
    }

    /**
     * Admits a new check only when no check is active, none is queued and the process-wide running
     * flag is clear. Matching uses AppUpdateRelease.equals together with the Wi-Fi flag. For
     * example, a second call with an equal release and the same wifiOnly value joins the first
     * flight, while a different release gets "update_busy".
     */
    public void requestCheck(
            final AppUpdateRelease manifest,
            final boolean wifiOnly,
            final MethodChannel.Result callback
    ) {
        final Flight activeCheck =
                this.activeCheck;
        if (activeCheck != null) {
            if (activeCheck.release.equals(
                    manifest
            ) && activeCheck.wifiOnly == wifiOnly) {
                activeCheck.results.add(callback);
            } else {
                callback.error(
                        "update_busy",
                        "Another update is being checked",
                        null
                );
            }
            return;
        }
        if (checkQueued) {
            callback.error(
                    "update_busy",
                    "Another update is being checked",
                    null
            );
            return;
        }
        boolean ownsLock;
        // Only the test-and-set of the shared flag happens under the lock. The busy reply below is
        // sent after the lock is released.
        synchronized (LOCK) {
            if (checkRunning) {
                ownsLock = false;
            } else {
                checkRunning = true;
                ownsLock = true;
            }
        }
        if (!ownsLock) {
            callback.error(
                    "update_busy",
                    "Another update is being checked",
                    null
            );
            return;
        }
        // Arrays.asList is fixed-size, so it is copied into an ArrayList; joining callers are
        // later appended with add.
        final Flight pendingCheck =
                new Flight(
                        manifest,
                        wifiOnly,
                        new ArrayList<>(
                                Arrays.<MethodChannel.Result>asList(callback)
                        )
                );
        // Published before the task is queued, so a matching call that arrives before the task
        // starts still joins this flight.
        this.activeCheck = pendingCheck;
        executor.execute(
                new UpdateCheckTask(
                        this,
                        manifest,
                        wifiOnly,
                        pendingCheck
                )
        );
    }

    public void downloadUpdate(
            final AppUpdateRelease manifest,
            final boolean wifiRequired
    ) throws PackageManager.NameNotFoundException,
            CodedException, IOException,
            NoSuchAlgorithmException {
        if (cancelled) {
            throw new CodedException(
                    "update_unavailable",
                    "Download cancelled"
            );
        }
        final File directory = privateCacheDir();
        final File apk = new File(
                directory,
                manifest.apkFileName()
        );
        // A file already at the final name is reused only if it passes full verification; its
        // metadata is then rewritten. Any verification failure deletes it and downloads again, and
        // a failed delete stops the call.
        if (apk.exists()) {
            try {
                verifyCachedApk(
                        apk,
                        manifest
                );
                writeMetadata(manifest);
                return;
            } catch (final Exception ignored) {
                if (!apk.delete()) {
                    throw new CodedException(
                            "update_unavailable",
                            "Cannot replace invalid cached file"
                    );
                }
            }
        }
        final Network network = requireNetwork(
                wifiRequired,
                null
        );
        // Requires 8 MiB of headroom beyond the declared size. For example, a 50,000,000-byte
        // update needs at least 58,388,608 usable bytes.
        if (directory.getUsableSpace() <
                manifest.bytes
                        + 8388608L) {
            throw new CodedException(
                    "update_unavailable",
                    "Insufficient private cache space"
            );
        }
        // A hidden random name means a partial file never shares the final name. An interrupted
        // transfer therefore cannot be mistaken for a cached APK.
        final File temporary = new File(
                directory,
                "." + UUID.randomUUID()
                        + ".part"
        );
        HttpsURLConnection connection = null;
        boolean completed = false;
        try {
            // Opening through the Network object binds the connection to the network that
            // requireNetwork approved, not to whatever becomes the default later.
            final URLConnection opened =
                    network.openConnection(
                            new URL(manifest.url)
                    );
            if (!(opened instanceof HttpsURLConnection secure)) {
                throw new CodedException(
                        "update_invalid",
                        "HTTPS required"
                );
            }
            connection = secure;
            activeConnection = connection;
            // Redirects are not followed, so a 3xx reply fails the 200 check below as
            // "network_unavailable".
            connection.setInstanceFollowRedirects(
                    false
            );
            // 15 seconds to connect and 20 seconds per blocking read. The overall transfer is
            // limited separately by the deadline below.
            connection.setConnectTimeout(
                    15000
            );
            connection.setReadTimeout(
                    20000
            );
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            // Asks for unencoded bytes, so the counted length and the hash apply to the APK
            // itself. Any other Content-Encoding in the reply is rejected just below, compared
            // case-insensitively.
            connection.setRequestProperty(
                    "Accept-Encoding",
                    "identity"
            );
            connection.setRequestProperty(
                    "Cache-Control",
                    "no-cache"
            );
            connection.setRequestProperty(
                    "Accept",
                    "application/vnd.android.package-archive"
            );
            if (connection.getResponseCode() != 200) {
                throw new CodedException(
                        "network_unavailable",
                        "Update download unavailable"
                );
            }
            final String contentEncoding =
                    connection.getHeaderField(
                            "Content-Encoding"
                    );
            if (contentEncoding != null
                    && !"identity".equals(
                    contentEncoding.toLowerCase(
                            Locale.ROOT
                    )
            )) {
                throw new CodedException(
                        "update_invalid",
                        "Encoded download rejected"
                );
            }
            final String contentLength =
                    connection.getHeaderField(
                            "Content-Length"
                    );
            // Content-Length is optional. When it is present it must parse and equal the release
            // size exactly; when it is absent, only the byte count kept during the loop applies.
            if (contentLength != null) {
                final Long declaredLength =
                        parseLongOrNull(
                                contentLength
                        );
                if (declaredLength == null
                        || declaredLength !=
                        manifest.bytes
                ) {
                    throw new CodedException(
                            "update_invalid",
                            "Download size differs"
                    );
                }
            }
            final MessageDigest digest =
                    MessageDigest.getInstance(
                            "SHA-256"
                    );
            long written = 0;
            final byte[] buffer =
                    new byte[65536];
            // An overall limit of 240 seconds. It is checked between reads, so one stalled read
            // can run up to its 20-second timeout past the deadline.
            final long deadlineNanos =
                    System.nanoTime()
                            + 240000000000L;
            try (final InputStream input =
                         connection.getInputStream();
                 final FileOutputStream output =
                         new FileOutputStream(
                                 temporary
                         )) {
                // Cancellation and the network are checked again before every chunk.
                while (true) {
                    requireNetwork(
                            wifiRequired,
                            network
                    );
                    if (System.nanoTime()
                            > deadlineNanos) {
                        throw new CodedException(
                                "network_unavailable",
                                "Update download timed out"
                        );
                    }
                    final int read = input.read(
                            buffer
                    );
                    if (read < 0) {
                        break;
                    }
                    written += read;
                    // Checked before the chunk is written, so bytes beyond the release size or 200
                    // MiB (209,715,200) never reach the file.
                    if (written > manifest.bytes
                            || written
                            > 209715200L) {
                        throw new CodedException(
                                "update_invalid",
                                "Download exceeds expected size"
                        );
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // Flushed and synced before the hash check and the rename, so the renamed file's
                // contents are on disk.
                output.flush();
                output.getFD().sync();
            }
            // The download must match both the exact length and the lower-case hex SHA-256 from
            // the release.
            if (written != manifest.bytes
                    || !hex(digest.digest())
                    .equals(manifest.sha256)) {
                throw new CodedException(
                        "update_invalid",
                        "Downloaded bytes failed verification"
                );
            }
            // The temporary file is checked like a cached one. It passes the cache-location test
            // because it lives in the same folder.
            verifyCachedApk(
                    temporary,
                    manifest
            );
            // The rename is refused if cancellation arrived during verification or a file already
            // holds the final name, so an existing APK is never overwritten.
            if (cancelled
                    || apk.exists()
                    || !temporary.renameTo(apk)) {
                throw new CodedException(
                        "update_unavailable",
                        "Cannot retain verified download"
                );
            }
            writeMetadata(manifest);
            completed = true;
        } finally {
            // Cleared only if the field still holds this connection, so a connection published by
            // another call is left alone.
            if (activeConnection == connection) {
                activeConnection = null;
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Any failure, including a thrown exception, removes the partial file. The result of
            // the delete is ignored.
            if (!completed) {
                temporary.delete();
            }
        }
    }

    public Map<String, Object> buildDiagnostics()
            throws PackageManager.NameNotFoundException,
            NoSuchAlgorithmException {
        final PackageInfo packageInfo =
                installedPackageInfo();
        // Below Android O, installing from unknown sources is not a per-app permission, so it is
        // reported as allowed.
        final boolean canInstall =
                Build.VERSION.SDK_INT
                        < Build.VERSION_CODES.O
                        || packageManager
                        .canRequestPackageInstalls();
        final Map<String, Object> diagnostics = new LinkedHashMap<>();
        diagnostics.put(
                "supported",
                true
        );
        diagnostics.put(
                "enabled",
                true
        );
        diagnostics.put(
                "packageId",
                activity.getPackageName()
        );
        diagnostics.put(
                "versionName",
                packageInfo.versionName
        );
        // The version code is reported as a long on every API level, using the long version code
        // from API 28.
        diagnostics.put(
                "versionCode",
                Build.VERSION.SDK_INT >=
                        Build
                                .VERSION_CODES
                                .P
                        ? packageInfo
                        .getLongVersionCode()
                        : (long)
                        packageInfo.versionCode
        );
        diagnostics.put(
                "sdkInt",
                Build.VERSION.SDK_INT
        );
        diagnostics.put(
                "abis",
                Arrays.asList(
                        Build
                                .SUPPORTED_ABIS
                )
        );
        diagnostics.put(
                "canInstall",
                canInstall
        );
        diagnostics.put(
                "certificateSha256",
                signingSha256(
                        packageInfo
                )
        );
        diagnostics.put(
                "installedCertificateSha256",
                signingSha256(
                        packageInfo
                )
        );
        return diagnostics;
    }

    public PackageInfo installedPackageInfo()
            throws PackageManager.NameNotFoundException {
        // The flag requested matches the branch signingSha256 reads: signing certificates from API
        // 28 (P), signatures below it.
        return packageManager.getPackageInfo(
                activity.getPackageName(),
                Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.P
                        ? PackageManager
                        .GET_SIGNING_CERTIFICATES
                        : PackageManager
                        .GET_SIGNATURES
        );
    }

    /**
     * Returns true below Android O, because no per-app setting exists there. The settings screen
     * opens only for a live, focused activity. A false result means it was not shown, and true
     * means only that the screen was launched.
     */
    public boolean openInstallSettings() {
        if (Build.VERSION.SDK_INT
                < Build.VERSION_CODES.O) {
            return true;
        }
        final Activity currentActivity = activity;
        if (currentActivity.isFinishing()
                || currentActivity.isDestroyed()
                || !currentActivity.hasWindowFocus()) {
            return false;
        }
        try {
            currentActivity.startActivity(
                    new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse(
                                    "package:"
                                            + currentActivity.getPackageName()
                            )
                    )
            );
            return true;
        } catch (
                ActivityNotFoundException
                | SecurityException ignored
        ) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public AppUpdateRelease parseManifest(
            final Map<String, Object> decoded
    ) throws PackageManager.NameNotFoundException,
            CodedException, NoSuchAlgorithmException {
        final PackageInfo packageInfo =
                installedPackageInfo();
        if (!Objects.equals(
                signingSha256(
                        packageInfo
                ),
                ""
        )) {
            throw new CodedException(
                    "update_invalid",
                    "Installed app signer is incompatible"
            );
        }
        // The checks below run in a fixed order. Each rejection calls
        // Log2.throwIllegalArgumentMessage and then returns null.
        final String packageName =
                activity.getPackageName();
        final long installedVersionCode =
                Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.P
                        ? packageInfo
                        .getLongVersionCode()
                        : packageInfo.versionCode;
        final Set<String> local =
                new LinkedHashSet<>(
                        Arrays.asList(
                                Build.SUPPORTED_ABIS
                        )
                );
        final long now =
                System.currentTimeMillis();
        final Object rawPackage =
                decoded.get("packageId");
        final String remotePackage =
                rawPackage instanceof String
                        ? (String) rawPackage
                        : null;
        if (remotePackage == null) {
            Log2.throwIllegalArgumentMessage("Missing package");
            return null;
        }
        // The declared package must be this app's own package and also appear in
        // TimeParser.allowedPackages.
        if (!remotePackage.equals(
                packageName
        ) || !TimeParser.allowedPackages.contains(
                remotePackage
        )) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final long remoteVersion =
                TimeParser.toLong(
                        decoded.get(
                                "versionCode"
                        )
                );
        // The update must be strictly newer and no more than 2,100,000,000. For example, with 41
        // installed, 41 is rejected and 42 accepted.
        if (remoteVersion <= installedVersionCode
                || remoteVersion > 2100000000L) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final Object rawName =
                decoded.get("versionName");
        final String remoteName =
                rawName instanceof String
                        ? (String) rawName
                        : null;
        if (remoteName == null) {
            Log2.throwIllegalArgumentMessage("Missing version");
            return null;
        }
        // The version name must contain something other than spaces, be at most 80 characters, and
        // have no leading or trailing space; trimmed also covers no-break spaces.
        if (trimmed(remoteName).isEmpty()
                || remoteName.length() > 80
                || !remoteName.equals(trimmed(remoteName))) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final long minimumSdk =
                TimeParser.toLong(
                        decoded.get("minSdk")
                );
        // minSdk must be at least 24 and no higher than this device's SDK level, so the cast to
        // int later cannot overflow.
        if (minimumSdk < 24
                || minimumSdk > Build.VERSION.SDK_INT) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final Object rawAbis =
                decoded.get("abis");
        // The unchecked cast only gives the list a type. Every element is checked to be a String
        // below.
        final List<Object> values =
                rawAbis instanceof List<?> raw
                        ? (List<Object>) raw
                        : null;
        if (values == null) {
            Log2.throwIllegalArgumentMessage("Missing ABI set");
            return null;
        }
        // The length is bounded by the supported set before any element is examined.
        if (values.isEmpty()
                || values.size() >
                TimeParser.supportedAbis.size()) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final List<String> abis = new ArrayList<>(
                values.size()
        );
        for (final Object value : values) {
            if (!(value
                    instanceof String abi)) {
                Log2.throwIllegalArgumentMessage(
                        "Invalid ABI"
                );
                return null;
            }
            abis.add(abi);
        }
        final Set<String> abiSet =
                new LinkedHashSet<>(abis);
        // A duplicate makes the set smaller than the list. For example, two "arm64-v8a" entries
        // give a set of 1 against a list of 2 and are rejected.
        if (abiSet.size() != values.size()
                || !TimeParser.supportedAbis.containsAll(
                abiSet
        )) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        // At least one offered ABI has to run on this device.
        boolean compatibleAbi = false;
        for (final String abi : abiSet) {
            if (local.contains(abi)) {
                compatibleAbi = true;
                break;
            }
        }
        if (!compatibleAbi) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final Object rawUrl =
                decoded.get("url");
        final String url = rawUrl instanceof String ? (String) rawUrl : null;
        if (url == null) {
            Log2.throwIllegalArgumentMessage("Missing URL");
            return null;
        }
        boolean validUrl;
        try {
            final URI uri = new URI(url);
            // The URL must parse, use https, and have no query, fragment or user info. Its raw
            // path must equal its decoded path, which rules out percent-escapes. The path must
            // then match the download pattern: a file name of 1 to 160 characters, starting with a
            // letter or digit, followed by ".apk". Any URI parse error counts as invalid.
            validUrl = Objects.equals(uri.getScheme(), "https") && Objects.equals(uri.getRawAuthority(), "") && uri.getRawQuery() == null && uri.getRawFragment() == null && uri.getUserInfo() == null && Objects.equals(uri.getRawPath(), uri.getPath()) && Pattern.compile("^/sample-client/downloads/[A-Za-z0-9][A-Za-z0-9._-]{0,159}\\.apk$").matcher(uri.getRawPath()).matches();
        } catch (final Exception error) {
            validUrl = false;
        }
        if (!validUrl) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final Object rawSha = decoded.get("sha256");
        final String sha256 = rawSha instanceof String ? (String) rawSha : null;
        if (sha256 == null) {
            Log2.throwIllegalArgumentMessage("Missing hash");
            return null;
        }
        if (!Pattern.compile("").matcher(sha256).matches()) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final long bytes = TimeParser.toLong(decoded.get("bytes"));
        // The size must be 1 byte to 200 MiB, the same cap the download loop enforces.
        if (bytes < 1 || bytes > 209715200L) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final Object rawCertificate = decoded.get("certificateSha256");
        final String certificate = rawCertificate instanceof String ? (String) rawCertificate : null;
        if (certificate == null) {
            Log2.throwIllegalArgumentMessage("Missing certificate");
            return null;
        }
        if (!certificate.equals("")) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        final long published = TimeParser.toLong(decoded.get("publishedAt"));
        // The publication time must be positive and no more than five minutes (300,000 ms) ahead
        // of the device clock. A clock reading of zero or less rejects every release.
        if (now <= 0 || published <= 0 || published > now + 300000L) {
            Log2.throwIllegalArgumentMessage("Failed requirement.");
            return null;
        }
        return new AppUpdateRelease(remotePackage, remoteName, remoteVersion, (int) minimumSdk, abiSet, url, sha256, bytes, certificate, published);
    }

    /**
     * Writes the release's map as UTF-8 JSON to a hidden temporary file, syncs it, and renames it
     * over the metadata name.
     */
    public void writeMetadata(final AppUpdateRelease manifest)
            throws CodedException, IOException {
        final File directory = privateCacheDir();
        final File output = new File(directory, manifest.apkFileName() + ".json");
        final File temporary = new File(directory, "." + UUID.randomUUID() + ".json.part");
        boolean completed = false;
        try {
            try (final FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(new JSONObject(manifest.toMap()).toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.getFD().sync();
            }
            // Short-circuiting means the rename is not tried if an existing file cannot be
            // deleted. Either failure throws, and the finally block removes the temporary file.
            if (output.exists() && !output.delete() || !temporary.renameTo(output)) {
                throw new CodedException("update_unavailable", "Cannot retain update metadata");
            }
            completed = true;
        } finally {
            if (!completed) {
                temporary.delete();
            }
        }
    }

    public void verifyCachedApk(
            final File apk,
            final AppUpdateRelease manifest
    )
            throws PackageManager.NameNotFoundException, CodedException,
            IOException, NoSuchAlgorithmException {
        // Re-runs every release check against the current installed app. The returned object is
        // not used; only a rejection matters here.
        parseManifest(
                manifest.toMap()
        );
        final File directory = privateCacheDir();
        // The file must resolve inside the cache folder and have exactly the declared size. A
        // wrong-size file is rejected before any bytes are read.
        if (!apk.isFile() || !apk.getCanonicalFile().equals(new File(directory.getCanonicalFile(), apk.getName())) || apk.length() != manifest.bytes) {
            throw new CodedException("update_invalid", "Cached update failed integrity verification");
        }
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (final InputStream input = new FileInputStream(apk)) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        if (!hex(digest.digest()).equals(manifest.sha256)) {
            throw new CodedException("update_invalid", "Cached update failed integrity verification");
        }
        final String path = apk.getAbsolutePath();
        // Parses the archive's manifest and signatures with the same flag choice as
        // installedPackageInfo. A file the package manager cannot parse yields null.
        final PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        if (packageInfo == null) {
            throw new CodedException("update_invalid", "Invalid APK");
        }
        final long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        // The package name, long version code and version name inside the APK must equal the
        // release's values.
        if (!Objects.equals(packageInfo.packageName, manifest.packageId) || archiveVersion != manifest.versionCode || !Objects.equals(packageInfo.versionName, manifest.versionName) || !Objects.equals(signingSha256(packageInfo), "")) {
            throw new CodedException("update_invalid", "APK identity or signer differs");
        }
        final ApplicationInfo archiveApplication = packageInfo.applicationInfo;
        // The APK's minimum SDK must equal the release's minSdk exactly, not merely be compatible
        // with it.
        if (archiveApplication == null || archiveApplication.minSdkVersion != manifest.minSdk) {
            throw new CodedException("update_invalid", "APK identity or signer differs");
        }
        final ApplicationInfo currentApplication = installedPackageInfo().applicationInfo;
        if (currentApplication == null) {
            throw new CodedException("update_invalid", "Installed application metadata missing");
        }
        // Debuggable or test-only builds are refused. The target SDK must be positive and not
        // lower than the installed app's target.
        if ((archiveApplication.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || (archiveApplication.flags & ApplicationInfo.FLAG_TEST_ONLY) != 0 || archiveApplication.targetSdkVersion <= 0 || archiveApplication.targetSdkVersion < currentApplication.targetSdkVersion) {
            throw new CodedException("update_invalid", "APK release flags or target SDK are incompatible");
        }
        final Set<String> archiveAbis = new LinkedHashSet<>();
        // Every entry name is read once and kept in names. The per-ABI library checks below look
        // up that set.
        try (final ZipFile zip = new ZipFile(apk)) {
            final Set<String> names = new LinkedHashSet<>();
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final String name = entries.nextElement().getName();
                // The scan stops at 20,000 entries and rejects repeated names and absolute entry
                // paths.
                if (names.size() >= 20000 || !names.add(name) || name.startsWith("/") || split(name, new char[]{}).contains("..")) {
                    throw new CodedException("update_invalid", "Invalid APK archive");
                }
                if (name.startsWith("lib/") && name.endsWith("")) {
                    final List<String> parts = split(
                            name,
                            new char[]{}
                    );
                    if (parts.size() != 3
                            || !TimeParser.supportedAbis.contains(
                            parts.get(
                                    1
                            )
                    )) {
                        throw new CodedException(
                                "update_invalid",
                                "Unexpected APK architecture"
                        );
                    }
                    archiveAbis.add(parts.get(1));
                }
            }
            // The ABIs found under lib/ must match the release's declared ABIs. An APK with an
            // extra or missing architecture is rejected.
            if (!archiveAbis.equals(
                    manifest.abis
            )) {
                throw new CodedException(
                        "update_invalid",
                        "APK architecture set differs"
                );
            }
            // Each packaged ABI must ship both the app and the engine library.
            for (final String abi : archiveAbis) {
                // Both libraries are looked up by full entry name, "lib/<abi>/libapp.so" and
                // "lib/<abi>/libflutter.so", in the collected names.
                if (!names.contains(
                        "lib/" + abi
                                + "/libapp.so"
                ) || !names.contains(
                        "lib/" + abi
                                + "/libflutter.so"
                )) {
                    throw new CodedException(
                            "update_invalid",
                            "APK architecture set differs"
                    );
                }
            }
        }
    }
}
