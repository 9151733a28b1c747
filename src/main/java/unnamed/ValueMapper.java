package unnamed;

/** Maps one value to another. */
public interface ValueMapper
{
    /**
     * Input and result are untyped, so implementations cast as needed.
     */
    Object apply(Object rawValue);
}
