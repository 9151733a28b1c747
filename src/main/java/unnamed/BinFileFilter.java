/*
 * Accepts only files whose name ends in ".bin". The match is case-sensitive, so ".BIN" is
 * rejected.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

public final class BinFileFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        return file.getName().endsWith(".bin");
    }
}
