package navigation;

import android.content.Intent;

// Stand-in for the Flutter engine's navigation: the engine routes an intent's link to Dart itself;
// this stand-in engine has no router, so nothing is routed.
public final class NavigationHandler {
    public static void handleNavigationIntent(Intent intent) {
    }
}
