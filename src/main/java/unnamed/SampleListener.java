/*
 * Single-method callback that receives a LogEntry sample.
 */
package unnamed;

public interface SampleListener {
    void onSample(LogEntry sample);
}
