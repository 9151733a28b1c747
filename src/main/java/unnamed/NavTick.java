/*
 * Mutable holder with public fields only; it has no methods or logic.
 */
package unnamed;

public final class NavTick {
  public double minimum;
  public double maximum;
  public int count;
  public String label;
  public double average;
  public String unit;
  public boolean enabled;
  public boolean visible;
  public boolean inverted;
}
