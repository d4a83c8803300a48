// Stand-in for the WebView plug-in's instance registry: objects Dart creates, kept under the identifier Dart gives.
package app.bridge;

import java.util.HashMap;

public final class c_2 {
    public final a2.h_2 manager;
    private final HashMap<Long, Object> instances = new HashMap<>();

    public c_2(a2.h_2 manager) {
        this.manager = manager;
    }

    public void a(long identifier, b1_2 instance) {
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Instance identifier already in use: " + identifier);
        }
        instances.put(identifier, instance);
    }
}
