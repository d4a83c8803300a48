// Stand-in for a library call the secure-storage listener makes on its success value; the value is unused, so it does nothing.
package d1;

public final class c_2 {
    private c_2() {}

    public static void v(Object value) {
    }
}
