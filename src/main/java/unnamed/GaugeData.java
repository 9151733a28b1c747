package unnamed;

import java.util.ArrayList;

/**
 * Plain mutable holder with public fields and no checks; points is a raw ArrayList, so readers
 * must cast its elements.
 */
public final class GaugeData {
    public double minX;
    public double maxX;
    public double minY;
    public double maxY;
    public int count;
    public ArrayList points;
    public long timestamp;
    public double value1;
    public double value2;
    public double value3;
    public double value4;
    public double value5;
    public double value6;
    public double value7;
    public boolean flagA;
    public boolean flagB;
    public int intA;
    public double value8;
    public double value9;
    public double value10;
    public double value11;
    public double value12;
    public String labelA;
    public String labelB;
    public double value13;
    public double value14;
    public double value15;
    public int intB;
    public double value16;
    public double value17;
    public double value18;
    public double value19;
}
