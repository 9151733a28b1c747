/*
 * Plain holder with public mutable fields and no methods. Numbers start at 0, flags at false, and
 * points, signature and family at null until a caller assigns them.
 */
package unnamed;

import java.util.ArrayList;

public final class GaugeData {
    public double binTemp;
    public double crankVal;
    public double aseVal;
    public double primeVal;
    public int compEvents;
    public ArrayList<float[]> points;
    public long epoch;
    public double aseBin;
    public double crank;
    public double afrMin;
    public double afrMax;
    public double flare;
    public double tLightoff;
    public double crankRpm;
    public boolean caught;
    public boolean died;
    public int syncDrops;
    public double crankRpmPeak;
    public double crankRevs;
    public double crankPw;
    public double crankAdv;
    public double mapCrank;
    public String signature;
    public String family;
    public double coolant;
    public double iat;
    public double vMin;
    public int stumbles;
    public double sag;
    public double tSync;
    public double tFuel;
    public double afrValid;
}
