// Stand-in for the WebView plug-in's object that a registrar keeps as its storage; nothing on it is called here.
package app.bridge;

public class r {
}
