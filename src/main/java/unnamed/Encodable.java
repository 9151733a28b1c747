package unnamed;

/**
 * An enum value that is written as its protocol number rather than its ordinal.
 */
public interface Encodable {
    int getNumber();
}
