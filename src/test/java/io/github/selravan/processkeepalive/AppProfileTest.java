package io.github.selravan.processkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void profileSumsStatsAndGroupsKillReasons() {
        SystemClock.setCurrentTimeMillis(3 * 3600_000L);   // elapsedRealtime follows in Robolectric
        long now = System.currentTimeMillis();
        app.getSharedPreferences("keepalive_prefs", 0).edit()
                .putString("gs_com.a", "5|4|1500").putString("gs_com.a@10", "1|1|0").putString("gs_com.ab", "9|9|9")
                .putString("proc_report", "com.a=" + (SystemClock.elapsedRealtime() - 2 * 3600_000L) + "\ncom.b=1\n")
                .putLong("proc_report_at", now)
                .putString("guard_events", (now - 3000) + "|0|com.a|lmkd|lmk\n" + (now - 2000) + "|1|com.a||\n"
                        + (now - 1000) + "|0|com.a@10|lmkd|lmk\u0001detail\n" + now + "|0|com.z||oom\n")
                .commit();
        String out = AppProfile.render(app, AppProfile.build(app, "com.a"));
        assertTrue(out, out.contains("在线 02:00"));
        assertTrue(out, out.contains("被杀 6 次\n拉起 5 次\n恢复率 83%\n平均恢复 1.5 秒\n"));
        assertTrue(out, out.contains("被杀原因：\n  lmk ×2\n"));
        assertTrue(out, !out.contains("oom") && !out.contains("暂无事件记录"));

        assertEquals("当前不在线\n被杀 0 次\n拉起 0 次\n\n暂无事件记录",
                AppProfile.render(app, AppProfile.build(app, "com.none")));
    }
}
