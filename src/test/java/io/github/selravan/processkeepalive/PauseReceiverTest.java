/*
 * Drives PauseReceiver through the notification's PendingIntents and by calling onReceive
 * directly, then checks the paused, user_killed_persist and suspended preferences and the toast
 * text. A fresh process report is written by hand so GuardStatus can tell which targets are down.
 */
package io.github.selravan.processkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PauseReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("keepalive_prefs", 0);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private static Set<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }

    private void send(String action) { new PauseReceiver().onReceive(app, new Intent(action)); }

    /**
     * Each listed key gets the current elapsedRealtime as its start time, and proc_report_at is
     * set to now so the report counts as fresh.
     */
    private void freshReport(String... alive) {
        StringBuilder r = new StringBuilder();
        for (String k : alive) r.append(k).append('=').append(SystemClock.elapsedRealtime()).append('\n');
        sp.edit().putString("proc_report", r.toString()).putLong("proc_report_at", System.currentTimeMillis()).commit();
    }

    @Test
    public void notificationActionsReachTheReceiver() throws Exception {
        sp.edit().putBoolean("persistent_notify", true).putStringSet("targets", set("com.a", "com.b", "com.a@10"))
                .putStringSet("paused", set("com.b")).commit();
        // Only com.a@10 is running and com.b is paused, so com.a is the one down target and the
        // status reads 3 targets, 1 paused, 1 down.
        freshReport("com.a@10");
        GuardNotifier.publishOnce(app);
        Notification n = shadowOf(nm).getNotification(GuardNotifier.ID);
        assertEquals("目标 3 · 已暂停 1 · 掉线 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // There are three buttons because a down target adds the pause-down action between
        // pause-all and suspend.
        assertEquals(3, n.actions.length);
        assertEquals("全部暂停", n.actions[0].title.toString());
        assertEquals("暂停掉线", n.actions[1].title.toString());
        assertEquals("挂起", n.actions[2].title.toString());

        // Sending the PendingIntent posts the broadcast, and idling the main looper delivers it to
        // PauseReceiver.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(set("com.a", "com.b", "com.a@10"), sp.getStringSet("paused", null));
        assertEquals("已暂停 3 个目标", ShadowToast.getTextOfLatestToast());
        // The notification follows: all paused, so its first action now resumes.
        assertEquals("全部恢复", shadowOf(nm).getNotification(GuardNotifier.ID).actions[0].title.toString());

        // Once the switch is off, publishOnce removes the notification.
        sp.edit().putBoolean("persistent_notify", false).commit();
        GuardNotifier.publishOnce(app);
        assertNull(shadowOf(nm).getNotification(GuardNotifier.ID));
    }

    @Test
    public void pauseDownPausesOnlyTargetsThatAreDown() {
        sp.edit().putStringSet("targets", set("com.a", "com.b", "com.c")).putStringSet("paused", set("com.c"))
                .putStringSet("user_killed_persist", set("com.c")).commit();
        // com.a is down, com.b is running and com.c is already paused, so only com.a is added, and
        // user_killed_persist receives the same set.
        freshReport("com.b");
        send(PauseReceiver.ACTION_PAUSE_DOWN);
        assertEquals(set("com.a", "com.c"), sp.getStringSet("paused", null));
        assertEquals(set("com.a", "com.c"), sp.getStringSet("user_killed_persist", null));
        assertEquals("已暂停 1 个掉线目标", ShadowToast.getTextOfLatestToast());

        // A stale report knows of nothing that is down.
        sp.edit().putLong("proc_report_at", System.currentTimeMillis() - SurvivalData.FRESH_MS - 1000).commit();
        // The same keys yield no down targets once the report is older than FRESH_MS.
        assertTrue(GuardStatus.of(app).downKeys.isEmpty());
    }

    @Test
    public void suspendWorksWithoutTargetsAndOtherActionsOnlyToast() {
        // Suspend needs no targets and changes only the suspended flag.
        send(PauseReceiver.ACTION_SUSPEND_ALL);
        assertTrue(sp.getBoolean("suspended", false));
        assertEquals("已挂起全部守护", ShadowToast.getTextOfLatestToast());
        send(PauseReceiver.ACTION_RESUME_SUSPEND);
        assertFalse(sp.getBoolean("suspended", true));

        // With no targets, pause-all only shows a toast and paused stays empty.
        send(PauseReceiver.ACTION_PAUSE_ALL);
        assertEquals("还没有守护目标", ShadowToast.getTextOfLatestToast());
        assertTrue(sp.getStringSet("paused", null).isEmpty());
    }
}
