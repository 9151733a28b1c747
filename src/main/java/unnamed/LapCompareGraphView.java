/*
 * Draws two laps held by the activity on one distance axis and handles touches for a cursor.
 * onDraw builds an X/Y series per lap with buildSeries, finds one Y range across both, and draws
 * them in the top 68% of the view. Below that it plots B minus A, then a cursor line with readouts
 * from valueAt. onTouchEvent writes cursorMeters and position back into the activity and asks it
 * to refresh, so the activity fields are the shared state between touch and drawing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import cc.mibevo.dashforge.LapCompareActivity;

import java.util.Locale;

/** Graphe oscilloscope des deux tours superposes, distance en X, canal ou
 *  courbe d'ecart (B - A) en dessous. */
public final class LapCompareGraphView extends View {
	public final LapCompareActivity activity;
	public final Paint primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint deltaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint gridPaint = new Paint();
	public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LapCompareGraphView(final LapCompareActivity activity, final Context context) {
		super(context);
		this.activity = activity;
		setBackgroundColor(0xFF0B0E12);
		primaryPaint.setStyle(Paint.Style.STROKE);
		primaryPaint.setStrokeWidth(activity.dp(2f));
		primaryPaint.setColor(0xFF58A6FF);
		deltaPaint.setStyle(Paint.Style.STROKE);
		deltaPaint.setStrokeWidth(activity.dp(2f));
		deltaPaint.setColor(0xFFA0A8B0);
		deltaPaint.setPathEffect(new DashPathEffect(new float[] { activity.dp(6f), activity.dp(4f) }, 0));
		gridPaint.setColor(0xFF30363D);
		labelPaint.setColor(0xFFC9D1D9);
		labelPaint.setTextSize(activity.dp(11f));
	}

	/**
	 * NaN shows as "--"; magnitudes below 10 keep two decimals, others none, e.g. 3.14159 gives
	 * "3.14" and -12.7 gives "-13".
	 */
	public static String formatValue(final float value) {
		if (Float.isNaN(value)) return "--";
		return String.format(Locale.US, Math.abs(value) < 10 ? "%.2f" : "%.0f", value);
	}

	// construit la serie rendue (distance m -> valeur)
	public final float[][] buildSeries(final SampleBuffer buffer) {
		// With no session id, X is the buffer's own values and Y comes from
		// LapCompareActivity.valueAt for the current state; row 0 holds X, row 1 holds Y.
		if (activity.sessionId == null) {
			final float[][] series = new float[][] {
					new float[buffer.size], new float[buffer.size] };
			for (int i = 0; i < buffer.size; ++i) {
				series[0][i] = buffer.values[i];
				series[1][i] = LapCompareActivity.valueAt(buffer, activity.state, i);
			}
			return series;
		}
		// With a session id, rows come from the listener table: X is each table value mapped
		// through interpolateValue, Y is that session's column. It returns null when there is no
		// table or column, and the callers skip null.
		final TableHandler table = buffer.listener;
		final int column = table == null ? -1 : table.indexOf(activity.sessionId);
		if (column < 0) return null;
		final float[][] series = new float[][] {
				new float[table.size], new float[table.size] };
		for (int i = 0; i < table.size; ++i) {
			series[0][i] = LapCompareActivity.interpolateValue(buffer, ((float[]) table.values)[i]);
			series[1][i] = ((float[][]) table.holder)[column][i];
		}
		return series;
	}

