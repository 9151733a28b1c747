package unnamed;

public final class Segment {
       public final DynoRun segment;
       public final int index;
       public final long timestamp;
        /**
         * The fields swap names: parameter segment goes to index and tl goes to segment.
         */
        public Segment( DynoRun tl, int segment, long timestamp)
    {
        this.index = segment;
        this.segment = tl;
        this.timestamp = timestamp;
    }
}
