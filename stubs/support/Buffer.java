// Stand-in for the support object the actor (AuthHandler kind 1) keeps in its cache slot; only its construction is called.
package support;

public final class Buffer {
    public Buffer(int kind) {}
}
