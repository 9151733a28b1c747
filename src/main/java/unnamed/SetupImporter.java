/*
 * Adapts a SetupActivity to two callbacks: read returns ByteText.drainUnassigned for it, and
 * accept wraps each file in a FileDataSource and passes it to loadTuneFiles.
 */
package unnamed;

import cc.mibevo.dashforge.SetupActivity;

import java.io.File;
import java.util.List;

public final class SetupImporter implements FileCallback,
        ListReader {

    public final SetupActivity setupActivity;

    public SetupImporter(SetupActivity setupActivity) {
        this.setupActivity = setupActivity;
    }

    @Override
    public List read() {
        return ByteText.drainUnassigned(setupActivity);
    }

    @Override
    public void accept(File file) {
        FileDataSource source = new FileDataSource(file);
        setupActivity.loadTuneFiles(source);
    }
}
