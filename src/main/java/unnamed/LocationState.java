/*
 * Keeps the latest GPS fix in shared static fields, fills in missing speed and heading from recent
 * positions, and runs a lap timer by checking each step between fixes against a track's start,
 * finish and sector lines. onLocation is the entry point. It drops phone fixes that arrive shortly
 * after an external fix, updates the position fields and the history rings under locks, and then,
 * while a timing session exists, records samples, splits and finished laps and sets the timer's
 * status text. speedFromHistory, speedOf and bearingOf read the history that onLocation writes.
 * The same class also fits drag area and rolling resistance to a coast-down log, shows a
 * vehicle-settings dialog, reads and writes a baseline temperature table in the checkpoints
 * directory, and checks a signed JSON block against a built-in elliptic-curve public key.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import cc.mibevo.dashforge.InstallIds;

public abstract class LocationState {

	/**
	 * Status text pair written by setStatus and reset to empty by setSession(null); volatile so
	 * that other threads see the latest strings.
	 */
	public static volatile String lapTitle = "", lapSubtitle = "";

	public static long GPS_WATCHDOG_MS = 3000L;

	public static long GPS_TIMEOUT_MS = 30000L;

	public static int GPS_RETRIES = 3;

	public static volatile boolean enabled = true;

	public static ProviderFactory store;

	/** Message describing a successful calibration, speeds in km/h. */
	public static String describeResult(Activity activity, CalibrationResult result) {
		// Result speeds are in m/s and are shown in km/h, so 25 m/s becomes 90 km/h.
		return TuneUtil.formatText(activity, 1246, result.cdA, result.crr,
				result.pointCount, result.startSpeed * 3.6, result.endSpeed * 3.6);
	}

	/**
	 * Fits drag area and rolling resistance from the longest coast-down
	 * run in the log and hands the result to the callback, or shows why
	 * no fit was found.
	 */
	public static void calibrate(Activity activity, LogFile log, VehicleParams params,
						  CalibrationCallback callback) {
		// A messageId of -1 means no reason is known, and the failure toast then shows an empty
		// reason.
		CalibrationResult r = new CalibrationResult();
		r.messageId = -1;
		r.messageArgs = new Object[0];
		// The first column is the axis that both the run length (climb) and the derivative step
		// (dx) are measured along.
		float[][] columns = (float[][]) log.columnData;
		float[] data = columns.length > 0
				? columns[0] : null;
		float[] vss = log.getChannelData("vss");
		float[] gpsSpeed = log.getColumnData("gpsspeed");
		float[] tps = log.getChannelData("tps");
		// When the vss channel has no usable values over the rows, GPS speed is used instead; when
		// neither has values, speed stays null and the fit is refused below.
		if (!CalibrationResult.hasValues(log.rowCount, vss)) {
			vss = CalibrationResult.hasValues(log.rowCount, gpsSpeed) ? gpsSpeed : null;
		}
		if (data == null || vss == null || log.rowCount < 12) {
			r.messageId = 1247;
		} else {
			int bestStart = -1, bestEnd = -1;
			double bestDrop = 0;
			int pos = 0;
			// Scans for coast-down runs. A run starts at a row with valid speed of at least 8. It
			// goes on while speed stays valid, throttle (when logged) stays under 5, and each
			// sample is at most 0.3 above the one before it.
			while (pos < log.rowCount) {
				if (Double.isNaN(vss[pos]) || vss[pos] < 8f) {
					pos++;
					continue;
				}
				double peak = vss[pos];
				int end = pos;
				int j = pos + 1;
				while (j < log.rowCount) {
					if (Double.isNaN(vss[j])) break;
					if (tps != null && !Double.isNaN(tps[j]) && tps[j] >= 5f) break;
					// peak holds the previous sample, so the 0.3 allowance lets small upward noise
					// continue a run. For example, 20.0, 19.8, 20.05 keeps going, while 19.8
					// followed by 20.2 ends the run.
					if (vss[j] > peak + 0.3) break;
					peak = vss[j];
					end = j;
					j++;
				}
				double drop = vss[pos] - vss[end];
				double climb = data[end] - data[pos];
				// A run counts only if it loses at least 5 in speed and spans at least 2 on the
				// first column. The largest drop wins, and on a tie the earlier run is kept
				// because the test is strict.
				if (drop >= 5.0 && climb >= 2.0 && drop > bestDrop) {
					bestDrop = drop;
					bestStart = pos;
					bestEnd = end;
				}
				// Resumes after the run just examined, so runs never overlap. A one-row run moves
				// on by a single row.
				pos = end > pos ? end + 1 : pos + 1;
			}
			// The end index is exclusive: the run covers rows bestStart through bestEnd.
			int[] runout = bestStart >= 0
					? new int[]{bestStart, bestEnd + 1} : null;
			if (runout == null) {
				r.messageId = 1248;
			} else {
				int s = runout[0], e = runout[1], n = e - s;
				double[] v = new double[n];
				for (int i = s; i < e; i++) v[i - s] = vss[i];
				double[] vs = new double[n];
				// Centred five-point moving average that is cut short at the edges and skips NaN
				// samples. At i = 0 it averages v[0..2]; if all of those are NaN the raw value is
				// kept.
				for (int i = 0; i < n; i++) {
					double sum = 0;
					int cnt = 0;
					for (int k = Math.max(0, i - 2);
						 k <= Math.min(n - 1, i + 2); k++) {
						if (!Double.isNaN(v[k])) {
							sum += v[k];
							cnt++;
						}
					}
					vs[i] = cnt > 0 ? sum / cnt : v[i];
				}
				double rho = PowerCurveBuilder.computeAirDensity(log, s, e);
				double m = params.massKg;
				double saa = 0, sbb = 0, sab = 0, sac = 0, sbc = 0;
				int used = 0;
				// Uses a central difference for deceleration and keeps only slowing points above 4
				// speed units. The model is m·(−a) = CdA·½ρv² + Crr·g·m, fitted by least squares
				// with no intercept, and the sums build the 2×2 normal equations.
				for (int i = 1; i + 1 < n; i++) {
					double dx = data[s + i + 1] - data[s + i - 1];
					if (dx <= 1e-3) continue;
					double a = (vs[i + 1] - vs[i - 1]) / dx;
					if (vs[i] < 4.0 || a >= 0.0) continue;
					// x1 is the observed retarding force, x2 multiplies CdA and x3 multiplies Crr;
					// x3 is the same for every point.
					double x1 = -m * a;
					double x2 = 0.5 * rho * vs[i] * vs[i];
					double x3 = 9.80665 * m;
					saa += x2 * x2;
					sab += x2 * x3;
					sbb += x3 * x3;
					sac += x2 * x1;
					sbc += x3 * x1;
					used++;
				}
				if (used < 8) {
					r.messageId = 1249;
				} else {
					// Solves [saa sab; sab sbb]·[cdA; crr] = [sac; sbc] by Cramer's rule. A
					// near-zero determinant happens when x2 hardly varies, which makes it
					// collinear with the constant x3.
					double det = saa * sbb - sab * sab;
					if (Math.abs(det) < 1e-9) {
						r.messageId = 1250;
					} else {
						double cdA = (sbb * sac - sab * sbc) / det;
						double crr = (saa * sbc - sab * sac) / det;
						// Plausibility bounds; a fit outside them is rejected, and its values are
						// passed on as arguments for the message.
						if (cdA < 0.2 || cdA > 3.0
								|| crr < 0.003 || crr > 0.05) {
							r.messageId = 1251;
							r.messageArgs = new Object[]{cdA, crr};
						} else {
							r.found = true;
							r.cdA = cdA;
							r.crr = crr;
							r.pointCount = used;
							// Start and end speeds come from the smoothed first and last rows of
							// the run, not from the first and last points used in the fit.
							r.startSpeed = vs[0];
							r.endSpeed = vs[n - 1];
						}
					}
				}
			}
		}
		if (r.found) {
			callback.onCalibrated(r);
		} else {
			// The reason text is formatted first and then wrapped in the outer failure message.
			String why = r.messageId < 0 ? ""
					: TuneUtil.formatText(activity, r.messageId, r.messageArgs);
			Toast.makeText(activity,
					TuneUtil.formatText(activity, 1245, why),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Written only by onLocation and NaN until the first accepted fix. bearingSnapshot keeps the
	 * fix's own bearing before any derived value replaces bearing.
	 */
	public static volatile double latitude = Double.NaN, longitude = Double.NaN,
			speed = Double.NaN, bearing = Double.NaN, accuracy = Double.NaN,
			bearingSnapshot = Double.NaN;

	/**
	 * A new object is built for each accepted fix, so a reader that takes one reference gets
	 * values that belong together.
	 */
	public static volatile FixSnapshot lastFix;

	/**
	 * Creates the directory when it is missing; the result of mkdirs is not checked.
	 */
	public static File getCheckpointDir(Context context) {
		File dir = new File(context.getExternalFilesDir(null), "checkpoints");
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	/**
	 * fixTimeMs is the fix's own elapsed-realtime stamp in ms and is used to reject older fixes;
	 * lastFixReceivedMs is the clock reading when the fix was handled.
	 */
	public static volatile long fixTimeMs, lastFixReceivedMs;

	/**
	 * Ring of the last 64 receive times, guarded by its own lock; receiveIndex is the next slot to
	 * overwrite.
	 */
	public static final long[] fixReceiveTimes = new long[64];

	public static int receiveIndex;

	/**
	 * Always returns ten entries, zero-padded when src is shorter or null.
	 */
	public static double[] copyFirstTen(double[] src) {
		double[] out = new double[10];
		if (src == null) return out;
		for (int i = 0; i < 10 && i < src.length; i++) out[i] = src[i];
		return out;
	}

	/** How long after an external fix the phone's own fixes are ignored. */
	private static final long EXTERNAL_GRACE_MS = 2000;

	/** Elapsed-realtime of the last fix from the external provider, 0 when
	 *  none has arrived. */
	public static volatile long externalFixMs;

	/** Whether the latest accepted fix came from the external provider. */
	public static volatile boolean fromExternal;

	/**
	 * Initial great-circle bearing from the first point to the second, in [0, 360). Moving due
	 * east along the equator gives y = sin(dl) and x = 0, so the result is 90.
	 */
	public static double bearingBetween(double eLat, double eLon,
										 double tLat, double tLon) {
		double r1 = Math.toRadians(eLat), r2 = Math.toRadians(tLat);
		double dl = Math.toRadians(tLon - eLon);
		double y = Math.sin(dl) * Math.cos(r2);
		double x = Math.cos(r1) * Math.sin(r2)
				- Math.sin(r1) * Math.cos(r2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** Shifts the range [start, end] so it lies within [0, limit], keeping its width where possible. */
	public static float[] clampPair(float start, float end, float limit) {
		// Example: [7, 12] with limit 10 has width 5, so start becomes 5 and the result is [5,
		// 10]. [−2, 3] shifts to [0, 5] and, since 5 ≤ 10, returns [0, 5]. A width wider than the
		// limit, such as [0, 15], gives start −5, which is clamped to [0, 10].
		float width = end - start;
		if (start < 0.0F) {
			end = 0.0F + width;
			start = 0.0F;
		}
		if (end > limit) {
			start = limit - width;
		} else {
			limit = end;
		}
		return new float[]{!(start < 0.0F) ? start : 0.0F, limit};
	}

	/** Anchor position and time the derived bearing is measured from. */
	public static double prevLatitude = Double.NaN, prevLongitude = Double.NaN;
	/**
	 * 4 m/s (14.4 km/h) is the speed that position history must exceed before it overrides a low
	 * or missing speed or heading from the fix.
	 */
	private static final double MOVING_OFF_THRESHOLD_MPS = 4.0;

	/** Bearing derived from the movement between anchor positions. */
	public static volatile double derivedBearing = Double.NaN;

	/** Speed over the newest stretch of fix history that spans at least
	 *  2 seconds, or NaN when that stretch is longer than 6 seconds. */
	public static double speedFromHistory() {

		// newer is always the newest slot. k walks back to ever older entries, and the first one
		// at least 2 s older decides the result. If that entry is already more than 6 s older, the
		// result is NaN. With one fix per second, k = 3 gives a 2 s span.
		double best = Double.NaN;
		// Uses the same lock as the writer in onLocation, so the three arrays and both indices are
		// read consistently.
		synchronized (fixTimes) {
			if (historyCount < 2) return Double.NaN;
			for (int k = 2; k <= historyCount; k++) {
				int newer = (historyIndex + 255) % 256;
				int older = (historyIndex - k + 256) % 256;
				long dt = fixTimes[newer] - fixTimes[older];
				if (dt < 2000) continue;

				if (dt > 6000) break;
				best = LapTracker.haversineDistance(latHistory[older], lonHistory[older],
						latHistory[newer], lonHistory[newer])
						/ (dt / 1000.0);
				break;
			}
		}
		return best;
	}

	/**
	 * Fix stamps in a 256-slot ring that runs alongside latHistory and lonHistory at the same
	 * index.
	 */
	public static final long[] fixTimes = new long[256];

	/** Speed of a fix: its own reading, or the speed from the fix history
	 * when that reading is missing or below 1 m/s and the history shows
	 * movement. */
	public static double speedOf(Location loc) {
		// Both values are always computed. Example: a reported 0.4 m/s with history at 6 m/s
		// returns 6; with history at 3 m/s it returns 0.4; a reported 1.2 m/s is returned as is.
		double reported = loc.hasSpeed() ? loc.getSpeed() : Double.NaN;
		double fromHistory = speedFromHistory();
		if (!Double.isNaN(reported) && reported >= 1.0) return reported;
		return fromHistory > MOVING_OFF_THRESHOLD_MPS ? fromHistory : reported;
	}

	public static final double[] latHistory = new double[256];

	public static final double[] lonHistory = new double[256];

	/**
	 * Clearing the session also resets the status code and both titles, so no stale lap text
	 * remains.
	 */
	public static void setSession(NavStep result) {
		session = result;
		if (result == null) {
			statusCode = -1;
			lapTitle = "";
			lapSubtitle = "";
		}
	}

	public static volatile NavStep session;

	public static volatile int statusCode = -1;

	/** Length of the fix history ring. */
	private static final int HISTORY_MAX = 256;

	/**
	 * Time of the anchor position; the anchor is reset when it is more than 5 s old.
	 */
	public static long prevFixTimeMs;

	public static int historyCount, historyIndex;

	/**
	 * Stamp of derivedBearing; bearingOf accepts it only within 3 s of the current fix.
	 */
	public static long bearingTimeMs;

	/**
	 * False before any fix, since lastFixReceivedMs starts at 0.
	 */
	public static boolean hasRecentFix() {
		return lastFixReceivedMs > 0
				&& SystemClock.elapsedRealtime() - lastFixReceivedMs <= 3000;
	}

	/** Heading of a fix: its own bearing while moving, else the bearing
	 *  derived from recent positions. */
	public static double bearingOf(Location loc) {
		// The fix's own bearing is trusted above 0.5 m/s. Otherwise the derived bearing is used if
		// history shows movement and it was set within 3 s.
		if (loc.hasBearing() && loc.getSpeed() > 0.5f) return loc.getBearing();
		if (speedFromHistory() > MOVING_OFF_THRESHOLD_MPS && !Double.isNaN(derivedBearing)
				&& fixTimeMs - bearingTimeMs <= 3000) return derivedBearing;
		return Double.NaN;
	}

	/**
	 * A step longer than this between fixes restarts the step baseline and drops any open lap.
	 */
	private static final long GAP_MS = 5000;

	/**
	 * Entry recorded for a sector passed without a detected crossing, so later splits keep their
	 * sector positions.
	 */
	private static final Long SELF_TIMING_SKIPPED = -1L;

	/** Adds a labelled decimal input showing the value with the given number of decimals. */
	public static EditText addNumberField(Activity activity, LinearLayout col, String label,
										  double value, int decimals) {
		TextView caption = new TextView(activity);
		caption.setText(label);
		caption.setTextColor(0xFFCED4DA);
		caption.setTextSize(13.0F);
		caption.setPadding(0, TuneUtil.dpToPixels(activity.getResources(), 8.0F),
				0, TuneUtil.dpToPixels(activity.getResources(), 2.0F));
		col.addView(caption);
		EditText field = new EditText(activity);
		// The value is formatted with Locale.US so the decimal point is a dot, which parseOr's
		// Double.parseDouble can read back.
		field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		field.setText(String.format(Locale.US, Utils.concatIntStrStr(decimals, "%.", "f"),
				Double.valueOf(value)));
		col.addView(field);
		return field;
	}

	public static void showCalibrationDialog(Activity activity, LogFile log,
											 final ResultListener listener) {
		// Saved vehicle parameters give the initial field values.
		VehicleParams p = new VehicleParams();
		p.load(activity);
		LinearLayout col = new LinearLayout(activity);
		col.setOrientation(LinearLayout.VERTICAL);
		int pad = TuneUtil.dpToPixels(activity.getResources(), 16);
		col.setPadding(pad, pad, pad, pad);
		final EditText m = addNumberField(activity, col,
				TuneUtil.getStringOrFallback(activity, 1227), p.massKg, 0);
		final EditText t = addNumberField(activity, col,
				TuneUtil.getStringOrFallback(activity, 1228), p.tireDiaM, 2);
		final EditText cda = addNumberField(activity, col,
				TuneUtil.getStringOrFallback(activity, 1229), p.cdA, 2);
		final EditText rr = addNumberField(activity, col,
				TuneUtil.getStringOrFallback(activity, 1230), p.crr, 3);
		final EditText dr = addNumberField(activity, col,
				TuneUtil.getStringOrFallback(activity, 1231), p.driveEff, 2);
		Button calibrate = new Button(activity);
		// The button label depends on whether a log is available.
		calibrate.setText(TuneUtil.getStringOrFallback(activity,
				log != null ? 1232 : 1233));
		calibrate.setAllCaps(false);
		calibrate.setTextSize(13);
		calibrate.setOnClickListener(new ClickActionListener(cda,
				rr, activity, log, p));
		col.addView(calibrate);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(col);
		// The positive button gets all five fields and the parameter object; the negative button
		// has no handler, so it only closes the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(TuneUtil.getStringOrFallback(activity, 1235))
				.setView(scroll)
				.setPositiveButton(TuneUtil.getStringOrFallback(activity, 1236),
						new DialogClickListener(p, m,
								t, cda, rr,
								dr, activity, listener))
				.setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
				.show();
	}

	/**
	 * Any parse failure, empty text included, returns def.
	 */
	public static double parseOr(EditText f, double def) {
		try { return Double.parseDouble(f.getText().toString().trim()); }
		catch (Throwable e) { return def; }
	}

	/**
	 * A cell that fails to parse becomes NaN rather than ending the load.
	 */
	private static double parseDoubleOrNan(String text) {
		try { return Double.parseDouble(text.trim()); }
		catch (Throwable e) { return Double.NaN; }
	}

	/** Reads the saved baseline table (up to ten rows of four columns), or null. */
	public static BaselineTable loadBaseline(Context ctx) {
		// Returns null when no baseline file has been saved.
		File file = new File(getCheckpointDir(ctx), "baseline.txt");
		if (!file.exists() || !file.getName().endsWith(".txt")) return null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			BaselineTable base = new BaselineTable(0);
			base.target = new double[10];
			base.firstList = new double[10];
			base.secondList = new double[10];
			base.thirdList = new double[10];
			String line;
			int i = 0;
			// Skips comment lines, the "temp" header and empty lines. A line with fewer than four
			// fields does not use up a row, lines after the tenth row are ignored, and unfilled
			// rows stay 0.
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.startsWith("temp") || line.length() <= 0
						|| i >= 10)
					continue;
				String[] parts = line.split(",");
				if (parts.length >= 4) {
					((double[]) base.target)[i] = parseDoubleOrNan(parts[0]);
					((double[]) base.firstList)[i] = parseDoubleOrNan(parts[1]);
					((double[]) base.secondList)[i] = parseDoubleOrNan(parts[2]);
					((double[]) base.thirdList)[i] = parseDoubleOrNan(parts[3]);
					i++;
				}
			}
			return base;
		} catch (Throwable e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable ignored) {}
			}
		}
	}

	/** Baseline value of a column at the tabulated temperature nearest to the given one. */
	public static double baselineValue(BaselineTable callback,
										double iat, int colIndex) {
		if (callback == null) return Double.NaN;
		// A negative index means no nearest temperature was found.
		int idx = SyncUtil.nearestIndexD((double[]) callback.target, iat);
		if (idx < 0) return Double.NaN;
		// Following the file layout temp,prime,crank,ase: column 0 returns crank, column 1 returns
		// ase, and any other index returns prime.
		if (colIndex == 0) return ((double[]) callback.secondList)[idx];
		if (colIndex == 1) return ((double[]) callback.thirdList)[idx];
		return ((double[]) callback.firstList)[idx];
	}

	public static void setStatus(int code, String title, String subtitle) {
		// Writes only when the code, title or subtitle changed; a null title is stored as an empty
		// string.
		if (code != statusCode || title == null || !title.equals(lapTitle)
				|| !subtitle.equals(lapSubtitle)) {
			statusCode = code;
			lapTitle = title != null ? title : "";
			lapSubtitle = subtitle;
		}
	}

	/** Writes the current startup tables to the baseline checkpoint file. */
	public static void saveBaseline(Context context, long epoch) {
		// Saves only when a curve is present, row 0 exists, no alternate curve is set, and the
		// base holds exactly ten temperatures.
		if (DashPrefs.hasCurve() && DashPrefs.curveRow0 != null
				&& DashPrefs.curveAlt == null && DashPrefs.curveBase.length == 10) {
			double[] temps = copyFirstTen(DashPrefs.curveBase);
			double[] prime = copyFirstTen(DashPrefs.curveRow2);
			double[] crank = copyFirstTen(DashPrefs.curveRow0);
			double[] ase = copyFirstTen(DashPrefs.curveRow1);
			try {
				File file = new File(getCheckpointDir(context), "baseline.txt");
				StringBuilder builder = new StringBuilder();
				builder.append("#epoch ");
				builder.append(epoch);
				builder.append("\n");
				builder.append("#label baseline\n");
				builder.append("#baseline 1\n");
				builder.append("temp,prime,crank,ase\n");
				for (int i = 0; i < 10; i++) {
					// Temperature, crank and ase are written as whole numbers and prime with one
					// decimal; Locale.US keeps dots so loadBaseline can parse them.
					builder.append(String.format(Locale.US, "%.0f,%.1f,%.0f,%.0f\n",
							Double.valueOf(temps[i]), Double.valueOf(prime[i]),
							Double.valueOf(crank[i]), Double.valueOf(ase[i])));
				}
				// Write errors are swallowed, and the previous file, if any, is kept unless the
				// write succeeded.
				SyncUtil.writeBytes(file, builder.toString().getBytes("UTF-8"));
			} catch (Throwable ignored) {}
		}
	}

	public static int readUnsignedShortLe(int offset, byte[] bytes) {
		// Little-endian: bytes {0x34, 0x12} give 0x1234 = 4660.
		return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
	}

	/**
	 * The anchor must move at least this far before derivedBearing is recomputed, which keeps GPS
	 * jitter from turning the heading.
	 */
	private static final double bearingMinDistanceMeters = 5.0;

	public static void onLocation(Context context, Location loc) {
		if (loc == null) return;
		// Fixes from the provider named "external" are always taken and open a 2-second window in
		// which fixes from other providers are dropped.
		boolean fromWatch = "external".equals(loc.getProvider());
		if (fromWatch) {
			externalFixMs = SystemClock.elapsedRealtime();
		} else if (externalFixMs != 0
				&& SystemClock.elapsedRealtime() - externalFixMs < EXTERNAL_GRACE_MS) {
			return;
		}
		fromExternal = fromWatch;
		long loc_t = 0;
		try {

			// Uses the fix's own elapsed-realtime stamp converted to ms, and falls back to the
			// current clock when it is missing or zero.
			loc_t = loc.getElapsedRealtimeNanos() / 1_000_000L;
		} catch (Throwable ignored) {}
		if (loc_t <= 0) loc_t = SystemClock.elapsedRealtime();

		// A fix no newer than the last accepted one is ignored, so duplicates and out-of-order
		// fixes change nothing.
		if (loc_t <= fixTimeMs) return;
		long prevFixStamp = fixTimeMs;
		double oldLatitude = latitude, oldLongitude = longitude;
		fixTimeMs = loc_t;
		lastFixReceivedMs = SystemClock.elapsedRealtime();
		if (loc.hasSpeed()) {
			TripFuelTracker.getInstance(context).onSpeedSample(
					loc.getSpeed(), SystemClock.uptimeMillis());
		}
		latitude = loc.getLatitude();
		longitude = loc.getLongitude();
		speed = loc.hasSpeed() ? loc.getSpeed() : Double.NaN;
		bearing = loc.hasBearing() ? loc.getBearing() : Double.NaN;
		bearingSnapshot = bearing;
		// A missing speed or bearing is filled in from the previous fix when that fix was at most
		// 3 s earlier. Example: 30 m in 1000 ms gives 30 m/s. Bearing is filled only after more
		// than 2 m of movement.
		if ((Double.isNaN(speed) || Double.isNaN(bearing))
				&& prevFixStamp > 0) {
			long dt = loc_t - prevFixStamp;
			if (dt <= 3000 && !Double.isNaN(oldLatitude)) {
				double dist = LapTracker.haversineDistance(
						oldLatitude, oldLongitude, latitude, longitude);
				if (Double.isNaN(speed)) speed = dist / (dt / 1000.0);
				if (Double.isNaN(bearing) && dist > 2.0) bearing = bearingBetween(
						oldLatitude, oldLongitude, latitude, longitude);
			}
		}
		accuracy = loc.hasAccuracy() ? loc.getAccuracy() : Double.NaN;

		// With no anchor, or one more than 5 s old, the anchor just resets. Otherwise it moves
		// forward only once 5 m away, and at that point derivedBearing is taken from the old
		// anchor to here.
		if (Double.isNaN(prevLatitude)
				|| loc_t - prevFixTimeMs > 5000) {
			prevLatitude = latitude;
			prevLongitude = longitude;
			prevFixTimeMs = loc_t;
		} else if (LapTracker.haversineDistance(prevLatitude, prevLongitude, latitude, longitude)
				>= bearingMinDistanceMeters) {
			derivedBearing = bearingBetween(prevLatitude, prevLongitude, latitude, longitude);
			bearingTimeMs = loc_t;
			prevLatitude = latitude;
			prevLongitude = longitude;
			prevFixTimeMs = loc_t;
		}

		// Each ring is written under its own lock so readers never see a half-advanced index.
		synchronized (fixReceiveTimes) {
			fixReceiveTimes[receiveIndex] = lastFixReceivedMs;
			receiveIndex = (receiveIndex + 1) % 64;
		}
		synchronized (fixTimes) {
			fixTimes[historyIndex] = loc_t;
			latHistory[historyIndex] = latitude;
			lonHistory[historyIndex] = longitude;
			historyIndex = (historyIndex + 1) % HISTORY_MAX;
			if (historyCount < HISTORY_MAX) historyCount++;
		}
		// The snapshot carries the fix's own bearing, not a derived one.
		lastFix = new FixSnapshot(latitude, longitude, speed, bearingSnapshot, loc_t);
		GForceSensor accel = GForceSensor.INSTANCE;
		// Heading is fed to the g-force sensor only when the accelerometer has not reported for 3
		// s.
		if (SystemClock.elapsedRealtime() - accel.lastAccelTimeRaw >= 3000) {
			accel.processHeading(speed, loc.hasBearing() ? loc.getBearing() : Double.NaN, loc_t);
		}
		LapTimer2 timer = LapTimer2.instance;
		double lat = latitude, lng = longitude;
		float speedF = (float) speed;
		LapTracker sess = timer.session;
		// Without a timing session only the speed listeners are woken.
		if (sess == null) {
			SpeedReading.wakeListeners();
			return;
		}

		// While a datalog start is pending, the flag is cleared once logging runs. Otherwise a
		// start is retried at most every 10 s, with sampleCount holding the time of the last
		// attempt.
		if (timer.datalogWaiting) {

			if (EcuLink.getInstance().datalog.running) {
				timer.datalogWaiting = false;
			} else if (SystemClock.elapsedRealtime() - timer.sampleCount
					> 10000L) {
				timer.sampleCount = SystemClock.elapsedRealtime();

				if (timer.startDatalog()) timer.notifyListeners();
			}
		}
		// The best lap as it stood before this fix, used later for the lap delta.
		SampleBuffer stat = sess.endSample;
		// 1 lap started, 2 or 4 lap finished, 3 sector split, 5 lap dropped on a GPS gap
		int startEvent = 0;

		// started is cleared on each fix and set only when a lap finishes during this fix.
		sess.started = false;
		// On the first fix only the step baseline is set: lapStartTime holds the previous fix
		// time, distanceSum and speedSum its latitude and longitude, and lastSpeed its speed.
		if (!sess.lapActive) {
			sess.lapActive = true;
			sess.lapStartTime = loc_t;
			sess.distanceSum = lat;
			sess.speedSum = lng;
			sess.lastSpeed = speedF;
			sess.timeOffset = loc_t;
		} else if (loc_t <= sess.lapStartTime) {
			sess.logStepTimed("a fix no newer than the last ("
					+ (loc_t - sess.lapStartTime) + " ms)");
		} else if (loc_t - sess.lapStartTime > GAP_MS) {

			boolean resetSent = false;
			if (sess.startSample == null) {
				sess.logStepTimed("a GPS gap of "
						+ (loc_t - sess.lapStartTime) + " ms");
			}
			if (sess.startSample != null) {
				Utils.logAppendIntText(
						new StringBuilder("GPS gap of ")
								.append(loc_t - sess.lapStartTime)
								.append(" ms: lap "),
						sess.startSample.count,
						" dropped", "LAP");
				sess.samples.remove(sess.startSample);
				sess.startSample = null;
				resetSent = true;
			}
			sess.lapStartTime = loc_t;
			sess.distanceSum = lat;
			sess.speedSum = lng;
			sess.lastSpeed = speedF;
			sess.timeOffset = loc_t;
			if (resetSent) startEvent = 5;
		} else {

			// Length of the step from the previous fix and its average speed, which is used when
			// neither fix reports a speed.
			double stepDistance = LapTracker.haversineDistance(
					sess.distanceSum, sess.speedSum, lat, lng);
			double frontSpeed = stepDistance
					/ ((loc_t - sess.lapStartTime) / 1000.0);

			// Looks back through the session position ring for one entry 3–6 s old (outer) and one
			// 6–12 s old (inner). The loop stops once inner is found, and straightSpeed is the
			// smaller of the two, or 0 when either is missing.
			long[] t = sess.timeRing;
			double[] la = sess.speedRing;
			double[] lo = sess.distanceRing;
			double outer = -1, inner = -1;
			for (int i = 1; i <= sess.sampleIndex && inner < 0; i++) {
				int slot = (sess.lapIndex - i + t.length) % t.length;
				long age = loc_t - t[slot];
				if (outer < 0 && age >= 3000 && age <= 6000) {
					outer = LapTracker.haversineDistance(
							la[slot], lo[slot], lat, lng) / (age / 1000.0);
				}
				if (age >= 6000) {
					if (age > 12000) break;
					inner = LapTracker.haversineDistance(
							la[slot], lo[slot], lat, lng) / (age / 1000.0);
				}
			}
			// The current fix is stored only after the look-back, so it never serves as its own
			// reference.
			int ai = sess.lapIndex;
			t[ai] = loc_t; la[ai] = lat; lo[ai] = lng;
			sess.lapIndex = (ai + 1) % t.length;
			if (sess.sampleIndex < t.length) sess.sampleIndex++;
			double straightSpeed = outer < 0 || inner < 0 ? 0 : Math.min(outer, inner);
			double lastFrac = 0;
			// Each pass finds the earliest line crossing on this step past lastFrac, as a fraction
			// from 0 to 1 of the step. The pass count is limited to the sector count plus 4.
			for (int pass = 0; pass < sess.source.sectors.size() + 4; pass++) {
				double best = LapTracker.segmentIntersection(
						sess.source.start, sess.distanceSum, sess.speedSum, lat, lng);

				// A start crossing that is not past lastFrac, or not below 2, is set to the
				// sentinel 2, so it can never be chosen.
				if (!(best > lastFrac) || !(best < 2.0)) best = 2;
				int hit = -1;
				if (sess.source.finish != null) {
					double f = LapTracker.segmentIntersection(
							sess.source.finish,
							sess.distanceSum, sess.speedSum, lat, lng);
					// hit is −2 for the finish line, the sector index for a sector, and −1 for the
					// start line.
					if (f > lastFrac && f < best) { best = f; hit = -2; }
				}
				// Sectors are searched only while a lap is open, starting at the next expected
				// sector.
				for (int i = sess.sampleCount; sess.startSample != null
						&& i < sess.source.sectors.size(); i++) {
					double f = LapTracker.segmentIntersection(
							(GeoSegment) sess.source.sectors.get(i),
							sess.distanceSum, sess.speedSum, lat, lng);
					if (f > lastFrac && f < best) { best = f; hit = i; }
				}
				// No crossing remains inside this step.
				if (best > 1.0) break;
				// Interpolates the crossing. Example: a 1000 ms step with best = 0.4 gives a
				// crossing time 400 ms after the previous fix, with position and speed
				// interpolated the same way.
				long at = sess.lapStartTime
						+ Math.round((loc_t - sess.lapStartTime) * best);
				double al = Utils.lerp(lat, sess.distanceSum, best, sess.distanceSum);
				double alo = Utils.lerp(lng, sess.speedSum, best, sess.speedSum);
				float as = (Float.isNaN(sess.lastSpeed) || Float.isNaN(speedF))
						? Float.NaN
						: (float) (sess.lastSpeed + (speedF - sess.lastSpeed) * best);
				// Records the part of the step up to the crossing, with its share of the step
				// distance.
				if (sess.startSample != null) {
					sess.recordSample(
							sess.startSample, at, al, alo, as,
							(best - lastFrac) * stepDistance);
				}

				lastFrac = best;
				// Effective speed is the larger of the two fix speeds, or the step average when
				// both are NaN.
				double eff = (Float.isNaN(sess.lastSpeed) && Float.isNaN(speedF))
						   ? frontSpeed
						   : Math.max(Float.isNaN(sess.lastSpeed) ? 0 : sess.lastSpeed,
								Float.isNaN(speedF) ? 0 : speedF);
				// When GPS speed reads under 1.5 m/s but the position moves at least 4 m/s over
				// 3–12 s, the position speed is used; the finished flag limits the log message to
				// once per session.
				if (eff < 1.5 && straightSpeed >= MOVING_OFF_THRESHOLD_MPS) {
					if (!sess.finished) {
						sess.finished = true;
						DiagnosticLog.log("LAP", String.format(Locale.US,
								"the GPS's own speed reads %.1f m/s while the position moves %.1f"
										+ " m/s: crossings go by the position",
								eff, straightSpeed));
					}
					eff = straightSpeed;
				}
				// A crossing below 1.5 m/s is taken as standing still and is only logged.
				if (eff < 1.5) {
					sess.logStepTimed(String.format(Locale.US,
							"a line crossed at %.1f m/s (taken as standing still)", eff));
				} else if (hit >= 0) {
					// A sector hit first adds skip markers for any sectors missed. Example: if
					// sector 0 is expected and sector 2 is hit, two markers are added, then the
					// split time from lap start.
					while (sess.sampleCount < hit) {
						sess.startSample.samples.add(SELF_TIMING_SKIPPED);
						sess.sampleCount++;
					}
					sess.startSample.samples.add(Long.valueOf(at - sess.startSample.startTime));
					sess.sampleCount = hit + 1;

					if (startEvent == 0 || startEvent == 5) startEvent = 3;
				} else {
					// The finish line, or the start line on a track without a finish line, closes
					// the lap if it lasted at least 15 s (no finish line) or 5 s.
					if (hit == -2
							|| (hit == -1 && sess.source.hasNoFinish())) {
						long minLap = sess.source.hasNoFinish()
								? 15000L : 5000L;
						if (sess.startSample != null
								&& at - sess.startSample.startTime >= minLap) {
							// Remaining sectors get skip markers so every closed lap has one entry
							// per sector.
							while (sess.sampleCount < sess.source.sectors.size()) {
								sess.startSample.samples.add(SELF_TIMING_SKIPPED);
								sess.sampleCount++;
							}
							SampleBuffer finished = sess.startSample;
							finished.lastTime = at - finished.startTime;
							SampleBuffer prevBest = sess.pendingSample;
							// pendingSample is the session's best lap and is flagged dirty;
							// endSample changes only to a lap faster than it.
							if (prevBest == null || finished.lastTime < prevBest.lastTime) {
								if (prevBest != null) prevBest.dirty = false;
								sess.pendingSample = finished;
								finished.dirty = true;
								if (sess.endSample == null
										|| finished.lastTime
										< sess.endSample.lastTime) {
									sess.endSample = finished;
								}
							}
							startEvent = sess.source.hasNoFinish() ? 2 : 4;
							sess.started = true;
							sess.startSample = null;
						}
					}
					// A start crossing opens a lap when none is open and the last start crossing
					// was more than 1 s earlier. On a track without a finish line, the crossing
					// that just closed a lap also opens the next one.
					if (hit == -1 && sess.startSample == null
							&& at - sess.lastDistanceStamp > 1000L) {
						sess.startSample = new SampleBuffer();
						sess.startSample.count = sess.sampleWindow++;
						sess.startSample.startTime = at;

						sess.startSample.append(0, 0, al, alo, as,
								sess.sink == null ? null : sess.sink.sample());
						sess.samples.add(sess.startSample);
						sess.sampleCount = 0;
						if (startEvent == 0 || startEvent == 5 || startEvent == 3)
							startEvent = 1;
					}
					// Every start crossing is stamped, so a second one within 1 s does not open
					// another lap.
					if (hit == -1) sess.lastDistanceStamp = at;
				}
			}
			// Records what is left of the step after the last crossing.
			if (sess.startSample != null) {
				sess.recordSample(sess.startSample, loc_t, lat, lng, speedF,
						(1.0 - lastFrac) * stepDistance);
			}
			// The current fix becomes the baseline for the next step.
			sess.lapStartTime = loc_t;
			sess.distanceSum = lat;
			sess.speedSum = lng;
			sess.lastSpeed = speedF;
			sess.timeOffset = loc_t;
		}

		if (sess.startSample != null && sess.startSample.owner == null)
			sess.startSample.owner = new SessionStats();

		// startRealtime is reset on each lap start or finish and drives the 20-minute idle stop
		// below.
		if (startEvent == 1 || sess.started)
			timer.startRealtime = SystemClock.elapsedRealtime();

		// Finds the newest finished lap other than the open one and moves the rows of its table
		// past its finish time into a new table, with times measured from the finish. Example: a
		// finish at 60000 and a row at 60500 give 500.
		if (sess.started) {
			// Hand the tail of the previous lap's table past its finish time to the new lap.
			SampleBuffer newBest = null;
			for (Object item : sess.samples) {
				SampleBuffer stat2 = (SampleBuffer) item;
				if (stat2.lastTime > 0 && stat2 != sess.startSample)
					newBest = stat2;
			}
			if (newBest != null && newBest.listener != null) {
				float end = newBest.lastTime;
				float[][] f = (float[][]) newBest.listener.holder;
				int row = newBest.listener.size;
				while (row > 0 && ((float[]) newBest.listener.values)[row - 1] > end) row--;
				TableHandler listener = row == newBest.listener.size ? null
						: new TableHandler((String[]) newBest.listener.contextRef,
								(String[]) newBest.listener.dataRef);
				if (listener != null) {
					double[] rF = new double[f.length];
					for (int i = row; i < newBest.listener.size; i++) {
						for (int j = 0; j < f.length; j++) rF[j] = f[j][i];
						listener.addRow(((float[]) newBest.listener.values)[i] - end, rF);
					}
					// The finished lap's table is cut off at its finish time.
					newBest.listener.size = row;
				}
				if (listener != null && sess.startSample != null
						&& sess.startSample.listener == null
						&& listener.size > 0) {
					sess.startSample.listener = listener;
				}
			}
		}

		// With no lap open and no start or finish on this fix, the timer arms within 25 m of the
		// start-line centre and keeps the closest distance in smoothedSpeed. Moving past 40 m
		// while armed disarms it and reports the miss.
		if (startEvent != 1 && !sess.started) {
			if (sess.startSample == null) {
				Track track = sess.source;
				double first = LapTracker.haversineDistance(
						lat, lng, track.start.centerLat(), track.start.centerLng());

				boolean watch = timer.active;
				if (first <= 25.0) {
					timer.active = true;
					timer.smoothedSpeed =  watch
							? Math.min(timer.smoothedSpeed, first) : first;
				} else if (watch && first > 40.0) {
					timer.active = false;
					timer.statusText = TuneUtil.formatText(timer.appContext, 2051, timer.smoothedSpeed);
					timer.statusTime = SystemClock.elapsedRealtime();
					DiagnosticLog.log("LAP", String.format(
							Locale.US, "passed %.0f m from %s's start line"
									+ " without crossing it (wrong way, or off its %.0f m)",
							timer.smoothedSpeed, track.name, 30.0));
				}
			}
		} else {
			timer.active = false;
		}
		// Iterates over a copy so that changes to the session list cannot disturb the loop.
		ArrayList<SampleBuffer> snap =
				new ArrayList<SampleBuffer>(sess.samples);
		boolean add = false;
		int sum = 0;
		for (SampleBuffer s : snap) {
			if (s.lastTime <= 0) continue;
			sum++;
			// timer.lapIndex counts finished laps already reported, so only new ones are handled.
			if (sum <= timer.lapIndex) continue;
			timer.lapIndex++;
			if (s.owner == null) s.owner = new SessionStats();
			SessionStats es = s.owner;
			long[] g = es.buckets;
			long total = 0;
			int maxBucket = 0;
			for (int b = 0; b < g.length; b++) {
				total += g[b];
				if (g[b] > 0) maxBucket = b;
			}
			// Bucket summary: it is 0 when the buckets are empty or the highest non-empty bucket
			// is below 10. Otherwise it sums the buckets from 85% of that index upward; for
			// example, a highest bucket of 20 gives low = 17.
			if (total == 0 || maxBucket < 10) {
				es.lastSampleTime = 0;
			} else {

				int low = (int) Math.floor(maxBucket * 0.85);
				long tail = 0;
				for (int b = low; b < g.length; b++) tail += g[b];
				es.lastSampleTime = tail;
			}
			// The delta compares with the previous best lap and is left out when there is none or
			// it is this lap.
			String deltaString = stat != null && stat != s
					? "  ".concat(LapTracker.formatDelta(s.lastTime - stat.lastTime))
					: "";
			StringBuilder text3 = new StringBuilder();

			boolean freeRun = sess.source.hasNoFinish();
			Context context1 = timer.appContext;
			timer.statusText = Utils.appendTwoTo(text3.append(freeRun
							? TuneUtil.formatText(context1, 2043, Integer.valueOf(s.count),
									LapTracker.formatLapTime(s.lastTime))
							: TuneUtil.formatText(context1, 2044,
									LapTracker.formatLapTime(s.lastTime))),
					s.dirty ? "  " + TuneUtil.getStringOrFallback(timer.appContext, 2045)
							: "", deltaString);
			timer.statusTime = SystemClock.elapsedRealtime();

			// Each newly reported lap is handed to the executor together with its status text.
			LapTimer2.executor.execute(new BackgroundTask2(
					timer, timer.appContext, sess.source.id,
					s, timer.statusText));
			Utils.logAppend(
					new StringBuilder("lap ").append(s.count).append(" ")
							.append(LapTracker.formatLapTime(s.lastTime)),
					s.dirty ? " (best)" : "", "LAP");
			add = true;
		}
		// Saves when any lap was reported; otherwise a lap start or a dropped lap sets its own
		// status message.
		if (add) {
			timer.saveLap(sess);
		} else if (startEvent == 1) {

			timer.statusText = TuneUtil.formatText(timer.appContext, 2047,
					sess.startSample != null ? sess.startSample.count : 1);
			timer.statusTime = SystemClock.elapsedRealtime();
		} else if (startEvent == 5) {

			timer.statusText =
					TuneUtil.getStringOrFallback(timer.appContext, 2048);
			timer.statusTime = SystemClock.elapsedRealtime();
		}

		// Stops the session after 20 minutes (1,200,000 ms) without a start or finish, or more
		// than 10 km from the start line.
		if (SystemClock.elapsedRealtime() - timer.startRealtime > 1200000L
				|| LapTracker.haversineDistance(
				lat, lng, sess.source.start.centerLat(), sess.source.start.centerLng()) >
				10000.0) {
			DiagnosticLog.log("LAP",
					"session ended by itself (no line crossed for 20 min, or"
							+ " 10 km from the track)");
			timer.stop();
			timer.statusText = TuneUtil.getStringOrFallback(timer.appContext, 2049);
			timer.statusTime = SystemClock.elapsedRealtime();
		}
		timer.notifyListeners();
		SpeedReading.wakeListeners();
	}

	/**
	 * Returns the payload of the "dfSigned" block in the document after
	 * checking its signature, or null when the document carries no such
	 * block.
	 */
	public static byte[] verifySignedPayload(byte[] data) {
		try {
			PublicKey key;
			try {
				// Builds the public key from the embedded X.509 encoding; any failure here is
				// reported as "no key".
				Set knownIds = InstallIds.knownIds;
				key = KeyFactory.getInstance("EC")
						.generatePublic(new X509EncodedKeySpec(InstallIds.decodeBase64("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6eDsCD+2UZAloHaldOdvGnvnEmtNPW32c/ahChHU5I9rt5o4cIrhm5ZYtJ5aQNT1/+l28tYQSKYkYwOAbytYZQ==",
						false)));
			} catch (Throwable e) {
				throw new SignedPayloadException("no key");
			}
			byte[] payload = null;
			JSONObject signed = null;
			if (data != null) {
				// A byte scan for the quoted key name comes first, and only a match leads to
				// parsing the whole document as JSON. A parse failure or a missing top-level key
				// returns null, and a value that is not an object is "malformed".
				search:
				for (int i = 0; i + 10 <= data.length; i++) {
					for (int j = 0; j < 10; j++) {
						if (data[i + j] != (byte) "\"dfSigned\"".charAt(j)) {
							continue search;
						}
					}
					Object value;
					try {
						value = new JSONObject(new String(data, "UTF-8")).opt("dfSigned");
					} catch (Throwable e) {
						break;
					}
					if (value == null) {
						break;
					}
					if (!(value instanceof JSONObject)) {
						throw new SignedPayloadException("malformed");
					}
					signed = (JSONObject) value;
					break;
				}
			}
			// Requires version 1 and a non-empty payload and signature. Its own exceptions pass
			// through unchanged; any other failure while decoding or checking becomes "malformed".
			try {
				if (signed != null) {
					if (signed.optInt("v", 0) != 1) {
						throw new SignedPayloadException("unknown version");
					}
					String encodedPayload = signed.optString("payload", "");
					String encodedSig = signed.optString("sig", "");
					if (encodedPayload.isEmpty() || encodedSig.isEmpty()) {
						throw new SignedPayloadException("incomplete");
					}
					payload = InstallIds.decodeBase64(encodedPayload, false);
					byte[] sig = InstallIds.decodeBase64(encodedSig, false);
					// The signature covers a fixed prefix followed by the payload.
					byte[] prefix = "DFDASH1\n".getBytes("UTF-8");
					byte[] signedBytes = new byte[prefix.length + payload.length];
					System.arraycopy(prefix, 0, signedBytes, 0, prefix.length);
					System.arraycopy(payload, 0, signedBytes, prefix.length, payload.length);
					if (!InstallIds.verifySignature(key, signedBytes, sig)) {
						throw new SignedPayloadException("bad signature");
					}
				}
				// null when the document has no signed block.
				return payload;
			} catch (SignedPayloadException e) {
				throw e;
			} catch (Throwable e) {
				throw new SignedPayloadException("malformed");
			}
		} catch (Throwable thrown) {
			// Rethrows whatever was thrown as is, unwrapped, through the unchecked cast in
			// sneakyThrow.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * The generic cast is erased, so the original throwable is thrown without a checked-exception
	 * declaration; the return type only lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
