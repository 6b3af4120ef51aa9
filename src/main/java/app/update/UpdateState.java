package app.update;

import java.util.Observable;

/**
 * A flag the waiters in app.task watch. isChanged stays true once a value has been set.
 */
public class UpdateState extends Observable {
    private boolean value = false;
    private boolean changed = false;

    public boolean getValue() {
        return value;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Notifies on every call, even when the value does not change. setChanged must come first or
     * notifyObservers sends nothing.
     */
    public void setValue(boolean value) {
        this.value = value;
        this.changed = true;
        setChanged();
        notifyObservers(value);
    }
}
