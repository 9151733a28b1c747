/*
 * Holds one shared AcknowledgeParams instance created with a fixed tag.
 */
package unnamed;

public abstract class VerificationUtils {
    public static final AcknowledgeParams tag = new AcknowledgeParams("PhoneskyVerificationUtils");
}
