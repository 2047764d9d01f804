/*
 * Reads each target's priority and switches from keepalive_prefs into AppConfig objects, keyed by
 * the target string from the targets set. A key that is absent falls back to the field default:
 * adj 1 and every switch off.
 */
package io.github.selravan.processkeepalive;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** 单个目标（"pkg" 或 "pkg@userId"）的优先级与开关，按 "前缀 + key" 存于 keepalive_prefs。 */
final class AppConfig {
    int adj = 1;
    boolean forceStop, killBackground, kill, persistent, core, msg, page, lockTask;

    /** targets 中每个 key 一项；存值类型不对（读不出）的目标映射为 null。 */
    static Map<String, AppConfig> loadAll(SharedPreferences p) {
        // LinkedHashMap keeps the set's iteration order for callers.
        Map<String, AppConfig> out = new LinkedHashMap<>();
        for (String k : p.getStringSet("targets", new HashSet<>())) {
            AppConfig c = new AppConfig();
            try {
                c.adj = p.getInt("adj_" + k, c.adj);
                c.forceStop = p.getBoolean("fs_" + k, false);
                c.killBackground = p.getBoolean("kb_" + k, false);
                c.kill = p.getBoolean("kill_" + k, false);
                c.persistent = p.getBoolean("persist_" + k, false);
                c.core = p.getBoolean("core_" + k, false);
                c.msg = p.getBoolean("msg_" + k, false);
                c.page = p.getBoolean("page_" + k, false);
                c.lockTask = p.getBoolean("locktask_" + k, false);
            } catch (ClassCastException e) {
                // One wrongly typed value, such as adj stored as a string, discards the whole
                // entry, so callers get null for that key and must handle it.
                c = null;
            }
            out.put(k, c);
        }
        return out;
    }
}
