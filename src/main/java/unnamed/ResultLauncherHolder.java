/*
 * A subclass of androidx.activity.result.a that keeps the single callback passed to its
 * constructor.
 */
package unnamed;

public final class ResultLauncherHolder extends androidx.activity.result.a {
    public final androidx.activity.a callback;

    public ResultLauncherHolder(androidx.activity.a callback) {
        this.callback = callback;
    }
}
