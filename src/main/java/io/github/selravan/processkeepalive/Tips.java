/*
 * Wraps Toast: show uses the short duration and warn the long one, and both display at once.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;
import android.widget.Toast;

/** 给用户的短提示。 */
final class Tips {
    private Tips() {}

    static void show(Context ctx, String msg) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); }

    /** 需要留意的提示，停留更久。 */
    static void warn(Context ctx, String msg) { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); }
}
