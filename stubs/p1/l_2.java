// Stand-in for the Play services owner that DelayedCheckTask's kind 5 hands its target to.
package p1;

public abstract class l_2 {
    public abstract void a(l2.b0_2 target);
}
