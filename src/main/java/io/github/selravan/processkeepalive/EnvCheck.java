/*
 * Runs three environment checks in a fixed order (root, guard hook freshness and notification
 * permission) and turns each into an OK or FAIL row with a localized title and detail.
 */
package io.github.selravan.processkeepalive;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** 环境自检：root、守护钩子是否生效、通知是否允许。 */
final class EnvCheck {
    private EnvCheck() {}

    static final class Item {
        final String state, title, detail;
        Item(boolean ok, int title, int okDetail, int failDetail) {
            this.state = ok ? "OK" : "FAIL";
            this.title = AppCtx.s(title);
            this.detail = AppCtx.s(ok ? okDetail : failDetail);
        }
    }

    static List<Item> check(Context ctx) {
        List<Item> out = new ArrayList<>();
        ModuleInstaller.Result r = ModuleInstaller.su("id -u", 5000);
        // Root counts only if su runs within 5 seconds, exits 0 and id -u prints 0; trim drops the
        // trailing newline.
        out.add(new Item(r != null && r.exit == 0 && "0".equals(r.out.trim()),
                R.string.env_root, R.string.env_root_ok, R.string.env_root_fail));
        // The guard is judged alive only from a recently written process report.
        out.add(new Item(SurvivalData.procReport(ctx).fresh,
                R.string.env_guard, R.string.env_guard_ok, R.string.env_guard_fail));
        out.add(new Item(ctx.getSystemService(NotificationManager.class).areNotificationsEnabled(),
                R.string.env_notify, R.string.env_notify_ok, R.string.env_notify_fail));
        return out;
    }
}
