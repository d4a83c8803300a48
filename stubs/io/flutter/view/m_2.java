// Stand-in for the engine's accessibility string attribute: the range [a, b) of a text and its type c.
package io.flutter.view;

public class m_2 {
    public final int a;
    public final int b;
    public final Type c;

    public m_2(int a, int b, Type c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public enum Type { VERBATIM, LOCALE }
}
