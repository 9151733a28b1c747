/*
 * Handles a file picked on the tune library screen in one of two ways, chosen by mode. Mode 0
 * reads the bytes and imports them as a tune if the import feature is unlocked. Any other mode
 * parses the file path into a SettingsProfile and passes it to LapStorage.startTuneImport, with a
 * callback that wraps this object.
 */
package unnamed;

import android.widget.Toast;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.TuneLibraryActivity;

import java.io.File;

public final class FileImportCallback implements FileCallback {
    public final int mode;
    public final TuneLibraryActivity activity;

    public FileImportCallback(TuneLibraryActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(File file) {
        int mode = this.mode;
        TuneLibraryActivity activity = this.activity;
        switch (mode) {
            case 0: {
                try {
                    // The file is read before the unlock check, so a failed read shows the error
                    // toast even when the feature is locked.
                    byte[] bytes = FileUtil2.readFileBytes(file);
                    String name = file.getName();
                    int k = TuneLibraryActivity.DEFAULT_MODE;
                    DashFeature feature = DashFeature.TUNE_IMPORT;
                    if (!InstallIds.isUnlocked(activity, feature)) {
                        InstallIds.showUnlockPrompt(activity, feature, null);
                    } else {
                        // The toast shows the message importTune returns, and the list is
                        // refreshed only after that call returns.
                        Toast.makeText(activity, TuneStore.importTune(activity, name, bytes), Toast.LENGTH_LONG).show();
                        activity.refreshTuneList();
                    }
                } catch (Throwable e) {
                    // Catches Throwable, so a failure in either the read or the import ends here
                    // with a fallback message.
                    Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 3398), Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                LapStorage.startTuneImport(activity, SettingsProfile.fromFile(file.getAbsolutePath()), file.getName(), new TaskRunner2(27, this));
                return;
            }
        }
    }
}
