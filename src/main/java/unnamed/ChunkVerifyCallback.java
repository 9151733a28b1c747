package unnamed;

import android.content.Context;

import java.util.List;

/**
 * The write of one segment of a re-space check (TornRespace.verifyChunksFrom): once it is written
 * and read back, the next segment follows; a failed write stops the run through the tracker,
 * which reads the RAM back to tell where it stopped.
 */
public final class ChunkVerifyCallback implements ReadCallback3 {
    public final ThresholdTracker tracker;
    public final SegmentState segment;
    public final boolean isVerify;
    public final int index;
    public final Context context;
    public final EcuConfig ecuDef;
    public final TuneMode options;
    public final TuneStatusPanel record;
    public final List preData;

    public ChunkVerifyCallback(ThresholdTracker tracker, SegmentState segment, boolean isVerify, int index, Context context,
                               EcuConfig ecuDef, TuneMode options, TuneStatusPanel record, List preData) {
        this.tracker = tracker;
        this.segment = segment;
        this.isVerify = isVerify;
        this.index = index;
        this.context = context;
        this.ecuDef = ecuDef;
        this.options = options;
        this.record = record;
        this.preData = preData;
    }

    @Override
    public void onResult(ChunkedMessage result) {
        if (!result.compressed) {
            DiagnosticLog.log("RESPACE", "segment " + index + " (page " + segment.offset + ") not written: " + result.name);
            // Something is written once an earlier segment or a block of this one went out.
            tracker.reportState(result.name, index > 0 || result.trailerIndex > 0);
            return;
        }
        TornRespace.verifyChunksFrom(context, ecuDef, options, record, preData, isVerify, index + 1, tracker);
    }
}
