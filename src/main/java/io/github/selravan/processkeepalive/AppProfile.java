package io.github.selravan.processkeepalive;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppProfile {

    private AppProfile() {}

    public static Profile build(Context ctx, String pkg) {
        if (ctx == null || pkg == null) {
            return null;
        }
        final String base;
        final int at = pkg.indexOf('@');
        if (at > 0) {
            base = pkg.substring(0, at);
        } else {
            base = pkg;
        }

        long kills = 0L;
        long starts = 0L;
        long avg = 0L;

        final long[] main = SurvivalData.guardStats(ctx, pkg);
        kills += main[0];
        starts += main[1];
        if (main.length >= 3 && main[2] > 0) {
            avg = main[2];
        }
        for (String k : SurvivalData.guardStatsKeys(ctx, base)) {
            if (k.equals(pkg)) {
                continue;
            }
            final long[] t = SurvivalData.guardStats(ctx, k);
            kills += t[0];
            starts += t[1];
            if (avg == 0 && t.length >= 3 && t[2] > 0) {
                avg = t[2];
            }
        }

        long onlineMs = 0L;
        try {
            final SurvivalData.ProcReport pr = SurvivalData.procReport(ctx);
            if (pr.fresh) {
                Long st = pr.map.get(pkg);
                if (st == null) {
                    st = pr.map.get(base);
                }
                if (st != null && st >= 0) {
                    onlineMs = SystemClock.elapsedRealtime() - st;
                }
            }
        } catch (Throwable ignored) {
        }

        int eventCount = 0;
        final Map<String, Integer> reasonMap = new LinkedHashMap<>();
        try {
            for (SurvivalData.GuardEvent ev : SurvivalData.guardEvents(ctx)) {
                if (ev.pkg == null) {
                    continue;
                }
                final boolean mine = ev.pkg.equals(pkg) || ev.pkg.startsWith(base + "@");
                if (!mine) {
                    continue;
                }
                eventCount++;
                if (ev.type != 0) {
                    continue;
                }
                // Only the part before the \u0001 separator is the reason text.
                String r = ev.reason == null ? "" : ev.reason;
                final int sep = r.indexOf('\u0001');
                if (sep >= 0) {
                    r = r.substring(0, sep);
                }
                r = r.trim();
                if (r.isEmpty()) {
                    r = AppCtx.s(R.string.prof_reason_unknown);
                }
                final Integer cur = reasonMap.get(r);
                reasonMap.put(r, cur == null ? 1 : cur + 1);
            }
        } catch (Throwable ignored) {
        }

        final List<ReasonBucket> reasons = new ArrayList<>();
        for (Map.Entry<String, Integer> e : reasonMap.entrySet()) {
            reasons.add(new ReasonBucket(e.getKey(), e.getValue()));
        }
        reasons.sort((a, b) -> Integer.compare(b.count, a.count));

        String label = pkg;
        try {
            label = PkgAsUser.label(ctx, pkg);
        } catch (Throwable ignored) {
        }

        return new Profile(pkg, label, kills, starts, avg, onlineMs, reasons, eventCount);
    }

    public static String render(Context ctx, Profile p) {
        if (p == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        if (p.onlineMs > 0) {
            sb.append(AppCtx.s(R.string.prof_online_fmt, DiagExporter.fmtMin((int) (p.onlineMs / 60000)))).append('\n');
        } else {
            sb.append(AppCtx.s(R.string.prof_offline)).append('\n');
        }
        sb.append(AppCtx.s(R.string.prof_kills_fmt, p.kills)).append('\n');
        sb.append(AppCtx.s(R.string.prof_starts_fmt, p.starts)).append('\n');
        final int rate = p.recoverRate();
        if (rate >= 0) {
            sb.append(AppCtx.s(R.string.prof_recover_fmt, rate)).append('\n');
        }
        if (p.avgRecoverMs > 0) {
            sb.append(AppCtx.s(R.string.prof_avg_fmt, DiagExporter.fmtDur(p.avgRecoverMs))).append('\n');
        }
        if (!p.reasons.isEmpty()) {
            sb.append('\n').append(AppCtx.s(R.string.prof_reason_title)).append('\n');
            int shown = 0;
            for (ReasonBucket b : p.reasons) {
                if (shown >= 5) {
                    break;
                }
                sb.append(AppCtx.s(R.string.prof_reason_line_fmt, b.reason, b.count)).append('\n');
                shown++;
            }
        }
        if (p.eventCount == 0) {
            sb.append('\n').append(AppCtx.s(R.string.prof_no_event));
        }
        return sb.toString();
    }

    public static final class Profile {
        public final String pkg;
        public final String label;
        public final long kills;
        public final long starts;
        public final long avgRecoverMs;
        public final long onlineMs;
        public final List<ReasonBucket> reasons;
        public final int eventCount;

        Profile(String pkg, String label, long kills, long starts,
                long avgRecoverMs, long onlineMs, List<ReasonBucket> reasons, int eventCount) {
            this.pkg = pkg;
            this.label = label;
            this.kills = kills;
            this.starts = starts;
            this.avgRecoverMs = avgRecoverMs;
            this.onlineMs = onlineMs;
            this.reasons = reasons;
            this.eventCount = eventCount;
        }

        public int recoverRate() {
            if (kills <= 0) {
                return -1;
            }
            final long ok = Math.min(starts, kills);
            return (int) (100L * ok / kills);
        }
    }

    public static final class ReasonBucket {
        public final String reason;
        public final int count;

        ReasonBucket(String reason, int count) {
            this.reason = reason;
            this.count = count;
        }
    }
}
