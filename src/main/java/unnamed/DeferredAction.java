package unnamed;

/**
 * Every kind ends up calling owner.owner.callback.onComplete().
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final TtsProgressListener owner;

    public DeferredAction(TtsProgressListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public void run() {
        switch (kind) {
            case 0: owner.owner.callback.onComplete(); break;
            default: owner.owner.callback.onComplete(); break;
        }
    }
}
