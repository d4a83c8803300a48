// Stand-in for the datastore's serializer: writes a value's text in UTF-8 and closes the stream, as serializers may.
package serial;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ValueWriter {
    private ValueWriter() {}

    public static void write(Object value, OutputStream out) throws IOException {
        out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        out.close();
    }
}
