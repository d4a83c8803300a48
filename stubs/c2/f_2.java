// Stand-in for Play services' location settings states: usable (g) and present (h).
package c2;

public final class f_2 {
    public final boolean g;
    public final boolean h;

    public f_2(boolean usable, boolean present) {
        this.g = usable;
        this.h = present;
    }
}
