// Stand-in for the WebView plug-in's listener that the registrar builds around its source.
package app.bridge;

public final class e_2 {
    public final w2.f_2 source;

    public e_2(w2.f_2 source) {
        this.source = source;
    }
}
