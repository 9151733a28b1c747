/*
 * Three plain values, BEFORE, AFTER and MIXED, with no fields or behaviour.
 */
package unnamed;

public enum PatchState {
    BEFORE,
    AFTER,
    MIXED
}
