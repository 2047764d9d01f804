/*
 * Maps priority values kept in keepalive_prefs to display names and detail text through string
 * resources.
 */
package io.github.selravan.processkeepalive;

/** keepalive_prefs 中取值的显示名。 */
final class Prefs {
    private Prefs() {}

    /** 优先级模式 0..2（0 最大、1 日常、2 静默，见 PresetHelper.adjMode）；其余值按日常显示。 */
    static final class Priority {
        private Priority() {}

        /**
         * Out-of-range values clamp to mode 1: adj 5 gets the daily name and detail, while both()
         * still prints the raw 5.
         */
        private static int mode(int adj) { return adj < 0 || adj > 2 ? 1 : adj; }

        static String policyName(int adj) {
            int m = mode(adj);
            return AppCtx.s(m == 0 ? R.string.prio_name_0 : m == 2 ? R.string.prio_name_2 : R.string.prio_name_1);
        }

        static String both(int adj) { return AppCtx.s(R.string.prio_both_fmt, policyName(adj), adj); }

        static String adjDetail(int adj) {
            int m = mode(adj);
            return AppCtx.s(m == 0 ? R.string.prio_detail_0 : m == 2 ? R.string.prio_detail_2 : R.string.prio_detail_1);
        }
    }
}
