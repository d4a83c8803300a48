// Stand-in for the WebView plug-in's question whether a view has focus.
package w2;

import android.view.View;

public interface FocusChecker {
    boolean isViewFocused(View view);
}
