// Stand-in for a Play services connection result: a status code.
package n1;

public final class a_2 {
    public final int code;

    public a_2(int code) {
        this.code = code;
    }
}
