// Stand-in for the host map application's video connection entry
// (com.galdetix.android.video.b_2) and its protocol (b_2.a_2).
package com.galdetix.android.video;

/**
 * One video stream the host knows: where it is (protocol, address, port), its alias and UID,
 * and how the player treats it.
 */
public class b_2 {

    /**
     * The stream protocols; f is HTTP.
     */
    public enum a_2 {
        f
    }

    private String address;
    private String alias;
    private int networkTimeout;
    private boolean ignoreEmbeddedKlv;
    private int bufferTime;
    private a_2 protocol;
    private int port;
    private String uid;

    public void c(String address) {
        this.address = address;
    }

    public void a(String alias) {
        this.alias = alias;
    }

    /**
     * The network timeout in milliseconds; 0 for none.
     */
    public void d(int networkTimeout) {
        this.networkTimeout = networkTimeout;
    }

    public void a(boolean ignoreEmbeddedKlv) {
        this.ignoreEmbeddedKlv = ignoreEmbeddedKlv;
    }

    /**
     * The player's buffer in milliseconds; 0 for none.
     */
    public void c(int bufferTime) {
        this.bufferTime = bufferTime;
    }

    public void a(a_2 protocol) {
        this.protocol = protocol;
    }

    public void b(int port) {
        this.port = port;
    }

    public void b(String uid) {
        this.uid = uid;
    }

    /**
     * The UID.
     */
    public String e() {
        return uid;
    }

    @Override
    public String toString() {
        return alias + " (" + protocol + " " + address + ":" + port + ", uid " + uid + ", timeout "
                + networkTimeout + ", buffer " + bufferTime + ", ignore KLV " + ignoreEmbeddedKlv + ")";
    }
}
