/*
 * Shows a two-line toast of title and timing text, held longer when the change takes effect later.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;

/** 开关 / 设置生效提示：标题一行，生效时机一行。 */
final class HintBar {
    private HintBar() {}

    /** off（关闭）已写在标题里；later（不是立即生效）时提示停留更久。 */
    static void show(Context ctx, String title, String text, boolean off, boolean later) {
        String msg = title + "\n" + text;
        if (later) Tips.warn(ctx, msg); else Tips.show(ctx, msg);
    }
}
