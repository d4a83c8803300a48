// Stand-in for the WebView plug-in's listener type that a registrar hands out; nothing on it is called here.
package w2;

public interface m_2 {
}
