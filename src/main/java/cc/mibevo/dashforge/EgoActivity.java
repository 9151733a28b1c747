/*
 * Shows the ECU's egoAlgorithm setting, and egoType when present, with buttons to act on the
 * algorithm. onCreate resolves display names for both settings and builds the layout. If the
 * algorithm setting is missing, it shows a toast, opens the settings viewer and closes. onResume
 * closes the screen when the active table profile has changed; otherwise it goes through RamHold
 * before loading pages with TaskRunnable3. refreshUi turns the index fields into label text,
 * colours and button enablement, and loadStatus shows a status line and scans the table through
 * EgoStatusCallback.
 */
package cc.mibevo.dashforge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import unnamed.EcuConnection;
import unnamed.EgoButtonListener;
import unnamed.EgoStatusCallback;
import unnamed.ForgeBaseActivity;
import unnamed.RamHold;
import unnamed.SettingsValueFormatter;
import unnamed.TableSetting;
import unnamed.TaskRunnable3;
import unnamed.TuneUtil;
import unnamed.ValueCache;

public class EgoActivity extends ForgeBaseActivity {
	public static final int DEFAULT_INDEX;
	public TableSetting algorithmSetting;
	public TableSetting typeSetting;
	public String algorithmName;
	public String typeName;
	public TextView valueLabel;
	public TextView typeLabel;
	public TextView statusLabel;
	public Button primaryButton;
	public Button secondaryButton;
	/**
	 * Both indexes start at -1, which refreshUi shows as "--" until a value is filled in.
	 */
	public int selectedIndex = -1;
	public int typeIndex = -1;
	/**
	 * Stays -1 when the algorithm has no "No correction" option. The primary button then never
	 * enables and an extra note is shown.
	 */
	public int noCorrectionIndex = -1;

	static {
		DEFAULT_INDEX = 0;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		algorithmSetting = TableSetting.forSetting(this, "egoAlgorithm");
		typeSetting = TableSetting.forSetting(this, "egoType");
		if ( algorithmSetting == null ) {
			Toast.makeText(this, TuneUtil.getStringOrFallback(this, 3354), Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, SettingsViewerActivity.class));
			finish();
			return;
		}

		noCorrectionIndex = algorithmSetting.indexOfOption("No correction");

		String signature = TuneUtil.getSignatureFromPrefs(this);
		List settings = SettingsValueFormatter.loadSettings(this, signature);
		String rawName = algorithmSetting.setting.name;
		ValueCache cache = ValueCache.activeFor(signature);
		// Falls back to the raw setting name when no display value resolves. The type name below
		// follows the same rule.
		algorithmName = SettingsValueFormatter.resolveDisplayValue(settings, rawName, null, cache);
		if ( algorithmName == null ) algorithmName = rawName;

		if ( typeSetting != null ) {
			String typeRawName = typeSetting.setting.name;
			String sig2 = TuneUtil.getSignatureFromPrefs(this);
			List settings2 = SettingsValueFormatter.loadSettings(this, sig2);
			ValueCache cache2 = ValueCache.activeFor(sig2);
			String resolvedType = SettingsValueFormatter.resolveDisplayValue(settings2, typeRawName, null, cache2);
			typeName = resolvedType != null ? resolvedType : typeRawName;
		}

		LinearLayout root = createScrollContent();

		String note = TuneUtil.getStringOrFallback(this, 3355);
		if ( noCorrectionIndex < 0 ) note += TuneUtil.getStringOrFallback(this, 3356);
		addNote(root, note);

		typeLabel = addLabel(root, -7696231);
		valueLabel = addTitleView(root);

		// The "…" label is kept until a selected index exists, because only then does refreshUi
		// set the real text.
		primaryButton = addFullButton(root, "…");
		primaryButton.setOnClickListener(new EgoButtonListener(this, 0));

		secondaryButton = addFullButton(root, TuneUtil.getStringOrFallback(this, 3119));
		secondaryButton.setOnClickListener(new EgoButtonListener(this, 1));

