/*
 * Exercises DiagExporter under Robolectric against one fixed set of hook reports in
 * keepalive_prefs. The quick and full reports are checked for required fragments, and sharing is
 * checked through the written file and the chooser intent. The asynchronous share is driven by a
 * helper thread that answers the forensics request.
 */
package io.github.selravan.processkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagExporterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("keepalive_prefs", 0);

    /**
     * com.b stores adj as a string, a wrongly typed value, so the report must show a read failure
     * for com.b with no level line.
     */
    @Before
    public void reports() {
        long now = System.currentTimeMillis();
        // The process report lists com.a and com.a@10, and clones_seen adds com.a@11, giving one
        // current and two historical clones. hook_caps has one ok, one fail and one na, counted as
        // 1 / 2 passed. The blank memory item is dropped, the malformed fake_fg_cnt item odd is
        // printed as it stands, and logs stored oldest first come out newest first.
        sp.edit().putStringSet("targets", new HashSet<>(Arrays.asList("com.a", "com.b")))
                .putStringSet("paused", new HashSet<>(Arrays.asList("com.a")))
                .putInt("adj_com.a", 0).putBoolean("fs_com.a", true).putString("adj_com.b", "high")
                .putString("gs_com.a", "5|4|1500")
                .putString("proc_report", "com.a=" + SystemClock.elapsedRealtime() + "\ncom.a@10=1\n").putLong("proc_report_at", now)
                .putStringSet("clones_seen", new HashSet<>(Arrays.asList("com.a@10", "com.a@11")))
                .putString("hook_caps", "kill=ok\nstart=fail\nlmk=na\n")
                .putLong("forensics_at", now).putString("forensics_meminfo", "a 1MB; ;b 2MB")
                .putString("fake_fg_cnt", "svc|10|2|8;odd")
                .putString("module_log", "first\nsecond\n").putString("proc_src_log", "src1\n")
                .putString("guard_events", now + "|1|com.a|death|\n").commit();
    }

    @Test
    public void quickAndFullReports() {
        String q = DiagExporter.build(app);
        // Each fragment pins one section of the quick report, including its line breaks and
        // indentation.
        for (String s : Arrays.asList("版本: v3.6.2（build 4518）\n", "] 守护钩子: 已生效", "] 通知权限: ",
                "com.a [已暂停]\n  级别: 最大档 · 模式 0 (进程按前台级保护，最不易被回收)\n  开关: 防强停=true 防清后台=false",
                "  被杀 5 次 · 拉起 4 次 · 平均恢复 1.5 秒\n", "com.b [配置读取失败]\n", "报表: 新鲜 · 进程数 2\n",
                "当前克隆 key: 1 个：com.a@10\n", "历史克隆 key: 2 个：com.a@10, com.a@11\n",
                "1 / 2 项通过\n  [通过] kill\n  [失败] start\n  [不适用] lmk\n",
                "内存（meminfo）:\n  a 1MB\n  b 2MB\n", "  svc  调用=10 因TOP跳过=2 真写入=8\n  odd\n",
                "AMS 线程:\n  （无数据）\n", "second\nfirst\n", "src1\n", " 拉起 com.a · death\n")) {
            assertTrue(s, q.contains(s));
        }
        assertFalse(q.contains("com.b [配置读取失败]\n  级别") || q.contains("-- 日志摘要"));

        String full = DiagExporter.build(app, true);
        for (String s : Arrays.asList("-- 日志摘要", "-- 模块完整日志", "-- LSPosed 日志", "-- 最近一次系统崩溃现场",
                "-- 内核 OOM", "-- 电源白名单与内存 --\n")) {
            assertTrue(s, full.contains(s));
        }
        // The test environment has no root, so the log-directory section reports that it could not
        // be fetched.
        assertTrue(full.contains("[未取到] 没有 root 授权，或 LSPosed 日志目录不存在"));
    }

    @Test
    public void shareWritesOneFileAndOffersIt_asyncAsksForForensicsFirst() throws Exception {
        File dir = new File(app.getCacheDir(), "diag");
        dir.mkdirs();
        // A stale file in the diag folder must be cleared, leaving only the new report.
        Files.write(new File(dir, "old.txt").toPath(), new byte[]{1});
        assertTrue(DiagExporter.share(app));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("PKA诊断包-v3\\.6\\.2-build4518-\\d{8}-\\d{4}\\.txt"));
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("com.b [配置读取失败]"));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("io.github.selravan.processkeepalive.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Asynchronous: FileProvider keeps its roots per process, so this stays in the same test.
        DiagExporter.repairLogFileAsync(app);
        // The guard's side: answers the forensics request with a newer forensics time.
        Thread guard = new Thread(() -> {
            // Polls up to 100 times at 20 ms, about 2 s, for the request, then stamps forensics_at
            // one second ahead so it is newer than any earlier time.
            for (int i = 0; i < 100 && !sp.contains("forensics_wanted"); i++) SystemClock.sleep(20);
            sp.edit().putLong("forensics_at", System.currentTimeMillis() + 1000).commit();
        });
        guard.start();
        List<Integer> stages = new ArrayList<>();
        int[] ends = new int[2];
        DiagExporter.shareAsync(app, res -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            stages.add(res);
        }, () -> ends[0]++, () -> ends[1]++);
        // Pumps the main looper for up to 15 s, 300 rounds of 50 ms, until either completion
        // callback runs.
        for (int i = 0; i < 300 && ends[0] + ends[1] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stage updates arrive on the main thread in the order collect, then build, and only the
        // first completion callback fires, exactly once.
        assertEquals(Arrays.asList(R.string.diag_stage_collect, R.string.diag_stage_build), stages);
        assertEquals(1, ends[0]);
        assertEquals(0, ends[1]);
        assertTrue(sp.getLong("forensics_wanted", 0) > 0);
    }
}
