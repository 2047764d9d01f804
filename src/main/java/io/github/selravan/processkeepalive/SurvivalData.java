/*
 * Parses the line-based reports a system-side hook writes into keepalive_prefs into small value
 * objects for status checks and diagnostics. Every reader opens the preferences again and returns
 * new collections, and nothing here writes back. Whether the process report is fresh is the shared
 * signal other classes use to decide whether the guard is running.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 读取系统侧钩子写回 keepalive_prefs 的报表（键与格式见 README）。
 */
final class SurvivalData {
    private SurvivalData() {}

    /** 进程报表在此时间内写过才算新鲜（钩子每轮心跳约 60 秒回写一次）。 */
    static final long FRESH_MS = 3 * 60 * 1000;

    static final class ProcReport {
        final boolean fresh;
        final Map<String, Long> map;
        ProcReport(boolean fresh, Map<String, Long> map) { this.fresh = fresh; this.map = map; }
    }

    static final class GuardEvent {
        final long time;
        final int type;
        final String pkg, who, reason;
        GuardEvent(long time, int type, String pkg, String who, String reason) {
            this.time = time; this.type = type; this.pkg = pkg; this.who = who; this.reason = reason;
        }
    }

    static final class Capability {
        final String name;
        /**
         * ok and na are never both true; any status other than ok or na leaves both false and
         * counts as failed.
         */
        final boolean ok, na;
        Capability(String name, boolean ok, boolean na) { this.name = name; this.ok = ok; this.na = na; }
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE);
    }

    /** gs_KEY = "被杀|拉起|平均恢复ms" → [被杀, 拉起, 平均恢复 ms]；无记录为 0。 */
    static long[] guardStats(Context ctx, String key) {
        // A missing entry splits into one empty field, and when there are fewer than three fields
        // the rest stay 0.
        String[] f = sp(ctx).getString("gs_" + key, "").split("\\|");
        long[] r = new long[3];
        for (int i = 0; i < 3 && i < f.length; i++) r[i] = DiagExporter.parseLong(f[i]);
        return r;
    }

    /** 有 gs_ 记录的 base 与 base@userId。 */
    static List<String> guardStatsKeys(Context ctx, String base) {
        List<String> out = new ArrayList<>();
        for (String k : sp(ctx).getAll().keySet()) {
            if (!k.startsWith("gs_")) continue;
            String key = k.substring(3);
            // The key must match exactly or continue with the @ separator, so base com.a picks
            // com.a and com.a@10 but not com.ab.
            if (key.equals(base) || key.startsWith(base + "@")) out.add(key);
        }
        // Keys are sorted as strings, so com.a@10 comes before com.a@2.
        Collections.sort(out);
        return out;
    }

    /** proc_report = 每行 "key=启动时刻(elapsedRealtime)"；proc_report_at = 写入时刻(ms)。 */
    static ProcReport procReport(Context ctx) {
        SharedPreferences p = sp(ctx);
        Map<String, Long> map = new HashMap<>();
        for (String line : p.getString("proc_report", "").split("\n")) {
            // lastIndexOf lets keys contain '='; lines with no '=', or with '=' first, are
            // skipped.
            int eq = line.lastIndexOf('=');
            if (eq > 0) map.put(line.substring(0, eq).trim(), DiagExporter.parseLong(line.substring(eq + 1)));
        }
        long age = System.currentTimeMillis() - p.getLong("proc_report_at", 0);
        // A negative age, from a future stamp or a clock set back, is not fresh; a missing stamp
        // reads as 0 and is stale.
        return new ProcReport(age >= 0 && age < FRESH_MS, map);
    }

    /** guard_events = 每行 "时刻|类型|包|来源|原因"，返回新的在前。 */
    static List<GuardEvent> guardEvents(Context ctx) {
        List<GuardEvent> out = new ArrayList<>();
        for (String line : lines(ctx, "guard_events")) {
            // The limit of 5 keeps any '|' inside the reason; lines with fewer than three fields
            // are dropped, and a missing source or reason becomes empty.
            String[] f = line.split("\\|", 5);
            if (f.length < 3) continue;
            out.add(new GuardEvent(DiagExporter.parseLong(f[0]), (int) DiagExporter.parseLong(f[1]), f[2],
                    f.length > 3 ? f[3] : "", f.length > 4 ? f[4] : ""));
        }
        // List.sort is stable, so events with equal times keep their stored order.
        out.sort((a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    static Set<String> clonesSeen(Context ctx) {
        return new HashSet<>(sp(ctx).getStringSet("clones_seen", new HashSet<>()));
    }

    /** hook_caps = 每行 "名称=ok|fail|na"。 */
    static List<Capability> hookCaps(Context ctx) {
        List<Capability> out = new ArrayList<>();
        for (String line : lines(ctx, "hook_caps")) {
            int eq = line.lastIndexOf('=');
            String st = eq > 0 ? line.substring(eq + 1).trim() : "";
            out.add(new Capability(eq > 0 ? line.substring(0, eq) : line, "ok".equals(st), "na".equals(st)));
        }
        return out;
    }

    static long forensicsAt(Context ctx) { return sp(ctx).getLong("forensics_at", 0); }

    /** forensics_KEY = 以 ";" 分隔的各项。 */
    static String forensics(Context ctx, String key) { return sp(ctx).getString("forensics_" + key, ""); }

    /** fake_fg_cnt = 以 ";" 分隔的 "名称|调用|因TOP跳过|真写入"。 */
    static String fakeFgCnt(Context ctx) { return sp(ctx).getString("fake_fg_cnt", ""); }

    /** module_log：每行一条，旧的在前。 */
    static List<String> moduleLog(Context ctx) { return lines(ctx, "module_log"); }

    /** proc_src_log：每行一条，旧的在前。 */
    static List<String> procSrcLog(Context ctx) { return lines(ctx, "proc_src_log"); }

    private static List<String> lines(Context ctx, String key) {
        List<String> out = new ArrayList<>(Arrays.asList(sp(ctx).getString(key, "").split("\n")));
        // Drops the single empty string an absent key produces and any blank lines between
        // entries.
        out.removeIf(String::isEmpty);
        return out;
    }
}
