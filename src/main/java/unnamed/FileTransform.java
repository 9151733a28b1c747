package unnamed;

import java.io.File;
import java.io.IOException;

// One step that maps a file to another file
public interface FileTransform {

    /**
     * Returns the output file. Failures surface as IOException.
     */
    File transform(File input) throws IOException;
}
