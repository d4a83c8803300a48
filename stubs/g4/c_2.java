// Stand-in for a coroutine library's pending result: e completes it with a value.
package g4;

public interface c_2 {
    void e(Object value);
}
