/*
 * Shows the saved-tune library screen and the actions that open, import or flash tunes.
 * refreshTuneList rebuilds listContainer on create, on every resume and after imports or
 * activation. It switches between an active-session panel and one row per stored tune, with lock
 * flags read from lockStates, which a background thread fills. Imports arrive from picker results
 * in onActivityResult and from a file path passed through onNewIntent, and both are refused until
 * TUNE_IMPORT access is granted. activateTune either requests a checksum from a connected ECU or,
 * offline, installs a TuneController2 session with a DeviceCommandQueue as the current connection.
 * backupThenStart and startImport add a backup and a signature check before a write's checksum
 * request.
 */
package cc.mibevo.dashforge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import unnamed.BackgroundTask;
import unnamed.CacheState;
import unnamed.DashActionTask;
import unnamed.DeviceCommandQueue;
import unnamed.DialogClickHandler;
import unnamed.DialogRunListener;
import unnamed.EcuConfig;
import unnamed.EcuConnection;
import unnamed.FileScanHelper;
import unnamed.FileUtil2;
import unnamed.ForgeBaseActivity;
import unnamed.TuneLibraryAction;
import unnamed.TuneConfirmListener;
import unnamed.TuneController2;
import unnamed.TuneEntry;
import unnamed.OfflineResult;
import unnamed.SettingsProfile;
import unnamed.TuneLibraryClickListener;
import unnamed.TuneLibraryTask;
import unnamed.TuneRowClickListener;
import unnamed.TuneStore;
import unnamed.TuneTask2;
import unnamed.MultiCallback3;
import unnamed.TuneUtil;
import unnamed.BackupManager;
import unnamed.LapStorage;
import unnamed.TuneTransfer;
import unnamed.SignatureVerifier;
import unnamed.ValueCache;

/**
 * Saved-tune library: lists the stored tunes, or the actions of the active tune session while one
 * is open.
 */
public class TuneLibraryActivity extends ForgeBaseActivity {

	public static final int DEFAULT_MODE = 0;

	/**
	 * Request codes matched in onActivityResult. A REQ_IMPORT_FILE result is parsed as a
	 * SettingsProfile and handed to LapStorage, while a REQ_IMPORT_URI result is read as raw bytes
	 * and stored through TuneStore.importTune.
	 */
	private static final int REQ_IMPORT_FILE = 4022;
	private static final int REQ_IMPORT_URI  = 4021;

	/**
	 * Holds only the changing part of the screen; refreshTuneList empties and refills it, while
	 * the hint and create buttons above it stay fixed.
	 */
	public LinearLayout listContainer;

    /** Tune key → locked flag. Computed off the main thread. */
    public final HashMap lockStates = new HashMap<>();

    /**
     * Keeps refreshTuneList from starting a second "tune-locks" thread; once set, later refreshes
     * without access only raise pendingLockRefresh.
     */
    public boolean lockThreadStarted;
    /**
     * Set when refreshTuneList runs without access after the lock thread was already started,
     * recording the extra refresh instead of starting another thread.
     */
    public boolean pendingLockRefresh;

    /** Runs the default back handling, bypassing this activity's override. */
    public static void superBackPressed(TuneLibraryActivity activity) {
        activity.superOnBackPressed();
    }

    @Override public final boolean isLogChannels() { return true; }

