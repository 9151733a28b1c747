/*
 * Runs a background thread that drains a bounded queue of CurveFit records and writes each as one
 * line to two logs: tab-separated to the data log and a comma-separated copy to the CSV. Records
 * are formatted with fixed decimals, and NaN values become empty fields. Writes are flushed at
 * most every 500 ms, or as soon as the queue goes idle. A flush is followed by an fsync only when
 * ten seconds have passed since the last one. Taking LogWriter.stopSentinel from the queue, or any
 * error, ends the loop; the thread then flushes, syncs and closes both writers and clears the
 * pending flag on both Uris.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class DatalogWriter extends Thread {

    // Context and Uris handed to LogWriter.clearPendingFlag when the writer finishes
    public final Context context;

    public final BufferedWriter dataWriter;
    public final BufferedWriter csvWriter;
    public final OutputStream dataStream;
    public final OutputStream csvStream;

    public final Uri dataUri;
    public final Uri csvUri;

    /**
     * Only the writer thread increments this; volatile lets other threads read the latest count.
     */
    public volatile long recordCount;
    // bytes of rows written to the data log
    public volatile long byteCount;

    // Set when writing fails
    public volatile boolean failed;
    /**
     * Capacity 256. It holds CurveFit rows plus LogWriter.stopSentinel, and because the queue is
     * raw, run() casts every item it polls.
     */
    public final ArrayBlockingQueue queue = new ArrayBlockingQueue(256);

    public DatalogWriter(
            Context context,
            BufferedWriter dataWriter, BufferedWriter csvWriter, OutputStream dataStream, OutputStream csvStream, Uri dataUri, Uri csvUri) {
        super("datalog-writer");
        this.context = context;
        this.dataWriter = dataWriter;
        this.csvWriter = csvWriter;
        this.dataStream = dataStream;
        this.csvStream = csvStream;
        this.dataUri = dataUri;
        this.csvUri = csvUri;
        // Daemon status must be set before start(), so it is set here; the thread then does not
        // keep the process alive on its own.
        setDaemon(true);
    }

    public static void syncStream(OutputStream stream) {
        // Call explicit sync on the underlying stream to really write to disk
        try {
            // Streams that are not FileOutputStream are skipped, and every error is swallowed so a
            // failed sync cannot interrupt shutdown.
            if (stream instanceof FileOutputStream) {
                ((FileOutputStream) stream).getFD().sync();
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public final void run() {
        StringBuilder sb = new StringBuilder(1024);
        long lastFlush = SystemClock.elapsedRealtime();
        long lastSync = lastFlush;
        boolean dirty = false;
        try {
            while (true) {
                // The 500 ms timeout lets the loop wake without data; a null result then triggers
                // the idle flush below.
                CurveFit layout = (CurveFit) queue.poll(500L, TimeUnit.MILLISECONDS);

                // The stop sentinel ends the loop
                if (layout == LogWriter.stopSentinel) {
                    break;
                }

                if (layout != null) {
                    sb.setLength(0);
                    // Locale.US keeps '.' as the decimal point with no grouping, so the comma copy
                    // gets no extra columns. A NaN value leaves an empty field, so a NaN lowBound
                    // produces two adjacent tabs.
                    sb.append(String.format(Locale.US, "%.3f", layout.origin));
                    for (double v : layout.samples) {
                        sb.append('\t').append(Double.isNaN(v) ? "" : String.format(Locale.US, "%.2f", v));
                    }

                    sb.append('\t').append(Double.isNaN(layout.lowBound) ? "" : String.format(Locale.US, "%.2f", layout.lowBound));
                    sb.append('\t').append(Double.isNaN(layout.highBound) ? "" : String.format(Locale.US, "%.0f", layout.highBound));
                    sb.append('\t').append(Double.isNaN(layout.yMin) ? "" : String.format(Locale.US, "%.6f", layout.yMin));
                    sb.append('\t').append(Double.isNaN(layout.yMax) ? "" : String.format(Locale.US, "%.6f", layout.yMax));
                    sb.append('\t').append(Double.isNaN(layout.xMin) ? "" : String.format(Locale.US, "%.2f", layout.xMin));
                    sb.append('\t').append(Double.isNaN(layout.xMax) ? "" : String.format(Locale.US, "%.2f", layout.xMax));
                    sb.append('\t').append(layout.bestIndex >= 0 ? String.valueOf(layout.bestIndex) : "");
                    sb.append('\n');

                    // Tab-separated line to the data log, comma-separated copy to the csv
                    String s = sb.toString();
                    dataWriter.write(s);
                    csvWriter.write(s.replace('\t', ','));

                    recordCount++;
                    byteCount += s.length();
                    dirty = true;
                }

                long now = SystemClock.elapsedRealtime();
                // Periodically flush and sync the writes to disk
                if (dirty && (layout == null || now - lastFlush >= 500L)) {
                    dataWriter.flush();
                    csvWriter.flush();
                    if (now - lastSync >= 10000L) {
                        syncStream(dataStream);
                        syncStream(csvStream);
                        lastSync = now;
                    }
                    lastFlush = now;
                    dirty = false;
                }
            }
        } catch (Throwable t) {
            failed = true;
            DiagnosticLog.log("LOG", "writer: " + t);
        } finally {
            // Close and flush streams
            try {
                dataWriter.flush();
                csvWriter.flush();
            } catch (Throwable ignore) {
            }
            syncStream(dataStream);
            syncStream(csvStream);
            try {
                // Each close has its own try, so a failure closing one writer does not skip the
                // other or the clearPendingFlag calls.
                dataWriter.close();
            } catch (Throwable ignore) {
            }
            try {
                csvWriter.close();
            } catch (Throwable ignore) {
            }
            LogWriter.clearPendingFlag(context, dataUri);
            LogWriter.clearPendingFlag(context, csvUri);
        }
    }

}
