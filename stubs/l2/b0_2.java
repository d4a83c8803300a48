// Stand-in for the library object that DelayedCheckTask's (l_2, b0_2) constructor keeps; nothing on it is called.
package l2;

public class b0_2 {
}
