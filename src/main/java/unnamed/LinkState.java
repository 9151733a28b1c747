package unnamed;

/** Link-wide switches that RamHold reads at link-up. */
public final class LinkState {
    /** Whether a held page that the ECU still reports unburned (Need Burn) is offered for burning at link-up. */
    public static volatile boolean promptEnabled = true;
}
