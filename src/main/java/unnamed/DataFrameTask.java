package unnamed;

/**
 * Hands one data frame that the HUD receiver took from the head unit to its listener on the main
 * thread: the raw frame, its state flag, the speed, the mode flag and the four values after it.
 */
public final class DataFrameTask implements Runnable {
    public final TelemetryListener target;
    public final byte[] data;
    public final boolean valid;
    public final double speed;
    public final boolean flag;
    public final double second;
    public final double third;
    public final double fourth;
    public final double fifth;

    public DataFrameTask(TelemetryListener target, byte[] data, boolean valid, double speed, boolean flag,
                         double second, double third, double fourth, double fifth) {
        this.target = target;
        this.data = data;
        this.valid = valid;
        this.speed = speed;
        this.flag = flag;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        target.onSample(data, valid, speed, flag, second, third, fourth, fifth);
    }
}
