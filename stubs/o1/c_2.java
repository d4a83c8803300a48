// Stand-in for a Play services API client: e disconnects it, giving the reason.
package o1;

public interface c_2 {
    void e(String reason);
}
