// Stand-in for the WebView plug-in's Dart-created instance, made for the API that registers it.
package app.bridge;

public final class b1_2 {
    public final i_2 api;

    public b1_2(i_2 api) {
        this.api = api;
    }
}
