// Stand-in for the WebView plug-in's wrapper that carries a kotlin.Result (boxed) to Java callers.
package app.bridge;

public final class n0_2 {
    public final Object result;

    public n0_2(Object result) {
        this.result = result;
    }
}
