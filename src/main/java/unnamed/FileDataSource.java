/*
 * Wraps one File behind three interfaces: it opens the file as a new stream, ignores the transform
 * argument and returns the same file, and reads the file into a one-element list.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileDataSource implements StreamSource, ListReader, FileTransform {
    public final File file;

    public FileDataSource(File file) {
        this.file = file;
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public File transform(File path) {
        return file;
    }

    @Override
    public List read() throws IOException {
        ArrayList<Object[]> result = new ArrayList<>();
        // The single row holds the file name followed by its bytes.
        result.add(new Object[]{file.getName(), FileUtil2.readFileBytes(file)});
        return result;
    }
}
