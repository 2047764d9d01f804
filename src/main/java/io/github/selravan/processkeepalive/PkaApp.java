/*
 * Sets up AppCtx at process start, then runs the prefs migration and applies the stored app
 * language.
 */
package io.github.selravan.processkeepalive;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

public class PkaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppCtx.init(this);
        // A failed migration is logged and swallowed, so start-up continues to the language step.
        try { PrefsMigration.run(this); } catch (Throwable t) {
            try { Log.w("PKA", "4265 迁移失败（不影响使用，下次启动重试）", t); } catch (Throwable ignored) {}
        }
        applyStoredLanguage();
    }

    /** 33+ 读系统级 per-app locale 并写回 pref；32- 按 pref 设置语言。未设 = 跟随系统。 */
    private void applyStoredLanguage() {
        SharedPreferences sp = getSharedPreferences("keepalive_prefs", MODE_PRIVATE);
        // On API 33 and up the system keeps the per-app locale, so it is only mirrored into the
        // language pref, as an empty string when following the system.
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleListCompat l = AppCompatDelegate.getApplicationLocales();
            sp.edit().putString("language", l.isEmpty() ? "" : l.toLanguageTags()).apply();
            return;
        }
        String tag = sp.getString("language", "");
        // An empty stored tag applies the empty locale list, which follows the system language.
        AppCompatDelegate.setApplicationLocales(tag.isEmpty()
                ? LocaleListCompat.getEmptyLocaleList() : LocaleListCompat.forLanguageTags(tag));
    }
}
