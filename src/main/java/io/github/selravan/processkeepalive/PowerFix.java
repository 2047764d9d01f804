package io.github.selravan.processkeepalive;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 电源白名单维护：开关开启时，每 10 分钟用 root 把守护目标的基础包名加入
 * deviceidle 白名单，并给一个 660 秒的临时白名单窗。
 */
final class PowerFix {
    private PowerFix() {}

    /** 周期间隔（ms）——10 分钟。 */
    private static final long TICK_MS = 10 * 60 * 1000;
    /** 临时白名单窗（秒）。 */
    private static final long TEMP_SEC = 660;

    static void tick(Context ctx) {
        if (ctx == null) return;
        SharedPreferences p;
        try { p = ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE); } catch (Throwable t) { return; }
        if (!p.getBoolean("power_fix", true)) return;     // 默认开
        long now = System.currentTimeMillis();
        // The distance is taken either way, so a clock set back past the stamp does not hold the
        // ticks off until it catches up.
        if (Math.abs(now - p.getLong("powerfix_at", 0)) < TICK_MS) return;   // 未到点
        // Stamped before running, so a failed su is not retried until the next window.
        p.edit().putLong("powerfix_at", now).apply();
        List<String> pkgs = keptBasePackages(p);
        if (pkgs.isEmpty()) return;                       // 没有守护目标，不执行 root 命令
        // 单条 su 命令批量加白名单 + 临时窗
        StringBuilder sb = new StringBuilder();
        for (String k : pkgs) {
            // Output is discarded and commands are joined with ';', so one failing package does
            // not stop the rest.
            sb.append("cmd deviceidle whitelist +").append(k).append(" >/dev/null 2>&1; ");
            sb.append("cmd deviceidle tempwhitelist -d ").append(TEMP_SEC).append(' ').append(k).append(" >/dev/null 2>&1; ");
        }
        // 25-second limit. A null result is treated as no root or a timeout.
        ModuleInstaller.Result r = ModuleInstaller.su(sb.toString(), 25000L);
        if (r == null) log(ctx, "电源白名单维护失败：root 未授权或命令超时（目标 " + pkgs.size() + " 个）");
    }

    /** 已配置目标 -> base pkg（去掉 @userId），去重，最多 40 个。 */
    private static List<String> keptBasePackages(SharedPreferences p) {
        List<String> out = new ArrayList<>();
        try {
            // Package names come from the AppConfig keys, not from the "targets" set.
            Map<String, AppConfig> all = AppConfig.loadAll(p);
            if (all == null) return out;
            for (String k : all.keySet()) {
                if (k == null || k.isEmpty()) continue;
                int at = k.indexOf('@');
                String b = at > 0 ? k.substring(0, at) : k;   // 去 @uid -> base pkg
                // Keeps the first occurrence of each base package in key order. "pkg" and "pkg@10"
                // collapse to one entry.
                if (!out.contains(b)) out.add(b);
            }
        } catch (Throwable ignored) {}
        // Caps at 40 packages to keep the single su command bounded. subList returns a view of
        // out.
        if (out.size() > 40) return out.subList(0, 40);
        return out;
    }

    private static void log(Context ctx, String msg) {
        try { Log.w("PKA", msg); } catch (Throwable ignored) {}
    }

}
