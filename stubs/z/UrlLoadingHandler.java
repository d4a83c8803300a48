// Stand-in for the WebView plug-in's URL-loading handler: takes a result and gives one back.
package z;

public interface UrlLoadingHandler {
    Result passThrough(Result result);
}
