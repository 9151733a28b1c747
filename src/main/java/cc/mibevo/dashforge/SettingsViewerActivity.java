/*
 * Shows the connected definition's setting groups as a list and, for a chosen group, reads only
 * the page bytes its rows and their conditions need, then renders each row's value. showGroup
 * builds a per-page byte range map with collectRanges and asks RamHold first unless
 * TuneController2 is active. showGroupValues then starts processGroupItems, which reads one page
 * at a time into rawValues under the current generation. Bumping generation in showGroupList or in
 * a new showGroupValues makes a read chain still running stop at its next step. writeValue sends
 * edited bytes through MemoryBlockReader, and pendingChanges drives the clear button and the reset
 * prompt on back.
 */
package cc.mibevo.dashforge;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.BackgroundTask4;
import unnamed.BurnHelper;
import unnamed.ClickHandler;
import unnamed.ActionClickListener4;
import unnamed.ConfigValues;
import unnamed.DeferredSettingsEdit;
import unnamed.EcuConfig;
import unnamed.EcuConnection;
import unnamed.EntryGroup;
import unnamed.Expression;
import unnamed.ForgeBaseActivity;
import unnamed.LabeledEntry;
import unnamed.LinkStatusPresenter;
import unnamed.MemoryBlockReader;
import unnamed.PacketField;
import unnamed.PlusUpgrade;
import unnamed.PostAction;
import unnamed.RamHold;
import unnamed.RefreshCallback;
import unnamed.SettingsClickListener;
import unnamed.SettingsReadCallback;
import unnamed.SettingsTask;
import unnamed.SettingsValueFormatter;
import unnamed.SignatureVerifier;
import unnamed.SplitActionRow;
import unnamed.TaskRunnable;
import unnamed.TuneController2;
import unnamed.TuneMode;
import unnamed.TuneUtil;
import unnamed.UnitConverter;
import unnamed.ValueCache;
import unnamed.ValueSource;
import unnamed.WriteVerifyCallback;

/**
 * Settings viewer: lists the definition's groups, reads the pages a group
 * needs and shows its values, bit labels and condition filtering. Editable
 * values are written back to their page.
 */
public class SettingsViewerActivity extends ForgeBaseActivity {
	/**
	 * Picks identifiers out of condition text; only matches naming a known field are kept, so
	 * "rpm_limit > 3" yields just rpm_limit.
	 */
	public static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Filled once in onCreate from the table list; with duplicate names the later field replaces
	 * the earlier one.
	 */
	public final HashMap<String, PacketField> fieldsByName = new HashMap<String, PacketField>();
	public EcuConfig database;
	public List<EntryGroup> groups;
	public String sourcePath;

	public TextView bannerView, summaryView, titleView;
	public LinearLayout listLayout;
	public ScrollView scrollView;
	public Button tuneButton, clearButton;

	public boolean editable = false;
	/**
	 * Set to generation when renderGroupRows finishes, so it equals generation only if the open
	 * group has been rendered since the last bump.
	 */
	public int renderedGeneration = -1;
	public LinkStatusPresenter refresher;
	/**
	 * Passed to evaluateCondition as the ValueSource for row conditions.
	 */
	public final RefreshCallback refreshCallback = new RefreshCallback(this);
	/**
	 * Raised by each showGroupValues and showGroupList call. Read chains and write callbacks are
	 * given the value current when they start, and processGroupItems stops once it no longer
	 * matches.
	 */
	public int generation;
	/**
	 * Page images keyed by field.unusedInt; a new map is made for each opened group, so a previous
	 * group's bytes are not reused.
	 */
	public HashMap<Integer, byte[]> rawValues = new HashMap<Integer, byte[]>();
	/** Pages with pending changes. */
	public LinkedHashSet<Integer> pendingChanges = new LinkedHashSet<Integer>();
	public EntryGroup currentGroup;
	/**
	 * editsPending is set by writeValue and makes back presses warn instead of navigating.
	 * groupLocked is set when the intent opened a group and keeps back from returning to the list.
	 */
	public boolean editsPending, groupLocked = false;

