// Stand-in for the WebView plug-in's pigeon API holder: a holder whose h is the instance registry (c_2).
package app.bridge;

public final class i_2 {
    public final a2.h_2 a;

    public i_2(a2.h_2 a) {
        this.a = a;
    }
}
