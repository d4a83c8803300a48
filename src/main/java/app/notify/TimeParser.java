/*
 * Holds two fixed string sets and a converter from boxed integers to long.
 */
package app.notify;

import app.bridge.Log2;

import kotlin.collections.SetsKt;

import java.util.Set;

public abstract class TimeParser {
    public static final Set allowedPackages = SetsKt.setOf(new String[]{"com.sytatec.booking", "com.sytatec.booking.provider"});
    public static final Set supportedAbis = SetsKt.setOf(new String[]{"armeabi-v7a", "arm64-v8a", "x86_64"});

    /**
     * Integer, Long, Short and Byte are widened to long; any other value, including null or a
     * Double, goes to Log2.throwIllegalArgumentMessage, with 0 returned if that call returns.
     */
    public static long toLong(Object obj) {
        if (obj instanceof Integer) {
            return ((Number) obj).intValue();
        }
        if (obj instanceof Long) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof Short) {
            return ((Number) obj).shortValue();
        }
        if (obj instanceof Byte) {
            return ((Number) obj).byteValue();
        }
        Log2.throwIllegalArgumentMessage("Integer required");
        return 0L;
    }
}
