/*
 * Handles a click in one of four dialogs, chosen by action: 0 is a lap-track menu, 1 a log picker,
 * 2 a fuel fill-up prompt, and any other value a tune-library menu. Each case casts target to the
 * activity it expects and payload to its own data. The which argument is the clicked item or
 * button index. The locked flag changes each case's rules: it limits the track and tune menus,
 * adds a leading chart-reset entry to the log list, and marks the fuel amount as litres. Follow-up
 * dialogs pass their buttons to other listener classes, each given a mode number.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.CaptureProvider;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LapTimerActivity;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.TripActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ForgeBaseActivity target;
    public final Object payload;
    public final boolean locked;
    
    /**
     * Both constructors fill the same four fields; only the order of payload and locked differs,
     * so a call site picks one by its argument types.
     */
    public ActionDialogListener(ForgeBaseActivity target, Object payload, boolean locked, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
        this.locked = locked;
    }
    
    public ActionDialogListener(ForgeBaseActivity target, boolean locked, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.locked = locked;
        this.payload = payload;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action = this.action;
        boolean locked = this.locked;
        ForgeBaseActivity target = this.target;
        Object payload = this.payload;
        
        switch (action) {
            case 0:
                Track track = (Track) payload;
                LapTimerActivity activity = (LapTimerActivity) target;
                
                // Index 4 is tested before the lock, so deleting depends only on an active
                // subscription and on the track's source being "mine", never on locked.
                if (which == 4) {
                    if (!SubscriptionManager.isActive(activity)) {
                        activity.showLongToast(TuneUtil.getStringOrFallback(activity, 1718));
                    } else if ("mine".equals(track.source)) {
                        String deleteMessage = TuneUtil.formatText(activity, 1720, track.name);
                        String deleteTitle = TuneUtil.getStringOrFallback(activity, 1721);
                        String deleteButton = TuneUtil.getStringOrFallback(activity, 1722);
                        activity.showConfirmWithCancel(deleteMessage, deleteTitle, deleteButton,
                            new BackgroundTask7(7, activity, track));
                    } else {
                        activity.showLongToast(TuneUtil.formatText(activity, 1719, track.name));
                    }
                } else if (!locked || which == 1) {
                    if (which == 0) {
                        activity.currentTrack = track;
                        DashPrefs.setLapTrack(activity, track.id);
                        activity.updateViews();
                    } else if (which == 1) {
                        TextView editText = new EditText(activity);
                        editText.setInputType(8193);
                        editText.setText(track.name);
                        new AlertDialog.Builder(activity)
                            .setTitle(TuneUtil.getStringOrFallback(activity, 1724))
                            .setView(editText)
                            .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1725), new DialogButtonListener(activity, editText, track, 13))
                            .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                            .show();
                    } else if (which == 2) {
                        // Clears and saves the sectors, then swaps in this object when the active
                        // track has the same id, so the activity shows the cleared sectors and not
                        // an older instance.
                        track.sectors.clear();
                        LapStorage.saveTrack(activity, track);
                        if (activity.currentTrack != null && activity.currentTrack.id.equals(track.id)) {
                            activity.currentTrack = track;
                        }
                        activity.updateViews();
                    } else {
                        // Any other index (3, or above 4) opens the track picker with a list
                        // holding only this track.
                        LapTimerActivity.showTrackPicker(activity, Collections.singletonList(track));
                    }
                } else {
                    activity.showLongToast(TuneUtil.getStringOrFallback(activity, 1717));
                }
                break;
                
            case 1:
                LogViewerActivity logViewer = (LogViewerActivity) target;
                
                // When locked, the list starts with an extra entry at index 0 that clears the
                // chart, and the log files start at index 1.
                if (locked && which == 0) {
                    if (logViewer.chartView != null) {
                        logViewer.chartView.setData(null);
                    }
                    logViewer.selectedTag = null;
                    LogViewerActivity.refreshChart(logViewer);
                    Toast.makeText(logViewer, TuneUtil.getStringOrFallback(logViewer, 1772), Toast.LENGTH_SHORT).show();
                } else {
                    // For example, locked with which 3 reads payload index 2, while unlocked with
                    // which 3 reads index 3.
                    int logIndex = locked ? (which - 1) : which;
                    ArrayList logFiles = (ArrayList) payload;
                    LogEntry logEntry = (LogEntry) logFiles.get(logIndex);
                    String displayName = LogFile.stripExtension(logEntry.name);
                    Toast.makeText(logViewer, TuneUtil.formatText(logViewer, 1773, displayName), Toast.LENGTH_SHORT).show();
                    TraceGraphView chartView = logViewer.chartView;
                    // The old flag is set before it is replaced, so a load still running with the
                    // earlier flag sees the cancel, while the new thread gets its own flag
                    // starting false; chartView is taken at click time and handed to the thread.
                    logViewer.cancelFlag.set(true);
                    AtomicBoolean newCancelFlag = new AtomicBoolean();
                    logViewer.cancelFlag = newCancelFlag;
                    new Thread(new ActionTask2(logViewer, logEntry, newCancelFlag, chartView, 7)).start();
                }
                break;
                
            case 2:
                TripActivity tripActivity = (TripActivity) target;
                // This case ignores which. Any failure, such as a payload that is not an EditText
                // or text that is empty or not numeric, leaves NaN, which skips calibration but
                // not the fill-up reset below.
                double odometerValue = Double.NaN;
                
                try {
                    EditText odometerInput = (EditText) payload;
                    String inputText = odometerInput.getText().toString().trim();
                    odometerValue = Double.parseDouble(inputText);
                } catch (Throwable t) {
                    odometerValue = Double.NaN;
                }
                
                if (!Double.isNaN(odometerValue)) {
                    if (locked) {
                        odometerValue *= 0.2641721; // litres to US gallons
                    }
                } else {
                    odometerValue = Double.NaN;
                }
                
                TripFuelTracker fuelTracker = tripActivity.tripStore;
                double fuelSinceFillUp = fuelTracker.fuelSinceFill / 3785.41; // millilitres to US gallons
                String notificationMessage = null;
                
                // Calibration runs only when the entered amount is positive, the tracker counts
                // from a full baseline, more than 2 gallons were tracked since that fill, and the
                // current factor is positive.
                if (!Double.isNaN(odometerValue) && odometerValue > 0.0
                        && fuelTracker.fuelBaselineFull
                        && fuelSinceFillUp > 2.0
                        && fuelTracker.densityFactor > 0.0) {
                    // Calculate new density factor
                    double calculatedDensity = odometerValue / fuelSinceFillUp;
                    // Example: 12 entered against 10 tracked gives a ratio of 1.2, and a factor of
                    // 1.0 becomes 1.2. With 30 entered, the ratio of 3 is clamped to 2, and a
                    // factor of 2.0 gives 4.0, which the next line clamps to 3.0.
                    double clampedDensity = Math.min(2.0, Math.max(0.5, calculatedDensity));
                    double newDensityFactor = fuelTracker.densityFactor * clampedDensity;
                    newDensityFactor = Math.min(3.0, Math.max(0.3, newDensityFactor));
                    
                    // The message is formatted before the assignment, so it carries both the old
                    // and the new factor.
                    notificationMessage = TuneUtil.formatText(fuelTracker.context, 2090, odometerValue, fuelSinceFillUp, fuelTracker.densityFactor, newDensityFactor);
                    fuelTracker.densityFactor = newDensityFactor;
                    fuelTracker.saveFuelState();
                }
                
                // The reset runs on every confirm, calibrated or not, making this fill the new
                // full baseline with nothing counted since.
                fuelTracker.fuelSinceFill = 0.0;
                fuelTracker.fuelBaselineFull = true;
                fuelTracker.minRange = Double.NaN;
                fuelTracker.saveTrips(false);
                tripActivity.updateDisplay();
                
                // The generic text is shown whenever calibration was skipped.
                String toastMessage = (notificationMessage == null) ? TuneUtil.getStringOrFallback(tripActivity, 2089) : notificationMessage;
                Toast.makeText(tripActivity, toastMessage, Toast.LENGTH_LONG).show();
                break;
                
            default:
                TuneEntry tuneEntry = (TuneEntry) payload;
                String tuneName = tuneEntry.name;
                TuneLibraryActivity libraryActivity = (TuneLibraryActivity) target;
                
                // While locked, only delete (which 2) goes ahead; every other choice goes to the
                // TUNE_IMPORT feature gate with no follow-up task.
                if (locked && which != 2) {
                    InstallIds.requireFeature(libraryActivity, DashFeature.TUNE_IMPORT, null);
                } else if (which == 0) {
                    TuneLibraryActivity.activateTune(libraryActivity, tuneEntry);
                } else if (which == 1) {
                    TextView tuneNameInput = new EditText(libraryActivity);
                    tuneNameInput.setInputType(1);
                    tuneNameInput.setText(tuneName);
                    tuneNameInput.setSelectAllOnFocus(true);
                    
                    new AlertDialog.Builder(libraryActivity)
                        .setTitle(TuneUtil.getStringOrFallback(libraryActivity, 3469))
                        .setView(tuneNameInput)
                        .setPositiveButton(TuneUtil.getStringOrFallback(libraryActivity, 3391), new DialogButtonListener(libraryActivity, tuneNameInput, tuneEntry, 21))
                        .setNegativeButton(TuneUtil.getStringOrFallback(libraryActivity, 11), null)
                        .show();
                } else if (which == 2) {
                    new AlertDialog.Builder(libraryActivity)
                        .setTitle(TuneUtil.formatText(libraryActivity, 3471, tuneName))
                        .setMessage(TuneUtil.getStringOrFallback(libraryActivity, 3472))
                        .setPositiveButton(TuneUtil.getStringOrFallback(libraryActivity, 3466), new DialogClickListener2(24, libraryActivity, tuneEntry))
                        .setNegativeButton(TuneUtil.getStringOrFallback(libraryActivity, 11), null)
                        .show();
                } else if (which == 3) {
                    try {
                        // The stored Uri is used first, and a Uri built from the file second; with
                        // neither, a toast is shown and onClick returns at once.
                        Uri fileUri = tuneEntry.uri;
                        if (fileUri == null) {
                            File tuneFile = tuneEntry.file;
                            if (tuneFile != null) {
                                fileUri = CaptureProvider.buildAbsoluteUri(tuneFile);
                            } else {
                                Toast.makeText(libraryActivity, TuneUtil.getStringOrFallback(libraryActivity, 3473), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        EmailDraft emailDraft = new EmailDraft("application/octet-stream", TuneUtil.getStringOrFallback(libraryActivity, 3474));
                        emailDraft.subject = TuneUtil.formatText(libraryActivity, 3475, tuneName);
                        emailDraft.addAttachment(fileUri);
                        // A false result and any exception thrown while building or sharing both
                        // end in the same failure toast.
                        boolean shared = AtomicHelper.shareFiles(libraryActivity, emailDraft);
                        if (!shared) {
                            Toast.makeText(libraryActivity, TuneUtil.getStringOrFallback(libraryActivity, 3476), Toast.LENGTH_LONG).show();
                        }
                    } catch (Throwable t2) {
                        Toast.makeText(libraryActivity, TuneUtil.getStringOrFallback(libraryActivity, 3476), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Indexes 4 and above import the tune, which must read back non-null with at
                    // least one page; otherwise an info dialog is shown.
                    OfflineResult tuneFile2 = TuneStore.readTune(libraryActivity, tuneEntry);
                    if (tuneFile2 != null && !tuneFile2.pages.isEmpty()) {
                        String tuneSignature = TuneUtil.stripBracket(tuneFile2.signature);
                        // A non-null result is an error message. The last argument of
                        // showInfoDialog is true only when that message equals the text formatted
                        // from 1455 with this signature.
                        String compatibilityError = LapStorage.validateTuneForCar(libraryActivity, tuneSignature);
                        if (compatibilityError != null) {
                            LapStorage.showInfoDialog(libraryActivity, TuneUtil.getStringOrFallback(libraryActivity, 1501), compatibilityError,
                                compatibilityError.equals(TuneUtil.formatText(libraryActivity, 1455, tuneSignature)));
                        } else {
                            new AlertDialog.Builder(libraryActivity)
                                .setTitle(TuneUtil.formatText(libraryActivity, 1502, tuneName))
                                .setMessage(TuneUtil.formatText(libraryActivity, 1503, "Documents/DashForge"))
                                .setPositiveButton(TuneUtil.getStringOrFallback(libraryActivity, 1504), new ConfirmClickListener3(libraryActivity, tuneEntry, tuneFile2, tuneSignature, 1))
                                .setNeutralButton(TuneUtil.getStringOrFallback(libraryActivity, 1505), new ConfirmClickListener3(libraryActivity, tuneEntry, tuneFile2, tuneSignature, 0))
                                .setNegativeButton(TuneUtil.getStringOrFallback(libraryActivity, 11), null)
                                .show();
                        }
                    } else {
                        LapStorage.showInfoDialog(libraryActivity, TuneUtil.getStringOrFallback(libraryActivity, 1499),
                            TuneUtil.getStringOrFallback(libraryActivity, 1500), false);
                    }
                }
                break;
        }
    }
}
