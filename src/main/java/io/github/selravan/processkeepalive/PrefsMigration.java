/*
 * Runs until it succeeds once; the flag goes into the same commit as the data, so either
 * everything is stored or the next run repeats the work.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** 4265 迁移：旧版写下的 paused 只留 targets 内的 key，user_killed_persist 与 paused 一致。成功才记完成。 */
final class PrefsMigration {
    private PrefsMigration() {}

    static void run(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE);
        if (sp.getBoolean("migrated_4265", false)) return;
        Set<String> paused = new LinkedHashSet<>(sp.getStringSet("paused", new HashSet<>()));
        paused.retainAll(sp.getStringSet("targets", new HashSet<>()));
        // commit is synchronous and reports whether the write succeeded, so a failed write throws
        // instead of leaving the flag set; paused {x, com.a} with targets {com.a} stores {com.a}
        // under both keys.
        if (!sp.edit().putStringSet("paused", paused)
                .putStringSet("user_killed_persist", new LinkedHashSet<>(paused))
                .putBoolean("migrated_4265", true).commit()) {
            throw new IllegalStateException("keepalive_prefs not written");
        }
    }
}
