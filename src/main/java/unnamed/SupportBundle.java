/*
 * Builds support material from app state and files under the external `support/` folder.
 * `showExportDialog` takes a scaled screenshot first, then lists checkable items with preset
 * ticks. It hands the same `pre` array to both the item listener and the confirm handler, which is
 * where `writeBundle` is reached with a selection array indexed by item id. `writeBundle` zips
 * whatever is selected and records short labels of what went in. `scrubLog` cleans the diagnostics
 * log on the way. `shareVerifiedIni` separately writes an INI copy plus a text record and offers
 * them to a mail app. `pruneOldBundles` and `deleteStaleFiles` bound what stays on disk.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import cc.mibevo.dashforge.CaptureProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Support bundle: a shareable zip of the chosen session files, setup files, tune and cleaned diagnostics log,
 *  plus the screenshot taken for it, the verified-INI share and the clean-up of the support/ folder. */
public abstract class SupportBundle {

        /**
         * Creates the folder on demand, so callers can write into the returned directory right
         * away.
         */
        public static File supportDir(Context ctx) {
		File d = new File(ctx.getExternalFilesDir(null), "support");
		if (!d.exists()) d.mkdirs();
		return d;
	}

	/** Captures the screen and opens the chooser of what goes into the support bundle. */
	public static void showExportDialog(final Activity activity, final String baseName,
	                                     final DisplayLog session) {
		final String label = "send_".concat(baseName);
		// Capture the screen now, before the dialog covers it, scaled down to at most 1280 px.
		try {
			View root = activity.getWindow().getDecorView().getRootView();
			int vw = root.getWidth(), vh = root.getHeight();
			if (vw > 0 && vh > 0) {
				// The scale is capped at 1, so small screens are never enlarged. Example:
				// 2560x1440 gives s = 1280/2560 = 0.5, so the bitmap is 1280x720. `Math.max(1, …)`
				// keeps each side at least one pixel after truncation.
				float s = Math.min(1f, 1280f / Math.max(vw, vh));
				Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int)(vw * s)),
						Math.max(1, (int)(vh * s)), Bitmap.Config.RGB_565);
				Canvas c = new Canvas(bmp);
				c.scale(s, s);
				// `RGB_565` has no alpha, so the canvas is filled black before the view tree is
				// drawn onto it.
				c.drawColor(0xFF000000);
				root.draw(c);
				// Runs of non-alphanumeric characters in the label collapse to one underscore.
				// Example: "send_my tune" becomes "send_my_tune".
				String fname = DashForgeUtils.timestampNow() + "_" + label.replaceAll("[^A-Za-z0-9]+", "_") + ".png";
				File dir = supportDir(activity);
				final File shots = new File(dir, "shots");
				if (!shots.exists()) shots.mkdirs();
				DiagnosticLog.post(new BackgroundTask(bmp, shots, fname, 0));
			}
		} catch (Throwable t) { Utils.logWithError("capture failed: ", "SUPPORT", t); }

		// precheck flags from the current setup
		final String sig = TuneUtil.getSignatureForDisplay(activity);
		String[] curIni = findSetupInfo(activity, sig, "ini");
		String[] curMsq = findSetupInfo(activity, sig, "msq");
		final boolean haveSession = session != null;
		ArrayList<LabeledFlag> flags = new ArrayList<LabeledFlag>();
		// The INI item shows its name and size when a setup file is found, else a fallback text.
		// It is pre-ticked only when a session exists; the MSQ item below follows the same rule.
		flags.add(new LabeledFlag(0, curIni != null
			? TuneUtil.formatText(activity, 1304, curIni[0], curIni[1])
			: TuneUtil.getStringOrFallback(activity, 1305), haveSession));
		flags.add(new LabeledFlag(1, curMsq != null
			? TuneUtil.formatText(activity, 1306, curMsq[0])
			: TuneUtil.getStringOrFallback(activity, 1307), haveSession));
		String diagName;
		if (haveSession) {
			int shots = 0;
			// Counts only `.png` files in the session folder to show how many screenshots would go
			// in.
			File[] sfs = session.dir.listFiles();
			if (sfs != null) for (File f : sfs) if (f.getName().endsWith(".png")) shots++;
			diagName = TuneUtil.formatText(activity, 1308, shots);
		} else {
			diagName = TuneUtil.getStringOrFallback(activity, 1309);
		}
		flags.add(new LabeledFlag(2, diagName, true));            // screens
		flags.add(new LabeledFlag(3, TuneUtil.getStringOrFallback(activity, 1310), true));
		// Items 4 and 5 exist only with a session. Without one, the list positions no longer match
		// the ids: item 6 then sits at position 4.
		if (haveSession) flags.add(new LabeledFlag(4, TuneUtil.getStringOrFallback(activity, 1311), true));
		if (haveSession) flags.add(new LabeledFlag(5, TuneUtil.getStringOrFallback(activity, 1312), true));   // device & render metrics
		flags.add(new LabeledFlag(6, TuneUtil.getStringOrFallback(activity, 1313), true));     // diagnostics log
		// `caps` and `pre` follow list order, not `LabeledFlag` ids.
		String[] caps = new String[flags.size()]; boolean[] pre = new boolean[flags.size()];
		for (int i = 0; i < flags.size(); i++) { caps[i] = flags.get(i).name; pre[i] = flags.get(i).enabled; }

		new AlertDialog.Builder(activity)
			.setTitle(TuneUtil.getStringOrFallback(activity, 1314))
			.setMultiChoiceItems(caps, pre, new MultiChoiceListener(pre, 2))
			.setPositiveButton(TuneUtil.getStringOrFallback(activity, 1315), new DialogClickHandler3(flags, pre, session, activity, baseName))
			.setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
	}

	/** [file, size] of the ini/msq the app would use, else null. */
	public static String[] findSetupInfo(Activity a, String sig, String kind) {
		// Two-step lookup. First the file the app picked for this signature; otherwise the file
		// named after the signature's base name. The INI is looked for in the onboard folder and
		// the MSQ in the kept-verify folder. A missing base name, a missing file or any thrown
		// error gives null.
		try {
			FileData p = ByteText.loadPicks(a, sig).get(kind);
			if (p != null) return new String[]{ p.name, ByteText.formatSize(p.bytes.length) };
			String base;
			base = SignatureVerifier.getBaseName(a, sig);
			if (base == null) return null;
			File f = "ini".equals(kind)
				? new File(SyncUtil.onboardDir(a), base + ".ini")
				: new File(FileScanHelper.getKeptVerifyDir(a), base + ".msq");
			if (!f.isFile()) return null;
			// Returns the display name and the size text; the file length is cast to int before
			// formatting.
			return new String[]{ "ini".equals(kind) ? base + ".ini" : f.getName(), ByteText.formatSize((int) f.length()) };
		} catch (Throwable t) { return null; }
	}

	/** Shares a user's own INI that passed verification: copies it into support/verified/ under the signature's
	 *  name, writes a small text verification record next to it and hands both to a mail app. Without one, both
	 *  files are saved and a dialog tells where they went. */
	public static void shareVerifiedIni(android.app.Activity activity, String baseName, String sig) {
		try {
			File ini = new File(SyncUtil.onboardDir(activity), baseName.concat(".ini"));
			// Nothing happens, and no dialog is shown, when the INI for `baseName` is absent.
			if (!ini.isFile()) return;
			// Makes a file-name-safe form of the signature. Example: " ab cd/1 " is trimmed and
			// becomes "ab_cd_1".
			String safeName = sig.trim().replaceAll("[^A-Za-z0-9._-]+", "_");
			File dir = new File(supportDir(activity), "verified");
			if (!dir.exists()) dir.mkdirs();
			// exposed under the signature's name
			File iniOut = new File(dir, safeName + ".ini");
			File rptOut = new File(dir, safeName + "_verification.txt");
			SyncUtil.writeBytes(iniOut, FileUtil2.readFileBytes(ini));
			// Decides which of the two explanations is written after the release sentence.
			boolean sigUnknown = !SignatureVerifier.isSignatureListed(activity, sig);
			StringBuilder rep = new StringBuilder();
			rep.append("A user's own INI passed ECU verification in DashForge ")
				.append(DashForgeUtils.getAppVersionName(activity)).append(".\n\n");
			rep.append("No action needed — just include the attached INI with the bundled firmwares in the next release");
			rep.append(sigUnknown ? " (this signature isn't bundled yet).\n\n" : " (a bundled definition for this signature exists but FAILED verification on this ECU, so this INI is a different build of it).\n\n");
			rep.append("Signature: ").append(sig.trim()).append('\n');
			rep.append("Firmware release: ").append(TuneUtil.pendingName == null ? "(not read)" : TuneUtil.pendingName).append('\n');
			rep.append("Definition: ").append(baseName).append('\n');
			ChecklistState vst = VerifyRecords.buildStatus(activity, sig);
			// Reports only the first three probe kinds. Type 1 counts as passed, and a non-empty
			// action text is appended after a dash.
			for (int i = 0; i < 3; i++) {
				String kind = VerifyRecords.probeKinds[i];
				EventRecord s = vst.itemStates.get(kind);
				rep.append(VerifyRecords.probeTitle(kind)).append(": ")
					.append(s.type == 1 ? "passed" : "not passed")
					.append(s.action.isEmpty() ? "" : " — " + s.action).append('\n');
			}
			rep.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
			// The record is written before the attachments are built, because both are exposed by
			// content URI from `support/verified`.
			SyncUtil.writeBytes(rptOut, rep.toString().getBytes("UTF-8"));
			// hand the files and a prefilled message to a mail app; if none takes them, save them instead
			String subject = "DashForge — verified INI for " + sig.trim() + " (no action needed)";
			EmailDraft draft = new EmailDraft("text/plain", TuneUtil.getStringOrFallback(activity, 1321));
			draft.recipients = new String[] { "support@vendor.example" };
			draft.subject = subject;
			draft.body = rep.toString();
			draft.addAttachment(CaptureProvider.buildContentUri("support/verified", iniOut.getName()));
			draft.addAttachment(CaptureProvider.buildContentUri("support/verified", rptOut.getName()));
			draft.requireResolvable = true;
			// A true result means a mail app took the files, so the fallback below is skipped.
			if (AtomicHelper.shareFiles(activity, draft)) return;
			// Fallback path: both files are stored through `TuneStore`, and the dialog names where
			// the INI went.
			String path = TuneStore.saveTuneGetPath(activity, iniOut.getName(), "application/octet-stream",
				"Support", FileUtil2.readFileBytes(iniOut));
			TuneStore.saveTuneGetPath(activity, rptOut.getName(), "text/plain",
				"Support", FileUtil2.readFileBytes(rptOut));
			new android.app.AlertDialog.Builder(activity)
				.setTitle(TuneUtil.getStringOrFallback(activity, 1322))
				.setMessage(TuneUtil.formatText(activity, 1323, path == null ? iniOut.getAbsolutePath() : path,
					"support@vendor.example", subject))
				.setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null).show();
		} catch (Throwable t) { Utils.logWithError("share INI failed: ", "SUPPORT", t); }
	}

	/** Keeps the support/ directory bounded: the last few bundles by name survive, older ones go. */
	public static void pruneOldBundles(Context ctx) {
		// Only `.zip` files in `support/` are considered. They are sorted by path in ascending
		// order and all but the last `RETENTION_COUNT` are deleted. Example: with 5 bundles the
		// first 2 by name go; with 3 or fewer nothing is deleted.
		File dir = supportDir(ctx);
		File[] fs = dir.listFiles();
		if (fs == null) return;
		ArrayList<File> bundles = new ArrayList<File>();
		for (File f : fs) if (f.getName().endsWith(".zip")) bundles.add(f);
		Collections.sort(bundles);
		for (int i = 0; i < bundles.size() - RETENTION_COUNT; i++) bundles.get(i).delete();
	}
	static final int RETENTION_COUNT = 3;

	/** Drops NAV and AUDIOPROBE lines, passes every other line through {@link DisplayLog#redact} and masks
	 * IP addresses in HUD lines. */
	public static final Pattern ipPattern = Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");   // IP addresses
	/**
	 * Line header is the text before the first " | ", or the whole line if there is none.
	 */
	public static String scrubLog(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (String line : text.split("\n")) {
			int bar = line.indexOf(" | ");
			String hdr = bar > 0 ? line.substring(0, bar) : line;
			// Such lines are removed entirely, before redaction.
			if (hdr.endsWith(" NAV") || hdr.endsWith(" AUDIOPROBE") || hdr.contains("  NAV")) continue;
			line = DisplayLog.redact(line);
			if (hdr.endsWith(" HUD") || hdr.contains("  HUD")) line = ipPattern.matcher(line).replaceAll("IP");
			// Every kept line gets a trailing newline, even if the input had none. `split` drops
			// trailing empty lines.
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/** Deletes bundles, diag.log and screenshots in shots/ older than 24 h; returns how many went. */
	public static int deleteStaleFiles(File dir, long now) {
		// In the top folder only `.zip` files and `diag.log` are eligible. Every plain file in
		// `shots/` is eligible.
		int deleted = 0;
		File[] fs = dir.listFiles();
		if (fs == null) return 0;
		for (File f : fs) {
			if (!f.isFile() || !(f.getName().endsWith(".zip") || f.getName().equals("diag.log"))) continue;
			long age = f.lastModified();
			// A `lastModified` of 0 means unknown, so such files are kept. The cutoff is
			// 86,400,000 ms. Only deletions that succeed are counted.
			if (age > 0 && now - age > 24 * 60 * 60 * 1000L && f.delete()) deleted++;
		}
		File[] shots = new File(dir, "shots").listFiles();
		if (shots != null) for (File f : shots) {
			if (!f.isFile()) continue;
			long age = f.lastModified();
			if (age > 0 && now - age > 24 * 60 * 60 * 1000L && f.delete()) deleted++;
		}
		return deleted;
	}

        /**
         * Writes at quality 90; PNG encoding ignores that value. The stream is closed before the
         * result is checked. On any failure the partial file is deleted. The bitmap is recycled in
         * every case, so the caller must not use it afterwards.
         */
        public static void savePng(Bitmap bmp, File out) throws IOException {
		FileOutputStream fos = null;
		boolean ok = false;
		try {
			fos = new FileOutputStream(out);
			boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			if (!compressed) throw new IOException("PNG encode failed");
			ok = true;
		} finally {
			if (!ok) { if (fos != null) try { fos.close(); } catch (Throwable ig) {} out.delete(); }
			bmp.recycle();
		}
	}

	public static void addFileEntry(ZipOutputStream zos, String entryName, File f) throws IOException {
		// A missing entry is skipped silently rather than failing the bundle.
		if (!f.isFile()) return;
		addEntry(zos, entryName, FileUtil2.readFileBytes(f));
	}

	public static void addEntry(ZipOutputStream zos, String entryName, byte[] data) throws IOException {
		// One entry holding the whole byte array; each entry must be closed before the next
		// `putNextEntry`.
		zos.putNextEntry(new ZipEntry(entryName));
		zos.write(data);
		zos.closeEntry();
	}

	/** Writes the selected parts into zipFile and adds a short label for each part to whatWentOut. */
	public static void writeBundle(Context ctx, File zipFile, String sig, String baseName, String summary,
							DisplayLog session, boolean[] sel, ArrayList<String> whatWentOut) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// The summary always goes first and is always labeled.
			addEntry(zos, "summary.txt", summary.getBytes("UTF-8"));
			whatWentOut.add("summary");

			// The health report is always included but never added to `whatWentOut`.
			addEntry(zos, "health.txt", AppHealthLog.report().getBytes("UTF-8"));

			// 1) session files, or the loose screenshots when there is no session
			if (session != null) {
				File[] sfs = session.dir.listFiles();
				if (sfs != null) for (File f : sfs) {
					String n = f.getName();
					boolean isShot = n.endsWith(".png");
					boolean isPV = n.equals("trace.txt") || n.equals("timeline.txt");
					boolean isDevice = n.equals("device.txt") || n.equals("render.txt");
					boolean isReport = n.startsWith("report_");
					// Selection slots map by id: 2 screenshots, 3 reports, 4 trace/timeline, 5
					// device/render. The four fixed names are copied regardless of selection.
					if ((isShot && sel[2]) || (isPV && sel[4]) || (isDevice && sel[5]) || (isReport && sel[3])
						|| n.equals("ecu.txt") || n.equals("files.txt") || n.equals("compile_notes.txt") || n.equals("health.txt")) addFileEntry(zos, "session/" + n, f);
				}
				// Labeled even when the session folder cannot be listed.
				whatWentOut.add("setup session");
			} else if (sel[2]) {
				File shotsDir = new File(supportDir(ctx), "shots");
				if (!shotsDir.exists()) shotsDir.mkdirs();
				File[] shots = shotsDir.listFiles();
				if (shots != null) for (File f : shots) addFileEntry(zos, "screens/" + f.getName(), f);
				whatWentOut.add("screens");
			}

			// 2) this firmware's verification records (check reports)
			if (sel[3] && baseName != null) {
				File verDir = new File(ctx.getFilesDir(), "verify");
				File[] vfs = verDir.listFiles();
				if (vfs != null) for (File f : vfs) {
					String n = f.getName();
					// Takes the exact `<base>.json` plus anything starting with `<base>_`.
					if (n.equals(baseName + ".json") || n.startsWith(baseName + "_")) addFileEntry(zos, "verification/" + n, f);
				}
				File keptDir = FileScanHelper.getKeptVerifyDir(ctx);
				File gen = new File(keptDir, baseName + ".generated.msq");
				if (gen.isFile()) addFileEntry(zos, "verification/" + gen.getName(), gen);
				whatWentOut.add("check reports");
			}


			// 3) this firmware's setup files (INI, compile log, msq)
			if (baseName != null) {
				File[] ofs = SyncUtil.onboardDir(ctx).listFiles();
				if (ofs != null) for (File f : ofs) {
					String n = f.getName();
					// The trailing dot stops a base like "abc" from matching "abcd.ini".
					if (!n.startsWith(baseName + ".")) continue;
					// INI and compile log ride on item 0, MSQ on item 1.
					boolean isLog = n.endsWith(".compile.txt") || n.endsWith(".ini");
					if ((isLog && sel[0]) || (n.endsWith(".msq") && sel[1])) addFileEntry(zos, "setup/" + n, f);
				}
			}

			// 4) the files the app used (picks)
			Map<String, FileData> picks = ByteText.loadPicks(ctx, sig);
			for (Map.Entry<String, FileData> pe : picks.entrySet()) {
				// Keys "ini" and any "inc:"-prefixed include follow item 0, and "msq" follows item
				// 1. Entry names get a "picked_" prefix after sanitizing.
				boolean isIni = pe.getKey().equals("ini") || pe.getKey().startsWith("inc:");   // definition + every picked include
				boolean isMsq = pe.getKey().equals("msq");
				if ((isIni && sel[0]) || (isMsq && sel[1])) {
					addEntry(zos, "setup/picked_" + TuneStore.sanitizeName(pe.getValue().name), pe.getValue().bytes);
				}
			}
			if (sel[1] && baseName != null) {
				File vw = new File(FileScanHelper.getKeptVerifyDir(ctx), baseName + ".msq");
				if (vw.isFile()) addFileEntry(zos, "setup/verified_with.msq", vw);
			}
			// Labeled whenever item 0 is ticked, even if no file matched.
			if (sel[0]) whatWentOut.add("INI + setup log");

			// 5) diag.log
			if (sel[6]) {
				// Uses the live log file when set, else the default `diag/diag.log` path.
				File diag = DiagnosticLog.logFile != null ? DiagnosticLog.logFile
					: new File(new File(ctx.getExternalFilesDir(null), "diag"), "diag.log");
				// Decoded as UTF-8, cleaned by `scrubLog`, then re-encoded.
				if (diag.isFile()) addEntry(zos, "diag.log", scrubLog(new String(FileUtil2.readFileBytes(diag), "UTF-8")).getBytes("UTF-8"));
				whatWentOut.add("diagnostics log (cleaned)");
			}

			// 6) the first saved tune for this signature with an empty source
			if (sel[1]) {
				for (TuneEntry e : TuneStore.listTunes(ctx, null)) {
					OfflineResult tf = TuneStore.readTune(ctx, e);
					if (tf == null) continue;
					String tsig = tf.signature;
					// Signatures match after trimming, and a null `sig` compares as "". Only the
					// first tune with an empty source is written, then the loop stops.
					if (tsig != null && tsig.trim().equals(sig == null ? "" : sig.trim())
							&& tf.source.isEmpty()) {
						addEntry(zos, "tune/" + TuneStore.sanitizeName(e.name) + ".mst", tf.serialize().getBytes("UTF-8"));
						break;
					}
				}
				whatWentOut.add("tune");
			}
		} finally {
			// Closing writes the zip's central directory. If an entry fails, the exception still
			// propagates after this close.
			zos.close();
		}
	}
}
