/*
 * Enum of three states: PICKING, FINISHED and FAILED.
 */
package app.update;

public enum PickState {
    PICKING,
    FINISHED,
    FAILED
}