		statusLabel = addLabel(root, -6643546);
		refreshUi();
	}

	@Override
	public final void onResume() {
		super.onResume();
		if ( algorithmSetting == null ) return;
		TableSetting current = TableSetting.forSetting(this, "egoAlgorithm");
		// Compares profile names so that a switch of active table while the screen was in the
		// background closes it instead of showing stale indexes.
		if ( current == null || !current.table.profileName.equals(algorithmSetting.table.profileName) ) {
			finish();
			return;
		}
		RamHold.askBeforeOpenPages(this, new TaskRunnable3(20, EgoActivity.this), algorithmSetting, typeSetting);
	}

	/** A note on what to do next, shown long enough to read. */
	public final void showHint(String hint) {
		showLongToast(hint);
	}

	/**
	 * An option can be offered only if it has a label, the label is not "INVALID" in any letter
	 * case, and it is not the no-correction option.
	 */
	public final boolean isSelectable(int optionIndex) {
		String value = algorithmSetting.setting.enumLabel(optionIndex);
		return value != null && !"INVALID".equalsIgnoreCase(value) && optionIndex != noCorrectionIndex;
	}

	public final TextView addLabel(LinearLayout root, int color) {
		TextView label = new TextView(this);
		label.setTextColor(color);
		label.setTextSize(15.0f);
		label.setPadding(0, dp(4.0f), 0, dp(4.0f));
		root.addView(label);
		return label;
	}

	public final void refreshUi() {
		boolean connected = EcuConnection.isConnected();
		if ( typeSetting == null ) {
			typeLabel.setVisibility(View.GONE);
		} else {
			// An unknown type index shows "--" instead of an option label.
			typeLabel.setText(typeName + ": " + ( typeIndex >= 0 ? typeSetting.optionLabel(typeIndex) : "--" ));
		}

		if ( selectedIndex < 0 ) {
			valueLabel.setText(algorithmName + ": --");
		} else {
			boolean noCorr = ( selectedIndex == noCorrectionIndex );
			valueLabel.setText(algorithmName + ": " + algorithmSetting.optionLabel(selectedIndex));
			// The value colour is set only once an index exists, and the no-correction choice gets
			// its own colour.
			valueLabel.setTextColor(noCorr ? -16121 : -11218815);
			primaryButton.setText(TuneUtil.getStringOrFallback(this, noCorr ? 3371 : 3372));
		}

		// A type index of 0 with a known algorithm highlights the type label and appends a warning
		// string to the value.
		if ( typeIndex == 0 && selectedIndex >= 0 ) {
			typeLabel.setTextColor(-34190);
			valueLabel.append(TuneUtil.getStringOrFallback(this, 3373));
		} else {
			typeLabel.setTextColor(-6643546);
		}

		// The primary action needs a live connection, a known current value and a no-correction
		// option. The secondary button needs only the connection.
		boolean enableAction = connected && selectedIndex >= 0 && noCorrectionIndex >= 0;
		primaryButton.setEnabled(enableAction);
		primaryButton.setAlpha(enableAction ? 1.0f : 0.5f);
		secondaryButton.setEnabled(connected);
		secondaryButton.setAlpha(connected ? 1.0f : 0.5f);
	}

	/**
	 * When the setting is not visible, its formatted value is shown in the highlight colour and no
	 * scan starts. Otherwise the status names the option at originalIndex and the scan callback
	 * gets that index back.
	 */
	public final void loadStatus(final int originalIndex) {
		if ( !algorithmSetting.isVisible(this) ) {
			statusLabel.setTextColor(-34190);
			statusLabel.setText(algorithmSetting.formatValue(this));
			return;
		}
		statusLabel.setTextColor(-6643546);
		statusLabel.setText(TuneUtil.formatText(this, 3362, algorithmSetting.optionLabel(originalIndex)));
		algorithmSetting.scanTable(new EgoStatusCallback(this, originalIndex, 0));
	}
}
