// Stand-in for library string helpers: a four-part concatenation and the location plug-in's error code and description.
package androidx.datastore.preferences.protobuf;

public final class e_2 {
    private e_2() {}

    public static String j(String a, Object b, String c, Object d) {
        return a + b + c + d;
    }

    public static String f(int code) {
        return "LOCATION_ERROR_" + code;
    }

    public static String e(int code) {
        return "Location error " + code + ".";
    }
}
