package unnamed;

/**
 * Every kind ends up calling owner.owner.owner.release(): the spoken prompt is over, so the audio is given back.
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
            case 0: owner.owner.owner.release(); break;
            default: owner.owner.owner.release(); break;
        }
    }
}
