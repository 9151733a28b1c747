/*
 * Handles clicks on the VE auto-tune screen: the index fixed at construction picks one action in
 * onClick, and most actions read or change fields on the activity and its TuneController session,
 * then call refreshUi. The larger actions are split into helpers. applyTuning merges a log-derived
 * result into the learner's cell statistics, selectReachableCells adds stable cells to the
 * selection, and showResults builds a heatmap dialog of pending VE changes. Reads and writes of
 * learner data are wrapped in synchronized blocks on session.learner, so they share one lock with
 * any other code that locks that object.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.SkipReason;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * One instance is built per control, each with its own index, and all of them work on the same
 * activity passed in.
 */
public final class VatActionListener implements android.view.View.OnClickListener {
   /**
    * Chooses the branch in onClick. Values 0 through 21 have their own cases; any other value
    * falls to the default case, which toggles idle mode.
    */
   public final int index;

   public final VeAutoTuneActivity activity;

   public VatActionListener(VeAutoTuneActivity act, int idx) {
      this.index = idx;
      this.activity = act;
   }

   /**
    * Checks run in a fixed order before anything is merged: a result and a session must exist, the
    * result must belong to this session, none of its keys may already be applied or blocked, and
    * the saved settings must still match. Each failed check returns early, and some of them show a
    * dialog or toast first.
    */
   private final void applyTuning(View v) {
      VeAutoTuneActivity act = this.activity;
      LogSummary res = act.tuneResult;
      if (res == null) {
         return;
      }
      TuneController session = act.session;
      if (session == null) {
         return;
      }
      // Identity comparison: a result built for an earlier session object is thrown away, even if
      // its data would still fit.
      if (res.owner != session) {
         act.clearResult();
         act.showToast(TuneUtil.getStringOrFallback(act, 404));
         return;
      }

      // touchedKeys gains the result's keys after every successful merge, so applying the same
      // keys a second time is refused here.
      for (String key : res.keys) {
         if (act.session.touchedKeys.contains(key)) {
            new AlertDialog.Builder(act)
               .setTitle(TuneUtil.getStringOrFallback(act, 405))
               .setMessage(TuneUtil.formatText(act, 406, key))
               .setPositiveButton(TuneUtil.getStringOrFallback(act, 10), null)
               .show();
            return;
         }
      }

      for (String key : res.keys) {
         // A null blocked set means no key is blocked.
         if (res.blocked != null && res.blocked.contains(key)) {
            new AlertDialog.Builder(act)
               .setTitle(TuneUtil.getStringOrFallback(act, 407))
               .setMessage(TuneUtil.formatText(act, 408, key))
               .setPositiveButton(TuneUtil.getStringOrFallback(act, 10), null)
               .show();
            return;
         }
      }

      // The signature must equal the saved vatSettings and vatDelay strings joined by "|". Each
      // defaults to "{}" when unset, so with neither saved the expected value is "{}|{}". Changing
      // either setting after the result was built makes it stale.
      String signature = res.signature;
      Context context = act.session.context;
      if (!signature.equals(
         DashPrefs.dashPrefs(context).getString("vatSettings", "{}")
            + "|"
            + DashPrefs.dashPrefs(context).getString("vatDelay", "{}")
      )) {
         act.clearResult();
         act.showToast(TuneUtil.getStringOrFallback(act, 409));
         return;
      }

      TuneController session2 = act.session;
      int count;
      // When sample or expected data is missing, or the session is locked, nothing is merged and
      // count stays 0, which later selects the nothing-applied status.
      if (res.samples != null && res.expected != null && !session2.locked) {
         synchronized (session2.learner) {
            // Masked cells are marked excluded before the merge and stay excluded, because this
            // loop only ever sets entries to true.
            if (res.mask != null) {
               for (int row = 0; row < 16; row++) {
                  for (int col = 0; col < 16; col++) {
                     if (res.mask[row][col]) {
                        session2.learner.excludedCells[row][col] = true;
                     }
                  }
               }
            }

            count = 0;
            for (int row = 0; row < 16; row++) {
               for (int col = 0; col < 16; col++) {
                  double[] sample = res.samples[row][col];
                  // A cell is merged only if it has a sample with a positive count in slot 3 and
                  // is not locked. The learner's current VE must also still equal the VE the
                  // result expected, within 1e-9, so cells edited since the log was analysed are
                  // skipped. isCellLocked takes column first, but the arrays are indexed
                  // [row][col].
                  if (sample != null
                     && !(sample[3] <= 0.0)
                     && !session2.learner.isCellLocked(col, row)
                     && !(Math.abs(session2.learner.currentVe[row][col] - res.expected[row][col]) > 1.0E-9)) {
                     VeTableLearner learner = session2.learner;
                     double weight = sample[0];
                     double avg = sample[1];
                     double sumSquares = sample[2];
                     int sampleCount = (int)sample[3];
                     double extra = sample[4];
                     // Merge the logged cell statistics into the learner's running weighted mean and variance
                     if (sampleCount > 0 && !(weight <= 0.0)) {
                        SampleStats cs = learner.cells[row][col];
                        double oldCount = cs.weightSum;
                        double peak = oldCount + weight;
                        double oldMean = cs.mean;
                        double delta = avg - oldMean;
                        if (oldCount > 0.0) {
                           avg = delta * weight / peak + oldMean;
                        }
                        cs.mean = avg;
                        if (oldCount > 0.0) {
                           sumSquares = delta * delta * oldCount * weight / peak + (cs.sumSquaredDiff + sumSquares);
                        }
                        cs.sumSquaredDiff = sumSquares;
                        cs.weightSum = peak;
                        cs.count += sampleCount;
                        cs.weight += extra;
                     }
                     // Counted even when the inner merge was skipped, for example when weight is
                     // not positive or a fractional count below 1 truncates to 0.
                     count++;
                  }
               }
            }
         }

         // Keys are marked touched and dirty only when at least one cell passed the filter. The
         // learner is then recomputed and persisted, so a run with no qualifying cells changes
         // nothing on disk.
         if (count > 0) {
            session2.touchedKeys.addAll(Arrays.asList(res.keys));
            session2.dirtyKeys.addAll(Arrays.asList(res.keys));
            session2.recompute();
            session2.persist();
         }
      } else {
         count = 0;
      }

      act.clearResult();
      String status;
      if (count != 0) {
         // The message depends on whether the session is actively running (running and not
         // paused). When the session is not confirmed, an extra string is inserted as the second
         // argument; when it is confirmed, an empty string is used.
         int messageRes = act.session.running && !act.session.paused ? 411 : 412;
         status = TuneUtil.formatText(act, messageRes, count, act.session.confirmed ? "" : TuneUtil.getStringOrFallback(act, 413));
      } else {
         status = TuneUtil.getStringOrFallback(act, 410);
      }

      act.showStatus(status);
      act.refreshUi();
   }

