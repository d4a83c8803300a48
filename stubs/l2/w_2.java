// Stand-in for the engine's key-event responder callback: told whether Dart handled the event.
package l2;

public interface w_2 {
    void a(boolean handled);
}
