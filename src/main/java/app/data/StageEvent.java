/*
 * Carries an integer stage number as an immutable payload; FileDownloader posts stage 2.
 */
package app.data;

public class StageEvent {

    public final int stage;

    public StageEvent(int stage) {
        this.stage = stage;
    }
}
