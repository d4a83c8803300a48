// Stand-in for the WebView plug-in's URL-loading result that a handler passes on.
package z;

public class Result {
}
