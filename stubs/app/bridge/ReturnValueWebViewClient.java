// Stand-in for the WebView plug-in's WebViewClient whose shouldOverrideUrlLoading answer Dart sets.
package app.bridge;

import android.webkit.WebViewClient;

public class ReturnValueWebViewClient extends WebViewClient {
    public static int state;

    public boolean returnValueForShouldOverrideUrlLoading;
}
