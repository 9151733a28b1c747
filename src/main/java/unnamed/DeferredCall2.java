/*
 * Runnable that passes the stored double to the owner's owner object, which must be a
 * ValueCallback2, so the value can be queued now and delivered later.
 */
package unnamed;

public final class DeferredCall2 implements Runnable {
    public final NavGeoTask owner;
    public final double value;
    public DeferredCall2(NavGeoTask owner, double value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        ((ValueCallback2)owner.owner).onValue(value);
    }
}
