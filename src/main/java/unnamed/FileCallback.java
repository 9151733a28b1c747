/*
 * Single-method callback that hands a File to its receiver.
 */
package unnamed;

import java.io.File;

public interface FileCallback {
   void accept(File file);
}
