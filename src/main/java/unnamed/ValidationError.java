/*
 * Six constants, with no fields or methods, each naming one validation failure.
 */
package unnamed;

public enum ValidationError {
    NOT_A_NUMBER,
    BELOW_MIN,
    ABOVE_MAX,
    OUT_OF_TYPE,
    NOT_ASCENDING,
    SAME_AS_PREVIOUS;

}
