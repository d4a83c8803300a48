// Stand-in for the WebView plug-in's source that a registrar is created from; the registrar only requires it non-null.
package w2;

public interface f_2 {
}
