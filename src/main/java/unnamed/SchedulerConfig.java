/*
 * Computes a retry delay per Priority key from a clock and a map of ConfigValue settings. The
 * delay grows roughly by powers of three and is clamped between a time-derived minimum and the
 * configured maximum.
 */
package unnamed;

import java.util.HashMap;

/**
 * Clock plus per-key delay settings used to compute back-off delays.
 */
public final class SchedulerConfig {
  public final MultiTask clock;
  public final HashMap<Priority, ConfigValue> values;

  public SchedulerConfig(MultiTask clock, HashMap<Priority, ConfigValue> values) {
    this.clock = clock;
    this.values = values;
  }

  /**
   * A key missing from values gives a null config and a NullPointerException. Example with delta
   * 1000: count 1 makes the log of zero negative infinity, so the coefficient is 1 and the delay
   * is 1000; count 3 gives log(10000)/log(2000), about 1.21, so about 1000*9*1.21 = 10906 before
   * clamping.
   */
  public long nextDelay(Priority key, long firstCallNanos, int invocationCount) {
    long now = clock.now();
    long firstCall = firstCallNanos - now;
    ConfigValue config = values.get(key);
    long initialDelay =
        config.delta > 1 ? config.delta : 2;
    double logCoefficient = Math.max(
        1.0, Math.log(10000) / Math.log(initialDelay * (invocationCount - 1)));
    long exponentialDelay =
        (long) (config.delta * Math.pow(3.0, invocationCount - 1) * logCoefficient);
    // Never wait less than until the given time, never more than the configured maximum.
    return Math.min(Math.max(exponentialDelay, firstCall), config.maxAllowedDelay);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof SchedulerConfig) {
      SchedulerConfig that = (SchedulerConfig) o;
      return this.clock.equals(that.clock)
          && this.values.equals(that.values);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Mixes both fields with the multiplier 1000003, so configs that equals treats as equal, by
    // clock and values, hash alike.
    h *= 1000003;
    h ^= clock.hashCode();
    h *= 1000003;
    h ^= values.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "SchedulerConfig{"
        + "clock=" + clock + ", "
        + "values=" + values
        + "}";
  }
}
