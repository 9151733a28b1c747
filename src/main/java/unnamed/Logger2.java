/*
 * Three one-line text sinks: debug output, errors and a result line.
 */
package unnamed;

public interface Logger2 {

    void debug(String line);

    void error(String line);

    void onResult(String line);

}
