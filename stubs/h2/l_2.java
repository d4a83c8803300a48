// Stand-in for the secure-storage plug-in's listener: o on success, q on failure.
package h2;

public interface l_2 {
    void o(Object value);

    void q(Exception error);
}
