// Stand-in for a Play services connection: its client (c) and h, the step a deferred task runs.
package p1;

public abstract class p_2 {
    public o1.c_2 c;

    public abstract void h();
}
