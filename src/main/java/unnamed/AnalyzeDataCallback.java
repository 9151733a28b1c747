/*
 * Takes a raw table read and turns it into a 16 by 16 grid of floats on the analyze screen, then
 * starts the analysis on a new background thread.
 */
package unnamed;

import cc.mibevo.dashforge.VeAnalyzeActivity;

public final class AnalyzeDataCallback implements ByteConsumer {
    public final VeAnalyzeActivity activity;

    public AnalyzeDataCallback(VeAnalyzeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(byte[] bytes) {
        VeAnalyzeActivity activity = this.activity;
        // A null read is reported through showError and leaves the previous grid untouched.
        if (bytes == null) {
            VeAnalyzeActivity.showError(activity, 3133);
            return;
        }
        activity.tableValues = new float[16][16];
        for (int row = 0; row < 16; row++) {
            for (int column = 0; column < 16; column++) {
                // Cells are read row-major: row 2, column 3 reads item 2*16+3 = 35 from the bytes.
                activity.tableValues[row][column] =
                        (float) activity.primaryTable.readNumber(row * 16 + column, bytes);
            }
        }
        new Thread(new AnalyzeTask(activity, 0)).start();
    }
}
