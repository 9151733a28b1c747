/*
 * Four constants whose ordinals run from 0 for OK to 3 for INVALID_PAYLOAD.
 */
package unnamed;

public enum InstallStatus {
    OK,
    TRANSIENT_ERROR,
    FATAL_ERROR,
    INVALID_PAYLOAD
}
