package unnamed;

/** OutsideTemperature's lock object for its fetches; it carries no state. */
public final class FetchLock {
}
