// Stand-in for the WebView plug-in's default channel delegate, made from a context and a manager handle.
package i2;

import android.content.Context;

public final class DefaultDelegate implements WebViewDelegate {
    public final Context context;
    public final h2.ManagerHandle handle;

    public DefaultDelegate(Context context, h2.ManagerHandle handle) {
        this.context = context;
        this.handle = handle;
    }
}