	@Override public final void onCreate(Bundle b) {
		super.onCreate(b);
		LinearLayout root = createScrollContent();
        // Posted only on a fresh start, not when the activity is recreated from saved state, and
        // queued on the view so it runs after onCreate has returned.
        if (b == null) root.post(new TuneLibraryTask(this, 2));

        TextView hint = new TextView(this);
        hint.setText(TuneUtil.getStringOrFallback(this, 3381));
        hint.setTextColor(0xFF9AA0A6); hint.setTextSize(13);
		hint.setPadding(0, 0, 0, dp(12));
		root.addView(hint);

        Button createBasic = new Button(this);
        createBasic.setText(TuneUtil.getStringOrFallback(this, 3382));
        createBasic.setAllCaps(false);
        createBasic.setOnClickListener(new TuneLibraryClickListener(this, 4));
        root.addView(createBasic);

        Button createFile = new Button(this);
        // The file and folder create buttons take their label from InstallIds.labelFor and go
        // through lockIfNeeded under the same TUNE_IMPORT feature.
        createFile.setText(InstallIds.labelFor(this, DashFeature.TUNE_IMPORT, TuneUtil.getStringOrFallback(this, 3383)));
        createFile.setAllCaps(false);
        createFile.setOnClickListener(new TuneLibraryClickListener(this, 5));
        InstallIds.lockIfNeeded(this, DashFeature.TUNE_IMPORT, createFile);
        root.addView(createFile);

        Button createFolder = new Button(this);
        createFolder.setText(InstallIds.labelFor(this, DashFeature.TUNE_IMPORT, TuneUtil.getStringOrFallback(this, 3384)));
        createFolder.setAllCaps(false);
        createFolder.setOnClickListener(new TuneLibraryClickListener(this, 6));
        InstallIds.lockIfNeeded(this, DashFeature.TUNE_IMPORT, createFolder);
        root.addView(createFolder);

        Button importBtn = new Button(this);
        importBtn.setText(TuneUtil.getStringOrFallback(this, 3385));
        importBtn.setAllCaps(false);
        importBtn.setOnClickListener(new TuneLibraryClickListener(this, 7));
        root.addView(importBtn);

		listContainer = new LinearLayout(this);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		listContainer.setPadding(0, dp(10), 0, 0);
		root.addView(listContainer);

        // Fills the list at once; onResume calls this again, which is why refreshTuneList clears
        // the container before adding rows.
        refreshTuneList();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshTuneList();
    }

    @Override
    public final void onBackPressed() {
        TuneController2 t = TuneController2.instance;
        // Ask before leaving while the tune session has unsaved changes.
        if (t != null && t.stale) {
            confirmThenRun(this, new TuneLibraryTask(this, 4), null);
            return;
        }
        super.onBackPressed();
    }

