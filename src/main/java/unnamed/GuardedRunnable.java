/*
 * Runs a wrapped task under one of three error policies, chosen by mode.
 */
package unnamed;

import android.os.Process;

public final class GuardedRunnable implements Runnable {
    public final int mode;
    public final Runnable task;

    public GuardedRunnable(int mode, Runnable task) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Mode 0 logs any Throwable, Errors included, and swallows it.
                try {
                    task.run();
                } catch (Throwable error) {
                    Utils.logWithError("a deferred read: ", "PAGE", error);
                }
                return;
            }
            case 1: {
                // Mode 1 catches only Exception, so Errors still propagate to the caller.
                try {
                    task.run();
                } catch (Exception error) {
                    FileScanHelper.logError("Executor", "Background execution failure.", error);
                }
                return;
            }
            default: {
                try {
                    // Other modes lower the thread to priority 10, Android's background level. A
                    // failure to set it is ignored, and the task then runs unguarded, so its
                    // exceptions propagate.
                    Process.setThreadPriority(10);
                } catch (Throwable ignored) {
                }
                task.run();
                return;
            }
        }
    }
}
