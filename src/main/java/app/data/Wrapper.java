/*
 * Holds a single UpdateState reference in a final field set once.
 */
package app.data;

import app.update.UpdateState;

public class Wrapper {

    public final UpdateState source;

    public Wrapper(UpdateState source) {
        this.source = source;
    }
}
