/*
 * Applies R.style.AppTheme to the given activity and keeps no state.
 */
package io.github.selravan.processkeepalive;

import android.app.Activity;

/** 在 super.onCreate 之前给界面套上应用主题。 */
final class ThemeManager {
    private ThemeManager() {}

    static void apply(Activity a) { a.setTheme(R.style.AppTheme); }
}
