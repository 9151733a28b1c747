/*
 * Reports the error "not connected" to the given BaseListener2; every kind does the same.
 */
package unnamed;

public final class NotConnectedTask implements Runnable {

    public final BaseListener2 link;

    public final int kind;

    public NotConnectedTask(final BaseListener2 link, final int kind) {
        this.kind = kind;
        this.link = link;
    }


    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                this.link.onError("not connected");
                break;
            default:
                this.link.onError("not connected");
        }
    }
}
