package unnamed;

/**
 * Plain mutable holder: flags start false and counters at zero until set.
 */
public final class TimingState
{

    public boolean aborted;
    public boolean finished;
    public boolean paused;
    public boolean running;
   

    public long startMillis;

    
    public long endMillis;
    public long lastMillis;

    public long elapsedMillis;
   

    public long frameCount;
    public int retryCount;
}
