// Stand-in for Play services' task failure listener.
package f2;

public interface b_2 {
    void b(Exception error);
}
