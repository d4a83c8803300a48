// Stand-in for the Play services owner passed to DelayedCheckTask's (l_2, b0_2) constructor, which drops it.
package p1;

public class l_2 {
}
