/*
 * Derives the display version from a fixed string: base cuts off "-build", so "3.6.2-build4518"
 * gives "3.6.2", and pretty adds the build number.
 */
package io.github.selravan.processkeepalive;

public final class AppVersion {
    private AppVersion() {}
    public static String base() {
        String n = "3.6.2-build4518";
        int i = n.indexOf("-build");
        return i > 0 ? n.substring(0, i) : n;
    }
    public static String pretty() {
        return "v" + base() + AppCtx.s(R.string.common_build_prefix) + "4518" + AppCtx.s(R.string.common_paren_r);
    }
    public static boolean isDebug() { return BuildConfig.DEBUG; }
}
