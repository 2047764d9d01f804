/*
 * Stores the global suspend flag in keepalive_prefs and reads it back.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;

/** 全局挂起：钩子读 keepalive_prefs 的 suspended，挂起期间不守护；各目标的暂停状态不动。 */
final class SuspendHelper {
    private SuspendHelper() {}

    static void suspend(Context ctx) { set(ctx, true); }

    static void resume(Context ctx) { set(ctx, false); }

    static boolean isSuspended(Context ctx) {
        return ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE).getBoolean("suspended", false);
    }

    private static void set(Context ctx, boolean on) {
        // apply writes to disk in the background, but a later isSuspended in this process already
        // sees the new value.
        ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE).edit().putBoolean("suspended", on).apply();
    }
}
