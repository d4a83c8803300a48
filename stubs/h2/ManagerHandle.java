// Stand-in for the WebView plug-in's manager handle that a channel delegate is created with.
package h2;

public class ManagerHandle {
}
