// Stand-in for the WebView plug-in's Flutter channel delegate, made from a context and a manager handle.
package a2;

import android.content.Context;

public final class FlutterDelegate implements i2.WebViewDelegate {
    public final Context context;
    public final h2.ManagerHandle handle;

    public FlutterDelegate(Context context, h2.ManagerHandle handle) {
        this.context = context;
        this.handle = handle;
    }
}
