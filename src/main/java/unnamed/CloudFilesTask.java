/*
 * Runs one action on a cloud file entry for CloudFilesActivity, chosen by the operation code given
 * at construction. Codes 0 to 4 export the file, fetch it, load its versions, ask before deleting
 * and delete it; any other code opens a folder or fetches a file with the true flag. Code 3 builds
 * a new task with code 4 and hands it to the confirmation dialog, so the delete starts only after
 * the user confirms. The background steps set the activity's loading flag on the calling thread,
 * then start a named worker thread.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.CloudFilesActivity;

import java.util.regex.Pattern;

public final class CloudFilesTask implements Runnable {
    public final int operation;
    public final CloudFilesActivity activity;
    public final LogFileEntry item;

    public CloudFilesTask(CloudFilesActivity activity, LogFileEntry item, int operation) {
        this.operation = operation;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        int op = operation;
        LogFileEntry fileItem = item;
        CloudFilesActivity act = activity;

        switch (op) {
            case 0: { // files over 30 MB are refused
                int[] tabLabelIds = CloudFilesActivity.tabLabelIds;
                // 31457280 bytes is 30 × 1024 × 1024; larger files get a message instead of the
                // export dialog.
                if (fileItem.size > 31457280L) {
                    act.showMessage(TuneUtil.getStringOrFallback(act, 2395));
                } else {
                    Context appCtx = act.getApplicationContext();
                    String name = fileItem.name;
                    String type = fileItem.kind;
                    FileUtil2.showExportDialog(act, type, name, new TaggedCallback(4, appCtx, fileItem));
                }
                break;
            }
            case 1: {
                CloudFilesActivity.fetchFile(act, fileItem, false);
                break;
            }
            case 2: { // load versions in the background
                act.loading = true;
                Context appCtx = act.getApplicationContext();
                // loading is set on this thread before the worker starts; this class never clears
                // it.
                Thread t2 = new Thread(new TaskRunnable(2, act, appCtx, fileItem, false), "cloud-versions");
                t2.start();
                break;
            }
            case 3: { // ask before deleting
                int[] tabLabelIds = CloudFilesActivity.tabLabelIds;
                String typeStr;
                if (fileItem.isFolder) {
                    typeStr = TuneUtil.getStringOrFallback(act, 2407);
                } else {
                    String type = fileItem.kind;
                    Pattern pat = FileImporter.NAME_PATTERN;
                    // Entries of kind log or lapsession use one type word, other files a second
                    // and folders a third, which then fills the confirmation text with the entry
                    // name.
                    if ("log".equals(type) || "lapsession".equals(type)) {
                        typeStr = TuneUtil.getStringOrFallback(act, 2408);
                    } else {
                        typeStr = TuneUtil.getStringOrFallback(act, 2409);
                    }
                }
                String msgTemplate = TuneUtil.getStringOrFallback(act, 2410);
                String confirmMsg = TuneUtil.formatText(act, 2411, fileItem.name, typeStr);
                String confirmBtn = TuneUtil.getStringOrFallback(act, 2301);
                CloudFilesTask confirmTask = new CloudFilesTask(act, fileItem, 4);
                act.showConfirmWithCancel(msgTemplate, confirmMsg, confirmBtn, confirmTask);
                break;
            }
            case 4: { // delete in the background
                act.loading = true;
                Context appCtx = act.getApplicationContext();
                // This task itself, not just the entry, is handed to the worker.
                Thread t3 = new Thread(new TaskRunnable2(8, this, appCtx, false), "cloud-delete");
                t3.start();
                break;
            }
            // Folders are opened in place; files are fetched with the true flag, unlike case 1.
            default: {
                if (fileItem.isFolder) {
                    CloudFilesActivity.openFile(act, fileItem);
                    break;
                } else {
                    CloudFilesActivity.fetchFile(act, fileItem, true);
                }
                break;
            }
        }
    }
}
