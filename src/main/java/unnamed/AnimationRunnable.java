package unnamed;

/**
 * Runs when the crank screen's slider sweep has reached its end: the curves are then read again,
 * as the sweep's task would have done without the animation.
 */
public final class AnimationRunnable implements Runnable {
    public final CrankDelayTask task;
    public final int kind;

    public AnimationRunnable(CrankDelayTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        new CrankRunnable(task, kind).run();
    }
}
