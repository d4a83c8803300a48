// Stand-in for a Play services sign-in connection: i is told the connection result.
package p1;

public class a0_2 {
    public Callback i;

    public interface Callback {
        void b(n1.a_2 result);
    }
}