	/**
	 * With no session it uses the nearest buffer sample. With one it interpolates the buffer at
	 * the distance and reads that row of the session column, giving NaN if the column, position or
	 * row is missing.
	 */
	public final float valueAt(final SampleBuffer buffer, final float meters) {
		if (activity.sessionId == null)
			return LapCompareActivity.valueAt(buffer, activity.state,
					LapCompareActivity.findNearestIndex(buffer, meters));
		final TableHandler table = buffer.listener;
		final int column = table == null ? -1 : table.indexOf(activity.sessionId);
		final double position = buffer.interpolate(meters);
		final int index = column < 0 || Double.isNaN(position) ? -1 : table.findIndex(position);
		return index < 0 ? Float.NaN : ((float[][]) table.holder)[column][index];
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		// Fewer than two points on lap A cannot form a line, so nothing is drawn.
		if (activity.lapA.size < 2) return;
		final int width = getWidth();
		final int height = getHeight();
		// Channel curves use the band above this line and the delta curve the band below, e.g.
		// height 500 gives curveTop 340.
		final int curveTop = (int) (height * 0.68f);
		// X scale is the longer lap's last distance, floored at 1 so the divisions below never
		// divide by zero.
		final float maxMeters = Math.max(1, Math.max(
				activity.lapA.values[activity.lapA.size - 1],
				activity.lapB.size > 0 ? activity.lapB.values[activity.lapB.size - 1] : 0));

		// Lap B is skipped when it is the same object as lap A, so a single lap is drawn once.
		final float[][][] series = new float[][][] {
				buildSeries(activity.lapA),
				activity.lapB == activity.lapA ? null : buildSeries(activity.lapB) };
		// Min starts above max, so yMin <= yMax below holds only if at least one non-NaN value was
		// found.
		float yMin = Float.MAX_VALUE;
		float yMax = -Float.MAX_VALUE;
		for (final float[][] line : series) {
			if (line == null) continue;
			for (final float value : line[1]) {
				if (Float.isNaN(value)) continue;
				yMin = Math.min(yMin, value);
				yMax = Math.max(yMax, value);
			}
		}
		canvas.drawLine(0, curveTop, width, curveTop, gridPaint);
		final String title = activity.sessionId != null
				? activity.sessionId : activity.metricName(activity.state);
		if (yMin <= yMax) {
			// A flat range would divide by zero in drawSeries, so it is widened by 1 on each side,
			// e.g. 5..5 becomes 4..6.
			if (yMax - yMin < 0.001f) {
				yMin -= 1;
				yMax += 1;
			}
			// Lap B is drawn first so lap A's line lies on top.
			drawSeries(canvas, series[1], deltaPaint, maxMeters, yMin, yMax, width, curveTop);
			drawSeries(canvas, series[0], primaryPaint, maxMeters, yMin, yMax, width, curveTop);
			canvas.drawText(title + String.format(Locale.US, "  %.1f \u2013 %.1f", yMin, yMax),
					activity.dp(4f), activity.dp(12f), labelPaint);
		} else {
			canvas.drawText(TuneUtil.formatText(activity, 2017, title),
					activity.dp(4f), activity.dp(12f), labelPaint);
		}

		if (activity.lapB != activity.lapA && activity.lapB.size >= 2) {
			// courbe d'ecart B - A
			final float deltaMeters = Math.min(
					activity.lapA.values[activity.lapA.size - 1],
					activity.lapB.values[activity.lapB.size - 1]);
			// The delta curve uses 200 evenly spaced distances up to the shorter lap's end, e.g.
			// 1990 m gives steps of 10 m.
			final float samples = 200f;
			final Path path = new Path();
			final double[] delta = new double[(int) samples];
			// The scale starts at 100, so a delta of 50 fills only half the band; any larger delta
			// becomes the scale and reaches the band edge less 3 dp.
			float deltaMax = 100;
			for (int i = 0; i < delta.length; ++i) {
				final double meters = i * deltaMeters / (samples - 1);
				// Positive values mean B is above A at that distance and plot above the centre
				// line.
				delta[i] = activity.lapB.interpolate(meters) - activity.lapA.interpolate(meters);
				if (!Double.isNaN(delta[i])) deltaMax = (float) Math.max(deltaMax, Math.abs(delta[i]));
			}
			final float centerY = curveTop + (height - curveTop) / 2f;
			canvas.drawLine(0, centerY, width, centerY, gridPaint);
			for (int i = 0; i < delta.length; ++i) {
				if (Double.isNaN(delta[i])) continue;
				final float x = i * deltaMeters / (samples - 1) / maxMeters * width;
				final float y = centerY
						- ((height - curveTop) / 2f - activity.dp(3f)) * (float) (delta[i] / deltaMax);
				// NaN points are skipped without restarting the path, so gaps are bridged by a
				// straight segment, unlike drawSeries.
				if (path.isEmpty()) path.moveTo(x, y); else path.lineTo(x, y);
			}
			// A copy keeps the primary stroke width but drops the dash and uses a light colour.
			final Paint warn = new Paint(primaryPaint);
			warn.setColor(0xFFE6EDF3);
			warn.setPathEffect(null);
			canvas.drawPath(path, warn);
		}

		// A negative cursorMeters hides the cursor; onTouchEvent only sets values of 0 or more.
		if (activity.cursorMeters >= 0) {
			final float x = activity.cursorMeters / maxMeters * width;
			canvas.drawLine(x, 0, x, height, gridPaint);
			String readout = String.format(Locale.US, "%.0f m  A %s", activity.cursorMeters,
					formatValue(valueAt(activity.lapA, activity.cursorMeters)));
			if (activity.lapB != activity.lapA)
				readout += "  B " + formatValue(valueAt(activity.lapB, activity.cursorMeters));
			canvas.drawText(readout, activity.dp(4f), activity.dp(26f), labelPaint);
		}
	}

	public final void drawSeries(final Canvas canvas, final float[][] series, final Paint paint,
			final float xMax, final float yMin, final float yMax,
			final int width, final int height) {
		if (series == null) return;
		final Path path = new Path();
		boolean moving = false;
		for (int i = 0; i < series[0].length; ++i) {
			if (Float.isNaN(series[1][i])) { moving = false; continue; } // NaN : coupe la ligne
			// X maps 0..xMax onto 0..width; Y maps yMin to 4 dp above the band bottom and yMax to
			// 14 dp below the top.
			final float x = series[0][i] / xMax * width;
			final float y = height - activity.dp(4f)
					- (series[1][i] - yMin) / (yMax - yMin) * (height - activity.dp(18f));
			if (moving) path.lineTo(x, y); else path.moveTo(x, y);
			moving = true;
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		if (activity.lapA.size == 0) return false;
		// The cursor range is lap A's last distance, not the longer lap's, e.g. width 1000 and
		// 2000 m turn a touch at x 250 into 500 m.
		final float maxMeters = activity.lapA.values[activity.lapA.size - 1];
		activity.cursorMeters = Math.max(0, Math.min(maxMeters,
				event.getX() / getWidth() * maxMeters));
		final double position = activity.lapA.interpolate(activity.cursorMeters);
		// A NaN interpolation falls back to position 0.
		activity.position = Double.isNaN(position) ? 0 : position;
		activity.refreshReadout();
		// Keeps parent views from taking over the gesture while the cursor is dragged.
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}
}
