/*
 * Defines three presets and maps each one to an adj mode and six boolean switches keyed by suffix.
 * applyAll writes these values for every target into "keepalive_prefs", and matchPreset checks
 * whether a set of loaded configs all equal one preset. adjMode and flag are the only source of
 * the values, so name, applyAll and matchPreset stay consistent only while those two are changed
 * together.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 档位预设：将常用开关组合成一键选择。
 *
 * <p>档位：静默档=开关全关; 日常档=只开 msg; 最大档=全开。
 */
public final class PresetHelper {
    private PresetHelper() {}

    public static final int PRESET_MILD       = 0;  // 静默档：开关全关
    public static final int PRESET_BALANCED   = 1;  // 日常档：只开 msg
    public static final int PRESET_AGGRESSIVE = 2;  // 最大档：全开

    public static final int COUNT = 3;

    public static String name(int preset) {
        // The display name is derived from the preset's adj mode, not from its index.
        return Prefs.Priority.policyName(adjMode(preset));
    }

    public static String desc(int preset) {
        switch (preset) {
            case PRESET_MILD:       return AppCtx.s(R.string.preset_saver);
            case PRESET_AGGRESSIVE: return AppCtx.s(R.string.preset_max);
            case PRESET_BALANCED:
            // Any unknown preset gets the daily description.
            default:                return AppCtx.s(R.string.preset_daily);
        }
    }

    /** 档位对应的 boolean 开关值（key 后缀：fs_/kb_/kill_/persist_/msg_/page_）。 */
    public static boolean flag(int preset, String suffix) {
        // A preset outside 0..2 falls to the default branch and gets every flag on.
        switch (preset) {
            case PRESET_MILD:       return false; // 全关
            case PRESET_BALANCED:   return "msg_".equals(suffix); // 只开 msg
            case PRESET_AGGRESSIVE:
            default:                return true;  // 全开
        }
    }

    /**
     * 一键应用：由档位写入所有 targets（含 clones）。返回受影响的目标数，0 表示 targets 为空。
     *
     * <p>所有目标统一应用相同档位策略。
     */
    public static int applyAll(Context ctx, int preset) {
        SharedPreferences sp = ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE);
        // Copied so the stored set instance is never iterated or touched directly.
        Set<String> targets = new HashSet<>(sp.getStringSet("targets", new HashSet<>()));
        if (targets.isEmpty()) return 0;
        SharedPreferences.Editor ed = sp.edit();
        int adj = adjMode(preset);
        for (String pkg : targets) {
            // Keys are a prefix plus the target, for example "msg_pkg@10" for a clone, so each
            // clone gets its own entries.
            ed.putInt("adj_" + pkg, adj);
            ed.putBoolean("fs_"+ pkg, flag(preset, "fs_"));
            ed.putBoolean("kb_"+ pkg, flag(preset, "kb_"));
            ed.putBoolean("kill_"+ pkg, flag(preset, "kill_"));
            ed.putBoolean("persist_"+ pkg, flag(preset, "persist_"));
            ed.putBoolean("msg_"+ pkg, flag(preset, "msg_"));
            ed.putBoolean("page_"+ pkg, flag(preset, "page_"));
        }
        // Per-target values go out in one batch; ui_priority, set to the same adj value, goes in a
        // second, separate apply.
        ed.apply();
        sp.edit().putInt("ui_priority", adj).apply();
        return targets.size();
    }

    /**
     * 当前所有目标的优先级与 6 开关是否完全符合某一档位。
     *
     * <p>返回 {@code 0..COUNT-1} 表示所有目标都匹配该档；返回 -1 表示目标为空、含空配置、
     * 或与所有档都不匹配。
     */
    public static int matchPreset(Map<String, AppConfig> cfgs) {
        if (cfgs == null || cfgs.isEmpty()) return -1;
        // Presets are tried in order 0, 1, 2, and the first one that every config matches is
        // returned; a single null or differing config rejects that preset.
        for (int p = 0; p < COUNT; p++) {
            boolean ok = true;
            for (AppConfig cfg : cfgs.values()) {
                // For example, adj 1 with msg true and the other five flags false matches BALANCED
                // only.
                if (cfg == null
                    || cfg.adj != adjMode(p)
                    || cfg.forceStop != flag(p, "fs_")
                    || cfg.killBackground != flag(p, "kb_")
                    || cfg.kill != flag(p, "kill_")
                    || cfg.persistent != flag(p, "persist_")
                    || cfg.msg != flag(p, "msg_")
                    || cfg.page != flag(p, "page_")) {
                    ok = false;
                    break;
                }
            }
            if (ok) return p;
        }
        return -1;
    }

    public static int adjMode(int preset) {
        switch (preset) {
            // MILD maps to 2 and AGGRESSIVE to 0; BALANCED and any other value map to 1.
            case PRESET_MILD:       return 2;
            case PRESET_AGGRESSIVE: return 0;
            case PRESET_BALANCED:
            default:                return 1;
        }
    }
}
