package unnamed;

/**
 * The enum verifiers that message layouts list beside their enum fields. The layouts here name
 * no fields, so nothing consults them beyond the layout's object list.
 */
public final class EnumVerifiers {
    public static final EnumVerifiers UNIT = new EnumVerifiers();
    public static final EnumVerifiers defaultVerifier = new EnumVerifiers();
}
