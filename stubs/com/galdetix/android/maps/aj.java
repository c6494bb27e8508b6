// Stand-in for the host map application's map event dispatcher (com.galdetix.android.maps.aj)
// and its listener (aj.a_2).
package com.galdetix.android.maps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Hands map events to its listeners. A tool that wants the map's touches for a while pushes the
 * current listeners (a()), clears them (a(boolean)), adds its own and pops the saved ones back
 * (b()) when it is done.
 */
public class aj {

    /**
     * Receives map events.
     */
    public interface a_2 {
        void onMapEvent(ai event);
    }

    private List<a_2> listeners = new ArrayList<>();
    private final Deque<List<a_2>> pushed = new ArrayDeque<>();

    /**
     * Saves the current listeners.
     */
    public synchronized void a() {
        pushed.push(new ArrayList<>(listeners));
    }

    /**
     * Removes the current listeners; true also forgets the saved ones.
     */
    public synchronized void a(boolean alsoPushed) {
        listeners.clear();
        if (alsoPushed) {
            pushed.clear();
        }
    }

    public synchronized void a(a_2 listener) {
        listeners.add(listener);
    }

    /**
     * Puts back the listeners saved last; nothing happens when none are saved.
     */
    public synchronized void b() {
        if (!pushed.isEmpty()) {
            listeners = pushed.pop();
        }
    }

    /**
     * Hands the event to each current listener. A listener may change the listeners meanwhile;
     * the event still goes to the ones there when it was sent.
     */
    void dispatch(ai event) {
        List<a_2> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (a_2 listener : current) {
            listener.onMapEvent(event);
        }
    }
}
