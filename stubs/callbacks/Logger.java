// Stand-in for the engine's logger setting: AuthHandler.log writes only while one is set.
package callbacks;

public interface Logger {}
