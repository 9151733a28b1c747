/*
 * Mutable record of float, count and distance readings, plus a valid flag and a text label.
 */
package unnamed;

public final class SensorSnapshot {
	public boolean valid;
	public float throttle;
	public float speedMin;
	public float speedMax;
	public float boostMin;
	public float boostMax;
	public float slip;
	public int rpmCount;
	public int lapCount;
	public double distanceTotal;
	public double distanceTrip;
	public String label;
}
