// Stand-in for the engine's receiver that AuthHandler kind 9 keeps; only stored.
package bridge;

public interface Receiver {}
