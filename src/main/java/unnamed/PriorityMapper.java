package unnamed;

/**
 * The number that stands for each upload priority in the event store and in scheduled jobs:
 * DEFAULT 0, VERY_LOW 1, HIGHEST 2.
 */
public abstract class PriorityMapper {

    public static int toInt(Priority priority) {
        return priority.ordinal();
    }

    /** An unknown number is refused, so a stored priority never silently changes. */
    public static Priority fromValue(int value) {
        Priority[] all = Priority.values();
        if (value < 0 || value >= all.length) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return all[value];
    }
}
