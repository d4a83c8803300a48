// Stand-in for Play services' task completion listener.
package f2;

public interface a_2 {
    void z(j_2 status);
}
