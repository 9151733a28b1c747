package unnamed;

/**
 * Holds settings values. Most doubles start as NaN, which compares false with everything, so
 * Double.isNaN must test them; maxValue starts at 100.
 */
public final class UpdateSettings {
    public boolean flagA;
    public double valueA;
    public double valueB = Double.NaN;
    public double valueC = Double.NaN;
    public double valueD = Double.NaN;
    public double valueE = Double.NaN;
    public double valueF = Double.NaN;
    public double valueG = Double.NaN;
    public double valueH = Double.NaN;
    public double valueI = Double.NaN;
    public double valueJ = Double.NaN;
    public double maxValue = 100.0;
    public double valueL = Double.NaN;
    public double valueM = Double.NaN;
    public double valueN = Double.NaN;
    public boolean valueO;
    public boolean valueP;
    public boolean valueQ;
    public boolean valueR;
    public boolean valueS;
    public boolean valueT;
    public boolean valueU;
    public boolean valueV;
    public double valueW = Double.NaN;
    public double valueX = Double.NaN;
    public boolean valueY;
    public boolean valueZ;
}
