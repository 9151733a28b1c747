package unnamed;

import android.view.View;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.Locale;

/**
 * Handles the read-back of a written table cell: updates the cell, the graph
 * and the status line, and logs whether the value read back matches the
 * value that was written.
 */
public final class WriteVerifyCallback2 implements ReadCallback3 {
	public final TableViewerActivity activity;
	public final PacketField column;
	public final int row;
	public final int index;
	public final float initialValue;
	public final long expectedValue;
	public final String intendedText;
	public final Profile generation;
	public final int offset;

	public WriteVerifyCallback2(TableViewerActivity activity, PacketField column, Profile generation, int row, int index, float initialValue, long expectedValue, String intendedText, int offset) {
		this.activity = activity;
		this.column = column;
		this.generation = generation;
		this.row = row;
		this.index = index;
		this.initialValue = initialValue;
		this.expectedValue = expectedValue;
		this.intendedText = intendedText;
		this.offset = offset;
	}

	@Override public final void onResult(ChunkedMessage rr) {
		// The row is re-selected on the final chunk before the table check below, so this runs
		// even when the reply arrives after the table was switched.
		if (rr.isFinal) {TableViewerActivity.addSelectedRow(activity, column.unusedInt);}
		Profile rExtra = generation;
		if (rExtra != activity.selectedTableInfo) return; // table switched; discard
		byte[] bytes = rr.join();
		if (bytes == null) {
			// No read-back data: restore the cell's initial value and show the error.
			activity.updateCellInPlace(row, index, initialValue);
			activity.statusText.setTextColor(0xFFFF7A72);
			activity.statusText.setText(TableViewerActivity.capitalizeFirst(activity, rr.name));
			activity.clearButton.setVisibility(activity.hasSelection() ? View.VISIBLE : View.GONE);
		} else {
			// Show the value read back from the ECU and compare it with the
			// value that was written.
			double rawRead = column.decode(ConfigValues.readPackedValue(bytes, 0, column.encoding));
			double readShown = activity.toDisplayValue(column, rawRead);
			String readText = String.format(Locale.US, "%." + activity.decimalPlaces + "f", new Object[]{Double.valueOf(readShown)});
			// Verification compares the raw packed value with expectedValue, not the formatted
			// text, so display rounding cannot fail a match. A reply shorter than one value of the
			// column's encoding never counts as verified.
			boolean verified = (bytes.length < ConfigValues.sizeOfDataType(column.encoding)) ? false : (ConfigValues.readPackedValue(bytes, 0, column.encoding) == expectedValue);
			// Update the sparkline so the graph curve reflects the value read back.
			float[] edits = activity.editValues;
			// The graph is touched only when an edit buffer exists and covers this index. The cell
			// is then flagged as edited so the curve shows the read-back value.
			if (edits != null && index < edits.length) {
				edits[index] = (float) readShown;
				boolean[] flags = activity.editFlags;
				if (flags != null && index < flags.length) {flags[index] = true;}
				activity.graphView.setData(activity.baseValues, edits, flags);
				activity.graphView.selectedIndex = index;
				activity.graphView.invalidate();
			}
			// Green when the device holds exactly the written value, red otherwise. Both messages
			// show the read-back text.
			activity.statusText.setTextColor(verified ? 0xFF54D081 : 0xFFFF7A72);
			activity.statusText.setText(verified
					? TuneUtil.formatText(activity, 3663, readText, TableViewerActivity.getStatusText(activity, column.unusedInt))
					: TuneUtil.formatText(activity, 3659, readText, intendedText));
			activity.clearButton.setVisibility(activity.hasSelection() ? View.VISIBLE : View.GONE);
			// Logged on every non-empty reply, matched or not, so mismatches can be traced by
			// column and offset.
			DiagnosticLog.log("CRVWRITE", column.name + " off=" + offset + " intended=" + intendedText + " readback=" + readText + " ok=" + verified);
		}
	}
}
