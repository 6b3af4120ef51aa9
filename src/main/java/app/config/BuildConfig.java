package app.config;

/**
 * Set by a build; not RWD unless one sets it.
 */
public final class BuildConfig {
    public static BuildType buildType = null;
}
