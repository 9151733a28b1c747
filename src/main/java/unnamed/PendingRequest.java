package unnamed;

/**
 * The request ViewState2 keeps to be run when its owner is next recreated. Nothing in the app asks
 * for one yet, so it carries no members; ViewState2.pendingRequest stays null.
 */
public final class PendingRequest {
}
