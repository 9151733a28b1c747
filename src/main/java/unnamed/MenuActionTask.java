/*
 * Carries out one side-menu command, picked by an integer code, when run. Most codes flip a
 * boolean in the app's shared preferences file and then apply its side effect. Others open a
 * dialog or activity, or start work on a separately named thread. The host MenuBuilder gives the
 * activity and the MenuController session. Several cases go through the session's primaryModel or
 * secondaryModel rather than host itself. Dialogs and follow-up steps hand control back through
 * MenuClickListener or BackgroundTask5 objects, which carry their own codes.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.FolderActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.UnitsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Instances hold no mutable state, so the same task can be run repeatedly and each run re-reads
 * preferences and static state afresh.
 */
public final class MenuActionTask implements Runnable {
  /**
   * Selects the branch in run: 0 through 28 have their own cases, and any other value, including
   * negatives, falls to the speed-source toggle in the default branch.
   */
  public final int action;
  public final MenuBuilder host;

  public MenuActionTask(MenuBuilder host, int action) {
    this.action = action;
    this.host = host;
  }

  @Override
  public final void run() {
    // Every branch returns right after its work, so there is no fall-through between cases.
    switch (action) {
      case 0:
        FolderActivity.launch(host.session.activity, "home");
        return;
      case 1:
        {
          MenuBuilder mm = host;
          DashActivity a = mm.activity;
          DynoRecorder dyno = DynoRecorder.getInstance(a);
          // A stopped recorder without the DYNO unlock only gets the unlock prompt; its state is
          // left untouched, so nothing below runs.
          if (!dyno.isActive() && !InstallIds.isUnlocked(a, DashFeature.DYNO)) {
            InstallIds.promptUnlock(mm.session.activity, DashFeature.DYNO, null);
            return;
          }
          // Toggle recording and start from a clean run
          dyno.active = !dyno.isActive() && InstallIds.isUnlocked(dyno.context, DashFeature.DYNO);
          // The line above turns an active recorder off, and turns a stopped one on only while
          // DYNO is still unlocked; triggered, lastRpm and samples are then reset in both
          // directions, so no data carries over from the previous run.
          dyno.triggered = false;
          dyno.lastRpm = Double.NaN;
          dyno.samples.clear();
          // Pending data survives when a run starts and is dropped only when recording stops.
          if (!dyno.active) {
            dyno.pending.clear();
          }
          // The toast is shown only when recording was switched on, not when it was switched off.
          if (dyno.isActive()) {
            Utils.showToast(a, 2239, a, 1);
          }
          return;
        }
      case 2:
        {
          MenuController session = host.session;
          View slide = session.menuPanel;
          if (slide != null) {
            // Cancelling first stops a running slide animation from moving or re-showing the panel
            // after it is hidden.
            slide.animate().cancel();
            session.menuPanel.setVisibility(View.GONE);
            // Resetting the offset means the next open starts from the panel's resting position
            // rather than where a cancelled slide left it.
            session.menuPanel.setTranslationX(0.0F);
          }
          session.activity.showTopBar();
          return;
        }
      case 3:
        {
          Context a = host.activity;
          // A missing "navTemp" key reads as true, so the first tap stores false.
          boolean on = !a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navTemp", true);
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("navTemp", on).apply();
          // apply() updates the in-memory preferences at once, so this re-read sees the value just
          // written; when the feature is now off, the cached outside temperature is cleared to
          // NaN.
          if (!host.activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navTemp", true)) {
            OutsideTemperature.sensorTemp = Double.NaN;
          }
          return;
        }
      case 4:
        LocationState.showCalibrationDialog(host.session.activity, null, null);
        return;
      case 5:
        {
          DashActivity a = host.session.activity;
          VehicleParams snapshot = new VehicleParams();
          snapshot.load(a);
          // The same loaded VehicleParams snapshot is passed to both the completion callback and
          // the verification check.
          MultiCallback3 onDone = new MultiCallback3(29, a, snapshot, false);
          String title = TuneUtil.getStringOrFallback(a, 1241);
          LogFile.startListing(new VerificationCheck(5, a, snapshot, onDone, false), a,
              new ShareFetcher(a, 1), title);
          return;
        }
      case 6:
        {
          MenuController session = host.session;
          DiagnosticLog.log("LINK", "showPicker (menu Connect item)");
          DashActivity act = session.activity;
          // The block flag is cleared before the panel is hidden and the device picker opens.
          EcuLinkManager.blockedAfterDisconnect = false;
          session.hidePanel();
          act.pickDevice();
          return;
        }
      case 7:
        // Step 0 opens the setup screen at its first step.
        host.session.launchActivity(new Intent(host.activity, SetupActivity.class).putExtra("step", 0));
        return;
      case 8:
        // The connection is dropped first and the panel is hidden after.
        host.session.activity.disconnect();
        host.session.hidePanel();
        return;
      case 9:
        {
          // Uses the session's secondaryModel, not host, for the activity and dialog listeners.
          MenuBuilder mm = host.session.secondaryModel;
          String sig = TuneUtil.signature;
          StringBuilder body = new StringBuilder();
          // Fall back to the last known signature while no ECU is connected
          if ((sig == null || sig.isEmpty()) && !EcuConnection.isConnected()) {
            String last = DashPrefs.dashPrefs(mm.activity).getString("lastSignature", null);
            if (last != null && !last.isEmpty()) {
              body.append(TuneUtil.getStringOrFallback(mm.activity, 782));
              sig = last;
            }
          }
          // Verification is offered when there is no signature, when no database config resolves
          // for it, or when its checklist is not fully satisfied.
          boolean offerVerify;
          if (sig != null && sig.length() != 0) {
            LabeledValue st1 = SignatureVerifier.resolveDescriptor(mm.activity, sig);
            // When no pending name is set, an empty string fills that slot in the formatted text.
            body.append(TuneUtil.formatText(mm.activity, 785, sig,
                TuneUtil.pendingName != null
                    ? TuneUtil.formatText(mm.activity, 786, TuneUtil.pendingName)
                    : ""));
            EcuConfig cfg = st1.database;
            if (cfg != null) {
              ChecklistState st = VerifyRecords.buildStatus(mm.activity, sig);
              offerVerify = !st.allSatisfied();
              // The profile label resource depends on whether the profile name is user-prefixed;
              // constant, table and channel counts follow it in the message.
              int profileRes = SyncUtil.isUserPrefixed(cfg.profileName) ? 787 : 788;
              body.append(TuneUtil.formatText(mm.activity, 789,
                  TuneUtil.getStringOrFallback(mm.activity, profileRes),
                  cfg.constantCount, cfg.tableCount, cfg.channelCount,
                  st.allSatisfied()
                      ? TuneUtil.getStringOrFallback(mm.activity, 790)
                      : TuneUtil.formatText(mm.activity, 791, Integer.valueOf(st.countSatisfied()))));
            } else {
              // An unresolved database still lists the descriptor name, and verification is then
              // offered.
              body.append(TuneUtil.formatText(mm.activity, 792, st1.name));
              offerVerify = true;
            }
          } else {
            if (EcuConnection.isConnected()) {
              body.append(TuneUtil.getStringOrFallback(mm.activity, 783));
            } else {
              body.append(TuneUtil.getStringOrFallback(mm.activity, 784));
            }
            offerVerify = true;
          }
          AlertDialog.Builder ad = new AlertDialog.Builder(mm.activity)
              .setTitle(TuneUtil.getStringOrFallback(mm.activity, 793))
              .setMessage(body.toString());
          // With verification offered, the positive button hands off to MenuClickListener code 0
          // and a negative button cancels.
          if (offerVerify) {
            ad.setPositiveButton(TuneUtil.getStringOrFallback(mm.activity, 794),
                    new MenuClickListener(mm, 0))
                .setNegativeButton(TuneUtil.getStringOrFallback(mm.activity, 779), null);
          } else {
            // Everything verified: a single positive button that only dismisses.
            ad.setPositiveButton(TuneUtil.getStringOrFallback(mm.activity, 10), null);
          }
          ad.show();
          return;
        }
      case 10:
        {
          Context a = host.activity;
          // "startBanner" defaults to true, so the first tap stores false; nothing else reacts
          // here.
          boolean on = !a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("startBanner", true);
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("startBanner", on).apply();
          return;
        }
      case 11:
        {
          MenuController session = host.session;
          DashActivity a = host.activity;
          // "ecuMs1" defaults to false, so the first tap turns it on.
          boolean was = DashPrefs.dashPrefs(a).getBoolean("ecuMs1", false);
          DashPrefs.dashPrefs(a).edit().putBoolean("ecuMs1", !was).apply();
          // Text 2265 is used when turning it on and 2266 when turning it off; a suffix is
          // appended only while an ECU is connected.
          StringBuilder msg = new StringBuilder().append(!was
              ? TuneUtil.getStringOrFallback(a, 2265)
              : TuneUtil.getStringOrFallback(a, 2266));
          Toast.makeText(a, msg.append(EcuConnection.isConnected()
              ? TuneUtil.getStringOrFallback(a, 2267) : "").toString(), Toast.LENGTH_LONG).show();
          // Lets the session react to the changed row.
          session.onRowTapped();
          return;
        }
      case 12:
        {
          Activity act = host.session.activity;
          BackgroundTask5 next = new BackgroundTask5(9, this);
          // The variant dialog opens only for a live, non-finishing activity that has variants;
          // otherwise the tap does nothing.
          if (act != null && !act.isFinishing() && DashForgeUtils.hasVariants(act)) {
            TuneUtils.showVariantDialog(act, next, false);
          }
          return;
        }
      case 13:
        {
          Context a = host.activity;
          // "exitConfirm" defaults to true, so the first tap stores false.
          boolean on = !a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("exitConfirm", true);
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("exitConfirm", on).apply();
          return;
        }
      case 14:
        host.session.activity.hudOverlay.showActionDialog();
        return;
      case 15:
        {
          TuneStatusPanel2 overlay = host.session.activity.hudOverlay;
          Context a = overlay.activity;
          String title = TuneUtil.getStringOrFallback(a, 834);
          String empty = TuneUtil.getStringOrFallback(a, 836);
          // Only the most recent 200 log lines are read.
          ArrayList lines = LapStorage.eventLogSpec.readLastLines(200);
          ArrayList shown = new ArrayList<>(lines.size());
          for (Object o : lines) {
            String line = (String) o;
            if (line != null) {
              // Replace the raw event name after the time stamp with its localized label
              int start = line.indexOf("  ");
              // Lines without a double space are kept as they are. For "T  X active   [n]" with a
              // fault labelled X, start lands on X, end on "   [", and name is "X active"; without
              // the bracket suffix the name runs to the end of the line.
              if (start >= 0) {
                start += 2;
                int end = line.indexOf("   [", start);
                String name = end < 0 ? line.substring(start) : line.substring(start, end);
                // The first fault whose label plus " active" or " ended" equals the name wins;
                // names matching none are left unchanged.
                for (FaultDef type : CacheState.faultDefs) {
                  String label;
                  if (name.equals(type.label.concat(" active"))) {
                    label = TuneUtil.formatText(a, 2120, TuneUtil.getStringOrFallback(a, type.titleId));
                  } else if (name.equals(type.label.concat(" ended"))) {
                    label = TuneUtil.formatText(a, 2121, TuneUtil.getStringOrFallback(a, type.titleId));
                  } else {
                    continue;
                  }
                  // Time-stamp prefix and bracket suffix are kept; only the event name is swapped
                  // for the localized text.
                  line = new StringBuilder().append(line.substring(0, start)).append(label)
                      .append(end < 0 ? "" : line.substring(end)).toString();
                  break;
                }
              }
            }
            // Every line is added, null ones included, so the list keeps the read order and count.
            shown.add(line);
          }
          // The button text depends on the "logEvents" setting, which defaults to true.
          overlay.showInfoDialog(title, empty, shown, TuneUtil.getStringOrFallback(a, 835),
              TuneUtil.getStringOrFallback(a,
                  a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("logEvents", true) ? 837 : 838),
              new OverlayAction(overlay, 2), new OverlayCallback(0));
          return;
        }
      case 16:
        {
          MenuBuilder mm = host;
          mm.session.hidePanel();
          MenuBuilder model = mm.session.secondaryModel;
          DiagnosticLog.log("DIAG", "share requested");
          DashActivity a = model.activity;
          File log = DiagnosticLog.logFile;
          // Without an open log file, the path diag/diag.log under the app's external files
          // directory is checked instead.
          if (log == null) {
            log = new File(new File(a.getExternalFilesDir(null), "diag"), "diag.log");
          }
          // A missing log only gets a toast; otherwise the share work runs on a thread named
          // "share-diag".
          if (!log.exists()) {
            Utils.showToast(a, 811, a, 0);
          } else {
            File externalFilesDir = a.getExternalFilesDir(null);
            new Thread(new TaskRunnable(13, model, externalFilesDir, log, false), "share-diag").start();
          }
          return;
        }
      case 17:
        {
          MenuBuilder mm = host;
          mm.session.hidePanel();
          SupportBundle.showExportDialog(mm.session.activity, "menu", null);
          return;
        }
      case 18:
        {
          MenuBuilder mm = host.session.secondaryModel;
          DashActivity a = mm.activity;
          // The flag is read from the secure preferences; without it, the unlock flow is shown
          // with BackgroundTask5 code 8 as its continuation, and the confirmation dialog appears
          // only once it is set.
          if (!DashPrefs.securePrefs(a).getBoolean("experimentalUnlocked", false)) {
            AtomicHelper.requireExperimentalUnlock(a,
                TuneUtil.getStringOrFallback(a, 799),
                TuneUtil.getStringOrFallback(a, 801),
                new BackgroundTask5(8, mm));
          } else {
            new AlertDialog.Builder(a)
                .setTitle(TuneUtil.getStringOrFallback(a, 802))
                .setMessage(TuneUtil.getStringOrFallback(a, 804))
                .setPositiveButton(TuneUtil.getStringOrFallback(a, 805),
                    new MenuClickListener(mm, 6))
                .setNegativeButton(TuneUtil.getStringOrFallback(a, 807), null)
                .show();
          }
          return;
        }
      case 19:
        {
          Context a = host.activity;
          // "updCheck" defaults to true, so the first tap turns checking off.
          boolean was = DashPrefs.dashPrefs(a).getBoolean("updCheck", true);
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("updCheck", !was).apply();
          DiagnosticLog.log("UPDATE", "check for updates ".concat(!was ? "on" : "off"));
          // Only switching checking on schedules a background check.
          if (!was) {
            // Mark the last check as long past so the check runs now
            UpdateManager.nextCheckAt = -2305843009213693952L;
            UpdateManager.scheduleBackgroundCheck(a);
          }
          return;
        }
      case 20:
        {
          MenuBuilder mm = host.session.secondaryModel;
          String device = TuneUtil.getSignatureForDisplay(mm.activity);
          // When no signature is available for display, fallback text 797 is used in its place.
          String info = new StringBuilder()
              .append(TuneUtil.formatText(mm.activity, 1125, DashForgeUtils.getAppVersionName(mm.activity),
                  device == null || device.isEmpty() ? TuneUtil.getStringOrFallback(mm.activity, 797) : device))
              .append("\n\n")
              .append(TuneUtil.getStringOrFallback(mm.activity, 1126)).toString();
          DashActivity a = mm.activity;
          UpdateInfo latest = UpdateManager.pendingUpdate;
          String notice;
          // Message order: a downloaded update wins; next, a pending update with a higher
          // versionCode while checking is on; otherwise there is no notice.
          if (UpdateManager.isDownloaded()) {
            notice = TuneUtil.getStringOrFallback(a, 3763);
          } else if (latest != null && DashPrefs.dashPrefs(a).getBoolean("updCheck", true)
              && latest.versionCode > UpdateManager.getInstalledVersionCode(a)) {
            // Install source 1 with play state 3 gets its own message; other sources need
            // isUpdateAvailable, or the notice stays null.
            if (UpdateManager.getInstallSource(a) == 1 && UpdateManager.playState == 3) {
              notice = TuneUtil.formatText(a, 3769, latest.versionName);
            } else if (UpdateManager.isUpdateAvailable(a)) {
              notice = TuneUtil.formatText(a, 3768, latest.versionName);
            } else {
              notice = null;
            }
          } else {
            notice = null;
          }
          AlertDialog.Builder ad = new AlertDialog.Builder(a)
              .setTitle(TuneUtil.formatText(a, 795, DashForgeUtils.versionName(a)))
              .setMessage(notice != null ? notice + "\n\n" + info : info);
          // Buttons follow the same order as the notice. Downloaded: MenuClickListener code 1.
          // With a notice: code 2 (only when available) and code 3. Without one: code 4 and a
          // dismiss.
          if (UpdateManager.isDownloaded()) {
            ad.setPositiveButton(TuneUtil.getStringOrFallback(a, 3766), new MenuClickListener(mm, 1));
            ad.setNegativeButton(TuneUtil.getStringOrFallback(a, 779), null);
          } else if (notice != null) {
            if (UpdateManager.isUpdateAvailable(a)) {
              ad.setPositiveButton(TuneUtil.getStringOrFallback(a,
                  UpdateManager.getInstallSource(a) == 1 ? 3756 : 3757), new MenuClickListener(mm, 2));
            }
            ad.setNeutralButton(TuneUtil.getStringOrFallback(a, 3770), new MenuClickListener(mm, 3));
            ad.setNegativeButton(TuneUtil.getStringOrFallback(a, 779), null);
          } else {
            ad.setNeutralButton(TuneUtil.getStringOrFallback(a, 798), new MenuClickListener(mm, 4));
            // The negative button with code 5 is added only when a resource id is found for the
            // installed version code.
            if (UpdateManager.lookupResourceId(UpdateManager.getInstalledVersionCode(a)) >= 0) {
              ad.setNegativeButton(TuneUtil.getStringOrFallback(a, 3770), new MenuClickListener(mm, 5));
            }
            ad.setPositiveButton(TuneUtil.getStringOrFallback(a, 779), null);
          }
          ad.show();
          return;
        }
      case 21:
        {
          MenuController session = host.session;
          DashActivity activity = session.activity;
          MenuBuilder mm = session.primaryModel;
          PairedList m = new PairedList();
          // collectMenu fills m from the primary model; the loop below adds search data per entry.
          SyncUtil.collectMenu(mm, 0, new ArrayList<>(), new ArrayList<>(), m);
          DashActivity a = mm.activity;
          // Index the menu entries with their keywords and synonyms
          for (MenuItem2 it : SyncUtil.menuEntries) {
            String item = TuneUtil.getRawText(a, it.titleRes);
            String value = TuneUtil.getStringOrFallback(a, it.titleRes);
            // When the localized title differs from the raw one, both become searchable. Raw
            // "Gauges" and localized "Anzeigen" give "Gauges anzeigen", split into ["Gauges",
            // "anzeigen"]; only the localized part is lowercased.
            if (!item.equals(value)) {
              item = Utils.newBuilderPair(item, " ").append(value.toLowerCase(Locale.ROOT)).toString();
            }
            // primary and secondary each get one element per entry, so equal positions refer to
            // the same menu item.
            m.primary.add(item.split(" "));
            ArrayList syn = new ArrayList();
            syn.add(SyncUtil.normalizeKey(it.key));
            // The normalized key always comes first; a synonym is added only if it exists, is
            // non-empty after cleaning, and is not already in the list.
            if (it.synonymRes >= 0) {
              String s = SyncUtil.normalizeKey(SyncUtil.cleanName(TuneUtil.getStringOrFallback(a, it.synonymRes)));
              if (!s.isEmpty() && !syn.contains(s)) {
                syn.add(s);
              }
            }
            m.secondary.add(syn);
          }
          String rpmCat = TuneUtil.stripMarkers(TuneUtil.getStringOrFallback(a, 2158));
          // The breadcrumb joins three stripped labels; the arrow points left in right-to-left
          // locales and right otherwise.
          String flowCat = new StringBuilder()
              .append(TuneUtil.stripMarkers(TuneUtil.getStringOrFallback(a, 2142)))
              .append(LocaleManager.rtl ? " ◂ " : " ▸ ").append(rpmCat)
              .append(LocaleManager.rtl ? " ◂ " : " ▸ ")
              .append(TuneUtil.stripMarkers(TuneUtil.getStringOrFallback(a, 2171))).toString();
          String flowPath = TuneUtil.wrapBidi(flowCat, flowCat);
          // Each unit becomes a search target that opens UnitsActivity, with the rpm category as
          // its single section tag.
          for (Object o : UnitConverter.unitList) {
            UnitDef u = (UnitDef) o;
            m.add(new ActionTarget(TuneUtil.formatText(a, 2156,
                TuneUtil.getStringOrFallback(a, u.nameRes)),
                flowPath, TuneUtil.getStringOrFallback(a, u.descRes),
                1, new int[] {0}, new String[] {rpmCat}, UnitsActivity.class));
          }
          EditText search = new EditText(activity);
          search.setHint(TuneUtil.getStringOrFallback(activity, 2151));
          search.setSingleLine(true);
          LinearLayout results = new LinearLayout(activity);
          results.setOrientation(LinearLayout.VERTICAL);
          ScrollView sc = new ScrollView(activity);
          // A fixed 320 dp height keeps the dialog size stable; longer result lists scroll.
          sc.setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, session.dp(320.0F)));
          sc.addView(results);
          LinearLayout content = new LinearLayout(activity);
          content.setOrientation(LinearLayout.VERTICAL);
          content.setPadding(session.dp(12.0F), session.dp(4.0F), session.dp(12.0F), session.dp(4.0F));
          content.addView(search);
          content.addView(sc);
          AlertDialog dlg = new AlertDialog.Builder(activity)
              .setTitle(TuneUtil.getStringOrFallback(activity, 2152))
              .setView(content)
              .setNegativeButton(TuneUtil.getStringOrFallback(activity, 2153), null)
              .create();
          BackgroundTask2 refresh = new BackgroundTask2(session, results, m, search, dlg, 2);
          // Each edit of the search text triggers the refresh task built above.
          search.addTextChangedListener(new TaggedTextWatcher(0, refresh));
          // getWindow() is null-checked before asking for the soft keyboard to be shown.
          if (dlg.getWindow() != null) {
            dlg.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
          }
          dlg.show();
          // Focus is requested after show(), so typing can start at once.
          search.requestFocus();
          return;
        }
      case 22:
        // The unlock prompt carries BackgroundTask5 code 12 to continue after unlocking.
        InstallIds.promptUnlock(host.session.activity, DashFeature.VE_AUTOTUNE,
            new BackgroundTask5(12, this));
        return;
      case 23:
        {
          Context a = host.activity;
          // "capture" defaults to true; the recorder is told the new state right after saving.
          boolean on = !a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("capture", true);
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("capture", on).apply();
          CaptureRecorder.INSTANCE.setEnabled(on);
          return;
        }
      case 24:
        {
          MenuBuilder mm = host;
          DashActivity a = mm.activity;
          // "optimize" defaults to false. Only switching it on loads the history (with no
          // follow-up action) and shows the toast.
          boolean was = DashPrefs.dashPrefs(a).getBoolean("optimize", false);
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("optimize", !was).apply();
          DiagnosticLog.log("OPT", "optimize ".concat(!was ? "ON" : "off"));
          if (!was) {
            mm.session.activity.autoTune.loadHistoryThen(null);
          }
          if (!was) {
            Utils.showToast(a, 2231, a, 0);
          }
          return;
        }
      case 25:
        {
          DashActivity a = host.session.activity;
          BackgroundTask5 next = new BackgroundTask5(10, this);
          // The dialog is shown first, so the "lang-index" thread receives it along with
          // BackgroundTask5 code 10.
          AlertDialog dlg = new AlertDialog.Builder(a)
              .setTitle(TuneUtil.getStringOrFallback(a, 1))
              .setMessage(TuneUtil.getStringOrFallback(a, 3))
              .setNegativeButton(TuneUtil.getStringOrFallback(a, 11), null)
              .show();
          new Thread(new TaskRunnable(a, dlg, next, 0), "lang-index").start();
          return;
        }
      case 26:
        {
          Context a = host.activity;
          // "rotationEnabled" defaults to false; orientation is re-applied once the new value is
          // saved.
          boolean on = !DashPrefs.dashPrefs(a).getBoolean("rotationEnabled", false);
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("rotationEnabled", on).apply();
          DashPrefs.applyRotation(host.session.activity);
          return;
        }
      case 27:
        {
          Context a = host.activity;
          boolean on = !DashPrefs.isMoodAnimEnabled(a);
          // The cached flag is set to match the value being stored.
          DashPrefs.moodAnimCache = on;
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("moodAnim", on).apply();
          host.session.onRowTapped();
          return;
        }
      case 28:
        {
          Context a = host.activity;
          // "showBattery" defaults to true; the reloader refreshes after saving.
          boolean on = !DashPrefs.dashPrefs(a).getBoolean("showBattery", true);
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("showBattery", on).apply();
          host.session.activity.reloader.refresh();
          return;
        }
      default:
        {
          Context a = host.activity;
          // 1 becomes 0; 0, a missing key (read as 0) or any other number becomes 1.
          int next = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("speedSource", 0) == 1 ? 0 : 1;
          a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("speedSource", next).apply();
          host.session.onRowTapped();
          return;
        }
    }
  }
}