	@Override public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// setIntent comes first so the stored intent is the one whose "importMsq" extra
		// importFromIntent then removes.
		importFromIntent(intent);
	}

	@Override public final void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
		super.onRequestPermissionsResult(req, perms, grants);
		// Permission outcomes go to FileScanHelper together with the request code, so it can match
		// them to its own requests.
		FileScanHelper.onPermissionResult(this, req, grants);
	}

	@Override public final void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// Both picker results are refused before any reading while TUNE_IMPORT access is missing;
		// the user is asked for access and the picked document is dropped.
		if ((req == REQ_IMPORT_FILE || req == REQ_IMPORT_URI) && res == RESULT_OK) {
			if (!InstallIds.hasAccess(this, DashFeature.TUNE_IMPORT)) {
				InstallIds.requestAccess(this, DashFeature.TUNE_IMPORT, null);
				return;
			}
		}
		if (req == REQ_IMPORT_FILE && res == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			SettingsProfile f;
			// A stream that fails to open or parse still leads to an import, with an empty
			// SettingsProfile in place of the parsed one.
			try {
				f = SettingsProfile.fromStream(getContentResolver().openInputStream(uri));
			} catch (Throwable t) {
				f = new SettingsProfile();
			}
			LapStorage.startTuneImport(this, f, FileScanHelper.getDisplayName(this, data.getData()),
					new TuneLibraryTask(this, 1));
			return;
		}
		if (req == REQ_IMPORT_URI && res == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			byte[] blob;
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                // ContentResolver.openInputStream can return null, and that case gets its own
                // message, 3400, apart from the read-failure message 3398.
                if (is == null) {
                    Toast.makeText(this, TuneUtil.getStringOrFallback(this, 3400), Toast.LENGTH_LONG).show();
                    return;
                }
                blob = FileUtil2.readAllBytes(is, Long.MAX_VALUE);
            } catch (Throwable t) {
                Toast.makeText(this, TuneUtil.getStringOrFallback(this, 3398), Toast.LENGTH_LONG).show();
                return;
            }
            String displayName = FileScanHelper.getDisplayName(this, uri);
            // Access is checked again after the bytes are read; without it the data is discarded
            // and nothing is stored.
            if (!InstallIds.hasAccess(this, DashFeature.TUNE_IMPORT)) {
				InstallIds.requestAccess(this, DashFeature.TUNE_IMPORT, null);
				return;
			}
            // The toast shows whatever text importTune returns, and the list is rebuilt so the
            // stored tune is listed.
            Toast.makeText(this, TuneStore.importTune(this, displayName, blob), Toast.LENGTH_LONG).show();
            refreshTuneList();
        }
    }

    /**
     * When flashing, first saves the tune currently held in {@code current} as a dated backup; if
     * that fails the user is asked whether to go on without one.
     */
    public static void backupThenStart(TuneLibraryActivity a, TuneEntry e, OfflineResult msq, OfflineResult current,
            ArrayList targets, boolean flash) {
        String backupName;
        // Worked cases: flash false gives a null name and goes straight to startImport. Flash true
        // with empty current.pages also gives null and opens the warning dialog. Flash true with
        // pages writes a backup named "backup-" plus the yyyy-MM-dd_HHmmss time, "-n" and the next
        // sequence number, made unique by TuneStore.uniqueName.
        if (flash) {
            if (!current.pages.isEmpty()) {
                backupName = TuneStore.uniqueName(a,
                        "backup-" + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + "-n"
                        + BackupManager.nextSequence(a));
                current.label = backupName;
                // The label is set before writing so the saved copy carries the backup name.
                // pruneBackups runs whether or not the write succeeded, and a null return from
                // writeTune turns the name back to null.
                String written = TuneStore.writeTune(a, current, backupName);
                BackupManager.pruneBackups(a, backupName);
                if (written == null) {
                    backupName = null;
                }
            } else {
                backupName = null;
            }
        } else {
            backupName = null;
        }
        // The positive button only closes the dialog, so no write starts. The negative button
        // hands e, msq and targets to TuneConfirmListener, with no backup name.
        if (flash && backupName == null) {
            new AlertDialog.Builder(a)
                    .setTitle(TuneUtil.getStringOrFallback(a, 3446))
                    .setMessage(TuneUtil.getStringOrFallback(a, 3447))
                    .setPositiveButton(TuneUtil.getStringOrFallback(a, 11), null)
                    .setNegativeButton(TuneUtil.getStringOrFallback(a, 3448), new TuneConfirmListener(a, e, msq, targets))
                    .show();
            return;
        }
        a.startImport(e, msq, targets, flash, backupName);
    }

    /**
     * Opens a stored tune. With a live ECU connection the tune is read and a checksum is
     * requested, with a TuneLibraryAction for the callback. Without one, the tune becomes the
     * active offline session.
     */
    public static void activateTune(final TuneLibraryActivity a, TuneEntry e) {
        boolean online = EcuConnection.isConnected();
        if (online) {
            if (!EcuConnection.isConnected()) {
                Toast.makeText(a, TuneUtil.getStringOrFallback(a, 3388), Toast.LENGTH_LONG).show();
                return;
            }
            // An unreadable tune and a tune with no pages both end in message 3401.
            OfflineResult tune = TuneStore.readTune(a, e);
            if (tune != null && !tune.pages.isEmpty()) {
                TuneLibraryAction tuneActionTask = new TuneLibraryAction(a, e, tune, 0);
                // The first argument is true only when a current connection exists and reports
                // itself connected.
                TuneTransfer.requestChecksum(EcuConnection.current != null && EcuConnection.current.isConnected(),
                        new MultiCallback3(11, a, tuneActionTask));
                return;
            }
            Toast.makeText(a, TuneUtil.getStringOrFallback(a, 3401), Toast.LENGTH_LONG).show();
            return;
        }

        // Offline: open the tune as the active session, built against its matching layout.
        OfflineResult tune = TuneStore.readTune(a, e);
        if (tune == null || tune.pages.isEmpty()) {
            Toast.makeText(a, TuneUtil.getStringOrFallback(a, 3401), Toast.LENGTH_LONG).show();
            return;
        }
        // A null signature is treated as empty, and the dialog then shows fallback text 3404
        // instead of a blank signature.
        String signature = tune.signature == null ? "" : tune.signature.trim();
        // Without a layout database for the signature no session can be built, so nothing is
        // changed and only a dialog is shown.
        if (SignatureVerifier.resolveDescriptor(a, signature).database == null) {
            new AlertDialog.Builder(a)
                    .setTitle(TuneUtil.getStringOrFallback(a, 3402))
                    .setMessage(TuneUtil.formatText(a, 3403, signature.isEmpty()
                            ? TuneUtil.getStringOrFallback(a, 3404) : signature))
                    .setPositiveButton(TuneUtil.getStringOrFallback(a, 10), null).show();
            return;
        }

        final String tuneName = e.name;
        final String tuneSig  = tune.signature == null ? "" : tune.signature.trim();
        // Replace any prior connection, then start the tune session and open the command queue.
        EcuConnection prev = EcuConnection.current;
        // A DeviceCommandQueue from an earlier offline session is replaced below without a
        // disconnect call; errors from disconnecting any other connection are swallowed.
        if (prev != null && !(prev instanceof DeviceCommandQueue)) { try { prev.disconnect(); } catch (Throwable t) { } }
        TuneController2.instance = new TuneController2(tune, tuneSig, tuneName);
        // Failures while applying the signature and page layout are ignored, so the session and
        // command queue are still installed if this block throws.
        try {
            TuneUtil.setSignature(tuneSig);
            EcuConfig config = SignatureVerifier.resolveDescriptor(a, tuneSig).database;
            if (config != null) {
                TuneUtil.applyPageInfo(config);
                SignatureVerifier.warmCache(a, tuneSig);
            }
        } catch (Throwable ignored) { }
        // Drops the cached values at the same time as the connection swap, so the new session
        // starts without them.
        ValueCache.current = null;
        EcuConnection.current = new DeviceCommandQueue(a);
        // Rebuilding picks up the new TuneController2.instance and can show the session panel
        // instead of the tune rows.
        a.refreshTuneList();
    }

    /**
     * Asks before leaving the active tune session, then runs {@code after}; runs it at once when no
     * session is active.
     */
    public static void confirmThenRun(final Activity a, final Runnable after, final DashActionTask onCancel) {
        final TuneController2 tune = TuneController2.instance;
        if (tune == null) {
            after.run();
            return;
        }
        // The dialog has setCancelable(false), so back and outside taps do not close it and one of
        // three buttons must be chosen. Positive passes the session, after, the activity and
        // onCancel to DialogClickHandler. Neutral runs after, and negative passes onCancel, which
        // onBackPressed gives as null.
        new AlertDialog.Builder(a)
                .setTitle(TuneUtil.getStringOrFallback(a, 3413))
                .setMessage(TuneUtil.getStringOrFallback(a, 3415))
                .setCancelable(false)
                .setPositiveButton(TuneUtil.getStringOrFallback(a, 3391), new DialogClickHandler(tune, after, a, onCancel))
                .setNeutralButton(TuneUtil.getStringOrFallback(a, 3417), new DialogRunListener(5, after))
                .setNegativeButton(TuneUtil.getStringOrFallback(a, 3418), new DialogRunListener(4, onCancel))
                .show();
    }

    public final void startImport(final TuneEntry e, final OfflineResult msq, final ArrayList targets, final boolean flash, final String backupName) {
        Handler handler = TuneTransfer.mainHandler;
        // A write is refused with message 2718 when CacheState holds a qtSignature or reports a
        // signature mismatch; flash picks title 3459 or 3460.
        String msg = CacheState.qtSignature != null || CacheState.signatureMismatch(this)
                ? TuneUtil.getStringOrFallback(this, 2718) : null;
        if (msg != null) {
            new AlertDialog.Builder(this)
                    .setTitle(TuneUtil.getStringOrFallback(this, flash ? 3459 : 3460))
                    .setMessage(msg)
                    .setPositiveButton(TuneUtil.getStringOrFallback(this, 10), null).show();
            return;
        }
        // Otherwise the transfer runs as a TuneTask2 through the checksum callback, the same route
        // activateTune takes with a TuneLibraryAction.
        TuneTask2 tuneTask = new TuneTask2(this, e, msq, targets, flash, backupName);
        TuneTransfer.requestChecksum(EcuConnection.current != null && EcuConnection.current.isConnected(),
                new MultiCallback3(11, this, tuneTask));
    }

    public final void refreshTuneList() {
        // Clearing first keeps repeated calls from onCreate, onResume, activateTune and the
        // imports from stacking duplicate rows.
        listContainer.removeAllViews();
        if (TuneController2.isActive()) {
            // Active-tune view: replace the saved-tune list with a header + the tune actions.
            final TuneController2 t = TuneController2.instance;
            if (t == null) { refreshTuneList(); return; }
            boolean verified = SignatureVerifier.isVerified(this, (String) t.payload);
            TextView title = new TextView(this);
            title.setText(TuneUtil.formatText(this, 3406, (String) t.view));
            title.setTextColor(0xFFE8C65A); title.setTextSize(16);
            title.setPadding(0, dp(4), 0, dp(2));
            listContainer.addView(title);
            TextView sig = new TextView(this);
            // An empty payload is shown as fallback text 3405; the verified flag chooses format
            // 3407 or 3408 for the same text.
            String sigText = ((String) t.payload).isEmpty() ? TuneUtil.getStringOrFallback(this, 3405) : (String) t.payload;
            sig.setText(verified ? TuneUtil.formatText(this, 3407, sigText) : TuneUtil.formatText(this, 3408, sigText));
            sig.setTextColor(0xFF9AA0A6); sig.setTextSize(13);
            sig.setPadding(0, 0, 0, dp(12));
            listContainer.addView(sig);
            // The four session actions reuse TuneLibraryClickListener with codes 0 to 3, while the
            // buttons built in onCreate use 4 to 7.
            listContainer.addView(createActionButton(TuneUtil.getStringOrFallback(this, 3409), new TuneLibraryClickListener(this, 0)));
            listContainer.addView(createActionButton(TuneUtil.getStringOrFallback(this, 3410), new TuneLibraryClickListener(this, 1)));
            listContainer.addView(createActionButton(TuneUtil.getStringOrFallback(this, 3411), new TuneLibraryClickListener(this, 2)));
            listContainer.addView(createActionButton(TuneUtil.getStringOrFallback(this, 3412), new TuneLibraryClickListener(this, 3)));
            return;
        }

        ArrayList tunes = TuneStore.listTunes(this, null);

        if (tunes.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(TuneUtil.getStringOrFallback(this, 3386));
            empty.setTextColor(0xFF9AA0A6); empty.setTextSize(14);
            empty.setPadding(0, dp(16), 0, 0);
			listContainer.addView(empty);
			return;
		}

		DateFormat stamp = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
        Set ids = InstallIds.pendingIds;
        // With access, lockStates is cleared so no row is marked locked. Without it, rows are
        // drawn from whatever lockStates holds so far, which is empty on the first pass. The
        // thread gets the tune list and the application context.
        if (InstallIds.hasAccess(this, DashFeature.TUNE_IMPORT)) {
            lockStates.clear();
        } else {
            // Lock states are computed off the main thread.
			if (!lockThreadStarted) {
                lockThreadStarted = true;
                final Context appCtx = this.getApplicationContext();
                new Thread(new BackgroundTask(5, this, tunes, appCtx, false), "tune-locks").start();
            } else {
                pendingLockRefresh = true;
            }
		}
		for (TuneEntry e : (ArrayList<TuneEntry>) tunes) {
            final TuneEntry f = e;
            // A tune missing from lockStates counts as unlocked, because only Boolean.TRUE marks a
            // row locked.
            boolean isLocked = Boolean.TRUE.equals(lockStates.get(TuneStore.tuneKey(f)));
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rp.topMargin = dp(6); row.setLayoutParams(rp);

            Button main = new Button(this);
            main.setAllCaps(false);
            // The row text is the name, a newline, then the modified time in the "MMM d, h:mm a"
            // pattern, two spaces, a middle dot and the origin. A locked tune gets the lock prefix
            // and 45% alpha but still gets a click listener, with isLocked passed along.
            main.setText((isLocked ? "🔒 " : "")
                    + f.name + "\n" + stamp.format(new Date(f.modified)) + "  ·  " + f.origin);
            main.setTextColor(0xFFE8EAED);
            if (isLocked) main.setAlpha(0.45f);
			main.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			// Width 0 with weight 1 lets the name button take all the width the overflow button
			// leaves.
			LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			main.setLayoutParams(mp);
            main.setOnClickListener(new TuneRowClickListener(this, isLocked, f));
            row.addView(main);

            // Overflow "⋮" button for the tune's actions.
            Button more = new Button(this);
            more.setText("⋮");
			more.setAllCaps(false);
			more.setContentDescription(TuneUtil.formatText(this, 3387, f.name));
            enforceMinTouchSize(more);
            // The overflow listener gets the same tune and lock flag as the row button, but in the
            // other argument order.
            more.setOnClickListener(new TuneRowClickListener(this, f, isLocked));
            row.addView(more);

			listContainer.addView(row);
        }
    }

    /** Imports the .msq file named by the intent's "importMsq" extra, then deletes that file. */
    public final void importFromIntent(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra("importMsq");
        if (path == null) return;
        // The extra is removed before any check, so the same intent, kept by setIntent, is not
        // imported a second time.
        intent.removeExtra("importMsq");
        String displayName = intent.getStringExtra("importName");
        File msq = new File(path);
        if (!msq.isFile()) return;
        if (!InstallIds.hasAccess(this, DashFeature.TUNE_IMPORT)) {
            // Without access the file is deleted anyway, so this path cannot be imported later.
            msq.delete();
			InstallIds.requestAccess(this, DashFeature.TUNE_IMPORT, null);
			return;
		}
		// The file is parsed before it is deleted; the fallback display name after deletion comes
		// from the File object's path, not from disk.
		SettingsProfile f2 = SettingsProfile.fromFile(path);
        msq.delete();
        LapStorage.startTuneImport(this, f2, displayName == null ? msq.getName() : displayName,
				new TuneLibraryTask(this, 0));
	}

    /**
     * Full-width, left-aligned button with a 6dp top margin and a dark fill, used for the session
     * actions in refreshTuneList.
     */
    public final Button createActionButton(String label, final View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTextColor(0xFFE8EAED);
        b.setBackgroundColor(0xFF1B2026);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(6); b.setLayoutParams(p);
        b.setOnClickListener(listener);
        return b;
    }

    /**
     * Private bridge behind superBackPressed that reaches the base class's back handling directly,
     * so onBackPressed's unsaved-changes prompt is not shown again.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }

}