   /**
    * Adds every stable cell to the selection without clearing cells already selected. count
    * includes only the newly added cells, so pressing again right away reports none. selectedCells
    * is flat with index row*16+col, so row 2, column 5 is entry 37. isCellStable takes column
    * first.
    */
   private final void selectReachableCells(View v) {
      VeAutoTuneActivity act = this.activity;
      TuneController session = act.session;
      if (session == null) {
         return;
      }
      int count;
      synchronized (session.learner) {
         count = 0;

         for (int ix = 0; ix < 16; ix++) {
            for (int idx = 0; idx < 16; idx++) {
               if (!act.selectedCells[ix * 16 + idx] && act.session.learner.isCellStable(idx, ix)) {
                  act.selectedCells[ix * 16 + idx] = true;
                  count++;
               }
            }
         }
      }

      act.showStatus(count > 0 ? TuneUtil.formatText(act, 299, count) : TuneUtil.getStringOrFallback(act, 300));
      act.refreshUi();
   }

   /**
    * Builds a dialog that shows the learner's pending VE changes as percent deviations on a
    * heatmap. The apply button appears only when something is pending.
    */
   private final void showResults(View v) {
      VeAutoTuneActivity act = this.activity;
      TuneController sess = act.session;
      TableModel tm = null;
      if (sess != null) {
         tm = sess.table;
      }

      if (tm == null) {
         return;
      }
      int loadCount = tm.numLoads;
      int rpmCount = tm.numRpms;
      // Sized from the table model, but filled through the learner's currentVe indices, so both
      // use the same [row][col] layout.
      double[][] devs = new double[loadCount][rpmCount];
      long skipped;
      ArrayList pending;
      // The pending list and the skip count are read together under the learner lock, so they
      // describe the same moment.
      synchronized (tm.learner) {
         pending = tm.learner.collectPending();
         skipped = tm.learner.countReason(SkipReason.USED);
         tm.learner.countReason(SkipReason.TABLE2);
      }

      // Cells with no pending change stay NaN, which sets them apart from a real zero deviation.
      for (double[] devRow : devs) {
         Arrays.fill(devRow, Double.NaN);
      }

      for (Object entry : pending) {
         double[] pe = (double[])entry;
         // Each pending entry is {column, row, new VE}. Percent deviation = (new/current - 1)*100,
         // so a new 55 against a current 50 gives 10. A current VE of 0 gives 0 instead of
         // dividing by zero.
         int rowIdx = (int)pe[0];
         int idx = (int)pe[1];
         double currentVe = tm.learner.currentVe[idx][rowIdx];
         devs[idx][rowIdx] = currentVe != 0.0 ? (pe[2] / currentVe - 1.0) * 100.0 : 0.0;
      }

      LinearLayout panel = act.newPanel();
      TextView info = new TextView(act);
      info.setTextColor(-6643546);
      info.setTextSize(13.0F);
      info.setText(TuneUtil.formatText(act, 425, skipped, tm.partial ? TuneUtil.getStringOrFallback(act, 426) : ""));
      panel.addView(info);
      HeatmapView hv = new HeatmapView(act);
      hv.setData(new MultiCallback3(16, tm, devs, false));
      panel.addView(hv, new LinearLayout.LayoutParams(-1, act.dp(220.0F)));
      TextView summary = new TextView(act);
      summary.setTextColor(-3222310);
      summary.setTextSize(13.0F);
      summary.setPadding(0, act.dp(8.0F), 0, 0);
      String summaryText;
      if (pending.isEmpty()) {
         summaryText = TuneUtil.getStringOrFallback(act, 427);
      } else {
         summaryText = TuneUtil.formatText(act, 428, pending.size());
      }

      summary.setText(summaryText);
      panel.addView(summary);
      ScrollView sv = new ScrollView(act);
      sv.addView(panel);
      AlertDialog.Builder builder = new AlertDialog.Builder(act)
         .setTitle(TuneUtil.getStringOrFallback(act, 429))
         .setView(sv)
         .setNegativeButton(TuneUtil.getStringOrFallback(act, 430), null);
      // The positive button and its listener get the same pending list that is shown, so what is
      // applied is what the user saw.
      if (!pending.isEmpty()) {
         builder.setPositiveButton(TuneUtil.getStringOrFallback(act, 196), new DialogButtonListener(act, sess, pending, 24));
      }

      builder.show();
   }

