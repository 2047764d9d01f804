/*
 * Keeps one process-wide application Context, set by init, and resolves string resources through
 * it. Until a non-null Context has been passed to init, every string lookup returns an empty
 * string.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;

public final class AppCtx {

    private static volatile Context sCtx;

    private AppCtx() {}

    public static void init(Context c) {
        if (c != null) {
            // Stores the application context instead of the one passed in, so an Activity passed
            // here is not held by the static field.
            sCtx = c.getApplicationContext();
        }
    }

    public static Context get() {
        return sCtx;
    }

    public static String s(int resId) {
        // Reads the volatile field once, so the null check and the lookup use the same value.
        final Context c = sCtx;
        return c == null ? "" : c.getString(resId);
    }

    public static String s(int resId, Object... args) {
        final Context c = sCtx;
        if (c == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return c.getString(resId);
        }
        try {
            return c.getString(resId, args);
        } catch (Throwable t) {
            return c.getString(resId);
        }
    }
}
