// Stand-in for the engine's view matcher: does this view match?
package g3;

import android.view.View;

public interface b_2 {
    boolean a(View view);
}
