// Stand-in for the host map application's video manager (atak.core.ud): the video connections
// the host's player offers.
package atak.core;

import com.galdetix.android.video.b_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered video connections.
 */
public class ud {

    private static ud instance;

    private final List<b_2> connections = new ArrayList<>();

    /**
     * The host's video manager.
     */
    public static synchronized ud a() {
        if (instance == null) {
            instance = new ud();
        }
        return instance;
    }

    /**
     * Registers a connection.
     */
    public synchronized void a(b_2 connection) {
        connections.add(connection);
    }

    /**
     * Removes a connection.
     */
    public synchronized void b(b_2 connection) {
        connections.remove(connection);
    }

    /**
     * The registered connections (a copy, so a caller may remove while going through it).
     */
    public synchronized List<b_2> c() {
        return new ArrayList<>(connections);
    }
}
