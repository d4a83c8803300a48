package a2;

// Stand-in for a plug-in's two-slot holder: a kind and the object it carries in h.
public final class h_2 {
    public final int kind;
    public final Object h;

    public h_2(int kind, Object h) {
        this.kind = kind;
        this.h = h;
    }
}
