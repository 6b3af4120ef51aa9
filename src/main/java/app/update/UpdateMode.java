/*
 * Enumerates the update modes NONE, SOFT, HARD and AUTO.
 */
package app.update;

public enum UpdateMode {
    NONE,
    SOFT,
    HARD,
    AUTO
}
