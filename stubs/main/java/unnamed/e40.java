/*
 * Stand-in for the Play Billing library's purchases query call, under the name the minified
 * library gives it (the library is not on Maven Central). With no billing service there is nothing
 * to ask: it answers with the client's unavailable result and no purchases.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class e40 implements Callable {
    private final k2 client;
    private final CallbackHub hub;

    public e40(k2 client, CallbackHub hub, String productType, boolean includeSuspended) {
        this.client = client;
        this.hub = hub;
    }

    @Override
    public Object call() {
        hub.startRun(client.k(), ImmutableList.EMPTY_LIST);
        return null;
    }
}
