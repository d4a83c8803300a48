// Stand-in for the secure-storage plug-in's task completion: o completes it, q fails it.
package e0;

public interface m_2 {
    void o(Object value);

    void q(Exception error);
}