	@Override
	public final boolean isLogChannels() { return true; }

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFF000000);

		SplitActionRow buttonRow = attachToolbar(TuneUtil.getStringOrFallback(this, 3573));
		titleView = headerView;

		tuneButton = addButton(BurnHelper.tuneLabel(this), new SettingsClickListener(this, 0));
		tuneButton.setVisibility(View.GONE);
		buttonRow.addView(tuneButton);

		clearButton = addButton(TuneUtil.getStringOrFallback(this, 3441), new SettingsClickListener(this, 1));
		clearButton.setVisibility(View.GONE);
		buttonRow.addView(clearButton);

		root.addView(buttonRow);

		bannerView = BurnHelper.createStatusView(this);
		root.addView(bannerView);

		summaryView = new TextView(this);
		summaryView.setTextColor(0xFF9AA0A6);
		summaryView.setTextSize(12.5f);
		summaryView.setPadding(dp(12), dp(6), dp(12), dp(6));
		root.addView(summaryView);

		scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
		listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setPadding(dp(8), 0, dp(8), dp(16));
		scrollView.addView(listLayout);
		root.addView(scrollView);

		setContentView(root);

		// If any of the three lookups fails, only a message naming the signature (or "?") is
		// shown. refresher then stays null, which onResume and onPause check for.
		sourcePath = TuneUtil.getSignatureFromPrefs(this);
		database = SignatureVerifier.findDescriptor(this, sourcePath);
		List<PacketField> constraints = ConfigValues.getTableList(this, sourcePath);
		groups = SettingsValueFormatter.loadSettings(this, sourcePath);

		if (database == null || constraints == null || groups == null) {
			summaryView.setText(TuneUtil.formatText(this, 3574, sourcePath != null ? sourcePath : "?"));
			return;
		}
		for (PacketField field : constraints) {
			fieldsByName.put(field.name, field);
		}

		// Without TuneController2 the set is replaced by BurnHelper's pending pages for the
		// profile; with it, the dirty indices are added to the empty set.
		if (!TuneController2.isActive()) {
			pendingChanges = BurnHelper.pendingPagesFor(database.profileName);
		} else {
			pendingChanges.addAll(TuneController2.collectDirtyIndices(database));
		}
		// The presenter gets its own new RefreshCallback, separate from the refreshCallback field;
		// the tune button is shown only when its link result is enabled.
		refresher = new LinkStatusPresenter(this, database, bannerView, new RefreshCallback(this));
		tuneButton.setVisibility(refresher.linkResult.enabled ? View.VISIBLE : View.GONE);
		if (TuneController2.isActive()) clearButton.setText(TuneUtil.getStringOrFallback(this, 3391));
		showGroupList();
		// Opens the group named in the intent, if any.
		String startGroup = getIntent().getStringExtra("group");
		// The group list is drawn first, then replaced by the group whose note matches exactly;
		// groupLocked makes back leave the activity rather than return to the list.
		if (startGroup != null) {
			for (EntryGroup group : groups) {
				if (startGroup.equals(group.note)) {
					groupLocked = true;
					showGroup(group);
					break;
				}
			}
		}
	}

	@Override
	public final void onResume() {
		// Restarts the presenter's refresh schedule each time the activity comes back.
		super.onResume();
		if (refresher != null) refresher.scheduleRefresh();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Clearing the flag and removing the queued task stops refreshes while paused;
		// scheduleRefresh in onResume starts them again.
		if (refresher != null) {
			refresher.scheduled = false;
			refresher.handler.removeCallbacks(refresher.refreshTask);
		}
	}

	/** Back closes an open group first; pending pages are confirmed before
	 *  leaving.
	 */
	@Override
	public final void onBackPressed() {
		// Order matters: a set editsPending blocks back entirely, and an open unlocked group
		// returns to the list. Only after that are pending pages confirmed through confirmReset,
		// before the default back runs.
		if (warnIfEditsPending()) return;
		if (currentGroup != null && !groupLocked) {
			showGroupList();
		} else if (!pendingChanges.isEmpty()) {
			confirmReset(new SettingsTask(this, 1));
		} else super.onBackPressed();
	}

	/**
	 * Lets other classes run the default back behaviour, skipping the edit, group and pending-page
	 * checks in onBackPressed.
	 */
	public static void invokeBackPressed(SettingsViewerActivity host) {
		host.performBackPressed();
	}

	private void performBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Warns only while editsPending is set and returns that flag so the caller can stop.
	 */
	public final boolean warnIfEditsPending() {
		if (editsPending) showToast(TuneUtil.getStringOrFallback(this, 3586));
		return editsPending;
	}

	/** Evaluates a condition expression; null when it cannot be judged.
	 */
	public static Boolean evaluateCondition(String expr, ValueSource source, boolean offline) {
		// A null expression gives null, an unparsable one gives FALSE only when offline is true,
		// and a NaN result gives null. Any other result is true unless it is exactly 0; for
		// example, 2.5 gives true.
		if (expr == null) return null;
		Expression condition = Expression.parseCached(expr);
		if (condition == null) return offline ? Boolean.FALSE : null;
		double value = condition.evalNumber(source);
		return Double.isNaN(value) ? null : (value != 0);
	}

	public static boolean isSessionActive() {
		return EcuConnection.current != null && EcuConnection.current.isOpen();
	}

	/** Formats a value with the decimals its scale calls for.
	 */
	public static String formatValue(double displayValue, double scale) {
		// Locale.US keeps '.' as the decimal separator whatever the device locale; if
		// precisionLevel returns 2, 3.14159 becomes "3.14", and a level of 0 prints no decimal
		// point.
		int prec = PlusUpgrade.precisionLevel(scale);
		return String.format(Locale.US, "%." + prec + "f", displayValue);
	}

	/** Merges a field's byte range into the range kept for its page.
	 */
	public static void accumulateRange(LinkedHashMap<Integer, int[]> target, PacketField field) {
		// Ranges are [start, end) byte offsets keyed by field.unusedInt, and merging keeps the
		// lowest start and highest end, so gaps between fields are read too. For example, a field
		// at offset 10 with a 2-byte type gives [10, 12], and adding one at offset 4 with 4 bytes
		// widens it to [4, 12].
		if (field == null) return;
		// Only "array" fields multiply by their element count, which is at least 1 even when
		// clampedCount returns 0 or less.
		int elems = "array".equals(field.unit) ? Math.max(1, ConfigValues.clampedCount(field.category)) : 1;
		int width = ConfigValues.sizeOfDataType(field.encoding) * elems;
		int[] range = target.get(field.unusedInt);
		if (range == null) {
			target.put(field.unusedInt, new int[]{field.byteOffset, field.byteOffset + width});
		} else {
			range[0] = Math.min(range[0], field.byteOffset);
			range[1] = Math.max(range[1], field.byteOffset + width);
		}
	}

	/**
	 * Pages keep the order in which their first field appears, and that becomes the read order in
	 * showGroupValues.
	 */
	public final LinkedHashMap<Integer, int[]> collectRanges(EntryGroup group) {
		LinkedHashMap<Integer, int[]> ranges = new LinkedHashMap<Integer, int[]>();
		for (LabeledEntry entry : group.subItems) {
			// Fields named in the entry's conditions are read too, not just
			// the displayed one.
			ArrayList<String> names = new ArrayList<String>();
			// title and summary are the two condition strings renderGroupRows evaluates; a name
			// met more than once only merges the same range again.
			for (String expr : new String[]{entry.title, entry.summary}) {
				if (expr == null) continue;
				Matcher m = IDENTIFIER_PATTERN.matcher(expr);
				while (m.find()) if (fieldsByName.containsKey(m.group())) names.add(m.group());
			}
			for (String nm : names) accumulateRange(ranges, fieldsByName.get(nm));
			// Entries with a null value are headers and add no range of their own.
			if (entry.value != null) accumulateRange(ranges, fieldsByName.get(entry.value));
		}
		return ranges;
	}

	/**
	 * Under TuneController2 the values are shown at once without the hold prompt. Otherwise the
	 * pages, in range order, go to askBeforeOpen with a TaskRunnable carrying the group and
	 * ranges.
	 */
	public final void showGroup(final EntryGroup group) {
		if (!EcuConnection.isConnected()) { showToast(TuneUtil.getStringOrFallback(this, 3513)); return; }
		final LinkedHashMap<Integer, int[]> ranges = collectRanges(group);
		if (TuneController2.isActive()) {
			showGroupValues(group, ranges, null);
			return;
		}
		int[] pages = new int[ranges.size()];
		int i = 0;
		for (Integer pid : ranges.keySet()) pages[i++] = pid;
		RamHold.askBeforeOpen(this, database, new TaskRunnable(22, this, group, ranges, false), null, pages);
	}

	public final void showGroupValues(final EntryGroup group, LinkedHashMap<Integer, int[]> ranges, final BackgroundTask4 afterReload) {
		if (!EcuConnection.isConnected()) { showToast(TuneUtil.getStringOrFallback(this, 3513)); return; }
		titleView.setText(group.name);
		summaryView.setText(TuneUtil.formatText(this, 3564, group.name));
		listLayout.removeAllViews();
		currentGroup = group;
		rawValues = new HashMap<Integer, byte[]>();
		// Incrementing first means chains started for an earlier group now see a different
		// generation and stop at their next step.
		final int gen = ++generation;

		final ArrayList<Integer> pageIds = new ArrayList<Integer>(ranges.keySet());
		// Reading starts at index 0; the PostAction gets the same generation and afterReload,
		// which may be null.
		processGroupItems(pageIds, 0, ranges, rawValues, gen, new PostAction(this, gen, group, afterReload, 1));
	}

	/** Display range of a field, or null when it has none.
	 */
	public final String describeRange(PacketField field) {
		// Returns null when both bounds are NaN or the field cannot be converted. A missing side
		// shows as an ellipsis, so min 0 with max NaN gives the converted low bound and "…".
		if (Double.isNaN(field.minBound) && Double.isNaN(field.maxBound) || !UnitConverter.isConvertible(field, isSessionActive())) {
			return null;
		}
		double low = field.minBound;
		if (!Double.isNaN(field.minBound)) {
			low = UnitConverter.toDisplay(this, field, low, isSessionActive());
		}
		double high = field.maxBound;
		if (!Double.isNaN(field.maxBound)) {
			high = UnitConverter.toDisplay(this, field, high, isSessionActive());
		}
		return TuneUtil.formatText(this, 3584,
			Double.isNaN(low) ? "\u2026" : formatValue(low, field.scale),
			!Double.isNaN(high) ? formatValue(high, field.scale) : "\u2026");
	}

	public final void processGroupItems(final ArrayList<Integer> ids, final int idx, final LinkedHashMap<Integer, int[]> ranges, final HashMap<Integer, byte[]> targetRaw, final int gen, final PostAction onDone) {
		// A stale generation ends the chain without calling onDone, so onDone does not run for a
		// superseded read.
		if (gen != generation) return;
		// Past the last page, including an empty list, onDone runs.
		if (idx >= ids.size()) { onDone.run(); return; }
		final int pid = ids.get(idx);
		final int pageId = EcuConfig.pageCode(database, pid);
		final int[] range = ranges.get(pid);
		// Pages without a page code are skipped at once, with no read.
		if (pageId < 0) { processGroupItems(ids, idx + 1, ranges, targetRaw, gen, onDone); return; }
		// Reads range[1] - range[0] bytes starting at range[0]; the callback receives the position
		// in ids and all state of the chain.
		MemoryBlockReader.readBlock(pageId, range[0], range[1] - range[0], new SettingsReadCallback(this, pid, range, targetRaw, ids, idx, ranges, gen, onDone));
	}

	/** Renders the open group's rows from the bytes read for it.
	 */
	public final void renderGroupRows() {
		if (currentGroup == null) return;
		listLayout.removeAllViews();
		boolean hasOutputTest = false;
		int shownCount = 0;
		for (LabeledEntry entry : currentGroup.subItems) {
			// A row is hidden only when its summary condition is definitely false; a null result
			// keeps the row.
			if (Boolean.FALSE.equals(evaluateCondition(entry.summary, refreshCallback, false))) continue;
			if (entry.value == null) {
				// Entries without a field are section headers
				TextView header = new TextView(this);
				header.setText(entry.key);
				header.setTextColor(0xFF8AB4F8);
				header.setTextSize(12.5f);
				header.setPadding(dp(4), dp(12), dp(4), dp(4));
				listLayout.addView(header);
				continue;
			}
			PacketField field = fieldsByName.get(entry.value);
			// The title condition is judged with offline true, so an unparsable title also greys
			// the row out and blocks editing.
			boolean disabled = Boolean.FALSE.equals(evaluateCondition(entry.title, refreshCallback, true));
			if (field != null && OutputTestActivity.isTestKey(field.name)) hasOutputTest = true;
			String text = "\u2014";
			boolean editableRow = false;
			if (field != null) {
				byte[] page = rawValues.get(field.unusedInt);
				if (page != null) {
					text = formatFieldValue(field, page);
					// Only real values count toward shownCount. Editing also needs editable set,
					// entry.enabled false, a title condition that is not false and a field that is
					// not an output-test key.
					if (!"(computed)".equals(text) && !"\u2014".equals(text)) {
						shownCount++;
						editableRow = editable && !entry.enabled && !disabled && !OutputTestActivity.isTestKey(field.name);
					}
				} else {
					// The field's page is absent from rawValues, so a fallback text is shown
					// instead of a value.
					text = TuneUtil.getStringOrFallback(this, 3579);
				}
			}
			// target is non-null only for editable rows and drives the colours and click listener
			// below.
			PacketField target = editableRow ? field : null;

			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(dp(6), dp(7), dp(6), dp(7));
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinimumHeight(dp(48));
			row.setBackgroundColor(target != null ? 0xFF1A2530 : 0xFF12161A);
			TextView nameView = new TextView(this);
			nameView.setText(entry.key);
			nameView.setTextColor(0xFFCED4DA);
			nameView.setTextSize(14);
			nameView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
			TextView valueView = new TextView(this);
			valueView.setText(text);
			valueView.setTextColor(target != null ? 0xFFE8C65A : 0xFF54D081);
			valueView.setTextSize(15);
			valueView.setGravity(Gravity.RIGHT);
			row.addView(nameView);
			row.addView(valueView);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			params.setMargins(0, dp(1), 0, dp(1));
			row.setLayoutParams(params);
			if (target != null) row.setOnClickListener(new ActionClickListener4(this, target, entry.key, 1));
			if (disabled) row.setAlpha(0.45f);
			listLayout.addView(row);
		}
		if (hasOutputTest) {
			TextView note = new TextView(this);
			note.setText(TuneUtil.getStringOrFallback(this, 3587));
			note.setTextColor(0xFFE8C65A);
			note.setTextSize(13);
			note.setPadding(dp(6), dp(10), dp(6), dp(6));
			// Inserted at index 0 so the output-test note sits above all rows.
			listLayout.addView(note, 0);
		}
		clearButton.setVisibility(pendingChanges.isEmpty() ? View.GONE : View.VISIBLE);
		summaryView.setTextColor(0xFF9AA0A6);
		// Three summary texts cover read-only, editable under TuneController2 and editable
		// otherwise; each is given the group name and shownCount.
		summaryView.setText(TuneUtil.formatText(this, editable ? (TuneController2.isActive() ? 3580 : 3581) : 3582, currentGroup.name, Integer.valueOf(shownCount)));
		renderedGeneration = generation;
	}

	public final void showMessage(String message) {
		showToast(message);
	}

	public final void showGroupList() {
		currentGroup = null;
		// Bumping generation here abandons any read chain still running for the group being
		// closed.
		generation++;
		clearButton.setVisibility(pendingChanges.isEmpty() ? View.GONE : View.VISIBLE);
		titleView.setText(TuneUtil.formatText(this, TuneController2.isActive() ? 3575 : 3576, sourcePath != null ? sourcePath : ""));
		summaryView.setText(EcuConnection.isConnected() ? TuneUtil.formatText(this, 3577, groups.size()) : TuneUtil.getStringOrFallback(this, 3578));
		listLayout.removeAllViews();
		for (int idx = 0; idx < groups.size(); idx++) {
			final EntryGroup group = groups.get(idx);
			Button button = new Button(this);
			button.setText(group.name);
			button.setAllCaps(false);
			button.setTextSize(15);
			button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			button.setTextColor(0xFFE8EAED);
			button.setBackgroundColor(0xFF1B2026);
			button.setPadding(dp(12), dp(10), dp(12), dp(10));
			button.setMinHeight(dp(48));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			params.setMargins(0, dp(3), 0, dp(3));
			button.setLayoutParams(params);
			// Each button's ClickHandler is bound to its own group.
			button.setOnClickListener(new ClickHandler(10, this, group));
			listLayout.addView(button);
		}
	}

	/**
	 * Checks run in order: output-test fields are refused, and outside TuneController2 a hold
	 * conflict defers the whole edit. An unknown page or a refused burn then stops with a message,
	 * and only after all of these are bytes written.
	 */
	public static void writeValue(final SettingsViewerActivity host, final PacketField field, final int globalOff, final byte[] packed, final String writtenText, final String displayTarget) {
		if (OutputTestActivity.isTestKey(field.name)) {
			host.showToast(TuneUtil.getStringOrFallback(host, 3587));
			return;
		}
		if (!TuneController2.isActive() && RamHold.conflictsWithHold(host.database, field.unusedInt)) {
			final int gen;
			// discardCount is read under RamHold.lock and handed to DeferredSettingsEdit along
			// with every write argument.
			synchronized (RamHold.lock) {
				gen = RamHold.discardCount;
			}
			RamHold.askBeforeOpen(host, host.database, new DeferredSettingsEdit(host, gen, field, globalOff, packed, writtenText, displayTarget), null, field.unusedInt);
			return;
		}
		final int pageId = EcuConfig.pageCode(host.database, field.unusedInt);
		if (pageId < 0) { host.showToast(TuneUtil.getStringOrFallback(host, 3503)); return; }
		if (!BurnHelper.isBurnAllowed(host, host.database, TuneMode.TUNE)) {
			host.summaryView.setTextColor(0xFFFF7A72);
			host.summaryView.setText(BurnHelper.burnStatusText(host, host.database, TuneMode.TUNE));
			return;
		}
		// Captured before writing, so the callback learns whether the page was blank beforehand.
		final boolean pageWasBlank = BurnHelper.isPageBlank(host.database, field.unusedInt);
		final String shown = (displayTarget != null && !displayTarget.trim().isEmpty()) ? displayTarget.trim() : field.name;
		// Formatted from the page image with the new bytes merged in
		final byte[] beforePage = host.rawValues.get(field.unusedInt);
		String afterFormatted = writtenText;
		// The clone leaves rawValues unchanged; if the new bytes would run past the image,
		// writtenText is used as is. For example, a 2-byte value at offset 30 needs an image of at
		// least 32 bytes.
		if (beforePage != null && globalOff + packed.length <= beforePage.length) {
			byte[] merged = beforePage.clone();
			System.arraycopy(packed, 0, merged, globalOff, packed.length);
			afterFormatted = host.formatFieldValue(field, merged);
		}
		final String afterWritten = afterFormatted;
		// The generation at send time goes to WriteVerifyCallback together with both the formatted
		// and the written text.
		final int gen = host.generation;
		// Set before the write is sent, so back presses are blocked while it is set.
		host.editsPending = true;
		host.summaryView.setTextColor(0xFF9AA0A6);
		host.summaryView.setText(TuneUtil.formatText(host, 3591, shown));
		MemoryBlockReader.writeBytes(host, host.database, TuneMode.TUNE, field.unusedInt, pageId, globalOff, packed, new WriteVerifyCallback(host, pageWasBlank, field, gen, shown, globalOff, packed, afterWritten, writtenText));
	}

	/** Display text of a field read from a page image; "(computed)" or a
	 *  dash when it cannot be shown.
	 */
	public final String formatFieldValue(PacketField field, byte[] page) {
		try {
			// For bit fields a negative raw read falls through to the dash. Otherwise the enum
			// label wins, then the reserved-format text, then the plain number.
			if ("bits".equals(field.unit)) {
				int bits = field.readRaw(page);
				if (bits >= 0) {
					String label = field.enumLabel(bits);
					if (label != null) return label;
					if (field.reserved) return TuneUtil.formatText(this, 3583, bits);
					return String.valueOf(bits);
				}
			} else if (field.byteOffset + ConfigValues.sizeOfDataType(field.encoding) <= page.length) {
				long raw = ConfigValues.readPackedValue(page, field.byteOffset, field.encoding);
				if (field.scaleExpr == null && field.offsetExpr == null) {
					// A dynamic field without scale or offset expressions shows as "(computed)".
					if (!field.dynamic) {
						return formatValue(UnitConverter.toDisplay(this, field, field.decode(raw), isSessionActive()), field.scale);
					}
				} else {
					// Expressions are evaluated against the value cache for this signature. Only a
					// finite, non-zero scale and a finite offset are used, and that scale sets the
					// decimals.
					ValueCache cache = ValueCache.activeFor(sourcePath);
					double scale = field.evaluateScale(cache);
					double offset = field.evaluateOffset(cache);
					if (!Double.isNaN(scale) && !Double.isInfinite(scale) && scale != 0.0 && !Double.isNaN(offset)
							&& !Double.isInfinite(offset)) {
						return formatValue(field.decodeWith(scale, offset, raw), scale);
					}
				}
				return "(computed)";
			}
		} catch (Throwable e) {}
		return "\u2014";
	}
}
