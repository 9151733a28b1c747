/*
 * Callback receiving a status text together with a connected flag.
 */
package unnamed;

public interface StatusCallback {
    void onStatus(String status, boolean connected);
}
