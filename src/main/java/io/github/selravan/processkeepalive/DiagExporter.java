/*
 * Builds a plain-text diagnostic report and hands it to the system share sheet. The sources are
 * the app's "keepalive_prefs" settings, the EnvCheck and SurvivalData helpers, and root shell
 * commands run through ModuleInstaller.su. build(ctx, full) appends sections in a fixed order, and
 * most sections catch their own Throwable, so one failing source writes an error line instead of
 * aborting the report. shareAsync works on a worker thread: it requests fresh hook forensics and
 * waits up to six seconds, then builds the full report. It then posts to the main thread, which
 * writes the report to a cache file, shares it through a FileProvider URI and runs the matching
 * callback.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 把诊断信息（设备/版本/服务状态/配置/保活自检/日志尾）导出分享。 */
public final class DiagExporter {

    /**
     * Never instantiated; every member is static.
     */
    private DiagExporter() {}

    /**
     * Quick variant: skips every block guarded by the full flag, such as the running-hook check
     * and the root-read log and system sections.
     */
    public static String build(Context ctx) {
        // 默认只做快速诊断，不附带日志
        return build(ctx, false);
    }

    /**
     * @param full true = 额外附带运行中钩子版本、日志摘要、模块完整日志、LSPosed 日志、崩溃现场、内核 OOM 与电源/内存信息（需 root）；
     *                   false = 仅快速诊断。
     */
    public static String build(Context ctx, boolean full) {
        // All settings come from the private "keepalive_prefs" file; requestAndAwaitForensics
        // writes its request into the same file, which is how the two sides meet.
        SharedPreferences sp = ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE);
        StringBuilder sb = new StringBuilder();
        // Report time in the device's default time zone; Locale.US keeps the digits ASCII whatever
        // the UI language is.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        sb.append(AppCtx.s(R.string.diag_header));
        sb.append(AppCtx.s(R.string.diag_time_prefix)).append(ts).append('\n');
        sb.append(AppCtx.s(R.string.diag_version_prefix)).append(AppVersion.pretty()).append('\n');
        // 运行中的钩子 build 与安装版不一致时标注
        if (full) {
            // Null when su fails, no log file exists or no startup line carries a build number; in
            // that case the whole line is omitted.
            String running = runningHookBuild();
            if (running != null && !running.isEmpty()) {
                sb.append(AppCtx.s(R.string.diag_running_prefix)).append("build ").append(running);
                // Any build string other than this fixed literal gets the stale marker, which
                // flags that the hook running in system_server differs from the one this app
                // expects.
                if (!running.equals("4518")) sb.append(AppCtx.s(R.string.diag_running_stale));
                sb.append('\n');
            }
        }
        sb.append(AppCtx.s(R.string.diag_device_prefix)).append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" / Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // Build.DISPLAY is guarded, so a null becomes "?" rather than the text "null".
        sb.append("ROM: ").append(Build.DISPLAY == null ? "?" : Build.DISPLAY).append('\n');

        // 环境自检结果
        sb.append(AppCtx.s(R.string.diag_sec_env));
        // Each check item becomes one "[state] title: detail" line; an exception from EnvCheck is
        // printed in place of the list.
        try {
            for (EnvCheck.Item it : EnvCheck.check(ctx)) {
                sb.append('[').append(it.state).append("] ").append(it.title).append(": ").append(it.detail).append('\n');
            }
        } catch (Throwable t) { sb.append(AppCtx.s(R.string.diag_env_failed)).append(t).append('\n'); }

        // 通知保活状态
        sb.append(AppCtx.s(R.string.diag_sec_notify));
        boolean pn = sp.getBoolean("persistent_notify", false);
        long tick = sp.getLong("notify_tick_at", 0);
        // -1 marks "never ticked". For example, a tick stored 12,400 ms ago gives ago = 12400,
        // shown as 12 plus the seconds-ago text after integer division.
        long ago = tick > 0 ? System.currentTimeMillis() - tick : -1;
        sb.append(AppCtx.s(R.string.diag_switch_prefix)).append(pn ? AppCtx.s(R.string.common_on) : AppCtx.s(R.string.common_off))
          .append(AppCtx.s(R.string.diag_heartbeat_sep))
          .append(ago < 0 ? AppCtx.s(R.string.common_no_record) : (ago / 1000) + AppCtx.s(R.string.common_sec_ago)).append('\n');
        String lastErr = sp.getString("notify_last_err", "");
        // Written only when a last foreground failure was recorded; an empty or missing value adds
        // nothing.
        if (lastErr != null && !lastErr.isEmpty()) sb.append(AppCtx.s(R.string.diag_last_fg_fail)).append(lastErr).append('\n');

        // 全局开关
        sb.append(AppCtx.s(R.string.diag_sec_global));
        // Defaults when a key is absent: enabled reads as true, auto-start and manual-kill
        // exemption read as false.
        sb.append(AppCtx.s(R.string.diag_enabled)).append(sp.getBoolean("enabled", true)).append('\n');
        sb.append(AppCtx.s(R.string.diag_autostart)).append(sp.getBoolean("auto_start", false)).append('\n');
        sb.append(AppCtx.s(R.string.diag_exemption)).append(sp.getBoolean("respect_manual_kill", false)).append('\n');

