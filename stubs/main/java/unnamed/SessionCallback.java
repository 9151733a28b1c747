/*
 * Stand-in for the Binder callback that Google Play's billing service answers a request through
 * (the Play Billing library is not on Maven Central). No billing service runs here to call it.
 */
package unnamed;

public abstract class SessionCallback extends RemoteStub {
}
