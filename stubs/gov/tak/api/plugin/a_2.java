// Stand-in for the host map application's plug-in service controller (gov.tak.api.plugin.a_2):
// what the host hands a plug-in to reach its services.
package gov.tak.api.plugin;

/**
 * Hands out the host's services by type.
 */
public interface a_2 {

    /**
     * The service of this type, or null when the host has none.
     */
    <T> T getService(Class<T> serviceClass);
}
