// Stand-in for Flutter's MessageCodec; messages pass as objects here, so a codec maps objects to objects.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    Object encode(T message);

    T decode(Object message);
}
