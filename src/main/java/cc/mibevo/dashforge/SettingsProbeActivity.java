/*
 * Lets the user pick a tune file, parses it into a SettingsProfile and, on request, reads the
 * controller pages that the stored signature's definition covers. onActivityResult stores the
 * parsed profile and its display name in probeResult and fileName. runProbe then checks, in order,
 * that the profile has constants, that a connection is up and that no held page conflicts. It then
 * loads database, constraints and pages into the shared fields and starts BlockReader with
 * ProbeResultHandler callbacks bound to this activity. statusView and hintView carry the progress
 * and warning text.
 */
package cc.mibevo.dashforge;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.FileUtil2;
import unnamed.BlockReader;
import unnamed.ConfigValues;
import unnamed.DashForgeUtils;
import unnamed.DiagnosticLog;
import unnamed.EcuConfig;
import unnamed.EcuConnection;
import unnamed.FileScanHelper;
import unnamed.ForgeBaseActivity;
import unnamed.PacketField;
import unnamed.RamHold;
import unnamed.SignatureVerifier;
import unnamed.SplitActionRow;
import unnamed.TaskRunner2;
import unnamed.SettingsProfile;
import unnamed.TuneUtil;
import unnamed.VerifyRecords;
import unnamed.ProbeButtonListener;
import unnamed.ProbeResultHandler;

/**
 * Settings probe: loads a tune file and reads the ECU pages that the
 * connected definition maps it onto.
 */
public class SettingsProbeActivity extends ForgeBaseActivity {
	public static final int BASE_INDEX = 0;
	/**
	 * Only results carrying this request code are handled in onActivityResult.
	 */
	private static final int REQ_SELECT = 5301;

	public EcuConfig database;
	public List<PacketField> constraints;
	public ArrayList<Integer> pages;
	public HashMap<Integer, byte[]> valueMap;
	/** Pages the last run read short or not at all, and how many it read in full. */
	public ArrayList pendingItems;
	public int state;
	public String signature;

	public SettingsProfile probeResult;
	public String fileName = "";

	public TextView statusView, outputView, hintView;
	public Button runButton;

	public int readIndex = 0;
	public String summary = "";
	public ArrayList<String> resultLines = new ArrayList<String>();

