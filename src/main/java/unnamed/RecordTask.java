package unnamed;

/** Adds one segment to the recorder while it is active and the ECU is connected. */
public final class RecordTask implements Runnable {
    public final DynoRecorder target;
    public final DynoRun source;
    public final int index;
    public final long timestamp;

    public RecordTask(DynoRecorder target, DynoRun source, int index, long timestamp) {
        this.target = target;
        this.source = source;
        this.index = index;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        DynoRecorder recorder = target;
        if (recorder.isActive() && EcuConnection.isConnected()) {
            recorder.pending.add(new Segment(source, index, timestamp));
        }
    }
}
