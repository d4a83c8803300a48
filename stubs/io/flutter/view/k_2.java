// Stand-in for the engine's locale string attribute: a string attribute with the language tag d.
package io.flutter.view;

public class k_2 extends m_2 {
    public final String d;

    public k_2(int a, int b, String d) {
        super(a, b, Type.LOCALE);
        this.d = d;
    }
}
