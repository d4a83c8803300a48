// Stand-in for the WebView plug-in's listener that a registrar hands out (SecureStorageMigration.getListener).
package app.bridge;

public final class g_2 implements w2.m_2 {
    public final SecureStorageMigration registrar;

    public g_2(SecureStorageMigration registrar) {
        this.registrar = registrar;
    }
}
