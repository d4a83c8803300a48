// Stand-in for Play services' location settings response: a holds the result whose h is the settings states.
package c2;

public final class d {
    public final Body a;

    public d(f_2 states) {
        this.a = new Body(states);
    }

    public static final class Body {
        public final f_2 h;

        public Body(f_2 h) {
            this.h = h;
        }
    }
}
