/*
 * Checks the startup work in PkaApp.onCreate. A one-off migration, guarded by the "migrated_4265"
 * marker, trims the paused and user_killed_persist sets. The per-app locale that AppCompat reports
 * is mirrored into the "language" pref. onCreate is called directly so the test can run it twice
 * and see that the migration runs only on the first call.
 */
package io.github.selravan.processkeepalive;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PkaAppTest {
    private static Set<String> set(String... s) { return new HashSet<>(java.util.Arrays.asList(s)); }

    @Test
    public void startMigratesOnceAndMirrorsLanguage() {
        PkaApp app = (PkaApp) RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("keepalive_prefs", 0);
        // The application's own start has already written "" for language before the test touches
        // the store.
        assertEquals("", sp.getString("language", null));
        // Prefs written by older code, before the 4265 migration.
        sp.edit().remove("migrated_4265").putStringSet("targets", set("com.a", "com.b"))
                .putStringSet("paused", set("com.a", "gone"))
                .putStringSet("user_killed_persist", set("com.b")).commit();
        // AppCompat reaches the system's per-app locale once an AppCompat screen has existed.
        Robolectric.buildActivity(PausedManageActivity.class).setup();
        // The locale is set only after an AppCompat activity exists, because the comment above
        // notes AppCompat needs one to reach the system locale.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en"));
        app.onCreate();
        // "gone" is not a target, so it is dropped from paused.
        assertEquals(set("com.a"), sp.getStringSet("paused", null));
        // user_killed_persist is rebuilt to equal paused, so com.b, which was killed but not
        // paused, is removed and com.a is added.
        assertEquals(set("com.a"), sp.getStringSet("user_killed_persist", null));
        assertEquals("en", sp.getString("language", null));
        // A second start leaves what the user writes afterwards alone.
        sp.edit().putStringSet("paused", set("gone")).commit();
        // The migration marker is set by now, so this second start leaves the user's new "gone"
        // entry in place.
        app.onCreate();
        assertEquals(set("gone"), sp.getStringSet("paused", null));
    }
}
