// Stand-in for AndroidX fragments' fragment-manager state that a deferred task may hold before a host is attached.
package c1;

public class i_2 {
}
