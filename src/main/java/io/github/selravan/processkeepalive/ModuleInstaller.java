/*
 * Runs a command through su with a time limit and returns its exit code and standard output. It
 * returns null when su cannot start, times out or is interrupted, and a daemon thread drains the
 * output while the caller waits.
 */
package io.github.selravan.processkeepalive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Root 命令：经 su 执行。 */
final class ModuleInstaller {
    private ModuleInstaller() {}

    static final class Result {
        final int exit;
        final String out;
        Result(int exit, String out) { this.exit = exit; this.out = out; }
    }

    static Result su(String cmd, long timeoutMs) { return su(cmd, timeoutMs, 1_000_000); }

    /** 在 root shell 中执行 cmd，输出截到 maxChars；无 root 或超时返回 null（超时会结束进程）。 */
    static Result su(String cmd, long timeoutMs, int maxChars) {
        final Process p;
        try {
            p = new ProcessBuilder("su", "-c", cmd)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Throwable t) { return null; }
        final StringBuilder out = new StringBuilder();
        Thread reader = new Thread(() -> {
            try (Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                for (int n; (n = r.read(buf)) > 0; ) {
                    // Past maxChars the reader keeps draining but appends nothing, so the child
                    // never blocks on a full pipe; at maxChars 10 with 8 chars stored, a read of
                    // 100 appends 2.
                    synchronized (out) { out.append(buf, 0, Math.min(n, Math.max(0, maxChars - out.length()))); }
                }
            } catch (Throwable ignored) {}
        }, "pka-su");
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) { p.destroyForcibly(); return null; }
            // The reader gets the time left until the shared deadline, at least 1 ms, because
            // join(0) would wait forever.
            reader.join(Math.max(1, deadline - System.currentTimeMillis()));
        } catch (InterruptedException e) { p.destroyForcibly(); return null; }
        // This is locked because a reader that outlived the join may still be appending.
        synchronized (out) { return new Result(p.exitValue(), out.toString()); }
    }
}
