/*
 * A Runnable that holds the arguments for one capture save. When run, it passes them to
 * CaptureRecorder.computeAndWrite on whatever thread executes it. Any throwable from the save is
 * logged under "CAP" and swallowed, so a failed save never reaches the executing thread.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

// Hands a recorded capture to the recorder for saving; failures are only logged.
public final class CaptureSaveTask implements Runnable {
    public final CaptureRecorder owner;
    /**
     * The list is kept by reference, so changes made to it before run() executes are seen by the
     * save.
     */
    public final ArrayList captures;
    public final double timeMillis;
    public final File file;
    public final double[] values;
    public final String name;
    public final String folder;

    public CaptureSaveTask(CaptureRecorder recorder, ArrayList arrayList, double d, File file2, double[] dArr, String str, String str2) {
        owner = recorder;
        captures = arrayList;
        timeMillis = d;
        file = file2;
        values = dArr;
        name = str;
        folder = str2;
    }

    @Override
    public final void run() {
        CaptureRecorder captureRecorder = owner;
        ArrayList arrayList = captures;
        double d = timeMillis;
        File file = this.file;
        double[] dArr = values;
        String str = name;
        String str2 = folder;
        try {
            captureRecorder.computeAndWrite(arrayList, d, file, dArr, str, str2);
        } catch (Throwable ignored) {
            Utils.logWithError("capture save failed: ", "CAP", ignored);
        }
    }
}
