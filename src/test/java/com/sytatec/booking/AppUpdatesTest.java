/*
 * Drives the app-update method channel through a started host: info, the install-settings
 * shortcut, downloads, and installs of a cached update. Calls go out with host.call or host.value,
 * and code() pulls the error code out of a failed reply. The tests show inputs being checked
 * before any work starts, and a second install being turned away while the first is still running.
 * A cached update file, once present, moves install from unavailable on to the release check,
 * which then refuses it.
 */
package com.sytatec.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App updates. The signer pin is left empty in the code, so no release passes. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    static final String CHANNEL = "com.sytatec.booking/app_updates";
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    Host host;

    @Before
    public void start() {
        host = Fresh.start();
    }

    /**
     * host.call leaves the reply in slot 0. An error reply is a list whose first item is the code,
     * and a null reply stays null for an unhandled method.
     */
    Object code(String method, Object arguments) {
        Object reply = host.call(CHANNEL, method, arguments)[0];
        return reply == null ? null : ((List<?>) reply).get(0);
    }

    static Map<String, Object> install(Object versionCode, String sha256) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("versionCode", versionCode);
        arguments.put("sha256", sha256);
        return arguments;
    }

    @Test
    public void infoSettingsAndUnknownCalls() {
        // info reports the package id and whether updates are supported.
        Map<?, ?> info = (Map<?, ?>) host.value(CHANNEL, "info", null);
        assertEquals("com.sytatec.booking", info.get("packageId"));
        assertEquals(true, info.get("supported"));
        assertTrue(host.value(CHANNEL, "openInstallSettings", null) instanceof Boolean);
        assertNull(host.call(CHANNEL, "unknown", null)[0]);
    }

    @Test
    public void downloadIsRefusedUntilTheReleaseChecksOut() {
        Map<String, Object> release = new HashMap<>(Map.of("packageId", "com.sytatec.booking", "versionCode", 2));
        // Without a release map, or with a release but no wifiOnly flag, download is refused as
        // invalid.
        assertEquals("update_invalid", code("download", Map.of("wifiOnly", true)));
        assertEquals("update_invalid", code("download", Map.of("release", release)));
        // The installed signer matches no pinned one, so no release is taken, and the updater stays free.
        assertEquals("update_invalid", code("download", Map.of("release", release, "wifiOnly", false)));
        assertEquals("update_invalid", code("download", Map.of("release", release, "wifiOnly", false)));
    }

    @Test
    public void installChecksItsInputThenOneCachedUpdateAtATime() throws Exception {
        // versionCode must be above zero and the hash must be lower-case hex; an upper-case copy
        // or a null hash is refused.
        assertEquals("update_invalid", code("install", install(0, SHA)));
        assertEquals("update_invalid", code("install", install(2, SHA.toUpperCase())));
        assertEquals("update_invalid", code("install", install(2, null)));
        List<Object> replies = new ArrayList<>();
        // Both calls are dispatched before the looper runs, so the second finds the first still in
        // progress, answers update_busy at once, and lands first in replies.
        host.dart().dispatch(CHANNEL, new MethodCall("install", install(2, SHA)), replies::add);
        host.dart().dispatch(CHANNEL, new MethodCall("install", install(2, SHA)), replies::add);
        assertEquals("update_busy", ((List<?>) replies.get(0)).get(0));
        // Running the looper lets the first install finish; with no cached file it ends as
        // update_unavailable.
        host.idle();
        assertEquals(2, replies.size());
        assertEquals("update_unavailable", ((List<?>) replies.get(1)).get(0));
        // A cached update gets as far as the release check.
        File cache = new File(host.activity().getCacheDir(), "app_updates");
        cache.mkdirs();
        // Writes a metadata file named after version 2 and the hash into the app_updates cache
        // directory.
        Files.writeString(new File(cache, "update-2-" + SHA + ".apk.json").toPath(), "{\"versionCode\":2}");
        assertEquals("update_invalid", code("install", install(2, SHA)));
        // The cached file covers version 2 only, so asking for version 3 still finds nothing.
        assertEquals("update_unavailable", code("install", install(3, SHA)));
    }
}
