/*
 * A callback that receives progress reports as three int values, the last one a batch count.
 */
package unnamed;

public interface ProgressListener {

    void report(int i, int i2, int batchCount);

}
