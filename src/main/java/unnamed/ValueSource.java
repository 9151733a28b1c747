/*
 * Read-only lookup of doubles, double arrays and string arrays by key or path.
 */
package unnamed;

public interface ValueSource {
    double getDouble(String key);

    double[] getDoubles(String key);

    String[] getStrings(String path);
}
