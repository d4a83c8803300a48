// Stand-in for the library object that DelayedCheckTask's kind 5 hands to its owner; nothing on it is called.
package l2;

public class b0_2 {
}
