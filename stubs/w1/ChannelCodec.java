// Stand-in for the WebView plug-in's string decoder: reads one JSON value from the text.
package w1;

import org.json.JSONException;
import org.json.JSONTokener;

public final class ChannelCodec {
    private ChannelCodec() {}

    public static Object decode(String text) throws JSONException {
        return new JSONTokener(text).nextValue();
    }
}
