package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * A tune file in the sync item list. Kind 0 is staged as read (up to 4 MiB);
 * any other kind is read up to 8 MiB and staged only when its content passes
 * {@link FileImporter#isMsqXml(byte[])}.
 */
public final class TunedFileSource extends ExportTarget {

    public final TuneEntry source;
    /** Selects the item type and how the file is staged. */
    public final int kind;

    public TunedFileSource(String path, TuneEntry source, int kind) {
        super(kind == 1 ? "" : "tune", path);
        this.source = source;
        this.kind = kind;
    }

    @Override
    public final String getLabel(Context context) {
        switch (this.kind) {
            case 0:
                try { return SyncUtil.sha256Stream(FileImporter.openTuneStream(context, this.source)); } catch (IOException e) { throw DatabaseMapper.<RuntimeException>sneakyThrow(e); }
            default:
                try { return SyncUtil.sha256Stream(FileImporter.openTuneStream(context, this.source)); } catch (IOException e) { throw DatabaseMapper.<RuntimeException>sneakyThrow(e); }
        }
    }

    @Override
    public final File prepareFile(Context context, File manifestDir) throws IOException {
        switch (this.kind) {
            case 0: {
                byte[] bytes = SyncUtil.readAllLimited(FileImporter.openTuneStream(context, this.source), 4194304L);
                SyncUtil.writeBytesMkdirs(manifestDir, bytes);
                return manifestDir;
            }
            default: {
                byte[] bytes = SyncUtil.readAllLimited(FileImporter.openTuneStream(context, this.source), 8388608L);
                if (!FileImporter.isMsqXml(bytes)) {
                    return null;
                }
                SyncUtil.writeBytesMkdirs(manifestDir, bytes);
                return manifestDir;
            }
        }
    }
}
