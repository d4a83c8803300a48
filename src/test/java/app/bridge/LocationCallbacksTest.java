/*
 * Drives ChannelDispatcher kind 0 as the completion listener Play services would call, using a
 * fake task whose b reports success and a returns the result. A second test drives a last-location
 * failure through an ErrorCallback.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;

import androidx.datastore.preferences.protobuf.e_2;
import app.errors.ErrorCallback;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location plug-in's settings and last-location listeners, with the test as Play services. */
@RunWith(RobolectricTestRunner.class)
public class LocationCallbacksTest {
    private static f2.j_2 task(boolean successful, Object result) {
        return new f2.j_2() {
            public boolean b() { return successful; }

            public Object a() { return result; }
        };
    }

    @Test
    public void settingsResultAnswersUsableOrError3() {
        List<Object> answers = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object value) { answers.add(value); }

            public void error(String code, String message, Object details) { answers.add(code + ": " + message); }

            public void notImplemented() { answers.add("notImplemented"); }
        };
        // Two successful tasks answer true and false, matching the first constructor argument of
        // each; a null result and a failed task both answer the code-3 error.
        ChannelDispatcher listener = new ChannelDispatcher(0, new a2.h_2(0, result));
        listener.z(task(true, new c2.d(new c2.f_2(true, false))));
        listener.z(task(true, new c2.d(new c2.f_2(false, false))));
        listener.z(task(true, null));
        listener.z(task(false, null));
        // Joins the code and message for 3 the same way the fake's error method does.
        String error3 = e_2.f(3) + ": " + e_2.e(3);
        assertEquals(Arrays.asList(true, false, error3, error3), answers);
    }

    @Test
    public void lastLocationFailureReportsError2() {
        List<Integer> codes = new ArrayList<>();
        // A failed last-location request reports code 2 to the ErrorCallback.
        new ChannelDispatcher(0, (ErrorCallback) codes::add).b(new Exception("no location"));
        assertEquals(Arrays.asList(2), codes);
    }
}
