// Stand-in for the secure-storage plug-in's key names: the current key's name and the preference files its app key may be in.
package storage;

public class Keys {
    private final String name;
    private final boolean legacy;

    public Keys(String name, boolean legacy) {
        this.name = name;
        this.legacy = legacy;
    }

    public String currentName() {
        return name;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public Location relocated(String name) {
        return new Location(name);
    }

    public Location legacy() {
        return new Location("FlutterSecureStorage");
    }

    public record Location(String fileName) {}
}
