/*
 * Handles a dialog button for importing a file, with the behaviour chosen by the mode given at
 * construction. Mode 0 runs the tune import behind a feature check and then closes the activity.
 * Any other mode starts a normal import of just the one attached file. Both paths set the first
 * element of the flags array shared with the code that built the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.FileInActivity;
import cc.mibevo.dashforge.InstallIds;

import java.util.ArrayList;

public final class FileImportClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FileInActivity activity;
    public final boolean[] selected;
    public final FileAttachment fileEntry;

    public FileImportClickListener(FileInActivity activity, boolean[] selected, FileAttachment fileEntry, int i) {
        this.mode = i;
        this.activity = activity;
        this.selected = selected;
        this.fileEntry = fileEntry;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int currentMode = mode;
        FileInActivity fileInActivity = activity;
        boolean[] flags = selected;
        switch (currentMode) {
            case 0: {
                flags[0] = true;
                InstallIds.runWithFeature(fileInActivity, DashFeature.TUNE_IMPORT, new TaskRunnable3(22, this));
                // finish() runs as soon as the feature call returns, while the other mode leaves
                // the activity open.
                fileInActivity.finish();
                return;
            }
            default: {
                flags[0] = true;
                // The import takes a list, so the single entry is wrapped in a new one-element
                // list.
                ArrayList<FileAttachment> queued = new ArrayList<>();
                queued.add(fileEntry);
                FileInActivity.startImport(fileInActivity, queued);
            }
        }
    }
}
