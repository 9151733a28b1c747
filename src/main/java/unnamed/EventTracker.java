/*
 * Watches named data channels for transitions into and out of a positive value and logs each
 * transition as an event line. Each line carries a snapshot of RPM, MAP, coolant, TPS and AFR.
 * checkEvent evaluates a channel and feeds the result to a SignalLatch. It reads the latch's
 * stored snapshot before updating it, so an "ended" line reuses the flags and time captured before
 * the update. logEvent formats the line and appends it to LapStorage.eventLogSpec and
 * DiagnosticLog.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EventTracker {

    public double value;

    // Unit flag passed to UnitConverter for the coolant reading in event lines.
    public boolean imperial;

    /**
     * Starts empty, so every checkEvent lookup finds no channel and returns until the map is
     * replaced.
     */
    public Map channels = Collections.EMPTY_MAP;

    public String tag = null;

    public long lastTime = -1L;

    public final SignalLatch[] gauges = new SignalLatch[FaultCodes.FAULT_COUNT];

    public final SignalLatch rpmGauge = new SignalLatch(1);
    public final SignalLatch mapGauge = new SignalLatch(2);
    public final SignalLatch tpsGauge = new SignalLatch(2);
    public final SignalLatch afrGauge = new SignalLatch(2);

    public List eventList;

    public SignalLatch[] extraGauges;

    public String revLimitName;
    public int rowCount;

    public EventTracker() {
        for (int i = 0; i < gauges.length; i++) {
            gauges[i] = new SignalLatch(2);
        }
        eventList = Collections.EMPTY_LIST;
        extraGauges = new SignalLatch[0];
        revLimitName = "revlim_retard";
        rowCount = -1;
    }

    // Logs an "active" / "ended" line when the channel's value starts or stops being positive.
    public final void checkEvent(
            SignalLatch latch,
            String title,
            String channelName,
            long timestamp,
            byte[] flags,
            boolean reset
    ) {
        DataChannel channel = (DataChannel) channels.get(channelName);
        double value = channel == null ? Double.NaN : ChannelRegistry.evaluateChannel(channel, flags, reset);
        // A missing channel or a NaN reading returns before update(), leaving the latch state
        // untouched.
        if (Double.isNaN(value)) {
            return;
        }
        boolean active = value > 0.0;
        String startLabel = title.concat(" active");
        String endLabel = title.concat(" ended");
        // These are read before update() because update may replace them. The ended line then uses
        // the earlier flags, falling back to the current ones, and the earlier time.
        byte[] startFlagSnapshot = latch.snapshot;
        String startSnapshotTime = latch.snapshotTime;
        int edge = latch.update(active, timestamp, flags);
        if (edge > 0) {
            logEvent(flags, reset, startLabel, null);
        } else if (edge < 0) {
            logEvent(startFlagSnapshot != null ? startFlagSnapshot : flags, reset, endLabel, startSnapshotTime);
        }
    }

    public final void logEvent(byte[] flags, boolean reset, String title, String timestamp) {
        // A null timestamp means the current wall-clock time, formatted month-day and time in the
        // US locale.
        String when = timestamp != null ? timestamp : new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        String line = when + "  " + title + "   [" + String.format(Locale.US,
                "RPM %.0f, MAP %.0f, CLT %.0f%s, TPS %.0f%%, AFR %.1f",
                ChannelRegistry2.getValue("rpm", flags, reset),
                ChannelRegistry2.getValue("map", flags, reset),
                UnitConverter.convertUnit(1, imperial, UnitConverter.fahrenheitToCelsius(ChannelRegistry2.getValue("coolant", flags, reset), reset)),
                UnitConverter.unitLabel(1, imperial),
                ChannelRegistry2.getValue("tps", flags, reset),
                ChannelRegistry2.getValue("afr1", flags, reset)) + "]";
        // The full line goes to the event log; the diagnostic log receives only the title.
        LapStorage.eventLogSpec.append(line);
        DiagnosticLog.log("EVENT", title);
    }

}