        // 目标与配置
        Set<String> targets = sp.getStringSet("targets", new HashSet<>());
        // Absent keys yield empty sets. Paused is only counted and tagged, and a paused package is
        // still listed as a target.
        Set<String> paused = sp.getStringSet("paused", new HashSet<>());
        Map<String, AppConfig> cfgs = AppConfig.loadAll(sp);
        sb.append(AppCtx.s(R.string.diag_sec_targets)).append(targets.size()).append(AppCtx.s(R.string.diag_sec_targets_end));
        if (paused != null && !paused.isEmpty()) sb.append(AppCtx.s(R.string.diag_paused_prefix)).append(paused.size()).append(AppCtx.s(R.string.common_count_newline));
        // Per target: a header line, then, only when a config exists, level, flags, defense
        // switches and guard counters.
        for (String pkg : targets) {
            // A target with no entry in the loaded config map gets the read-fail marker and
            // nothing else.
            AppConfig c = cfgs.get(pkg);
            // Fixed three-slot array; index 2 is an average that stays 0 when no recovery has been
            // measured.
            long[] gs = SurvivalData.guardStats(ctx, pkg);   // [被杀, 拉起, 平均恢复 ms]
            sb.append(pkg)
              .append(c == null ? AppCtx.s(R.string.diag_cfg_read_fail) : "")
              .append(c != null && paused != null && paused.contains(pkg) ? AppCtx.s(R.string.diag_paused_tag) : "")
              .append('\n');
            // Skipping here also skips guardStats output, even though gs was already fetched
            // above.
            if (c == null) continue;
            sb.append(AppCtx.s(R.string.diag_level_prefix)).append(Prefs.Priority.both(c.adj)).append(" (")
              .append(Prefs.Priority.adjDetail(c.adj)).append(")\n");
            sb.append(AppCtx.s(R.string.diag_flags_prefix))
              .append(c.forceStop).append(AppCtx.s(R.string.diag_flag_clear)).append(c.killBackground).append(AppCtx.s(R.string.diag_flag_forcekill)).append(c.kill)
              .append(AppCtx.s(R.string.diag_flag_persistent)).append(c.persistent).append(AppCtx.s(R.string.diag_flag_core)).append(c.core).append(AppCtx.s(R.string.diag_flag_msg)).append(c.msg).append(AppCtx.s(R.string.diag_flag_page)).append(c.page)
              .append(AppCtx.s(R.string.diag_flag_locktask)).append(c.lockTask).append('\n');
            // 三路防线：键缺省=开，显式 false=关
            {
                // Tri-state per switch: null when the key was never written. Effective value =
                // absent or true, so only an explicit false turns it off. For example,
                // pull_poll_<pkg>=false with the other two keys absent gives death on, poll off,
                // activity on.
                Boolean ovD = sp.contains("pull_death_" + pkg) ? sp.getBoolean("pull_death_" + pkg, false) : null;
                Boolean ovP = sp.contains("pull_poll_" + pkg) ? sp.getBoolean("pull_poll_" + pkg, false) : null;
                Boolean ovA = sp.contains("pull_act_" + pkg) ? sp.getBoolean("pull_act_" + pkg, false) : null;
                final boolean effD = ovD == null || ovD, effP = ovP == null || ovP, effA = ovA == null || ovA;
                sb.append("防线生效: 死亡补拉=").append(effD ? "开" : "关")
                  .append(" 轮询兜底=").append(effP ? "开" : "关")
                  .append(" 界面兜底=").append(effA ? "开" : "关")
                  .append(" | 覆盖: 死亡补拉=").append(ovD == null ? "未设（默认开）" : (ovD ? "开" : "关"))
                  .append(" 轮询兜底=").append(ovP == null ? "未设（默认开）" : (ovP ? "开" : "关"))
                  .append(" 界面兜底=").append(ovA == null ? "未设（默认开）" : (ovA ? "开" : "关"))
                  .append('\n');
            }
            // Killed and pulled counts print even when both are zero.
            sb.append(AppCtx.s(R.string.diag_killed_prefix)).append(gs[0]).append(AppCtx.s(R.string.gs_pulled_sep)).append(gs[1]).append(AppCtx.s(R.string.common_times));
            // The average only prints when positive; fmtDur picks ms, seconds or minutes, e.g.
            // 2500 shows as 2.5 in the seconds format.
            if (gs[2] > 0) sb.append(AppCtx.s(R.string.diag_avg_recover_sep)).append(fmtDur(gs[2]));
            sb.append('\n');
        }

        // 进程策略通道报表
        sb.append(AppCtx.s(R.string.diag_sec_channel));
        // fresh tells whether the hook's process report is current; the map size is printed either
        // way.
        SurvivalData.ProcReport rpt = SurvivalData.procReport(ctx);
        sb.append(AppCtx.s(R.string.diag_report_prefix)).append(AppCtx.s(rpt.fresh ? R.string.diag_fresh : R.string.diag_stale_or_none))
          .append(AppCtx.s(R.string.diag_report_count_sep)).append(rpt.map.size()).append('\n');
        // 报表里带 @ 的 key 为克隆进程
        sb.append(AppCtx.s(R.string.diag_sec_clone));
        try {
            if (rpt.fresh) {
                // Keys are copied into a TreeSet so the list comes out sorted and stable between
                // exports.
                sb.append(AppCtx.s(R.string.diag_report_keys)).append(TextUtils.join(", ", new TreeSet<>(rpt.map.keySet()))).append('\n');
                List<String> liveCloneKeys = new ArrayList<>();
                // Only a key with '@' past its first character counts as a clone; a key starting
                // with '@' or a null key is not counted.
                for (String k : rpt.map.keySet()) if (k != null && k.indexOf('@') > 0) liveCloneKeys.add(k);
                sb.append(AppCtx.s(R.string.diag_clone_keys_now)).append(liveCloneKeys.size()).append(AppCtx.s(R.string.common_count_colon))
                  .append(liveCloneKeys.isEmpty() ? AppCtx.s(R.string.diag_clone_none_now) : TextUtils.join(", ", liveCloneKeys)).append('\n');
            } else {
                // A stale report prints no current clone keys, but the historical set below is
                // still read.
                sb.append(AppCtx.s(R.string.diag_clone_stale));
            }
            // 历史上出现过的克隆 key
            Set<String> seen = SurvivalData.clonesSeen(ctx);
            // The historical set is sorted the same way; an empty set prints the "none seen" text.
            sb.append(AppCtx.s(R.string.diag_clone_keys_hist)).append(seen.size()).append(AppCtx.s(R.string.common_count_colon))
              .append(seen.isEmpty() ? AppCtx.s(R.string.diag_clone_none_hist) : TextUtils.join(", ", new TreeSet<>(seen))).append('\n');
        } catch (Throwable t) { sb.append(AppCtx.s(R.string.diag_clone_read_fail)).append(t).append('\n'); }

