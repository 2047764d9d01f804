/*
 * Shows a HintBar message after a switch or setting is turned on or off. The title names the app
 * or setting, and the body says when the change applies. The int impact codes below choose that
 * body through text, while textOff gives the body for turning something off.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;

public final class ApplyHint {

    public static final int IMMEDIATE = 0;

    /**
     * Also the fallback: text treats any code it does not know as this one.
     */
    public static final int NEXT_TICK = 1;

    public static final int NEXT_SCAN = 2;

    private ApplyHint() {}

    public static void applySwitch(Context ctx, boolean on, String appName) {
        // Overload for entries that are not clones.
        applySwitch(ctx, on, appName, false);
    }

    public static void applySwitch(Context ctx, boolean on, String appName, boolean isClone) {
        if (ctx == null) return;
        // A null or empty name falls back to the app's own name.
        final String a = (appName == null || appName.isEmpty()) ? AppCtx.s(R.string.app_name) : appName;
        if (on) {
            final String title = isClone ? AppCtx.s(R.string.hint_clone_on_title, a)
                    : AppCtx.s(R.string.hint_on_title, a);
            // Turning a switch on always uses the next-tick text, whatever the entry.
            HintBar.show(ctx, title, text(NEXT_TICK), false, true);
        } else {
            final String title = isClone ? AppCtx.s(R.string.hint_clone_off_title, a)
                    : AppCtx.s(R.string.hint_off_title, a);
            HintBar.show(ctx, title, textOff(false), true, true);
        }
    }

    public static void applySetting(Context ctx, boolean on, String settingLabel, int impact, boolean takesEffectNow) {
        if (ctx == null) return;
        final String s = (settingLabel == null || settingLabel.isEmpty()) ? AppCtx.s(R.string.app_name) : settingLabel;
        if (on) {
            final String title = AppCtx.s(R.string.hint_set_on_title, s);
            // The last argument is false only for IMMEDIATE, so NEXT_SCAN gives true.
            HintBar.show(ctx, title, text(impact), false, impact != IMMEDIATE);
        } else {
            final String title = AppCtx.s(R.string.hint_set_off_title, s);
            // When turning off, the last argument is the inverse of takesEffectNow.
            HintBar.show(ctx, title, textOff(takesEffectNow), true, !takesEffectNow);
        }
    }

    public static String text(int impact) {
        switch (impact) {
            case IMMEDIATE: return AppCtx.s(R.string.apply_now);
            case NEXT_SCAN: return AppCtx.s(R.string.apply_next_scan);
            case NEXT_TICK:
            // Codes other than 0 and 2, such as 1 or 7, all get the next-tick text.
            default:        return AppCtx.s(R.string.apply_next_tick);
        }
    }

    public static String textOff(boolean takesEffectNow) {
        return AppCtx.s(takesEffectNow ? R.string.apply_off_now : R.string.apply_off_next_scan);
    }
}
