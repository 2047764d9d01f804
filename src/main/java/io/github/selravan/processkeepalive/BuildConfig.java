package io.github.selravan.processkeepalive;

/** Build constants. The Maven build has no build types, so this one release value stands. */
public final class BuildConfig {
    private BuildConfig() {}
    public static final boolean DEBUG = false;
}