	/**
	 * The toolbar gets four buttons, each with a ProbeButtonListener bound to this activity under
	 * its own index from 0 to 3. Only the index-1 button is kept in runButton, so runProbe can
	 * disable it.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFF000000);

		SplitActionRow buttonRow = attachToolbar(TuneUtil.getStringOrFallback(this, 3867));

		buttonRow.addView(addButton(TuneUtil.getStringOrFallback(this, 3868), new ProbeButtonListener(this, 0)));

		runButton = addButton(TuneUtil.getStringOrFallback(this, 3845), new ProbeButtonListener(this, 1));
		buttonRow.addView(runButton);

		buttonRow.addView(addButton(TuneUtil.getStringOrFallback(this, 3846), new ProbeButtonListener(this, 2)));

		buttonRow.addView(addButton(TuneUtil.getStringOrFallback(this, 3847), new ProbeButtonListener(this, 3)));

		root.addView(buttonRow);

		statusView = new TextView(this);
		statusView.setTextColor(0xFFE8EAED);
		statusView.setTextSize(15);
		statusView.setPadding(dp(12), dp(10), dp(12), dp(6));
		root.addView(statusView);

		hintView = new TextView(this);
		hintView.setTextColor(0xFF9AA0A6);
		hintView.setTextSize(12.5f);
		hintView.setPadding(dp(12), 0, dp(12), dp(6));
		root.addView(hintView);

		ScrollView scroll = new ScrollView(this);
		// Width -1 (match parent), height 0 and weight 1 make the scroll area take all the height
		// left after the toolbar, status and hint views.
		scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
		outputView = new TextView(this);
		outputView.setTextColor(0xFFCED4DA);
		outputView.setTextSize(12.5f);
		outputView.setTypeface(Typeface.MONOSPACE);
		outputView.setPadding(dp(12), dp(4), dp(12), dp(24));
		scroll.addView(outputView);
		root.addView(scroll);

		setContentView(root);

		statusView.setText(TuneUtil.getStringOrFallback(this, 3869));
		hintView.setText(TuneUtil.getStringOrFallback(this, 3870));
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and results without a URI leave the current profile
		// and file name untouched.
		if (requestCode != REQ_SELECT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		Uri uri = data.getData();
		SettingsProfile parsed;
		try {
			// The stream is read with 16L << 20 (16 MiB) as readAllBytes' second argument and
			// decoded as UTF-8 before parsing; any Throwable, including a failed open, lands in
			// the catch below.
			parsed = SettingsProfile.parse(new String(FileUtil2.readAllBytes(getContentResolver().openInputStream(uri), 16L << 20), "UTF-8"));
		} catch (Throwable e) {
			// Unreadable files show as an empty tune
			parsed = new SettingsProfile();
		}
		probeResult = parsed;
		// The display name is stored even when parsing failed.
		fileName = FileScanHelper.getDisplayName(this, uri);
		statusView.setText(buildStatusText());
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go to FileScanHelper after the default handling.
		FileScanHelper.onPermissionResult(this, requestCode, grantResults);
	}

	/**
	 * Static entry that takes the activity as host; each guard that fails leaves a toast or status
	 * text and returns before any page is read.
	 */
	public static void runProbe(SettingsProbeActivity host) {
		if (host.probeResult == null || host.probeResult.constants.isEmpty()) { host.showToast(TuneUtil.getStringOrFallback(host, 3875)); return; }
		if (!EcuConnection.isConnected()) { host.statusView.setText(TuneUtil.getStringOrFallback(host, 3876)); return; }
		// Pages held elsewhere need confirmation before they are read
		EcuConfig probeHoldDb = RamHold.loadPageMap(host);
		// On a conflict, askBeforeOpen is given a TaskRunner2 bound to host and this call ends
		// without reading anything.
		if (RamHold.conflictsWithHold(probeHoldDb, RamHold.buildPageIds(probeHoldDb))) {
			RamHold.askBeforeOpen(host, probeHoldDb, new TaskRunner2(8, host), null, RamHold.buildPageIds(probeHoldDb));
			return;
		}

		// The signature stored in preferences selects both the descriptor and the table list.
		host.signature = TuneUtil.getSignatureFromPrefs(host);
		host.database = SignatureVerifier.findDescriptor(host, host.signature);
		host.constraints = ConfigValues.getTableList(host, host.signature);
		// Both lookups are stored on host before this check, so a failed lookup leaves null in its
		// field.
		if (host.database == null || host.constraints == null) { host.statusView.setText(TuneUtil.getStringOrFallback(host, 3877)); return; }

		// A mismatch is only reported when the file names a signature; the comparison ignores case
		// and surrounding spaces, so " abc " matches "ABC".
		if (!host.probeResult.signature.isEmpty()
			&& !host.signature.trim().equalsIgnoreCase(host.probeResult.signature.trim())) {
			host.hintView.setText(TuneUtil.formatText(host, 3878, host.probeResult.signature, host.signature));
		}
		// Set after the mismatch text, so when both apply this notice replaces it.
		if (DashForgeUtils.isDashForgeExport(host.probeResult.author, host.probeResult.tuneComment)) {
			host.hintView.setText(TuneUtil.getStringOrFallback(host, 3879));
		}

		host.pages = BlockReader.validIds(host.database, host.constraints);
		// Disabled before the read starts; this method does not enable it again.
		host.runButton.setEnabled(false);
		host.statusView.setText(TuneUtil.getStringOrFallback(host, 3880));
		VerifyRecords.runWhenReady(null);
		DiagnosticLog.log("PROBE", "run: sig=" + host.signature + " pages=" + host.pages.size()
			+ " cons=" + host.constraints.size() + " msq=" + host.probeResult.constants.size());

		// Two separate ProbeResultHandler instances bound to host are passed, with null between
		// them.
		BlockReader.startRead(host.database, host.pages, new ProbeResultHandler(host),
			null,
			new ProbeResultHandler(host));
	}

	/**
	 * Checks run in order: an oversized file is reported first, even with no constants, then an
	 * empty profile. Otherwise the constant count is shown, plus the file's signature when it has
	 * one; for example, 120 constants and a signature give the second formatted text with 120 and
	 * that signature.
	 */
	public final String buildStatusText() {
		if (probeResult.sizeExceeded) return TuneUtil.getStringOrFallback(this, 1461);
		if (probeResult.constants.isEmpty()) return TuneUtil.getStringOrFallback(this, 3872);
		boolean unknownOrigin = probeResult.signature.isEmpty();
		return unknownOrigin
			? TuneUtil.formatText(this, 3873, probeResult.constants.size())
			: TuneUtil.formatText(this, 3874, probeResult.constants.size(), probeResult.signature);
	}

	/** Appends up to {@code cap} lines, then a count of the lines left out. */
	public static void appendLines(StringBuilder sb, List<String> lines, int cap) {
		// For five lines and cap 3 this writes three lines, then "… +2 more". With cap 0 only the
		// count line is written, and nothing at all when the list is empty.
		for (int i = 0; i < lines.size() && i < cap; i++) sb.append(lines.get(i)).append("\n");
		if (lines.size() > cap) sb.append("… +").append(lines.size() - cap).append(" more\n");
	}
}
