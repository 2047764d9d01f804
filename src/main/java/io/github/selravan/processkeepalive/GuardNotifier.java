/*
 * Builds the ongoing status notification from GuardStatus and keeps it in step with the
 * persistent_notify switch. Text and buttons are computed only here, so publishOnce must be called
 * again after each state change. Each button is a PendingIntent that broadcasts one action to
 * PauseReceiver, and every outcome is recorded in keepalive_prefs.
 */
package io.github.selravan.processkeepalive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

/** 常驻通知：显示守护计数，操作按钮经 PauseReceiver 执行暂停 / 恢复 / 挂起。 */
final class GuardNotifier {
    private GuardNotifier() {}

    static final String CHANNEL = "pka_status";
    static final int ID = 1;

    /** persistent_notify 开时发布或更新常驻通知，关时移除。 */
    static void publishOnce(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // With the switch off, the notification is cancelled even if none is shown, and this path
        // runs outside the try.
        if (!sp.getBoolean("persistent_notify", false)) { nm.cancel(ID); return; }
        try {
            // Recreating an existing channel is harmless, so it is done on every call; low
            // importance keeps it silent.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    AppCtx.s(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW));
            GuardStatus s = GuardStatus.of(ctx);
            String text = AppCtx.s(R.string.notif_status_fmt, s.targets, s.paused, s.downKeys.size())
                    + (s.suspended ? AppCtx.s(R.string.notif_suspended) : "");
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.bg_icon).setContentTitle(AppCtx.s(R.string.app_name))
                    .setContentText(text).setOngoing(true).setOnlyAlertOnce(true);
            // Zero targets never count as all paused, so with no targets the first button offers
            // pause-all.
            boolean allPaused = s.targets > 0 && s.paused == s.targets;
            b.addAction(0, AppCtx.s(allPaused ? R.string.notif_resume_all : R.string.paused_all_btn),
                    action(ctx, allPaused ? PauseReceiver.ACTION_RESUME_ALL : PauseReceiver.ACTION_PAUSE_ALL));
            if (!s.downKeys.isEmpty()) {
                b.addAction(0, AppCtx.s(R.string.notif_pause_down), action(ctx, PauseReceiver.ACTION_PAUSE_DOWN));
            }
            b.addAction(0, AppCtx.s(s.suspended ? R.string.notif_resume_suspend : R.string.notif_suspend),
                    action(ctx, s.suspended ? PauseReceiver.ACTION_RESUME_SUSPEND : PauseReceiver.ACTION_SUSPEND_ALL));
            nm.notify(ID, b.build());
            // Clearing notify_last_err on success means it only ever holds the most recent failure
            // that has not been followed by a success.
            sp.edit().putLong("notify_tick_at", System.currentTimeMillis()).putString("notify_last_err", "").apply();
        } catch (RuntimeException e) {
            sp.edit().putString("notify_last_err", String.valueOf(e)).apply();
        }
    }

    private static PendingIntent action(Context ctx, String act) {
        Intent it = new Intent(act).setClass(ctx, PauseReceiver.class);
        // The action's hash gives each button its own request code, FLAG_UPDATE_CURRENT refreshes
        // an existing one, and the explicit class sends the broadcast only to PauseReceiver.
        return PendingIntent.getBroadcast(ctx, act.hashCode(), it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
