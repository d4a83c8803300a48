// Stand-in for the WebView plug-in's callback that gets a WebViewClient channel reply to report.
package g3;

public interface ErrorReportingHandler {
    void reportChannelError(Object reply);
}
