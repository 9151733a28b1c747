/*
 * Measures elapsed time from a ticker in nanoseconds and formats it in the largest whole unit.
 * start records the ticker reading; while running, toString adds the time since that reading to
 * elapsedNanos, otherwise it reports elapsedNanos alone.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MICROSECONDS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Stopwatch that measures elapsed nanoseconds from a ticker.
 */
public final class Stopwatch {
  /**
   * Creates (but does not start) a new stopwatch, using the specified time source.
   *
   */
  public Stopwatch(PlusUpgrade ticker) {
    if (ticker == null) {
DatabaseMapper.throwNullPointer("ticker");
      // throw null still raises a NullPointerException if the helper call returns normally.
      throw null;
    }
    this.ticker = ticker;
  }

  public final PlusUpgrade ticker;

  public boolean running;
  public long elapsedNanos;
  public long startTime;

  /**
   * Starts the stopwatch.
   *
   * @throws IllegalStateException if the stopwatch is already running.
   */
  public void start() {
    // A second start leaves startTime unchanged, so the interval keeps counting from the first
    // start.
    if (running) {
DatabaseMapper.throwIllegalState("This stopwatch is already running.");
      return;
    }
    running = true;
    startTime = ticker.elapsedNanos();
  }

  /**
   * Returns a string representation of the current elapsed time.
   */
  @Override public String toString() {
    long nanos = running ? ticker.elapsedNanos() - startTime + elapsedNanos : elapsedNanos;

    TimeUnit unit = chooseUnit(nanos);
    // Example: 1,500,000 ns picks MILLISECONDS, divides by 1,000,000 to get 1.5, and %.4g prints
    // 1.500 ms.
    double value = (double) nanos / NANOSECONDS.convert(1, unit);

    return String.format(Locale.ROOT, "%.4g", value) + " " + abbreviate(unit);

  }

  /**
   * Tries units from DAYS downward and returns the first in which nanos is at least one whole
   * unit; below one microsecond, including zero or negative values, NANOSECONDS is used.
   */
  private static TimeUnit chooseUnit(long nanos) {
    if (DAYS.convert(nanos, NANOSECONDS) > 0) {
      return DAYS;
    }
    if (HOURS.convert(nanos, NANOSECONDS) > 0) {
      return HOURS;
    }
    if (MINUTES.convert(nanos, NANOSECONDS) > 0) {
      return MINUTES;
    }
    if (SECONDS.convert(nanos, NANOSECONDS) > 0) {
      return SECONDS;
    }
    if (MILLISECONDS.convert(nanos, NANOSECONDS) > 0) {
      return MILLISECONDS;
    }
    if (MICROSECONDS.convert(nanos, NANOSECONDS) > 0) {
      return MICROSECONDS;
    }
    return NANOSECONDS;
  }

  private static String abbreviate(TimeUnit unit) {
    // Covers every TimeUnit constant, so the AssertionError branch is not reached for the standard
    // enum.
    switch (unit) {
      case NANOSECONDS:
        return "ns";
      case MICROSECONDS:
        return "\u03bcs";
      case MILLISECONDS:
        return "ms";
      case SECONDS:
        return "s";
      case MINUTES:
        return "min";
      case HOURS:
        return "h";
      case DAYS:
        return "d";
      default:
        throw new AssertionError();
    }
  }
}
