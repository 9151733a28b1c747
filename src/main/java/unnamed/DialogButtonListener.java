/*
 * Serves as the click listener for many dialogs. caseId picks one branch of onClick, and the three
 * payload slots carry that branch's inputs; their types differ per case and are cast back on each
 * click. A case often builds the next dialog and attaches a fresh instance of this class with
 * another caseId, so one flow runs through several cases, such as 10 then 11 for picking tracks,
 * or 5 then 6 or 4 for a saved dyno run. Long work leaves the UI thread through worker threads or
 * the ECU connection's handler, and results come back through callback objects.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.DeviceInfoActivity;
import cc.mibevo.dashforge.DynoActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.FileInActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LapTimerActivity;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.StartsActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;
import cc.mibevo.dashforge.UpsellActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogButtonListener implements DialogInterface.OnClickListener 
{
   /**
    * Selects the branch of onClick; any value outside 0 to 23 falls to the default branch, which
    * writes tables to the ECU.
    */
   public final int caseId;
   /**
    * Untyped inputs whose meaning depends on caseId; each case casts them to the types its creator
    * stored, so a wrong pairing fails with ClassCastException only when the button is clicked.
    */
   public final Object payload1,
                        payload2,
                        payload3;
   
   /**
    * Arguments come in the order payload2, payload3, payload1, not in field order; for example new
    * DialogButtonListener(activity, run, tune, 6) stores the activity in payload2, the run in
    * payload3 and the tune in payload1, which is how case 6 reads them.
    */
   public DialogButtonListener(Object payload2,Object payload3,Object payload1,int caseId){
       this.caseId=caseId;
       this.payload2=payload2;this.payload3=payload3;this.payload1=payload1;
   }
   
   /**
    * Builds the share listener for case 18: payload1 is the subject, payload2 the extra text,
    * payload3 the activity.
    */
   public DialogButtonListener(Activity activity,String payload1,String payload2){
       this.caseId=18;
       this.payload1=payload1;this.payload2=payload2;this.payload3=activity;
   }
    
   /**
    * Builds the listener for case 7: payload1 is the variable key and payload2 the candidate
    * values, of which only the first is read.
    */
   public DialogButtonListener(Activity activity,String payload1,String[] payload2){
       this.caseId=7;
       this.payload3=activity;this.payload1=payload1;this.payload2=payload2;
   }
  @Override
   public final void onClick(DialogInterface dialog,int which)
   {
    switch(this.caseId)
    {       
        case 23:
            // Collect the checked logs, then analyze them on a worker thread
            // behind a cancellable progress dialog
            ArrayList<LogEntry> pickedLogs = new ArrayList<LogEntry>();
            // payload3 holds the tick state per row and payload1 the entries in the same order, so
            // index li selects the same log in both.
            for (int li = 0; li < ((boolean[]) this.payload3).length; li++)
                if (((boolean[]) this.payload3)[li]) pickedLogs.add((LogEntry) ((List) this.payload1).get(li));
            VeAutoTuneActivity analyzeActivity = (VeAutoTuneActivity) this.payload2;
            if (pickedLogs.isEmpty())
                analyzeActivity.showToast(TuneUtil.getStringOrFallback(analyzeActivity, 376));
            else {
                TuneController analyzeSession = analyzeActivity.session;
                AtomicBoolean cancelled = new AtomicBoolean();
                // The flag is stored on the activity as well as passed to the cancel button's
                // listener and the worker, so all three share one object.
                analyzeActivity.cancelFlag = cancelled;
                // The dialog cannot be dismissed by back or an outside touch, which leaves the
                // negative button as the user's only way to stop it; the title is a plural form
                // filled with the log count, e.g. 3 picked logs gives 3.
                AlertDialog progressDialog = new AlertDialog.Builder(analyzeActivity)
                        .setTitle(TuneUtil.formatPlural(analyzeActivity, 377, pickedLogs.size(), Integer.valueOf(pickedLogs.size())))
                        .setMessage(TuneUtil.getStringOrFallback(analyzeActivity, 378))
                        .setNegativeButton(TuneUtil.getStringOrFallback(analyzeActivity, 11), new DialogActionListener(10, cancelled))
                        .setCancelable(false).show();
                // The worker receives the progress dialog together with the flag, the session and
                // the picked logs, and the analysis runs off the UI thread on a thread named
                // vat-analyze.
                new Thread(new BackgroundTask2((Object) analyzeActivity, (Object) cancelled, (Object) analyzeSession,
                        (Object) pickedLogs, progressDialog, 11), "vat-analyze").start();
            }
            return;

        case 22:
            UpsellActivity upsellActivity = (UpsellActivity) this.payload2;
            // which is the tapped row; after the toast, the id of the TimedItem at that position
            // in payload1 goes to the MessageListener in payload3.
            Toast.makeText(upsellActivity, TuneUtil.getStringOrFallback(upsellActivity, 79), Toast.LENGTH_SHORT).show();
            ((MessageListener) this.payload3).onMessage(((TimedItem) ((List) this.payload1).get(which)).id);
            return;

        case 21:
            // Rename a library tune unless the name is unchanged or the tune is still referenced
            TuneLibraryActivity libActivity = (TuneLibraryActivity) this.payload2;
            // The typed name is sanitized before the comparison, and the comparison ignores case,
            // so changing only the letter case does nothing.
            String newName = TuneStore.sanitizeName(((EditText) this.payload3).getText().toString());
            TuneEntry renamedEntry = (TuneEntry) this.payload1;
            String oldName = renamedEntry.name;
            if (!newName.equalsIgnoreCase(oldName)) {
                // A free name is derived from the sanitized one, and the tune is stored under it
                // both as its label and as its save name.
                String uniqueName = TuneStore.uniqueName(libActivity, newName);
                OfflineResult loadedTune = TuneStore.readTune(libActivity, renamedEntry);
                // null means the stored tune could not be read; a tune with any entry in
                // failedPages is refused too, so a partial copy is never saved under the new name.
                if (loadedTune == null) {
                    Toast.makeText(libActivity, TuneUtil.getStringOrFallback(libActivity, 3470), Toast.LENGTH_SHORT).show();
                } else if (!loadedTune.failedPages.isEmpty()) {
                    Toast.makeText(libActivity, TuneUtil.getStringOrFallback(libActivity, 3478), Toast.LENGTH_LONG).show();
                } else {
                    loadedTune.label = uniqueName;
                    // Saving comes first and the old name is deleted only when save returns
                    // non-null, so a failed save leaves the original tune in place; the list
                    // refresh runs either way.
                    if (TuneStore.save(libActivity, loadedTune, uniqueName) != null) {
                        TuneStore.deleteTunesNamed(libActivity, oldName, TuneStore.listTunes(libActivity, null));
                    }
                    libActivity.refreshTuneList();
                }
            }
            return;

        case 20:
            TrackActivity trackActivity = (TrackActivity) this.payload2;
            String trackKey = (String) this.payload3;
            // which indexes the LinkedDevice list in payload1; that device's id is sent along with
            // the track key from payload3.
            String optionId = ((LinkedDevice) ((ArrayList) this.payload1).get(which)).deviceId;
            // busy is set and the views are rebuilt before the request starts, so the screen shows
            // the pending state while MultiCallback3 waits for the result.
            trackActivity.busy = true;
            trackActivity.rebuildViews();
            SubscriptionManager.startLinkRequest(trackActivity, trackKey, optionId, new MultiCallback3(10, trackActivity, trackKey));
            return;

        case 19:
            StartsActivity startsActivity = (StartsActivity) this.payload2;
            // The first pick travels on to DialogClickHandler7 with this listener, so the second list
            // can use both choices.
            new AlertDialog.Builder(startsActivity).setTitle(TuneUtil.getStringOrFallback(startsActivity, 3324))
                    .setItems((String[]) this.payload3, new DialogClickHandler7(this, which, 1))
                    .setNegativeButton(TuneUtil.getStringOrFallback(startsActivity, 11), null)
                    .show();
            return;

        case 18:
            // payload3 is the activity, payload1 the subject and payload2 the extra text, as set
            // by the three-argument String constructor.
            Activity activity=(Activity)this.payload3;String text=(String)this.payload1;String extra=(String)this.payload2;try
            {
                // The subject is the text alone; the body starts from newBuilderPair(text, ": ")
                // with extra appended, and a chooser titled from string 2557 lets the user pick a
                // sending app. If starting it throws anything, only the extra text is copied to
                // the clipboard.
                activity.startActivity(android.content.Intent.createChooser(new Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_SUBJECT,text).putExtra(android.content.Intent.EXTRA_TEXT,Utils.newBuilderPair(text,": ").append(extra).toString()),TuneUtil.getStringOrFallback(activity,2557)));
            }catch(Throwable ex){FileUtil2.copyToClipboard(activity,extra);}
            return;
        case 17:
            SetupActivity activity0 = (SetupActivity) this.payload2;
            String carId17 = (String) this.payload3;
            String verifiedIniText17 = (String) this.payload1;
            // The car is marked as shared before the verified INI text is handed to the share
            // step.
            SyncUtil.markIniShared(activity0, carId17);
            SupportBundle.shareVerifiedIni(activity0, carId17,
                    verifiedIniText17);
            return;
        case 16:
            // payload2 is a MultiCallback3 whose target is the controller.
            TuneController2 ctrl16 = (TuneController2) ((MultiCallback3) this.payload2).target;
            String sourceForLoad = (String) this.payload3;
            TplElement loadedMenu = (TplElement) this.payload1;
            TuneController2.showTuneDialog(ctrl16, sourceForLoad, loadedMenu);
            return;
        case 15:
            String deltaActionKey = (String) this.payload1;
            NavActivity deltaNavActivity = (NavActivity) this.payload2;
            NavStep selectedMenu = (NavStep) this.payload3;
            NavActivity.setRoute(deltaNavActivity, selectedMenu, deltaActionKey, false);
            return;
        case 14:
            // Log entry chosen – offer the actions for it
            LogViewerActivity pActivity = (LogViewerActivity) this.payload2;
            ArrayList<String> pDetail = (ArrayList<String>) this.payload3;
            // The detail list in payload3 and the name array in payload1 are both indexed by
            // which, so they must share order and length.
            String pEntry = pDetail.get(which);
            String elName = ((String[])this.payload1)[(which)];
            // The follow-up list offers two actions; DialogClickListener2 with tag 12 receives
            // this listener and the chosen detail string.
            new android.app.AlertDialog.Builder(pActivity)
                .setTitle(elName)
                .setItems(new String[]{
                    TuneUtil.getStringOrFallback(pActivity, 1801),
                    TuneUtil.getStringOrFallback(pActivity, 1802)
                }, new DialogClickListener2(
                    12, this, pEntry))
                .setNegativeButton(TuneUtil.getStringOrFallback(pActivity, 11), null)
                .show();
            return;
        case 13:
            // Rename track (cut to 60 chars)
            LapTimerActivity renameActivity = (LapTimerActivity) this.payload2;
            Track renameTrack = (Track) this.payload1;
            // The input is trimmed, and a blank name leaves the track unchanged and skips saving.
            String nn = ((EditText) this.payload3).getText().toString().trim();
            if (!nn.isEmpty()) {
                // Names longer than 60 characters keep only the first 60, so a 75-character name
                // is stored as characters 0 to 59.
                renameTrack.name = nn.length()>60? nn.substring(0,60) : nn;
                LapStorage.saveTrack(renameActivity, renameTrack);
                // currentTrack is a separate reference matched by id, so its name is updated too
                // and the screen stays in step with the saved track.
                if (renameActivity.currentTrack != null
                        && renameActivity.currentTrack.id.equals(renameTrack.id))
                    renameActivity.currentTrack.name = renameTrack.name;
                renameActivity.updateViews();
            }
            return;
        case 12:
            // Track-delete confirmed: drop the tracks locally right away,
            // then hand the rest of the work to a worker thread.
            LapTimerActivity delActivity = (LapTimerActivity) this.payload2;
            List<Track> delTracks = (List<Track>) this.payload1;
            // The checkbox state is read here, while the dialog's views still exist, and is then
            // passed to the worker.
            boolean dismissSub = ((CheckBox) this.payload3).isChecked();
            // The application context outlives the activity, so the worker can keep using it after
            // the screen closes.
            final Context delCtx =
                    delActivity.getApplicationContext();
            // The ids are copied into a new list that both the local deletion and the worker use.
            final ArrayList<String> deletedIds = new ArrayList<>();
            for (Track du : delTracks) deletedIds.add(du.id);
            for (String did : deletedIds) LapStorage.deleteTrack(delCtx, did);
            // A current track that was just deleted is cleared, so the views do not show a removed
            // track.
            if (delActivity.currentTrack != null
                    && deletedIds.contains(delActivity.currentTrack.id))
                delActivity.currentTrack = null;
            delActivity.updateViews();
            // The remaining work runs on the track-delete thread, which gets the dismiss flag, the
            // deleted ids and the context.
            new Thread(new ActionTask(this, dismissSub, deletedIds, delCtx),"track-delete").start();
            return;

        case 11:
            // Collect the checked tracks and pass them on
            ArrayList<Track> selected=new ArrayList<Track>();
            
            // As in case 23, the ticked array from case 10 and the track list share indexes; with
            // no ticks a toast is shown instead of the picker.
            for(int si=0;si<((boolean[])this.payload3).length;si++)
                if(((boolean[])this.payload3)[si]) selected.add(((ArrayList<Track>)this.payload1).get(si));
            if (selected.isEmpty())
                 ((LapTimerActivity) this.payload2).showToast(
                        TuneUtil.getStringOrFallback((LapTimerActivity) this.payload2, 1703));
            else 
                LapTimerActivity.showTrackPicker(((LapTimerActivity) this.payload2),selected);
                            return;

        case 10:
            // Multi-select list of tracks; the confirm button continues in case 11
            LapTimerActivity dismActivity = (LapTimerActivity) this.payload2;
            List<Track> dismSubbed = (List<Track>) this.payload3;
            String[] dismLabels = (String[]) this.payload1;
            // There is one flag per track, all false at first; MultiChoiceListener writes the
            // ticks into this array, and the confirm listener holds the same array, so case 11
            // reads the final ticks when the button is pressed.
            final boolean[] dismChecked = new boolean[dismSubbed.size()];
            new android.app.AlertDialog.Builder(dismActivity)
                .setTitle(TuneUtil.getStringOrFallback(dismActivity, 1701))
                .setMultiChoiceItems(dismLabels, dismChecked,
                    new MultiChoiceListener(dismChecked, 0))
                .setPositiveButton(TuneUtil.getStringOrFallback(dismActivity, 1702), new DialogButtonListener(
                    dismActivity, dismChecked, dismSubbed, 11))
                .setNegativeButton(TuneUtil.getStringOrFallback(dismActivity, 11), null)
                .show();
            return;

        case 9:
            ((boolean[])this.payload3)[0]=true; FileInActivity.startImport(((FileInActivity) this.payload2),((ArrayList<String>) this.payload1));return;

        case 8:
            final Activity act = (Activity)this.payload3,actSsw = act;
   // The trimmed text in payload2 must equal the fixed code; a match resets the failed-attempt
   // counter, stores experimentalUnlocked in secure prefs, shows a toast and runs the payload1
   // callback.
   if ("0402".equals(((EditText) this.payload2).getText().toString().trim())) {
                    AtomicHelper.bytesWritten = 0;
                    DashPrefs.securePrefs(actSsw)
                       .edit().putBoolean("experimentalUnlocked", true).apply();
                   Toast.makeText(act,
                           TuneUtil.getStringOrFallback(act, 1329),
                           Toast.LENGTH_SHORT).show();
                   ((Runnable) this.payload1).run();
               } else {
                   // Five wrong codes in a row start a 30 s lockout
                   AtomicHelper.bytesWritten++;
                   // The counter AtomicHelper.bytesWritten is static, so misses add up across
                   // dialogs; at the fifth miss it returns to 0 and lockoutUntil is set 30 000 ms
                   // past elapsedRealtime, a clock that keeps counting during deep sleep.
                   if (AtomicHelper.bytesWritten >= 5) {
                       AtomicHelper.bytesWritten = 0;
                        AtomicHelper.lockoutUntil = SystemClock.elapsedRealtime() + 30_000L;
                   }
                   Toast.makeText(act,
                            TuneUtil.getStringOrFallback(act, 1330),
                           Toast.LENGTH_LONG).show();
               }
            return;
        case 7:
            // Store the first choice unless a value is already set
            String cur = DashPrefs.getEcuVar(((Activity)this.payload3),((String)this.payload1));
            if (cur.isEmpty()) DashPrefs.setEcuVar(((Activity)this.payload3),((String)this.payload1),((String[])this.payload2)[0]);
            return;
            
        case 6:
            DynoOverlayActivity applyActivity = (DynoOverlayActivity) this.payload2;
            DynoRun applyRun = (DynoRun) this.payload3;
            final OfflineResult f = (OfflineResult) this.payload1;
            // The apply step is wrapped in OverlayRunnable and passed to requestChecksum inside
            // TaggedCallback tag 12, together with whether a ready connection exists.
            OverlayRunnable applyTask = new OverlayRunnable(applyActivity, applyRun, f, 1);
            TuneTransfer.requestChecksum(EcuConnection.current != null && EcuConnection.current.isReady(),
                    new TaggedCallback(12, applyActivity, applyTask, false));
            return;
            
        case 5:
            // Menu item chosen for a saved dyno run
            DynoRun menuRun = (DynoRun) this.payload1;
            DynoOverlayActivity menuActivity = (DynoOverlayActivity) this.payload2;
            // The tapped row is mapped through the Integer list in payload3, so the branch depends
            // on the stored id and not on the row position.
            int menuItem = (Integer) ((ArrayList) this.payload3).get(which);
            if (menuItem == 1849) {
                String runTuneId = menuRun.tuneId;
                OfflineResult runTune;
                try {
                    // The run's tune is looked up as tuneId plus .mst in the tunes folder; a
                    // missing file or any read or parse error gives null, which ends at the toast
                    // after these checks.
                    File tuneFile = new File(TuneUtils.getTunesDir(menuActivity), runTuneId + ".mst");
                    if (tuneFile.exists()) {
                        runTune = OfflineResult.parse(FileUtil2.readFileText(tuneFile), false);
                    } else {
                        runTune = null;
                    }
                } catch (Throwable readError) {
                    runTune = null;
                }
                if (runTune != null) {
                    ArrayList runTables = runTune.pages;
                    // A tune with no pages also falls through to that toast.
                    if (!runTables.isEmpty()) {
                        // Gates run in order: connection, link access for tuning, then signature;
                        // each failure shows its own message and stops.
                        if (!EcuConnection.isConnected()) {
                            Toast.makeText(menuActivity, TuneUtil.getStringOrFallback(menuActivity, 1856), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String ecuSignature = TuneUtil.getSignatureFromPrefs(menuActivity);
                        TuneMode kind = TuneMode.TUNE;
                        CarVerificationStatus access = DashForgeUtils.checkLinkAccess(menuActivity, ecuSignature, kind);
                        if (access != CarVerificationStatus.OK) {
                            Toast.makeText(menuActivity, DashForgeUtils.getWriteBlockText(menuActivity, access, kind), Toast.LENGTH_LONG).show();
                            return;
                        }
                        String currentSignature = TuneUtil.getSignatureFromPrefs(menuActivity);
                        String tuneSignature = runTune.signature;
                        // Refuse a snapshot taken from an ECU with another signature
                        if (tuneSignature != null && !tuneSignature.trim().isEmpty()
                                && !runTune.signature.trim().equalsIgnoreCase(currentSignature == null ? "" : currentSignature.trim())) {
                            new AlertDialog.Builder(menuActivity).setTitle(TuneUtil.getStringOrFallback(menuActivity, 1857))
                                    .setMessage(TuneUtil.formatText(menuActivity, 1858, runTune.signature, currentSignature))
                                    .setPositiveButton(TuneUtil.getStringOrFallback(menuActivity, 10), null)
                                    .show();
                            return;
                        }
                        // The confirm dialog shows the run label and the page count, and its
                        // button opens case 6 with the activity, the run and the parsed tune.
                        new AlertDialog.Builder(menuActivity).setTitle(TuneUtil.getStringOrFallback(menuActivity, 1859))
                                .setMessage(TuneUtil.formatText(menuActivity, 1860, menuRun.label, Integer.valueOf(runTables.size())))
                                .setPositiveButton(TuneUtil.getStringOrFallback(menuActivity, 1861),
                                        new DialogButtonListener(menuActivity, menuRun, runTune, 6))
                                .setNegativeButton(TuneUtil.getStringOrFallback(menuActivity, 11), null).show();
                        return;
                    }
                }
                Toast.makeText(menuActivity, TuneUtil.getStringOrFallback(menuActivity, 1855), Toast.LENGTH_LONG).show();
            } else if (menuItem == 1850) {
                // The run is deleted at once, without a confirmation dialog.
                LapStorage.deleteDynoRun(menuActivity, menuRun.id);
                menuActivity.refreshViews();
            } else if (menuItem == 1851) {
                TextView labelInput = new EditText(menuActivity);
                // Input type 1 is Android's plain text input class.
                labelInput.setInputType(1);
                labelInput.setText(menuRun.label);
                new AlertDialog.Builder(menuActivity).setTitle(TuneUtil.getStringOrFallback(menuActivity, 1879))
                        .setView(labelInput)
                        .setPositiveButton(TuneUtil.getStringOrFallback(menuActivity, 1880),
                                new DialogButtonListener(menuActivity, menuRun, labelInput, 4))
                        .setNegativeButton(TuneUtil.getStringOrFallback(menuActivity, 11), null).show();
            } else {
                // Any other id shows a confirmation with the run label, and its button is handled
                // by DialogClickListener2 tag 8.
                new AlertDialog.Builder(menuActivity).setTitle(TuneUtil.getStringOrFallback(menuActivity, 1881))
                        .setMessage(menuRun.label)
                        .setPositiveButton(TuneUtil.getStringOrFallback(menuActivity, 1852),
                                new DialogClickListener2(8, menuActivity, menuRun))
                        .setNegativeButton(TuneUtil.getStringOrFallback(menuActivity, 11), null).show();
            }
            return;
            
        case 4:
            // Save new label
            ((DynoRun) this.payload3).label = ((EditText) this.payload1)
                                .getText().toString().trim();
                        // The trimmed label is stored even when it is empty, then the run is saved
                        // and the views refreshed.
                        LapStorage.saveDynoRun(((DynoOverlayActivity) this.payload2), ((DynoRun) this.payload3));
                        ((DynoOverlayActivity) this.payload2).refreshViews();return;
            
        case 3:
            // Save the run, then hand it on only when ticked and connected
            long nowTs=System.currentTimeMillis();
            // The run is built from the activity's current result, the typed label, the session
            // name, the save time in milliseconds and whether dyno.power uses metric units.
            DynoRun saved=DynoRun.fromRun(((DynoActivity) this.payload2).result,((EditText) this.payload3).getText().toString(),((DynoActivity) this.payload2).sessionName,nowTs,UnitConverter.isMetric(((DynoActivity) this.payload2),"dyno.power"));
            LapStorage.saveDynoRunAndIndex(((DynoActivity) this.payload2),saved);
            // The run is always saved first; it goes to startRun only when the box is ticked and
            // the ECU is connected, and otherwise the toast appears, including when the box was
            // left unticked.
            if(((CheckBox) this.payload1).isChecked() && EcuConnection.isConnected()) DynoActivity.startRun(((DynoActivity) this.payload2),saved);
                        else Toast.makeText(((DynoActivity) this.payload2),
                                TuneUtil.getStringOrFallback(((DynoActivity) this.payload2), 1929),
                                Toast.LENGTH_SHORT).show();
                            return;
            
        case 2:
            // Entry 0 is the fixed first choice; the others map onto the list
            if(which==0)((DeviceInfoActivity) this.payload2).loadGauge(((String)this.payload3), TuneUtil.getStringOrFallback(((DeviceInfoActivity) this.payload2), 1262));
            else {
                // Row which maps to list entry which-1, so row 3 loads entry 2 by its id and
                // label.
                String tpl=((ArrayList<DashEntry>) this.payload1).get(which-1).id;
                ((DeviceInfoActivity) this.payload2).loadGauge(tpl,((ArrayList<DashEntry>) this.payload1).get(which-1).label);
            }
            return;
            
        case 1:
            DashActivity confirmActivity = ((TuneStatusPanel2) this.payload2).activity;
            String confirmMessage = (String) this.payload3;
            String confirmTitle = TuneUtil.getStringOrFallback(confirmActivity, 841);
            String confirmOk = TuneUtil.getStringOrFallback(confirmActivity, 842);
            // The task keeps this listener, the dialog and which, and it is passed to
            // showConfirmDialog as the action, together with the cancel and OK labels.
            BackgroundTask4 confirmTask = new BackgroundTask4(this, dialog, which, 2);
            ForgeBaseActivity.showConfirmDialog(confirmActivity, confirmTitle, confirmMessage,
                    TuneUtil.getStringOrFallback(confirmActivity, 11), confirmOk, confirmTask);
                            return;
        case 0:
            AutoTuneController dashSession = (AutoTuneController) this.payload2;
            Activity loginActivity = (Activity) this.payload3;
            DashActivityCallbacks syncController = dashSession.host;
            DashActivity sessionActivity = dashSession.activity;
            // When the login activity is gone nothing is checked, but the payload1 callback below
            // still runs.
            if (RamHold.isActivityAlive(loginActivity)) {
                DashActivity controllerActivity = syncController.activity;
                // A missing connection gives a toast; a clean tune (tuneDirty false) just clears
                // the status; a dirty tune shows a toast and runs checkTuneGate with the reason
                // dash reminder.
                if (!EcuConnection.isConnected()) {
                    Toast.makeText(controllerActivity, TuneUtil.getStringOrFallback(sessionActivity, 3239), Toast.LENGTH_LONG).show();
                } else if (!DashPrefs.dashPrefs(sessionActivity).getBoolean("tuneDirty", false)) {
                    syncController.clearStatus();
                } else {
                    Toast.makeText(controllerActivity, TuneUtil.getStringOrFallback(sessionActivity, 3220), Toast.LENGTH_SHORT).show();
                    AutoTuneController.checkTuneGate(new MultiCallback(10, dashSession), sessionActivity, "dash reminder");
                }
            }

                             // The callback is optional and runs after every one of these
                             // outcomes.
                             if(((Runnable)this.payload1)!=null)((Runnable)this.payload1).run();

                                return;
        default:
            // Write the corrected tables to the ECU once every gate passes
            TuneController tuneSession = (TuneController) this.payload3;
            // A session that is running and not paused blocks the write and shows a busy toast.
            if (tuneSession.running && !tuneSession.paused) {
                VeAutoTuneActivity busyActivity = (VeAutoTuneActivity) this.payload2;
                busyActivity.showToast(TuneUtil.getStringOrFallback(busyActivity, 370));
            } else {
                VeAutoTuneActivity tuneActivity = (VeAutoTuneActivity) this.payload2;
                DashFeature feature = DashFeature.TUNING;
                // A locked feature opens the unlock screen; failed link access starts the tuning
                // flow with the descriptor for the session signature instead of writing.
                boolean unlocked = InstallIds.isUnlocked(tuneActivity, feature);
                if (!unlocked) {
                    InstallIds.showUnlock(tuneActivity, feature, null);
                } else if (DashForgeUtils.checkLinkAccess(tuneActivity, tuneSession.signature, TuneMode.TUNE) != CarVerificationStatus.OK) {
                    BurnHelper.startTuning(tuneActivity, SignatureVerifier.findDescriptor(tuneActivity, tuneSession.signature));
                } else {
                    // The backup is taken at most once per session; backupTaken becomes true only
                    // after saveBackup returns non-null, so a failed backup stops here and is
                    // tried again on the next click.
                    if (!tuneSession.backupTaken) {
                        if (TuneUtils.saveBackup(tuneActivity, tuneSession.tableName, tuneSession.tuneBytes,
                                System.currentTimeMillis()) == null) {
                            tuneActivity.showToast(TuneUtil.getStringOrFallback(tuneActivity, 277));
                            return;
                        }
                        tuneSession.backupTaken = true;
                    }
                    tuneActivity.showStatus(TuneUtil.getStringOrFallback(tuneActivity, 431));
                    tuneActivity.showBusy();
                    ArrayList writeTables = (ArrayList) this.payload1;
                    // Every outcome, errors included, is reported to this callback, which has tag
                    // 24 and this listener as its target.
                    CallbackHub writeCallback = new CallbackHub(24, this);
                    EcuConnection connection = EcuConnection.current;
                    // Each check below reports its message through writeCallback and stops;
                    // WriteTask is posted to the connection's handler only when no burn is running
                    // and TuneController2 is not busy.
                    if (connection == null) {
                        writeCallback.onResult(TuneUtil.getStringOrFallback(tuneSession.context, 3068));
                    } else if (tuneSession.tuning) {
                        writeCallback.onResult(TuneUtil.getStringOrFallback(tuneSession.context, 3060));
                    } else if (tuneSession.running && !tuneSession.paused) {
                        writeCallback.onResult(TuneUtil.getStringOrFallback(tuneSession.context, 3063));
                    } else if (TuneController.current != null && TuneController.current != tuneSession) {
                        writeCallback.onResult(TuneUtil.getStringOrFallback(tuneSession.context, 3064));
                    } else if (!TuneController.burning && !TuneController2.isBusy()) {
                        connection.handler.post(new WriteTask(tuneSession, writeCallback, connection, writeTables, 11));
                    } else {
                        writeCallback.onResult(TuneUtil.getStringOrFallback(tuneSession.context, 3051));
                    }
                }
            }
            return;
    }
   }
}
