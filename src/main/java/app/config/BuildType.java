/*
 * Enum of build types with a single constant, RWD, read through BuildConfig.buildType.
 */
package app.config;

public enum BuildType {
    RWD
}