        // 保活成本：每行 包名|接收KB|发送KB|CPU ms
        sb.append("\n-- 保活成本（本次开机累计）--\n");
        try {
            // Snapshot format is one line per package, "pkg|rxKB|txKB|cpuMs"; cost_at holds its
            // sample time in epoch milliseconds.
            String cost = sp.getString("cost_snapshot", "");
            long costAt = sp.getLong("cost_at", 0);
            // Blank or whitespace-only snapshots show the "no sample yet" note instead of a table.
            if (cost == null || cost.trim().isEmpty()) {
                sb.append("（暂无采样：钩子每 60 秒采一次，开机不足一分钟或目标都没在跑）\n");
            } else {
                if (costAt > 0) sb.append("采样时刻: ").append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(costAt))).append('\n');
                sb.append("包名 · 接收 / 发送 / CPU 时间\n");
                for (String line : cost.split("\n")) {
                    if (line == null || line.isEmpty()) continue;
                    String[] p = line.split("\\|");
                    // Lines with fewer than four fields are dropped; extra fields beyond four are
                    // ignored.
                    if (p.length < 4) continue;
                    // Non-numeric fields read as 0 through parseLong. For example,
                    // "pkg|2048|10|65000" prints 2.0 MB / 10 KB / 65 秒, since KB is multiplied
                    // back to bytes for fmtSize and CPU ms is integer-divided by 1000.
                    long rxKb = parseLong(p[1]), txKb = parseLong(p[2]), cpuMs = parseLong(p[3]);
                    sb.append(p[0]).append(" · ").append(fmtSize(rxKb * 1024)).append(" / ").append(fmtSize(txKb * 1024))
                      .append(" / ").append(cpuMs / 1000).append(" 秒\n");
                }
            }
        } catch (Throwable t) { sb.append("读取失败: ").append(t).append('\n'); }

        // 页面保活统计（钩子回传）
        sb.append("\n-- 页面保活 / 送回后台（本次开机累计）--\n");
        try {
            // The hook's page-keep statistic is copied verbatim and followed by a fixed guide on
            // how to read its counters.
            String pk = sp.getString("pagekeep_stat", "");
            if (pk == null || pk.trim().isEmpty()) {
                sb.append("（暂无数据：钩子每轮心跳回传一次，开机不足一分钟或模块未生效）\n");
            } else {
                sb.append(pk).append('\n');
                sb.append("读法: 放行(宿主已死)>0 = 4360 的空壳记录闸门已触发；\n")
                  .append("      拦截finish=0 且 放行*=0 = 页面保活没跑过（先确认该应用开没开）；\n")
                  .append("      放行(宿主已死)=0 而仍白屏 = 记录的销毁路径不经过这两个钩子。\n")
                  .append("      拦下销毁=本次开机次数；累计拦下销毁=跨开机总数（重启不清零）。\n")
                  .append("      累计拦下销毁>0 且旧版曾崩过 system_server = 崩溃可由本分支解释；\n")
                  .append("      本次=0 且 累计=0 = 页面保活实际没生效，别把「没跑过」当成「修好了」。\n");
            }
        } catch (Throwable t) { sb.append("读取失败: ").append(t).append('\n'); }
        // 保活自检结果（钩子回传）
        try {
            // The self-test section appears only when a result exists, and any failure is
            // swallowed, so no header is printed at all.
            String st = sp.getString("selftest_result", "");
            if (st != null && !st.isEmpty()) {
                long sAt = sp.getLong("selftest_at", 0);
                sb.append("\n-- 保活自检 --\n");
                // Only a positive selftest_at prints a time line, so 0 means "never recorded".
                if (sAt > 0) sb.append("时间: ").append(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date(sAt))).append('\n');
                sb.append(st).append('\n');
            }
        } catch (Throwable ignored) {}

        // 钩子能力探测
        sb.append(AppCtx.s(R.string.diag_sec_cap));
        try {
            // An empty capability list means the hook has not reported yet, shown with the no-data
            // text.
            List<SurvivalData.Capability> caps = SurvivalData.hookCaps(ctx);
            if (caps.isEmpty()) {
                sb.append(AppCtx.s(R.string.diag_cap_no_data));
            } else {
                // Capabilities flagged na count in neither total nor pass. For example, five items
                // with one na and three ok print "3 / 4".
                int pass = 0, total = 0;
                for (SurvivalData.Capability c : caps) if (!c.na) { total++; if (c.ok) pass++; }
                sb.append(pass).append(" / ").append(total).append(AppCtx.s(R.string.diag_cap_ok_suffix));
                for (SurvivalData.Capability c : caps) {
                    // Each item is labelled na, ok or bad in that priority, so an na item is never
                    // shown as failed.
                    int statusRes = c.na ? R.string.diag_cap_na : (c.ok ? R.string.diag_cap_ok : R.string.diag_cap_bad);
                    sb.append(AppCtx.s(statusRes)).append(c.name == null ? "?" : c.name).append('\n');
                }
            }
        } catch (Throwable t) { sb.append(AppCtx.s(R.string.diag_cap_read_fail)).append(t).append('\n'); }

        // 钩子现场取证
        sb.append(AppCtx.s(R.string.diag_sec_for_state));
        try {
            // A value of 0 or below means no forensics were ever written, and none of the
            // sub-sections are printed.
            long forAt = SurvivalData.forensicsAt(ctx);
            if (forAt <= 0) {
                sb.append(AppCtx.s(R.string.diag_for_none)).append('\n');
            } else {
                // Clamped at 0, so a forensics time ahead of the current clock shows age 0 instead
                // of a negative value.
                long ageSec = Math.max(0, (System.currentTimeMillis() - forAt) / 1000);
                sb.append(AppCtx.s(R.string.diag_for_at_fmt, new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(forAt)), ageSec)).append('\n');
                // Data more than five minutes old is flagged so a reader does not take it as
                // current state.
                if (ageSec > 300) sb.append(AppCtx.s(R.string.diag_for_stale)).append('\n');
                // 每段独立 try：任一段失败不影响其余段
                appendFor(sb, ctx, "meminfo",       R.string.diag_for_mem,     AppCtx.s(R.string.diag_for_mem_fmt));
                // Each appendFor call swallows its own errors, so a missing or broken key only
                // affects its own sub-section.
                appendFor(sb, ctx, "ams_threads",   R.string.diag_for_threads, AppCtx.s(R.string.diag_for_threads_fmt));
                appendFor(sb, ctx, "top_procs",     R.string.diag_for_top,     AppCtx.s(R.string.diag_for_top_fmt));
                appendFor(sb, ctx, "targets_state", R.string.diag_for_targets, AppCtx.s(R.string.diag_for_targets_fmt));
                // windows_state has no format text of its own; only its title resource and items
                // are printed.
                appendFor(sb, ctx, "windows_state", R.string.diag_for_windows, "");
                // 假前台计数
                appendForFake(sb, ctx);
                // Crash entries come after the fake-foreground counters and follow the same
                // 20-item cap.
                appendFor(sb, ctx, "crash_recent",  R.string.diag_for_crash,   AppCtx.s(R.string.diag_for_crash_fmt));
            }
        } catch (Throwable t) { sb.append(AppCtx.s(R.string.diag_cmd_fail)).append(t).append('\n'); }

        // 保活日志：最新 50 条，新的在前
        sb.append(AppCtx.s(R.string.diag_sec_log));
        try {
            // The list is read as oldest first: the loop runs from its end backward.
            List<String> logs = SurvivalData.moduleLog(ctx);
            if (logs.isEmpty()) {
                sb.append(AppCtx.s(R.string.diag_log_empty));
            } else {
                // For example, 120 entries give start 70, so indices 119 down to 70 print, which
                // is the 50 newest.
                int start = Math.max(0, logs.size() - 50);
                for (int i = logs.size() - 1; i >= start; i--) sb.append(logs.get(i)).append('\n');
            }
        } catch (Throwable t) { sb.append(AppCtx.s(R.string.diag_log_read_fail)).append(t).append('\n'); }

        // 完整诊断包：需 root 读取的日志与系统现场
        if (full) {
            // Root-only sections, appended between the module log and the process-source audit in
            // this fixed order; each handles its own failure text.
            appendLogSummary(ctx, sb);     // 按类聚合摘要
            appendHookLog(ctx, sb);        // 模块自写日志 /data/system/pka_hook.log
            appendLspLog(sb, 3000);        // 仅本模块包名行
            appendCrashLog(sb);            // 最近一次系统崩溃现场（dropbox）
            appendKernelOom(sb);           // 内核 OOM/低内存回收
            appendPowerMem(sb);            // 省电白名单 + 内存信息
        }

        // 进程来源审计：最新 60 条，新的在前
        sb.append(AppCtx.s(R.string.diag_sec_src));
        // Legend lines are printed even when the audit list is empty.
        sb.append(AppCtx.s(R.string.diag_hosting_legend1)
            + AppCtx.s(R.string.diag_hosting_legend2));
        try {
            List<String> srcs = SurvivalData.procSrcLog(ctx);
            if (srcs.isEmpty()) {
                sb.append(AppCtx.s(R.string.diag_src_empty1)
                    + AppCtx.s(R.string.diag_src_empty2));
            } else {
                // Same backward walk as the module log, limited to the newest 60 entries.
                int start = Math.max(0, srcs.size() - 60);
                for (int i = srcs.size() - 1; i >= start; i--) sb.append(srcs.get(i)).append('\n');
            }
        } catch (Throwable t) { sb.append(AppCtx.s(R.string.diag_src_read_fail)).append(t).append('\n'); }

        // 保活事件：最多 40 条
        sb.append(AppCtx.s(R.string.diag_sec_events));
        sb.append(AppCtx.s(R.string.diag_kill_legend1) + AppCtx.s(R.string.diag_kill_legend2) + AppCtx.s(R.string.diag_kill_legend3));
        try {
            // Events print in the order SurvivalData returns them; no sorting happens here.
            List<SurvivalData.GuardEvent> evs = SurvivalData.guardEvents(ctx);
            if (evs.isEmpty()) {
                sb.append(AppCtx.s(R.string.diag_events_empty));
            } else {
                SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                int shown = 0;
                for (SurvivalData.GuardEvent e : evs) {
                    // The post-increment checks the count before adding, so exactly the first 40
                    // events print.
                    if (shown++ >= 40) break;
                    // Type 0 is killed and 1 is pulled; every other value falls through to the
                    // boot-pull label.
                    String typeLabel = e.type == 0 ? AppCtx.s(R.string.guard_killed)
                        : AppCtx.s(e.type == 1 ? R.string.guard_pulled : R.string.guard_boot_pull);
                    sb.append(tf.format(new Date(e.time))).append(' ')
                      .append(typeLabel).append(' ').append(e.pkg);
                    // The who and reason suffixes are added only when present, so an event may
                    // print as just time, type and package.
                    if (e.who != null && !e.who.isEmpty()) sb.append(" · ").append(e.who);
                    if (e.reason != null && !e.reason.isEmpty()) sb.append(" · ").append(e.reason);
                    sb.append('\n');
                }
            }
        } catch (Throwable t) { sb.append(AppCtx.s(R.string.diag_events_read_fail)).append(t).append('\n'); }

        // The result is one String; share and shareAsync both pass the full variant of it to
        // writeAndShare.
        return sb.toString();
    }

    /** 后台用 su 确保模块日志文件存在，并设好所有者与权限；无 root 时静默无效。 */
    public static void repairLogFileAsync(Context ctx) {
        // Fire-and-forget: the shell creates the log file if absent, gives it to system:system and
        // sets mode 0660. Each step's error output is discarded, and any Throwable, including a
        // failure to start the thread, is ignored.
        try {
            new Thread(() -> {
                try {
                    ModuleInstaller.su("f=" + "/data/system/pka_hook.log" + "; "
                        + "{ [ -f \"$f\" ] || touch \"$f\"; } 2>/dev/null; "
                        + "chown system:system \"$f\" 2>/dev/null; "
                        + "chmod 0660 \"$f\" 2>/dev/null", 8000);
                } catch (Throwable ignore) {}
            }, "pka-logfix").start();
        } catch (Throwable ignore) {}
    }

    /**
     * Receives a string resource id describing the current phase of shareAsync.
     */
    public interface StageListener { void onStage(int textRes); }

    /**
     * No-op for a null listener; otherwise the callback is posted to the main looper, so UI code
     * in it can run directly.
     */
    private static void stage(Context ctx, StageListener cb, int textRes) {
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(() -> cb.onStage(textRes));
    }

    /** 同步生成完整诊断包并弹出分享面板；失败返回 false。 */
    public static boolean share(Context ctx) {
        // Runs the full build on the caller's thread, including every root command and its
        // timeout, and does not request fresh forensics first; any Throwable becomes false.
        try {
            return writeAndShare(ctx, build(ctx, true));
        } catch (Throwable t) {
            return false;
        }
    }

    /** 追加钩子现场取证的一个段；无数据时标注缺失，最多列 20 项。 */
    private static void appendFor(StringBuilder sb, Context ctx, String key, int titleRes, String fmt) {
        // Items in the forensics value are ';'-separated. Each non-blank item is trimmed and
        // printed on its own indented line, and the "more" marker is appended as soon as the 20th
        // item is written. For example, "a; ;b" prints two lines.
        try {
            String raw = SurvivalData.forensics(ctx, key);
            // The title is still printed, followed by the missing marker, so every requested
            // sub-section appears in the report.
            if (raw == null || raw.isEmpty()) {
                sb.append(AppCtx.s(titleRes)).append(AppCtx.s(R.string.diag_for_missing)).append('\n');
                return;
            }
            sb.append(AppCtx.s(titleRes));
            int n = 0;
            for (String it : raw.split(";")) {
                if (it == null) continue;
                String t = it.trim();
                if (t.isEmpty()) continue;
                sb.append("  ").append(t).append('\n');
                if (++n >= 20) { sb.append(AppCtx.s(R.string.diag_for_more)).append('\n'); break; }
            }
        } catch (Throwable ignored) {}
    }

    /** 假前台计数段：每项列调用、因 TOP 跳过、真写入三个计数，最多 20 项。 */
    private static void appendForFake(StringBuilder sb, Context ctx) {
        try {
            // Unlike appendFor, the title is printed before the emptiness check, and the missing
            // marker follows it on the same line.
            String raw = SurvivalData.fakeFgCnt(ctx);
            sb.append(AppCtx.s(R.string.diag_for_fake));
            if (raw == null || raw.isEmpty()) {
                sb.append(AppCtx.s(R.string.diag_for_missing)).append('\n');
                return;
            }
            int n = 0;
            for (String it : raw.split(";")) {
                if (it == null) continue;
                String t = it.trim();
                if (t.isEmpty()) continue;
                String[] f = t.split("\\|");   // 名称|调用|因TOP跳过|真写入
                // A well-formed item like "foo|5|2|3" prints "foo  调用=5 因TOP跳过=2 真写入=3"; an item
                // with fewer than four fields is printed as-is.
                if (f.length >= 4) {
                    sb.append("  ").append(f[0]).append("  调用=").append(f[1])
                      .append(" 因TOP跳过=").append(f[2]).append(" 真写入=").append(f[3]).append('\n');
                } else {
                    sb.append("  ").append(t).append('\n');
                }
                // This section stops silently after 20 items, with no "more" marker.
                if (++n >= 20) break;
            }
        } catch (Throwable ignored) {}
    }

    /** 写入 forensics_wanted 请求钩子重新取证，最多等 6 秒直到取证时刻前进。须在后台线程调用。 */
    private static void requestAndAwaitForensics(Context ctx) {
        // Returns at once for a null context, so the caller then builds with whatever forensics
        // already exist.
        if (ctx == null) return;
        try {
            // The timestamp taken before the request is the baseline: only a strictly later
            // forensics time counts as a reply.
            long before = SurvivalData.forensicsAt(ctx);
            // apply() writes asynchronously; the hook side is expected to notice the new
            // forensics_wanted value and write fresh data.
            ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE).edit()
                .putLong("forensics_wanted", System.currentTimeMillis()).apply();
            long deadline = System.currentTimeMillis() + FORENSICS_WAIT_MS;
            // Polls every 250 ms until the forensics time moves past the baseline or the deadline
            // passes. Either way the method just returns, and an interrupt is swallowed the same
            // way.
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(250);
                if (SurvivalData.forensicsAt(ctx) > before) return;
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Upper bound on the wait in requestAndAwaitForensics, in milliseconds: six seconds.
     */
    private static final long FORENSICS_WAIT_MS = 6_000;

    /** 后台线程取证并组装诊断包，再回主线程分享；失败时回调 onFail。 */
    public static void shareAsync(Context ctx, Runnable onFail) { shareAsync(ctx, null, null, onFail); }

    /** 同 {@link #shareAsync(Context, Runnable)}，另经 {@code onStage} 在主线程报告阶段，分享成功后在主线程触发 {@code onDone}。 */
    public static void shareAsync(final Context ctx, final StageListener onStage, final Runnable onDone, final Runnable onFail) {
        // Order matters: stage callbacks report collect then build; the forensics wait happens
        // before build so the report includes the fresh data.
        new Thread(new Runnable() { @Override public void run() {
            stage(ctx, onStage, R.string.diag_stage_collect);
            requestAndAwaitForensics(ctx);
            stage(ctx, onStage, R.string.diag_stage_build);
            String text = null;
            // A failure in build leaves text null, which skips the write and leads to onFail.
            try { text = build(ctx, true); } catch (Throwable ignored) {}
            final String f = text;
            // Writing and sharing run on the main thread, and exactly one of onDone or onFail
            // runs, depending on the result of writeAndShare.
            new Handler(Looper.getMainLooper()).post(() -> {
                boolean ok = false;
                if (f != null) { try { ok = writeAndShare(ctx, f); } catch (Throwable ig) {} }
                if (ok) { if (onDone != null) onDone.run(); } else if (onFail != null) onFail.run();
            });
        }}, "pka-diag").start();
    }

    /** 清掉旧文件后写入缓存目录并弹系统分享面板。文件名带版本与时间。 */
    private static boolean writeAndShare(Context ctx, String text) {
        try {
            // Reports live under cache/diag; if the directory cannot be created, nothing is shared
            // and false is returned.
            File dir = new File(ctx.getCacheDir(), "diag");
            if (!dir.exists() && !dir.mkdirs()) return false;
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
            // The name carries fixed version and build strings plus a minute-precision stamp, so
            // two exports within one minute get the same name.
            String fname = "PKA诊断包-v3.6.2-build4518-" + stamp + ".txt";
            File[] olds = dir.listFiles();
            // Every regular file in the directory is deleted first, so at most the newest report
            // stays on disk; failed deletes are ignored.
            if (olds != null) for (File o : olds) if (o != null && o.isFile()) o.delete();
            File f = new File(dir, fname);
            // Text is encoded as UTF-8 because the report mixes Chinese labels with log content.
            try (FileOutputStream os = new FileOutputStream(f)) { os.write(text.getBytes("UTF-8")); }
            // The authority is the package name plus ".fileprovider"; FileProvider requires a
            // provider with that authority in the manifest whose paths cover the diag cache
            // directory.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
            // The read-URI grant lets the chosen receiving app open the content URI without any
            // storage permission.
            Intent it = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, fname)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity; any failure
            // here, including no share target, returns false.
            ctx.startActivity(Intent.createChooser(it, AppCtx.s(R.string.diag_share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable t) { return false; }
    }

    /** 运行中的钩子 build 号：取模块日志里最后一条「system_server 启动」行中的 build 号；无日志/无 root 返回 null。 */
    private static String runningHookBuild() {
        try {
            // The three candidate paths are grepped in order and tail -1 keeps the last match
            // overall, so a match in a later path in the list wins over one in an earlier path.
            ModuleInstaller.Result r = ModuleInstaller.su("for f in /data/system/pka_hook.log"
                + " /data/misc/pka_hook.log /data/local/tmp/pka_hook.log"
                + "; do [ -f \"$f\" ] && grep -a 'system_server 启动' \"$f\" 2>/dev/null; done | tail -1", 8000);
            if (r == null || r.out == null || r.out.trim().isEmpty()) return null;
            // Only the first "build <digits>" in that line is taken; for example, "... build 123
            // ..." yields "123".
            Matcher m = Pattern.compile("build\\s+(\\d+)").matcher(r.out);
            return m.find() ? m.group(1) : null;
        } catch (Throwable t) { return null; }
    }

    /** 日志摘要：按行结构聚合（去时间戳，数字归一），列出各类出现次数与最近时刻，按次数降序取前 25 类。 */
    private static void appendLogSummary(Context ctx, StringBuilder sb) {
        sb.append("\n-- 日志摘要（按类聚合，用来快速定位卡顿源头）--\n");
        try {
            // Caps: the last 20000 lines of each file and 4,000,000 characters of su output.
            final int maxChars = 4_000_000, maxRows = 20000;
            // The rotated .1 file is read before the current one, so lines arrive roughly oldest
            // first and the later updates to lastAt hold the newest time.
            ModuleInstaller.Result r = ModuleInstaller.su(
                "for f in /data/system/pka_hook.log.1 /data/system/pka_hook.log"
                + "; do if [ -f \"$f\" ]; then tail -n " + maxRows + " \"$f\"; fi; done 2>/dev/null", 30000, maxChars);
            if (r == null || r.out == null || r.out.trim().isEmpty()) { sb.append("（无日志）\n"); return; }
            LinkedHashMap<String, int[]> stat = new LinkedHashMap<>();   // 行结构 -> [次数]
            LinkedHashMap<String, String> lastAt = new LinkedHashMap<>(); // 最后出现时刻
            LinkedHashMap<String, String> sample = new LinkedHashMap<>(); // 首次出现的样例
            String[] rows = r.out.split("\n");
            // Matches an optional "[", an hh:mm:ss.fraction timestamp, an optional W/, E/ or I/
            // level, then captures the rest as the body.
            Pattern tsPat = Pattern.compile("^(?:\\[\\s*)?(\\d{2}:\\d{2}:\\d{2}\\.\\d+)\\s+(?:[WEI]/)?\\s*(.*)$");
            for (String raw : rows) {
                if (raw == null) continue;
                String line = raw.trim();
                if (line.isEmpty()) continue;
                // 剥掉 "[ ... ] " 形式的前缀，若其后还有 "( ... ] " 一并剥掉
                int rb = line.lastIndexOf("] ");
                // A line starting "[ " loses everything up to its last "] ", which drops a
                // bracketed header before the timestamp match.
                if (line.startsWith("[ ") && rb > 0) {
                    String after = line.substring(rb + 2);
                    int rb2 = after.lastIndexOf("] ");
                    if (after.startsWith("(") && rb2 > 0) after = after.substring(rb2 + 2);
                    line = after;
                }
                Matcher m = tsPat.matcher(line);
                String ts = null, body = line;
                // Lines without the timestamp shape keep their whole text as body and record no
                // last-seen time.
                if (m.matches()) { ts = m.group(1); body = m.group(2); }
                // Warning status is tested on the stripped line: W/ or E/ count, I/ does not.
                boolean warn = line.contains(" W/") || line.startsWith("W/") || line.contains(" E/") || line.startsWith("E/");
                // 行结构 = 前 40 字内第一个冒号前的部分，否则整行；数字归一为 N，最长 46 字符
                String key = body;
                // The earlier of the full-width and the ASCII colon cuts. A cut at position 40 or
                // later is ignored and the whole body is used. For example,
                // "pull 3 procs: done in 12ms" becomes "pull N procs".
                int c1 = key.indexOf('：'), c2 = key.indexOf(':');
                int cut = (c1 > 0 && (c2 <= 0 || c1 < c2)) ? c1 : ((c2 > 0) ? c2 : -1);
                if (cut > 0 && cut < 40) key = key.substring(0, cut);
                // Every digit run becomes N before truncation to 46 characters, so lines differing
                // only in counts, ids or durations share one class.
                key = key.replaceAll("\\d+", "N").trim();
                if (key.length() > 46) key = key.substring(0, 46);
                // The two-character prefix keeps a warning and a non-warning line with the same
                // text in separate classes and aligns the output column.
                key = (warn ? "W " : "  ") + key;
                int[] cnt = stat.get(key);
                // The sample is the first occurrence's body, cut to 90 characters; later
                // occurrences only bump the counter.
                if (cnt == null) { cnt = new int[]{0}; stat.put(key, cnt); sample.put(key, body.length() > 90 ? body.substring(0, 90) : body); }
                cnt[0]++;
                if (ts != null) lastAt.put(key, ts);
            }
            // 按次数降序
            List<Map.Entry<String, int[]>> list = new ArrayList<>(stat.entrySet());
            // List.sort is stable, so classes with equal counts keep their first-seen order from
            // the LinkedHashMap.
            list.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
            // The total counts every split row, including blank ones that were skipped during
            // aggregation.
            sb.append("总行数: ").append(rows.length).append(" · 类型数: ").append(stat.size()).append("\n\n");
            sb.append("次数   最后时间      类型 / 示例\n");
            int shown = 0;
            for (Map.Entry<String, int[]> e : list) {
                if (shown++ >= 25) break;
                String k = e.getKey(); int n = e.getValue()[0]; String t = lastAt.get(k);
                // Columns: count right-aligned in 5, last time left-aligned in 10 ("-" when never
                // timestamped), then the class key.
                sb.append(String.format(Locale.US, "%5d  %-10s  %s\n", n, t == null ? "-" : t, k.length() > 60 ? k.substring(0, 60) : k));
                // 仅出现 3 次以上的类附一条样例
                String sm = sample.get(k);
                // Samples are attached only to classes seen three or more times, to keep rare
                // one-off lines short.
                if (sm != null && !sm.isEmpty() && n >= 3) sb.append("                            例: ").append(sm).append("\n");
            }
            // Printed when more than 25 classes exist, giving the full class count.
            if (list.size() > 25) sb.append("…共 ").append(list.size()).append(" 类，仅列前 25\n");
        } catch (Throwable t) { sb.append("（摘要生成失败: ").append(t).append("）\n"); }
    }

    /** 模块完整日志：先确保日志文件存在与权限，再经 su 读各候选日志文件的末尾；另附 app 私有目录里的同名日志末尾约 1MB。 */
    private static void appendHookLog(Context ctx, StringBuilder sb) {
        sb.append("\n-- 模块完整日志（/data/system/pka_hook.log，末尾约 2MB）--\n");
        try {
            // First the same create/chown/chmod as repairLogFileAsync, then each existing
            // candidate gets a "## path (size bytes)" header and its last 1,200,000 bytes, or a
            // note when its size is 0. Last comes an ls -lZ line showing owner, mode and SELinux
            // label. Output is capped at 2,600,000 characters.
            ModuleInstaller.Result r = ModuleInstaller.su(
                "f=/data/system/pka_hook.log; "
                + "{ [ -f \"$f\" ] || touch \"$f\"; } 2>/dev/null; "
                + "chown system:system \"$f\" 2>/dev/null; chmod 0660 \"$f\" 2>/dev/null; "
                + "for f in /data/system/pka_hook.log.1 /data/system/pka_hook.log /data/misc/pka_hook.log /data/local/tmp/pka_hook.log"
                + "; do if [ -f \"$f\" ]; then sz=$(stat -c %s \"$f\" 2>/dev/null); echo \"## $f ($sz bytes)\"; "
                + "if [ \"$sz\" = \"0\" ]; then echo '   ↑ 该文件为空：模块没写进去，原因见上方「模块运行日志」里的 [日志文件] 行'; else tail -c 1200000 \"$f\"; echo; fi; fi; done ; "
                + "ls -lZ /data/system/pka_hook.log 2>/dev/null | head -1",
                45000, 2600000);
            if (r == null || r.out == null || r.out.trim().isEmpty()) {
                sb.append("[未取到] 没有 root 授权，或日志文件尚未生成")
                  .append("（模块刚装、system_server 还没写第一条）。\n");
                return;
            }
            // Shell output is appended as-is, with a newline added only if it lacks one, so the
            // next section starts on its own line.
            sb.append(r.out);
            if (!r.out.endsWith("\n")) sb.append('\n');
        } catch (Throwable t) { sb.append("[读取失败] ").append(t).append('\n'); }
        // app 私有目录里的日志副本
        try {
            // A second copy in the app's files directory is read directly, without root, and only
            // when non-empty.
            File priv = new File(ctx.getFilesDir(), "pka_hook.log");
            if (priv.isFile() && priv.length() > 0) {
                sb.append("\n## ").append(priv.getAbsolutePath()).append(" (").append(priv.length()).append(" bytes)\n");
                long len = priv.length();
                // At most the last 1,000,000 bytes are read; for example, a 1,500,000-byte file is
                // read from offset 500,000.
                long from = Math.max(0, len - 1_000_000);
                try (RandomAccessFile raf = new RandomAccessFile(priv, "r")) {
                    raf.seek(from);
                    // The int cast cannot overflow because the span is capped at 1,000,000.
                    byte[] buf = new byte[(int)(len - from)];
                    raf.readFully(buf);
                    // Starting at an arbitrary offset can split a multi-byte UTF-8 character; the
                    // decoder then substitutes a replacement character instead of failing.
                    sb.append(new String(buf, "UTF-8")).append('\n');
                }
            }
        } catch (Throwable ignore) {}
    }

    /** 最近一次系统崩溃现场：dropbox 里 system_server 的 anr/crash/wtf 各取最新一份，并标注崩溃栈是否包含本模块。 */
    private static void appendCrashLog(StringBuilder sb) {
        sb.append("\n-- 最近一次系统崩溃现场（dropbox）--\n");
        try {
            // 压缩条目用 zcat 读，否则 cat；输出前 25 行，再从 "main" 线程起输出约 70 行
            ModuleInstaller.Result cr = ModuleInstaller.su(
                "for t in system_server_anr system_server_crash system_server_wtf; do f=$(ls -t /data/system/dropbox/${t}@* 2>/dev/null | head -1); "
                + "if [ -n \"$f\" ]; then echo \"[${t}] $f\"; (zcat \"$f\" 2>/dev/null || cat \"$f\") | "
                + "awk 'NR<=25 && !f {print} /^\"main\" prio/ {f=1; n=0} f {print; n++} f && n>70 {exit}'; echo; fi; done", 20000);
            // Output is a block per dropbox type that has an entry; empty output means none of the
            // three types has a file.
            if (cr != null && cr.out != null && !cr.out.trim().isEmpty()) {
                String o = cr.out;
                // A plain substring test across the combined output of all three types marks
                // whether this app's package appears in any stack.
                boolean showsPka = o.contains("io.github.selravan.processkeepalive");
                sb.append(showsPka ? "★ 该崩溃栈包含本模块，基本可判定与本模块有关\n" : "该崩溃栈不含本模块（崩在别处）\n");
                sb.append(o);
                if (!o.endsWith("\n")) sb.append('\n');
            } else {
                sb.append("[无记录] dropbox 里没有 system_server 崩溃文件")
                  .append("（没有崩溃过，或本机未开启 dropbox）。\n");
            }
        } catch (Throwable t) { sb.append("[读取失败] ").append(t).append('\n'); }
    }

    /** LSPosed 日志：取最新的 verbose_*.log，只保留含本模块包名的行，取最后 maxLines 行。 */
    private static void appendLspLog(StringBuilder sb, int maxLines) {
        sb.append("\n-- LSPosed 日志 · 仅本模块（末 ").append(maxLines).append(" 条）--\n");
        String file = null;
        try {
            // 按修改时间取最新的一个
            ModuleInstaller.Result ls = ModuleInstaller.su("ls -t /data/adb/lspd/log/verbose_*.log 2>/dev/null | head -1", 8000);
            // The path is only accepted when ls exits with 0; otherwise the section stops with the
            // not-found text.
            if (ls != null && ls.exit == 0 && ls.out != null) file = ls.out.trim();
        } catch (Throwable ignored) {}
        if (file == null || file.isEmpty()) {
            sb.append("[未取到] 没有 root 授权，或 LSPosed 日志目录不存在。")
              .append("可在 LSPosed 管理器里先「导出日志」一次后重试。\n");
            return;
        }
        sb.append("文件: ").append(file).append('\n');
        try {
            // The path is wrapped in single quotes, grep -F matches the package name as a fixed
            // string, and only the last maxLines matching lines are kept, with output capped at
            // 1,600,000 characters.
            ModuleInstaller.Result r = ModuleInstaller.su(
                "grep -F 'io.github.selravan.processkeepalive' '" + file + "' | tail -n " + maxLines, 20000, 1600000);
            if (r == null || r.out == null || r.out.trim().isEmpty()) {
                sb.append("[无记录] 日志里暂无本模块输出（可能刚重启，")
                  .append("或当前日志文件未覆盖故障时段）。\n");
                return;
            }
            sb.append(r.out);
            if (!r.out.endsWith("\n")) sb.append('\n');
        } catch (Throwable t) { sb.append("[读取异常] ").append(t).append('\n'); }
    }

    /** 电源白名单与内存：deviceidle 白名单前 40 行、空闲状态、/proc/meminfo 前 5 行。 */
    private static void appendPowerMem(StringBuilder sb) {
        sb.append("\n-- 电源白名单与内存 --\n");
        try {
            // Three labelled blocks: the first 40 lines of the deviceidle whitelist, up to 6 state
            // lines (deep, light and charging), and the first 5 lines of /proc/meminfo.
            ModuleInstaller.Result r = ModuleInstaller.su(
                "echo '## 电池优化白名单（其下为已豁免的应用）'; dumpsys deviceidle whitelist 2>/dev/null | head -40; "
                + "echo '## 设备空闲状态'; "
                + "dumpsys deviceidle 2>/dev/null | grep -E 'mState=|mLightState=|mCharging=' | head -6; "
                + "echo '## 内存'; head -5 /proc/meminfo",
                15000, 120000);
            // Any empty result is reported as missing root or missing dumpsys deviceidle, without
            // telling the two apart.
            if (r == null || r.out == null || r.out.trim().isEmpty()) {
                sb.append("（未取到：没有 root 授权，或该 ROM 未提供 dumpsys deviceidle）\n");
                return;
            }
            sb.append(r.out);
            if (!r.out.endsWith("\n")) sb.append('\n');
        } catch (Throwable t) { sb.append("[读取失败] ").append(t).append('\n'); }
    }

    /**
     * Null, blank or non-numeric input yields 0, since the NullPointerException or
     * NumberFormatException is caught as a Throwable.
     */
    static long parseLong(String s) { try { return Long.parseLong(s.trim()); } catch (Throwable t) { return 0L; } }

    /** 字节数转可读大小 */
    private static String fmtSize(long b) {
        // Integer division below 1 MB: 1536 bytes shows as "1 KB"; 5,242,880 shows as "5.0 MB";
        // above 1 GB two decimals are used.
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        if (b < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", b / 1048576.0);
        return String.format(Locale.US, "%.2f GB", b / 1073741824.0);
    }

    /** 内核 OOM / 低内存回收记录：dmesg 里相关的最后 30 行，以及 cgroup memory.events 计数。 */
    private static void appendKernelOom(StringBuilder sb) {
        sb.append("\n-- 内核 OOM / 低内存回收记录 --\n");
        try {
            // The last 30 dmesg lines matching the kill and OOM patterns, then the raw
            // memory.events counters of whichever cgroup file exists; output is capped at 200,000
            // characters.
            ModuleInstaller.Result r = ModuleInstaller.su(
                "dmesg 2>/dev/null | grep -iE 'lowmemorykiller|out of memory|oom-kill|oom_reaper|Killing' | tail -30; "
                + "for f in /sys/fs/cgroup/memory.events /dev/memcg/memory.events; do [ -f \"$f\" ] && { echo \"## $f\"; cat \"$f\"; }; done",
                15000, 200000);
            // An empty result covers both a ROM that blocks dmesg and a boot with no kernel
            // reclaim; the note names both causes.
            if (r == null || r.out == null || r.out.trim().isEmpty()) {
                sb.append("（无记录：dmesg 被 ROM 限制读取，或本次开机没有发生内核级回收）\n");
                return;
            }
            sb.append(r.out);
            if (!r.out.endsWith("\n")) sb.append('\n');
        } catch (Throwable t) { sb.append("[读取失败] ").append(t).append('\n'); }
    }

    /** 分钟数转 时:分，负数为 --:-- */
    static String fmtMin(int min) { if (min < 0) return "--:--"; return String.format(Locale.US, "%02d:%02d", min / 60, min % 60); }
    /**
     * Below 1000 ms the raw value prints with "ms"; below a minute the seconds format gets
     * ms/1000.0 (1500 gives 1.5); otherwise the minutes format gets ms/60000.0 (90000 gives 1.5).
     */
    static String fmtDur(long ms) {
        if (ms < 1000) return ms + "ms";
        if (ms < 60_000) return String.format(Locale.US, AppCtx.s(R.string.common_sec_fmt), ms / 1000.0);
        return String.format(Locale.US, AppCtx.s(R.string.common_min_fmt), ms / 60000.0);
    }
}
