// Stand-in for the WebView plug-in's channel delegate type; nothing on it is called here.
package i2;

public interface WebViewDelegate {
}
