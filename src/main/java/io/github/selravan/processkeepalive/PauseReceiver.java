/*
 * Reacts to five broadcast actions by editing the shared keepalive prefs or the suspend state,
 * then refreshes the ongoing notification through GuardNotifier and shows a short tip. The pause
 * and resume actions work on the paused set: pause replaces it with all targets and resume clears
 * it. The pause-down action merges the keys GuardStatus reports as down into both paused and
 * user_killed_persist. The two suspend actions go to SuspendHelper instead.
 */
package io.github.selravan.processkeepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 处理暂停 / 恢复 / 挂起相关广播动作，执行后刷新常驻通知。
 */
public class PauseReceiver extends BroadcastReceiver {
    /**
     * These are the actions the receiver handles; any other action returns without touching prefs
     * or the notification.
     */
    public static final String ACTION_PAUSE_ALL   = "io.github.selravan.processkeepalive.action.PAUSE_ALL";
    public static final String ACTION_RESUME_ALL  = "io.github.selravan.processkeepalive.action.RESUME_ALL";
    public static final String ACTION_PAUSE_DOWN  = "io.github.selravan.processkeepalive.action.PAUSE_DOWN";
    public static final String ACTION_SUSPEND_ALL = "io.github.selravan.processkeepalive.action.SUSPEND_ALL";
    public static final String ACTION_RESUME_SUSPEND = "io.github.selravan.processkeepalive.action.RESUME_SUSPEND";

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        SharedPreferences sp = context.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE);
        // The set is copied because the one returned by getStringSet must not be modified in
        // place.
        Set<String> targets = new HashSet<>(sp.getStringSet("targets", new HashSet<>()));
        String act = intent.getAction();
        boolean isSuspendAction = ACTION_SUSPEND_ALL.equals(act) || ACTION_RESUME_SUSPEND.equals(act);
        // The two suspend actions skip this check; every other action stops here with a tip when
        // no target is configured.
        if (!isSuspendAction && targets.isEmpty()) { toast(context, AppCtx.s(R.string.common_no_targets)); return; }
        switch (act) {
            case ACTION_PAUSE_DOWN: {
                List<String> down = GuardStatus.of(context).downKeys;
                // When nothing is down, it returns with no pref write, no tip and no notification
                // refresh.
                if (down == null || down.isEmpty()) return;
                Set<String> paused = new HashSet<>(sp.getStringSet("paused", new HashSet<>()));
                paused.addAll(down);
                // 同时记入 user_killed_persist
                Set<String> killed = new HashSet<>(sp.getStringSet("user_killed_persist", new HashSet<>()));
                killed.addAll(down);
                sp.edit().putStringSet("paused", paused)
                         .putStringSet("user_killed_persist", killed).apply();
                // This case publishes here because it returns before the shared refresh at the
                // end; a failure in either publish is swallowed.
                try { GuardNotifier.publishOnce(context); } catch (Throwable ignored) {}
                toast(context, AppCtx.s(R.string.notif_paused_down_fmt, down.size()));
                return;
            }
            case ACTION_PAUSE_ALL:  sp.edit().putStringSet("paused", new HashSet<>(targets)).apply(); toast(context, AppCtx.s(R.string.pr_paused_prefix) + targets.size() + AppCtx.s(R.string.pr_targets_suffix)); break;
            case ACTION_RESUME_ALL: sp.edit().putStringSet("paused", new HashSet<>()).apply(); toast(context, AppCtx.s(R.string.pr_resumed)); break;
            case ACTION_SUSPEND_ALL: SuspendHelper.suspend(context); toast(context, AppCtx.s(R.string.suspend_started)); break;
            case ACTION_RESUME_SUSPEND: SuspendHelper.resume(context); toast(context, AppCtx.s(R.string.suspend_ended)); break;
            // Unknown actions leave before the notification refresh.
            default: return;
        }
        try { GuardNotifier.publishOnce(context); } catch (Throwable ignored) {}
    }

    /**
     * Tip errors are swallowed, so a failed tip cannot abort the broadcast handling.
     */
    private static void toast(Context c, String msg) {
        try { Tips.show(c, msg); } catch (Throwable ignored) {}
    }
}
