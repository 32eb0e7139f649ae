/*
 * fire copies the list and drops one-shot listeners while holding the lock, then calls the copy
 * outside it. Listeners may therefore add or remove others during a call, and those changes apply
 * from the next fire.
 */
package co.brivalix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of listeners called, in the order they were added, each time the signal fires. Fires
 * may come from any thread.
 */
public class EventSignal {
    private final List<SignalListener> listeners = new ArrayList<>();

    public synchronized void addListener(SignalListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(SignalListener listener) {
        // Removes one occurrence, so a listener added twice stays in the list once.
        listeners.remove(listener);
    }

    public void fire(Object... args) {
        List<SignalListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
            for (SignalListener listener : current) {
                if (listener.isOneShot())
                    listeners.remove(listener);
            }
        }
        for (SignalListener listener : current) {
            listener.onSignal(args);
        }
    }
}
