/*
 * Tests that PresetHelper.applyAll writes per-target settings that matchPreset can recognise again
 * from AppConfig.loadAll. Any edit to one target's key, or an unreadable value, makes the match
 * fail with -1. It also checks the preset names and descriptions and the Prefs.Priority label
 * helpers.
 */
package io.github.selravan.processkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PresetHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("keepalive_prefs", 0);

    @Test
    public void appliedPresetIsRecognisedAndNamed() {
        sp.edit().putStringSet("targets", new HashSet<>(Arrays.asList("com.a", "com.b@10"))).commit();
        // Each preset index, from 0 to COUNT-1, is applied to both targets, returning 2, and must
        // be matched back as the same index.
        for (int p = 0; p < PresetHelper.COUNT; p++) {
            assertEquals(2, PresetHelper.applyAll(app, p));
            assertEquals(p, PresetHelper.matchPreset(AppConfig.loadAll(sp)));
        }
        // Keys carry the full target name, user suffix included, so flipping one of them breaks
        // the match.
        sp.edit().putBoolean("msg_com.b@10", false).commit();
        assertEquals(-1, PresetHelper.matchPreset(AppConfig.loadAll(sp)));
        // Compared as a set, so the order of the names is not checked.
        assertEquals(new HashSet<>(Arrays.asList("静默档", "日常档", "最大档")), new HashSet<>(Arrays.asList(
                PresetHelper.name(0), PresetHelper.name(1), PresetHelper.name(2))));
        // All three descriptions must be different from each other.
        assertEquals(3, new HashSet<>(Arrays.asList(PresetHelper.desc(0), PresetHelper.desc(1), PresetHelper.desc(2))).size());
        assertEquals("最大档 · 模式 0", Prefs.Priority.both(0));
        assertNotEquals(Prefs.Priority.adjDetail(0), Prefs.Priority.adjDetail(2));
    }

    @Test
    public void unreadableTargetMapsToNullAndEmptySetMatchesNothing() {
        // With no targets, applyAll touches nothing, and an empty config map matches no preset.
        assertEquals(0, PresetHelper.applyAll(app, PresetHelper.PRESET_AGGRESSIVE));
        assertTrue(AppConfig.loadAll(sp).isEmpty());
        assertEquals(-1, PresetHelper.matchPreset(AppConfig.loadAll(sp)));

        sp.edit().putStringSet("targets", new HashSet<>(Arrays.asList("com.a", "com.b"))).commit();
        PresetHelper.applyAll(app, PresetHelper.PRESET_MILD);
        // A value that cannot be parsed as a number makes loadAll map com.b to null instead of
        // throwing.
        sp.edit().putString("adj_com.b", "high").commit();
        Map<String, AppConfig> all = AppConfig.loadAll(sp);
        assertNull(all.get("com.b"));
        // The mild preset gives adj 2.
        assertEquals(2, all.get("com.a").adj);
        // One null entry is enough to stop any preset from matching.
        assertEquals(-1, PresetHelper.matchPreset(all));
    }
}
