/*
 * Turns a target key, either a package name or a package name plus '@' and a user id, into its
 * package, its user id and its ApplicationInfo. It then loads an icon or a label from that info,
 * with a fallback at each step.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * 按目标 key（"pkg" 或 "pkg@userId"）解析包名、userId、ApplicationInfo、icon 与 label。
 */
final class PkgAsUser {

    private PkgAsUser() {}

    /** "pkg@uId" → "pkg"；无 '@' → 原样。 */
    static String basePkg(String key) {
        if (key == null) return null;
        int at = key.indexOf('@');
        // An '@' at index 0 does not split the key, so "@10" is returned whole.
        return at > 0 ? key.substring(0, at) : key;
    }

    /** "pkg@uId" → uId；无 '@' 或解析失败 → 0（主用户）。 */
    static int userId(String key) {
        if (key == null) return 0;
        int at = key.indexOf('@');
        if (at <= 0) return 0;
        // Example: "com.a@ 10" gives 10 after trim, while "com.a@x" gives 0, the same as the main
        // user.
        try { return Integer.parseInt(key.substring(at + 1).trim()); }
        catch (Throwable t) { return 0; }
    }

    /** 解析 key 的 ApplicationInfo：非 0 userId 先反射调用 getApplicationInfoAsUser，
     *  失败则回退到当前用户的 getApplicationInfo；都失败返回 null。 */
    static ApplicationInfo info(Context ctx, String key) {
        String b = basePkg(key);
        int u = userId(key);
        if (b == null) return null;
        PackageManager pm = ctx.getPackageManager();
        if (u != 0) {
            try {
                // This is a hidden three-argument PackageManager method, called by reflection with
                // flags 0 and user u.
                java.lang.reflect.Method m = pm.getClass().getMethod("getApplicationInfoAsUser",
                        String.class, int.class, int.class);
                Object v = m.invoke(pm, b, 0, u);
                if (v instanceof ApplicationInfo) return (ApplicationInfo) v;
            } catch (Throwable ignored) { /* 反射失败 -> 走下方单参回退 */ }
        }
        // This is also reached when the reflective call fails or returns something else, so a
        // clone key can resolve to the current user's info for the same package.
        try { return pm.getApplicationInfo(b, 0); }
        catch (Throwable t) { return null; }
    }

    /** 按 key 取 icon；失败回 null。 */
    static Drawable icon(Context ctx, String key) {
        ApplicationInfo ai = info(ctx, key);
        if (ai == null) return null;
        try { Drawable d = ai.loadIcon(ctx.getPackageManager()); if (d != null) return d; } catch (Throwable ignored) {}
        // This is the second attempt, used when loadIcon throws or returns null.
        try { return ctx.getPackageManager().getApplicationIcon(ai); } catch (Throwable t2) { return null; }
    }

    /** 按 key 取 label；失败回传入的 key。 */
    static String label(Context ctx, String key) {
        ApplicationInfo ai = info(ctx, key);
        // The fallback is the full key, including any '@' part, unlike PausedManageDialog.labelOf,
        // which falls back to the package name.
        if (ai == null) return key;
        try {
            CharSequence cs = ai.loadLabel(ctx.getPackageManager());
            if (cs != null && cs.length() > 0) return cs.toString();
        } catch (Throwable ignored) {}
        return key;
    }
}
