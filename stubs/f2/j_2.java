// Stand-in for a Play services task result: whether it succeeded, and its result.
package f2;

public interface j_2 {
    boolean b();

    Object a();
}