   /**
    * Dispatches on index. Several cases return early from guards, instead of breaking, when there
    * is no session or the session is in the wrong run state.
    */
   @Override
   public final void onClick(View v) {
      int idx = this.index;
      switch (idx) {
         case 0: {
            VeAutoTuneActivity act10 = this.activity;
            int zeroCode = VeAutoTuneActivity.zeroCode;
            AutoTuneState state;
            // With a live session the learner's own state object is edited. Otherwise a copy is
            // loaded from storage and is only saved back.
            if (act10.session != null) {
               state = act10.session.learner.state;
            } else {
               state = TuneController.loadState(act10);
            }

            // Turning the feature off needs confirmation through DispatchTask2 code 25. Turning it
            // on happens at once.
            if (state.enabled) {
               act10.showConfirmWithCancel(
                  TuneUtil.getStringOrFallback(act10, 280),
                  TuneUtil.getStringOrFallback(act10, 281),
                  TuneUtil.getStringOrFallback(act10, 282),
                  new DispatchTask2(25, act10, state)
               );
            } else {
               TuneController session = act10.session;
               if (session != null) {
                  // The flag is set under the learner lock because the live state object belongs
                  // to the learner. The loaded copy in the no-session case needs no lock.
                  synchronized (session.learner) {
                     state.enabled = true;
                  }
               } else {
                  state.enabled = true;
               }

               TuneController.saveState(act10, state);
               act10.refreshUi();
            }
            break;
         }
         case 1: {
            VeAutoTuneActivity act15 = this.activity;
            if (act15.tuneResult == null) {
               return;
            }
            if (act15.session == null) {
               return;
            }
            // A result can be written only while the session is stopped or paused.
            boolean canStart = !act15.session.running || act15.session.paused;
            if (!canStart) {
               act15.showToast(TuneUtil.getStringOrFallback(act15, 370));
               return;
            }
            // Gates are checked in order: feature ownership (otherwise the purchase flow), then
            // burn permission for TUNE mode (otherwise startTuning), then that the result belongs
            // to this session. Only after all of them does the confirmation show, with the number
            // of entries.
            DashFeature feature = DashFeature.TUNING;
            if (!InstallIds.isOwned(act15, feature)) {
               InstallIds.showPurchase(act15, feature, null);
               return;
            }
            if (!BurnHelper.isBurnAllowed(act15, act15.session.device, TuneMode.TUNE)) {
               BurnHelper.startTuning(act15, act15.session.device);
               return;
            }
            LogSummary result = act15.tuneResult;
            if (result.owner != act15.session) {
               act15.clearResult();
               act15.showToast(TuneUtil.getStringOrFallback(act15, 404));
            } else {
               String confirmText = TuneUtil.formatText(act15, 416, result.entries.size());
               act15.showConfirmWithCancel(
                  confirmText,
                  TuneUtil.getStringOrFallback(act15, 417),
                  TuneUtil.getStringOrFallback(act15, 418),
                  new DispatchTask2(27, act15, result)
               );
            }
            break;
         }
         case 2: {
            VeAutoTuneActivity act12 = this.activity;
            // Drops the pending result and redraws both the result panel and the rest of the
            // screen.
            act12.tuneResult = null;
            act12.refreshResultPanel();
            act12.refreshUi();
            break;
         }
         case 3: {
            applyTuning(v);
            break;
         }
         case 4: {
            VeAutoTuneActivity act14 = this.activity;
            // Cases 4 and 5 differ only in the writeMode value. lastCell is reset to -1 in both so
            // the next cell interaction starts fresh.
            act14.writeMode = false;
            act14.lastCell = -1;
            act14.showStatus(null);
            act14.refreshUi();
            break;
         }
         case 5: {
            VeAutoTuneActivity act17 = this.activity;
            act17.writeMode = true;
            act17.lastCell = -1;
            act17.showStatus(null);
            act17.refreshUi();
            break;
         }
         case 6: {
            selectReachableCells(v);
            break;
         }
         case 7: {
            VeAutoTuneActivity act16 = this.activity;
            Arrays.fill(act16.selectedCells, false);
            act16.lastCell = -1;
            act16.showStatus(null);
            act16.refreshUi();
            break;
         }
         case 8: {
            VeAutoTuneActivity.setSelectionAll(this.activity, false);
            break;
         }
         case 9: {
            VeAutoTuneActivity.setSelectionAll(this.activity, true);
            break;
         }
         case 10: {
            VeAutoTuneActivity act8 = this.activity;
            // With no session, settings are loaded first. A running session can only be resumed
            // from pause, through verifyAccess. A stopped session starts a new run.
            if (act8.session == null) {
               act8.loadSettings(null);
            } else if (act8.session.running) {
               if (act8.session.paused) {
                  act8.verifyAccess();
               }
            } else {
               // The idle flag, toggled in the default case, chooses the burst start. Only that
               // mode is checked for burn permission and shows the first-run warning.
               final boolean useBurst = act8.idle;
               if (useBurst) {
                  EcuConfig dev2 = act8.session.device;
                  TuneMode op3 = TuneMode.TUNE;
                  if (!BurnHelper.isBurnAllowed(act8, dev2, op3)) {
                     CarVerificationStatus access = DashForgeUtils.checkAccess(act8, act8.session.device, op3);
                     // A missing entitlement goes straight to the purchase flow. Any other
                     // blocking status shows a dialog explaining the block, whose positive button
                     // is handled by AutoTuneDialogClick code 2.
                     if (access == CarVerificationStatus.NOT_ENTITLED) {
                        InstallIds.showPurchase(act8, DashFeature.TUNING, null);
                        return;
                     }

                     new android.app.AlertDialog.Builder(act8)
                        .setTitle(TuneUtil.getStringOrFallback(act8, 270))
                        .setMessage(TuneUtil.formatText(act8, 271, DashForgeUtils.getWriteBlockText(act8, access, op3)))
                        .setPositiveButton(TuneUtil.getStringOrFallback(act8, 272), new AutoTuneDialogClick(act8, 2))
                        .setNegativeButton(TuneUtil.getStringOrFallback(act8, 11), null)
                        .show();
                     return;
                  }
               }
               // While the vatWarned preference is below 1, a warning dialog replaces the start,
               // and its positive button goes through AutoTuneDialogClick code 3. Otherwise the
               // session starts directly.
               if (useBurst && act8.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("vatWarned", 0) < 1) {
                  new android.app.AlertDialog.Builder(act8)
                     .setTitle(TuneUtil.getStringOrFallback(act8, 273))
                     .setMessage(TuneUtil.getStringOrFallback(act8, 274))
                     .setPositiveButton(TuneUtil.getStringOrFallback(act8, 275), new AutoTuneDialogClick(act8, 3))
                     .setNegativeButton(TuneUtil.getStringOrFallback(act8, 11), null)
                     .show();
               } else {
                  act8.startSession(useBurst);
               }
            }
            break;
         }
         case 11: {
            VeAutoTuneActivity.showMenu(this.activity);
            break;
         }
         case 12: {
            VeAutoTuneActivity act6 = this.activity;
            // Only affects a running session. A paused one goes through verifyAccess; an active
            // one just gets a notice. Nothing happens with no session or a stopped one.
            if (act6.session != null && act6.session.running) {
               if (act6.session.paused) {
                  act6.verifyAccess();
               } else {
                  act6.session.setNotice(TuneUtil.getStringOrFallback(act6, 187));
               }

               act6.refreshUi();
            }
            break;
         }
         case 13: {
            VeAutoTuneActivity act18 = this.activity;
            if (act18.session == null) {
               return;
            }
            act18.session.clearTuning();
            act18.refreshUi();
            act18.showCellDetails();
            break;
         }
         case 14: {
            VeAutoTuneActivity act4 = this.activity;
            TuneOption[] optDelay = ExhaustDelayModel.sensorDelays;
            // Uses the live session's delay model when there is one. Otherwise the model is loaded
            // from storage.
            ExhaustDelayModel mdl = act4.session != null ? act4.session.delayModel : TuneController.loadTable(act4);
            LinearLayout panel2 = act4.newPanel();
            TextView hint = new TextView(act4);
            hint.setText(TuneUtil.getStringOrFallback(act4, 544));
            hint.setTextColor(-6643546);
            hint.setTextSize(13.0F);
            panel2.addView(hint);
            String lblPreset = TuneUtil.getStringOrFallback(act4, 545);
            TuneSnapshot[] presets = ExhaustDelayModel.presets;
            // Sized for seven presets and five delay options, so the static arrays need at least
            // that many entries. A negative resource id in count or labelRes means the literal
            // label is shown instead.
            String[] presetNames = new String[7];

            for (int i = 0; i < 7; i++) {
               TuneSnapshot preset = presets[i];
               int labelRes = preset.count;
               presetNames[i] = labelRes < 0 ? preset.label : TuneUtil.getStringOrFallback(act4, labelRes);
            }

            AdapterView spinnerPreset = act4.addSpinner(panel2, lblPreset, presetNames, -1);
            String lblDelay = TuneUtil.getStringOrFallback(act4, 546);
            String[] delayNames = new String[5];

            for (int i2 = 0; i2 < 5; i2++) {
               TuneOption option = optDelay[i2];
               int labelRes = option.labelRes;
               delayNames[i2] = (labelRes < 0 ? option.label : TuneUtil.getStringOrFallback(act4, labelRes))
                  + " ("
                  + DashForgeUtils.formatFixed(optDelay[i2].delayMs, 0)
                  + " ms)";
            }

            // Picks the first delay option within 0.5 ms of the model's sensor delay, skipping
            // options whose label starts with "14Point7". If none matches, the last of the five,
            // index 4, is selected.
            double mdlDelay = mdl.sensorDelayMs;
            int sensorIdx = 0;
            while (true) {
               if (sensorIdx >= 5) {
                  sensorIdx = 4;
                  break;
               }
               if (Math.abs(optDelay[sensorIdx].delayMs - mdlDelay) < 0.5 && !optDelay[sensorIdx].label.startsWith("14Point7")) {
                  break;
               }
               sensorIdx++;
            }

            AdapterView spinnerDelay = act4.addSpinner(panel2, lblDelay, delayNames, sensorIdx);
            EditText etDisp = act4.addNumberField(panel2, TuneUtil.getStringOrFallback(act4, 547), mdl.displacementLiters, 1);
            EditText etFactor = act4.addNumberField(panel2, TuneUtil.getStringOrFallback(act4, 548), mdl.pipeFactor, 2);
            EditText etPipe = act4.addNumberField(panel2, TuneUtil.getStringOrFallback(act4, 549), mdl.pipeDiameterInches, 2);
            CheckBox cbSplit = act4.addCheckBox(panel2, TuneUtil.getStringOrFallback(act4, 550), mdl.splitBank);
            CheckBox cbTurbo = act4.addCheckBox(panel2, TuneUtil.getStringOrFallback(act4, 551), mdl.turbo);
            EditText etSensorDelay = act4.addNumberField(panel2, TuneUtil.getStringOrFallback(act4, 552), mdl.sensorDelayMs, 0);
            EditText etOverrideDelay = act4.addNumberField(panel2, TuneUtil.getStringOrFallback(act4, 553), mdl.overrideDelayMs, 0);
            TextView savedLine = new TextView(act4);
            savedLine.setTextColor(-3222310);
            savedLine.setTextSize(13.0F);
            savedLine.setPadding(0, act4.dp(10.0F), 0, 0);
            panel2.addView(savedLine);
            // These one-element holders let listeners built now, such as the save button's
            // listener, reach the dialog and the save task, which are stored at the end of this
            // case.
            AlertDialog[] dlgHolder = new AlertDialog[1];
            Button saveBtn = new Button(act4);
            saveBtn.setText(TuneUtil.getStringOrFallback(act4, 554));
            saveBtn.setAllCaps(false);
            Runnable[] saveAll = new Runnable[1];
            saveBtn.setOnClickListener(new ActionClickListener4(act4, saveAll, dlgHolder, 6));
            panel2.addView(saveBtn);
            // The last-update line appears only when a timestamp is positive and a table copy
            // exists. Each row prints column 0 as rpm and column 2 as milliseconds, joined by
            // dots.
            if (mdl.lastUpdate > 0L && mdl.delayTableCopy != null) {
               DateFormat df = android.text.format.DateFormat.getMediumDateFormat(act4);
               String stamp = TuneUtil.formatText(act4, 555, df.format(new Date(mdl.lastUpdate)));
               StringBuilder rows = new StringBuilder(stamp);

               for (int i3 = 0; i3 < mdl.delayTableCopy.length; i3++) {
                  rows.append(i3 > 0 ? " · " : "");
                  rows.append(DashForgeUtils.formatFixed(mdl.delayTableCopy[i3][0], 0));
                  rows.append(" rpm ");
                  rows.append(DashForgeUtils.formatFixed(mdl.delayTableCopy[i3][2], 0));
                  rows.append(" ms");
               }

               TextView lastLine = new TextView(act4);
               lastLine.setText(rows);
               lastLine.setTextColor(-6643546);
               lastLine.setTextSize(12.0F);
               panel2.addView(lastLine);
            }

            // Shared holder for the model, passed to the chart, the cell listener, the reset
            // button and the watcher, so a model replaced through it is seen by all of them.
            ExhaustDelayModel[] mdlRef = new ExhaustDelayModel[]{mdl};
            TuneController rpmSession = act4.session;
            float[] rpmTicks;
            if (rpmSession != null) {
               rpmTicks = rpmSession.rpmAxis;
            } else {
               // Without a session, a default 16-point rpm axis from 500 to 7000 is used, in steps
               // of 6500/15 (about 433). For example, i = 15 gives 6500+500 = 7000.
               rpmTicks = new float[16];
               for (int i4 = 0; i4 < 16; i4++) {
                  rpmTicks[i4] = 6500.0F * i4 / 15.0F + 500.0F;
               }
            }

            TuneController loadSession = act4.session;
            float[] loadTicks;
            if (loadSession != null) {
               loadTicks = loadSession.loadAxis;
            } else {
               // The default load axis likewise runs from 20 to 200 in 16 points, 12 apart.
               loadTicks = new float[16];
               for (int i5 = 0; i5 < 16; i5++) {
                  loadTicks[i5] = 180.0F * i5 / 15.0F + 20.0F;
               }
            }

            HeatmapView hmView = new HeatmapView(act4);
            hmView.setData(new ChartTouchListener(act4, mdlRef, rpmTicks, loadTicks, mdl));
            DelayCellListener heatCb = new DelayCellListener(0);
            heatCb.activity = act4;
            heatCb.model = mdl;
            heatCb.rpmAxis = rpmTicks;
            heatCb.loadAxis = loadTicks;
            heatCb.modelRef = mdlRef;
            heatCb.chart = hmView;
            hmView.cellListener = heatCb;
            TextView hint2 = new TextView(act4);
            hint2.setText(TuneUtil.getStringOrFallback(act4, 561));
            hint2.setTextColor(-5196098);
            hint2.setTextSize(13.0F);
            hint2.setPadding(0, act4.dp(8.0F), 0, act4.dp(4.0F));
            panel2.addView(hint2);
            int chartHeight = act4.dp(300.0F);
            panel2.addView(hmView, new LinearLayout.LayoutParams(-1, chartHeight));
            Button resetBtn = new Button(act4);
            resetBtn.setText(TuneUtil.getStringOrFallback(act4, 562));
            resetBtn.setAllCaps(false);
            resetBtn.setOnClickListener(new MultiActionClickListener(act4, mdl, mdlRef, hmView, 1));
            panel2.addView(resetBtn);
            // One watcher is shared by the preset and delay spinners, all five number fields and
            // both checkboxes, so any edit goes through the same refresh path.
            VatSettingsWatcher saveRefresh = new VatSettingsWatcher(
               act4,
               mdl,
               rpmTicks,
               loadTicks,
               mdlRef,
               hmView,
               etDisp,
               etFactor,
               etPipe,
               cbSplit,
               cbTurbo,
               etSensorDelay,
               etOverrideDelay,
               savedLine
            );
            spinnerPreset.setOnItemSelectedListener(
               new TuneOptionSelectListener(act4, etFactor, etPipe, cbSplit, cbTurbo, mdl, saveRefresh)
            );
            spinnerDelay.setOnItemSelectedListener(new TuneSpinnerListener(act4, etSensorDelay, saveRefresh));
            TaggedTextWatcher watcher = new TaggedTextWatcher(3, saveRefresh);

            for (EditText et : new EditText[]{etDisp, etFactor, etPipe, etSensorDelay, etOverrideDelay}) {
               et.addTextChangedListener(watcher);
            }

            ActionClickListener cbRefresh = new ActionClickListener(13, saveRefresh);
            cbSplit.setOnClickListener(cbRefresh);
            cbTurbo.setOnClickListener(cbRefresh);

            // Run once right away so the saved-value line and the heatmap reflect the initial
            // field values before any edit.
            saveRefresh.run();
            // Assigned before the dialog opens so the save button's listener finds a task in
            // saveAll[0]. The same task is also passed to the dialog.
            saveAll[0] = new AutoTuneTask(act4, mdl, etDisp, etFactor, etPipe, cbSplit, cbTurbo, etSensorDelay, etOverrideDelay);
            String dlgTitle = TuneUtil.getStringOrFallback(act4, 543);
            dlgHolder[0] = act4.showScrollDialog(panel2, saveAll[0], dlgTitle);
            break;
         }
         case 15: {
            VeAutoTuneActivity act9 = this.activity;
            int zeroCode = VeAutoTuneActivity.zeroCode;
            AutoTuneState state = act9.session != null ? act9.session.learner.state : TuneController.loadState(act9);

            // Temperatures are kept in Celsius and shown in the coolant gauge's unit. The metric
            // flag is passed to the save task so entered values are converted back the same way.
            final boolean metric = UnitConverter.isMetric(act9, "gauge.coolant");
            String unit2 = UnitConverter.getTempUnitLabel(act9);
            LinearLayout panel3 = act9.newPanel();
            CheckBox cbEnabled = act9.addCheckBox(
               panel3, TuneUtil.getStringOrFallback(act9, 513), state.enabled
            );
            EditText etColdTemp = act9.addNumberField(
               panel3,
               TuneUtil.formatText(act9, 514, unit2),
               VeAutoTuneActivity.celsiusToDisplay(state.coldTemp, metric),
               0
            );
            EditText etWarmTemp = act9.addNumberField(
               panel3,
               TuneUtil.formatText(act9, 515, unit2),
               VeAutoTuneActivity.celsiusToDisplay(state.warmTemp, metric),
               0
            );
            EditText etRpmLimit = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 516), state.rpmLimit, 0
            );
            EditText etLoadLimit = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 517), state.loadLimit, 0
            );
            EditText etSteadyTime = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 518), state.steadySeconds, 0
            );
            EditText etCoastTime = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 519), state.coastSeconds, 0
            );
            EditText etStep = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 520), state.stepSize, 0
            );
            EditText etTolerance = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 521), state.tolerance, 0
            );
            EditText etMaxSteps = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 522), state.maxSteps, 0
            );
            EditText etMinLambda = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 523), state.minLambda, 1
            );
            EditText etMaxLambda = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 524), state.maxLambda, 1
            );
            EditText etTimeout = act9.addNumberField(
               panel3, TuneUtil.getStringOrFallback(act9, 525), state.timeoutSeconds, 0
            );
            CheckBox cbKeepIdle = act9.addCheckBox(
               panel3, TuneUtil.getStringOrFallback(act9, 526), state.warmupCoast
            );
            String dlgTitle2 = TuneUtil.getStringOrFallback(act9, 512);
            act9.showScrollDialog(
               panel3,
               new AutoTuneSaveTask(
                  act9,
                  state,
                  etColdTemp,
                  metric,
                  etWarmTemp,
                  etRpmLimit,
                  etLoadLimit,
                  etSteadyTime,
                  etCoastTime,
                  etStep,
                  etTolerance,
                  etMaxSteps,
                  etMinLambda,
                  etMaxLambda,
                  etTimeout,
                  cbKeepIdle,
                  cbEnabled
               ),
               dlgTitle2
            );
            break;
         }
         case 16: {
            VeAutoTuneActivity act5 = this.activity;
            int zeroCode = VeAutoTuneActivity.zeroCode;
            AutoTuneState state = act5.session != null ? act5.session.learner.state : TuneController.loadState(act5);

            LinearLayout panel4 = act5.newPanel();
            EditText afrLow = act5.addNumberField(
               panel4, TuneUtil.getStringOrFallback(act5, 528), state.afrLow, 1
            );
            EditText afrHigh = act5.addNumberField(
               panel4, TuneUtil.getStringOrFallback(act5, 529), state.afrHigh, 1
            );
            EditText afrTarget = act5.addNumberField(
               panel4, TuneUtil.getStringOrFallback(act5, 530), state.afrTarget, 1
            );
            EditText minCorr = act5.addNumberField(
               panel4, TuneUtil.getStringOrFallback(act5, 531), state.minCorr, 0
            );
            EditText maxCorr = act5.addNumberField(
               panel4, TuneUtil.getStringOrFallback(act5, 532), state.maxCorr, 0
            );
            EditText deadband = act5.addNumberField(
               panel4, TuneUtil.getStringOrFallback(act5, 533), state.deadband, 0
            );
            EditText dwell = act5.addNumberField(
               panel4, TuneUtil.getStringOrFallback(act5, 534), state.dwell, 0
            );
            EditText smoothing = act5.addNumberField(
               panel4, TuneUtil.getStringOrFallback(act5, 535), state.smoothing, 1
            );
            String extraLabel = TuneUtil.formatText(act5, 536, 2);
            CheckBox cbExtra = act5.addCheckBox(panel4, extraLabel, state.useExtra);
            TextView modeLabel = new TextView(act5);
            modeLabel.setText(TuneUtil.getStringOrFallback(act5, 537));
            modeLabel.setTextColor(-5196098);
            modeLabel.setTextSize(13.0F);
            modeLabel.setPadding(0, act5.dp(8.0F), 0, 0);
            panel4.addView(modeLabel);
            Spinner modeSpinner = new Spinner(act5);
            String[] modeNames = new String[]{
               TuneUtil.getStringOrFallback(act5, 538),
               TuneUtil.getStringOrFallback(act5, 539),
               TuneUtil.getStringOrFallback(act5, 540),
               TuneUtil.getStringOrFallback(act5, 541),
               TuneUtil.getStringOrFallback(act5, 542)
            };
            modeSpinner.setAdapter(new ArrayAdapter(act5, android.R.layout.simple_spinner_dropdown_item, modeNames));
            // modeIndex must be a valid position among the five mode names.
            modeSpinner.setSelection(state.modeIndex);
            panel4.addView(modeSpinner);
            String dlgTitle3 = TuneUtil.getStringOrFallback(act5, 527);
            act5.showScrollDialog(
               panel4,
               new TuneInputApplier(
                  act5,
                  state,
                  afrLow,
                  afrHigh,
                  afrTarget,
                  minCorr,
                  maxCorr,
                  deadband,
                  dwell,
                  smoothing,
                  cbExtra,
                  modeSpinner
               ),
               dlgTitle3
            );
            break;
         }
         case 17: {
            final VeAutoTuneActivity act19 = this.activity;
            final TuneController idleSnap = act19.session;
            // Loading logs needs a session that is not actively running; being paused is allowed.
            // A status line appears before the background thread starts.
            if (idleSnap == null) {
               act19.showToast(TuneUtil.getStringOrFallback(act19, 298));
               return;
            }
            boolean runSnap = idleSnap.running && !act19.session.paused;
            if (runSnap) {
               act19.showToast(TuneUtil.getStringOrFallback(act19, 369));
               return;
            }
            act19.showStatus(TuneUtil.getStringOrFallback(act19, 371));
            act19.refreshUi();
            ActionRunnable vatLogs = new ActionRunnable(act19, 2);
            // The work runs on a separate thread named "vat-logs", so the click handler returns at
            // once.
            new Thread(vatLogs, "vat-logs").start();
            break;
         }
         case 18: {
            showResults(v);
            break;
         }
         case 19: {
            VeAutoTuneActivity act13 = this.activity;
            int zeroCode = VeAutoTuneActivity.zeroCode;
            act13.showCellDetails();
            break;
         }
         case 20: {
            VeAutoTuneActivity act11 = this.activity;
            // The new follow setting is saved to preferences, so it lasts beyond this screen.
            act11.vatFollowEnabled = !act11.vatFollowEnabled;
            act11.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
               .edit()
               .putBoolean("vatFollow", act11.vatFollowEnabled)
               .apply();
            if (act11.vatFollowEnabled && act11.session != null) {
               int[] cell = act11.findSelectedCell();
               if (cell != null) {
                  // Centres the view on the selected cell: 6 visible columns on a wide layout, 8
                  // otherwise. With cell column 10 on a narrow layout, scrollCol = 10-4+1 = 7, and
                  // scrollRow is the cell row minus 3. Neither value is clamped here.
                  int showCols = act11.wideLayout ? 6 : 8;
                  act11.scrollCol = cell[0] - showCols / 2 + 1;
                  act11.scrollRow = cell[1] - 3;
               }
            }

            act11.lastCell = -1;
            act11.refreshUi();
            break;
         }
         case 21: {
            VeAutoTuneActivity.showMenu(this.activity);
            break;
         }
         default: {
            VeAutoTuneActivity act7 = this.activity;
            // Idle mode can only be toggled while no session is running. Its value decides whether
            // case 10 starts a burst session.
            if (act7.session != null && act7.session.running) {
               act7.showToast(TuneUtil.getStringOrFallback(act7, 283));
            } else {
               act7.idle = !act7.idle;
               act7.refreshUi();
            }
         }
      }
   }
}
