package unnamed;

// Device conditions a background job can wait for before it runs.
public enum JobConstraint {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal values.
     */
    NETWORK_UNMETERED,   // only when the network isn't metered
    DEVICE_IDLE,         // only when the device is idle
    DEVICE_CHARGING        // only while the device is charging
}
