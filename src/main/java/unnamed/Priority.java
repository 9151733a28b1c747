package unnamed;

/**
 * How urgently an event is uploaded; each priority has its own upload schedule.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
