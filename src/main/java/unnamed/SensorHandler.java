/*
 * Sensor listener shared by two screens, with mode picking the behavior. Mode 0 feeds a
 * PerfActivity's PerfTracker from gravity, linear-acceleration and raw accelerometer events. It
 * keeps the gravity vector current and drops the derived forward and lateral axes whenever gravity
 * tilts more than 3 degrees. Raw accelerometer data minus a gravity reference stands in for linear
 * acceleration until that sensor first reports. Any other mode records per-axis minimum and
 * maximum readings and the peak magnitude on a ProbeActivity.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import cc.mibevo.dashforge.PerfActivity;
import cc.mibevo.dashforge.ProbeActivity;

public final class SensorHandler implements SensorEventListener {

    public final int mode;
    public final ForgeBaseActivity target;

    public SensorHandler(ForgeBaseActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are ignored in both modes.
        int action = this.mode;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        int action = this.mode;
        ForgeBaseActivity context = this.target;
        switch (action) {
            case 0:
                // In mode 0 the target must be a PerfActivity, and otherwise a ProbeActivity; a
                // mismatch throws ClassCastException.
                PerfActivity perf = (PerfActivity) context;
                int type = event.sensor.getType();

                if (type == Sensor.TYPE_GRAVITY) {
                    PerfTracker tracker = perf.state;
                    float[] values = event.values;
                    // samples keeps the raw gravity reading, which later serves as the reference
                    // subtracted from accelerometer data. gravity holds its normalized vector.
                    tracker.samples = new float[]{values[0], values[1], values[2]};
                    tracker.gravity = PerfTracker.normalize(values);
                    // Tilt is checked only while the axes exist, auto-align is off and
                    // accelMagnitude is below 0.5. The dot product is clamped to [-1, 1] so
                    // rounding cannot make acos return NaN. A tilt over 3 degrees drops both axes
                    // and the stored gravity.
                    if (tracker.forwardAxis != null && tracker.lastGravity != null
                            && !tracker.autoAlign && tracker.accelMagnitude < 0.5d) {
                        double angle = Math.toDegrees(Math.acos(
                                Math.max(-1.0d, Math.min(1.0d, PerfTracker.dot(tracker.lastGravity, tracker.gravity)))));
                        if (angle > 3.0d) {
                            tracker.forwardAxis = null;
                            tracker.lateralAxis = null;
                            tracker.lastGravity = null;
                        }
                    }
                } else if (type == Sensor.TYPE_LINEAR_ACCELERATION) {
                    PerfTracker tracker = perf.state;
                    float[] values = event.values;
                    // Setting capturing shows that linear-acceleration events are arriving, which
                    // turns off the accelerometer fallback below. Samples are processed only once
                    // gravity is known.
                    tracker.capturing = true;
                    if (tracker.gravity != null) {
                        tracker.processSample(values);
                    }
                } else if (type == Sensor.TYPE_ACCELEROMETER) {
                    // In barometer-only mode, and only while no refresh is pending, raw readings
                    // are averaged into a gravity estimate.
                    if (perf.barometerOnly && !perf.refreshPending) {
                        PerfTracker tracker = perf.state;
                        float[] values = event.values;
                        float[] runningSum = tracker.scratch;
                        // An accelMagnitude above 1.0 discards the partial batch, so the 25-sample
                        // count starts again.
                        if (tracker.accelMagnitude > 1.0d) {
                            tracker.sampleIndex = 0;
                            tracker.speedMps = 0.0d;
                            runningSum[0] = 0.0f;
                            runningSum[1] = 0.0f;
                            runningSum[2] = 0.0f;
                        } else {
                            // Average batches of 25 samples as a gravity estimate.
                            for (int i = 0; i < 3; i++) {
                                runningSum[i] += values[i];
                            }
                            // speedMps is reused here as the running sum of squared magnitudes.
                            double sumMag = (double) values[0] * values[0] + (double) values[1] * values[1]
                                    + (double) values[2] * values[2];
                            tracker.speedMps += sumMag;
                            tracker.sampleIndex = tracker.sampleIndex + 1;
                            if (tracker.sampleIndex >= 25) {
                                float[] average = {runningSum[0] / tracker.sampleIndex,
                                                   runningSum[1] / tracker.sampleIndex,
                                                   runningSum[2] / tracker.sampleIndex};
                                double avgMag = (double) average[0] * average[0] + (double) average[1] * average[1]
                                        + (double) average[2] * average[2];
                                // The mean of the squared magnitudes minus the squared magnitude
                                // of the mean estimates the batch variance. For example, readings
                                // alternating between (0,0,9) and (0,0,10) give 90.5 - 9.5² =
                                // 0.25.
                                double varianceEstimate = (tracker.speedMps / tracker.sampleIndex) - avgMag;
                                tracker.sampleIndex = 0;
                                tracker.speedMps = 0.0d;
                                runningSum[0] = 0.0f;
                                runningSum[1] = 0.0f;
                                runningSum[2] = 0.0f;
                                // A steady batch (variance at most 0.09) is accepted at once. A
                                // noisy batch is counted instead, and the eighth noisy batch since
                                // the last accepted one is accepted anyway, so calibration cannot
                                // stall.
                                if (!(varianceEstimate > 0.09d) || ++tracker.sampleCount >= 8) {
                                    tracker.sampleCount = 0;
                                    tracker.rawSample = average;
                                    // If the gravity sensor has reported, its vector is kept;
                                    // otherwise the normalized batch average becomes gravity.
                                    // Having no previous gravity, or a change of more than 3
                                    // degrees, clears the axes.
                                    float[] calibrated = tracker.samples != null
                                            ? tracker.gravity : PerfTracker.normalize(average);
                                    if (tracker.gravity == null ||
                                        Math.toDegrees(Math.acos(
                                            Math.max(-1.0d, Math.min(1.0d, PerfTracker.dot(tracker.gravity, calibrated))))) > 3.0d) {
                                        tracker.forwardAxis = null;
                                        tracker.lateralAxis = null;
                                    }
                                    tracker.gravity = calibrated;
                                    // While refreshPending stays set, the check above skips all
                                    // further averaging.
                                    perf.refreshPending = true;
                                }
                            }
                        }
                    }
                    PerfTracker tracker = perf.state;
                    float[] values = event.values;
                    // This fallback runs for every accelerometer event, whatever the mode flags.
                    // Until a linear-acceleration event arrives, gravity is removed by subtracting
                    // the raw gravity-sensor reading, or failing that the last accepted batch
                    // average, and the result is processed as linear acceleration.
                    if (!tracker.capturing) {
                        float[] reference = tracker.samples != null ? tracker.samples : tracker.rawSample;
                        if (reference != null && tracker.gravity != null) {
                            float[] linear = {
                                values[0] - reference[0],
                                values[1] - reference[1],
                                values[2] - reference[2]
                            };
                            tracker.processSample(linear);
                        }
                    }
                }
                break;
            default:
                // A NaN lastReading marks a fresh run, and the first reading seeds all six
                // extremes so the comparisons start from real values. lastReading and peakX hold
                // the x minimum and maximum, peakY and peakZ the y ones, and minSample and
                // sampleInterval the z ones.
                ProbeActivity probe = (ProbeActivity) context;
                float[] values = event.values;
                probe.lastX = values[0];
                probe.lastY = values[1];
                probe.lastZ = values[2];
                if (Float.isNaN(probe.lastReading)) {
                    probe.peakX = probe.lastReading = probe.lastX;
                    probe.peakZ = probe.peakY = probe.lastY;
                    probe.sampleInterval = probe.minSample = probe.lastZ;
                }
                if (probe.lastX < probe.lastReading) {
                    probe.lastReading = probe.lastX;
                }
                if (probe.lastX > probe.peakX) {
                    probe.peakX = probe.lastX;
                }
                if (probe.lastY < probe.peakY) {
                    probe.peakY = probe.lastY;
                }
                if (probe.lastY > probe.peakZ) {
                    probe.peakZ = probe.lastY;
                }
                if (probe.lastZ < probe.minSample) {
                    probe.minSample = probe.lastZ;
                }
                if (probe.lastZ > probe.sampleInterval) {
                    probe.sampleInterval = probe.lastZ;
                }
                // The products are computed in double, and the largest magnitude seen is kept; for
                // example, a reading of (3,4,12) gives 13.
                double magnitude = Math.sqrt(probe.lastX * (double) probe.lastX + probe.lastY * (double) probe.lastY + probe.lastZ * (double) probe.lastZ);
                if (magnitude > probe.magnitude) {
                    probe.magnitude = magnitude;
                }
                // lastEventTime is incremented once per event, so it counts events rather than
                // storing a time.
                probe.lastEventTime++;
                break;
        }
    }

    private final void onSensorSampleA(Sensor sensor, int i) {}

    private final void onSensorSampleB(Sensor sensor, int i) {}

}
