/*
 * Tests PowerFix.tick and ModuleInstaller.su through real shell processes. A shell script named
 * cmd in target/probe-bin appends each call's arguments as one line of cmd.log, so the number of
 * lines counts the deviceidle commands tick issued. tick is rate-limited by the "powerfix_at"
 * timestamp, which the test moves backward and forward to open or close the window.
 */
package io.github.selravan.processkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerFixTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("keepalive_prefs", 0);

    /** A recording probe for the device's `cmd` (on the tests' PATH, see pom.xml): logs its arguments. */
    private static File probeCmd() throws Exception {
        // The absolute path matters because the script embeds the log path and may run from
        // another working directory.
        File dir = new File("target/probe-bin").getAbsoluteFile();
        dir.mkdirs();
        File log = new File(dir, "cmd.log");
        // Deleting the old log makes every call count in a test start at zero.
        log.delete();
        File cmd = new File(dir, "cmd");
        Files.write(cmd.toPath(), ("#!/bin/sh\necho \"$*\" >> '" + log + "'\n").getBytes());
        cmd.setExecutable(true);
        return log;
    }

    private static List<String> calls(File log) throws Exception {
        // A missing log means cmd has not been run yet, which counts as zero calls.
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    }

    @Test
    public void tickWhitelistsEachBasePackageOncePerWindow() throws Exception {
        File log = probeCmd();
        // An 11-minute-old stamp puts the next tick outside the wait window.
        sp.edit().putStringSet("targets", new HashSet<>(Arrays.asList("com.a", "com.a@10", "com.b")))
                .putLong("powerfix_at", System.currentTimeMillis() - 11 * 60_000).commit();
        PowerFix.tick(app);
        List<String> c = calls(log);
        // com.a@10 folds into its base com.a, so 2 packages times 2 commands each gives 4 lines.
        assertEquals(4, c.size());
        assertTrue(c.containsAll(Arrays.asList("deviceidle whitelist +com.a", "deviceidle whitelist +com.b",
                "deviceidle tempwhitelist -d 660 com.a", "deviceidle tempwhitelist -d 660 com.b")));
        // tick refreshes the stamp to the current time.
        assertTrue(System.currentTimeMillis() - sp.getLong("powerfix_at", 0) < 60_000);
        // A second tick inside the window adds no calls.
        PowerFix.tick(app);
        assertEquals(4, calls(log).size());

        // A zero stamp would allow a run, but an empty target set still issues nothing.
        sp.edit().putStringSet("targets", new HashSet<>()).putLong("powerfix_at", 0).commit();
        PowerFix.tick(app);
        assertEquals(4, calls(log).size());

        // A clock set back a day behind the stamp does not hold the ticks off.
        sp.edit().putStringSet("targets", new HashSet<>(Arrays.asList("com.c")))
                .putLong("powerfix_at", System.currentTimeMillis() + 86_400_000L).commit();
        // A stamp a day in the future still lets tick run, so com.c adds two lines and the count
        // goes from 4 to 6.
        PowerFix.tick(app);
        assertEquals(6, calls(log).size());
    }

    @Test
    public void suReportsExitOutputTimeoutAndCut() {
        // su returns the shell's exit code and captured stdout.
        ModuleInstaller.Result r = ModuleInstaller.su("echo hi; exit 3", 5000);
        assertEquals(3, r.exit);
        assertEquals("hi\n", r.out);
        long t0 = System.currentTimeMillis();
        // On timeout su returns null, and it must come back well before the 5-second sleep ends.
        assertNull(ModuleInstaller.su("sleep 5", 300));
        assertTrue(System.currentTimeMillis() - t0 < 3000);
        // The third argument caps the captured output, keeping only the first 3 characters.
        assertEquals("abc", ModuleInstaller.su("printf abcdef", 5000, 3).out);
    }
}
