/*
 * Times each Dashboard draw with System.nanoTime and stores the duration in the bench activity's
 * frameTimes array, using its startNanos field as the frame counter.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Debug;

import cc.mibevo.dashforge.RenderBenchActivity;

/** Records the draw time of each frame into the bench activity. */
public final class RenderTimingView extends Dashboard {

    public final TaskRunner2 activity;

    public RenderTimingView(TaskRunner2 activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Debug.getThreadAllocCount();
        long elapsed = System.nanoTime();
        super.onDraw(canvas);
        long elapsed0 = System.nanoTime() - elapsed;
        Debug.getThreadAllocCount();
        RenderBenchActivity bench = (RenderBenchActivity) activity.payload;
        long count = bench.startNanos;
        long capacity = bench.frameTimes.length;
        // Frames past the array end are counted but not stored: with 100 slots, the 101st frame
        // raises startNanos to 101 without writing anything.
        if (count < capacity) {
            bench.frameTimes[(int) count] = elapsed0;
        }
        bench.startNanos = count + 1;
    }
}
