// Stand-in for a coroutine library's channel result that ResultMapper's second constructor receives and does not keep.
package g4;

public interface b_2 {
}
