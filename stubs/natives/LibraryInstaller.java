// Stand-in for the engine's native library installer that AuthHandler kind 8 keeps; only constructed.
package natives;

public final class LibraryInstaller {}
