/*
 * Takes a snapshot of guard state from keepalive_prefs for the notification: the count of targets
 * and paused targets, the suspend flag, and the targets that look down.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 守护现状：目标数、暂停数、挂起与掉线目标（未暂停且不在新鲜进程报表里）。 */
final class GuardStatus {
    final int targets, paused;
    final boolean suspended;
    final List<String> downKeys = new ArrayList<>();

    private GuardStatus(int targets, int paused, boolean suspended) {
        this.targets = targets; this.paused = paused; this.suspended = suspended;
    }

    static GuardStatus of(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE);
        Set<String> targets = sp.getStringSet("targets", new HashSet<>());
        // The set is copied because the one returned by getStringSet must not be modified;
        // retainAll drops stale paused keys, so paused never exceeds targets.
        Set<String> paused = new HashSet<>(sp.getStringSet("paused", new HashSet<>()));
        paused.retainAll(targets);
        GuardStatus s = new GuardStatus(targets.size(), paused.size(), SuspendHelper.isSuspended(ctx));
        // With targets {com.a, com.b, com.a@10}, paused {com.b} and a fresh report listing only
        // com.a@10, downKeys is [com.a].
        SurvivalData.ProcReport rpt = SurvivalData.procReport(ctx);
        // Without a fresh report nothing is known to be down.
        if (rpt.fresh) for (String k : targets) if (!paused.contains(k) && !rpt.map.containsKey(k)) s.downKeys.add(k);
        return s;
    }
}
