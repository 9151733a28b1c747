/*
 * Static store for dashboard settings kept in two private SharedPreferences files, plus color,
 * index-check and window helpers. Per-dashboard values use keys built from a prefix, the dash id
 * and an item joined by '|', such as channel bindings, channel setups, cell overrides and shift
 * overrides, so deleteDash can drop them by prefix and the copy methods can move them between
 * dashboards. Sensitive strings live in a separate secure file, and their getters first run
 * migrateLegacyPrefs so that copies left in the main file are moved over. Volatile static fields
 * hold the active curve tables, the dash side used for HUD resolution, and a change counter.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowInsets;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DashPrefs {
	public static volatile CrankingSettingsHolder dashModel;
	/**
	 * Curve tables set together by setActiveCurves: curveBase and curveAlt are lookup axes, and
	 * curveRow0 to curveRow2 hold the values that lookupCurve reads at the index found on the
	 * axis.
	 */
	public static volatile double[] curveAlt;
	public static volatile double[] curveBase;
	public static volatile double[] curveRow0;
	public static volatile double[] curveRow1;
	public static volatile double[] curveRow2;
	/**
	 * Bumped by every speed-cell and shift-override write and by deleteDash, so readers can tell
	 * that per-dash overrides changed.
	 */
	public static volatile int changeCount;
	/**
	 * Slot used by resolveHudDash: 1 means the active dash, 0 the left side dash and any other
	 * value the right one. It is reset to 1 whenever the chosen slot resolves to nothing.
	 */
	public static volatile int dashSide = 1;

	/** Whether edits of the active session wait for a burn, and how many: the tuneDirty flag and count. */
	public static void setBurnPending(Context c, boolean pending) { setTuneDirty(c, pending); }
	/**
	 * A count of 0 also clears the tuneDirtyHidden mark, as done in setTuneDirtyN.
	 */
	public static void setPendingEdits(Context c, int count) { setTuneDirtyN(c, count); }

	/** A channel's stored setup, as ChannelAssignActivity reads it back: name|channel|decimals|min|max. */
	public static String buildChannelSpec(String name, String channel, int decimals, double min, double max) {
		// Whole numbers lose their ".0", while other values keep their full double text. For
		// example, ("Boost", "ch:map", 1, 0.0, 250.5) gives "Boost|ch:map|1|0|250.5".
		return name + "|" + channel + "|" + decimals + "|" + (min == Math.rint(min) ? String.valueOf((long) min) : String.valueOf(min))
				+ "|" + (max == Math.rint(max) ? String.valueOf((long) max) : String.valueOf(max));
	}

	/**
	 * These keys are only deleted from the main file and never copied to the secure one;
	 * clearSavedRoute removes them from the secure file.
	 */
	public static final String[] savRouteKeys = {"savRoute", "savRouteLabel",
			"savRouteTime"};
	/**
	 * String values that migrateLegacyPrefs moves from the main file into the secure file.
	 */
	public static final String[] secureKeys = {"geoapifyKey", "googleKey",
			"homeLat", "homeLon", "homeLabel", "recents"};
	/**
	 * Indexed by the "layout" preference in currentDashId; a missing or out-of-range layout uses
	 * index 7.
	 */
	public static final String[] builtinDashIds = {"analog-1", "analog-2",
			"analog-3", "analog-hero-2", "analog-grid-4", "analog-hero-3",
			"analog-3-2", "analog-grid-6"};
	/**
	 * Fallback ids for digital tiles 0 to 11 when no digtile_ entry is stored; higher tile indexes
	 * fall back to "".
	 */
	public static final String[] defaultTileIds = {"vss", "coolant", "map", "afr1",
			"batteryVoltage", "mat", "tps", "mpg", "fuellevel", "advance", "dwell",
			"fuelflow"};

	/**
	 * Returns NaN when either input is NaN, when a is not positive, or when b is below 1.5. This
	 * keeps a zero or near-zero rpm from dividing into a huge ratio.
	 */
	public static double safeRatio(double a, double b) {
		if (Double.isNaN(a) || Double.isNaN(b) || a <= 0 || b < 1.5)
			return Double.NaN;
		return a / b;
	}

	/**
	 * Weighted luminance on a 0..1 scale that ignores alpha. White (0xFFFFFF) gives 1.0, and pure
	 * red gives 0.299.
	 */
	public static float colorLuminance(int c) {
		return (0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c
				& 0xff)) / 255f;
	}

	/**
	 * Uses the same weights on the 0..255 scale and picks light above 150. Yellow 0xFFFF00 scores
	 * about 225 and gets light, while pure blue scores about 29 and gets dark.
	 */
	public static int pickByLuminance(int c, int light, int dark) {
		return ((c >> 16) & 0xff) * 0.299 + ((c >> 8) & 0xff) * 0.587 + (c & 0xff)
				* 0.114 > 150 ? light : dark;
	}

	/**
	 * Scales the color's existing alpha instead of replacing it, with a clamped to 0..1. An alpha
	 * of 200 with a = 0.5 becomes 100, and RGB is unchanged.
	 */
	public static int withAlpha(float a, int c) {
		int A = c >>> 24;

		float x;
		if (a < 0f)
			x = 0f;
		else if (a > 1f)
			x = 1f;
		else
			x = a;

		return (int) Math.round(A * x) << 24 | (c & 0xffffff);
	}

	/**
	 * Interpolates each RGB channel linearly and keeps a's alpha. Black to white at t = 0.5 gives
	 * 128 per channel, because round(127.5) is 128. t is used as given, so a channel stays within
	 * 0..255 only when t is in 0..1.
	 */
	public static int blendColor(int a, int b, float t) {
		int aR = a >> 16 & 255, aG = a >> 8 & 255, aB = a & 255;
		int bR = b >> 16 & 255, bG = b >> 8 & 255, bB = b & 255;
		int r = Math.round(aR + (bR - aR) * t), g = Math.round(aG + (bG - aG) * t), bl = Math.round(aB + (bB - aB) * t);
		int A = a >>> 24;
		return A << 24 | r << 16 | g << 8 | bl;
	}

	// 100 km/h or 60 mph, in m/s
	public static double defaultMaxSpeed(boolean metric) {
		return metric ? 27.77777777777778 : 26.822399904726836;
	}

	/**
	 * Writes all six fields under the class lock so they change as one group. A null title is
	 * stored as "", and any other title is trimmed.
	 */
	public static void setActiveCurves(double[] base, double[] r0, double[] r1,
									   double[] r2, double[] altColumn, CrankingSettingsHolder model, String displayTitle) {
		synchronized (DashPrefs.class) {
			curveBase = base;
			curveAlt = altColumn;
			curveRow0 = r0;
			curveRow1 = r1;
			curveRow2 = r2;
			dashModel = model;
			dashTitle = displayTitle == null ? "" : displayTitle.trim();
		}
	}

	public static boolean hasCurve() {
		return curveBase != null && curveBase.length > 0;
	}

	/**
	 * Curve 1 searches curveAlt when it is set; every other curve, or a missing curveAlt, uses
	 * curveBase. The method returns -1 when there is no axis, and otherwise clamps the nearest
	 * index to at least 0.
	 */
	public static int curveIndex(double curKpa, int curve) {
		double[] zAxis = curveAlt;
		if (curve != 1 || zAxis == null)
			zAxis = curveBase;

		return zAxis == null ? -1 : Math.max(0, SyncUtil.nearestIndexD(zAxis, curKpa));
	}

	public static double lookupCurve(double curKpa, int curve) {
		int idx = curveIndex(curKpa, curve);
		if (idx < 0)
			return Double.NaN;

		// Curve 0 and 1 pick their own rows, and any other value reads curveRow2. The method
		// returns NaN when the row is missing or shorter than the axis index.
		double[] row = curve == 0 ? curveRow0 : curve == 1 ? curveRow1 : curveRow2;

		return row != null && idx < row.length ? row[idx] : Double.NaN;
	}

	public static volatile String dashTitle = "";

	/**
	 * A square display counts as not portrait.
	 */
	public static boolean isPortrait(Context c) {
		DisplayMetrics m = c.getResources().getDisplayMetrics();
		return m.heightPixels > m.widthPixels;
	}

	/**
	 * When HUD mode is off, both scales go back to 1, which undoes a mirror applied earlier.
	 */
	public static void applyHudMirror(ViewGroup group, Context c) {
		boolean hud = dashPrefs(c).getBoolean("hud", false);
		int flip = c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("hudFlip", 0);
		// 0 mirrors horizontally, 1 vertically, 2 both
		group.setScaleX(hud && (flip == 0 || flip == 2) ? -1f : 1f);
		group.setScaleY(hud && (flip == 1 || flip == 2) ? -1f : 1f);
	}

	/**
	 * The screen is always kept on. The lock-screen and wake flags are added only when HUD
	 * auto-start is enabled.
	 */
	public static void applyWindowFlags(Activity activity) {
		android.view.Window w = activity.getWindow();
		w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (activity
				.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean(
						"hudAutoStart", false)) {
			w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			// From API 27 the activity-level calls are made as well, because these window flags
			// are deprecated from that level on.
			if (Build.VERSION.SDK_INT >= 27) {
				WindowFlags.showWhenLocked(activity);
				WindowFlags.turnScreenOn(activity);
			}
		}
	}

	public static void applyRotation(Activity a) {
		try {
			// Turning rotation on allows sensor-driven orientation, and otherwise the activity is
			// locked to landscape. Any failure is swallowed and leaves the orientation as it was.
			a.setRequestedOrientation(DashPrefs.dashPrefs(a).getBoolean("rotationEnabled",
					false) ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
					: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * With IMMERSIVE_STICKY, a swipe shows the bars briefly before they hide again, and the layout
	 * flags let content draw beneath them.
	 */
	public static void hideSystemUi(Activity a) {
		android.view.Window w = a.getWindow();
		w.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Requires running on API 36 or later, an app target of at least 36, and a smallest width of
	 * 600dp or more.
	 */
	public static boolean isLargeTablet(DashActivity a) {
		return Build.VERSION.SDK_INT >= 36 &&
				PermissionHelper.targetsAtLeast(a, 36) &&
				a.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The display cutout is always included. The result is ordered left, top, right, bottom.
	 */
	public static int[] getInsetsArray(WindowInsets insets, boolean includeNav, boolean includeIme) {
		int mask = WindowInsets.Type.displayCutout();
		if (includeNav) {
			mask |= WindowInsets.Type.systemBars();
		}
		if (includeIme) {
			mask |= WindowInsets.Type.ime();
		}
		Insets i = insets.getInsets(mask);
		return new int[]{i.left, i.top, i.right, i.bottom};
	}

	public static SharedPreferences dashPrefs(Context c) {
		return c.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
	}

	/**
	 * Side 0 writes the left dash and any other side writes the right; null is stored as "".
	 */
	public static void setSideDash(int side, Context c, String name) {
		dashPrefs(c).edit().putString(side == 0 ? "dashLeft" : "dashRight", name == null ? "" : name).apply();
	}

	public static String getSideDash(Context c, int side) {
		return dashPrefs(c).getString(side == 0 ? "dashLeft" : "dashRight", "");
	}

	// Whether the button bar sits below the dashboard instead of above it.
	public static boolean barAtBottom(Context c) {
		return dashPrefs(c).getBoolean("barBottom", false);
	}

	// Rereads the unit choices, moving legacy ones over first.
	public static void loadUnits(Context c) {
		UnitConverter.migrateLegacyPrefs(dashPrefs(c));
		UnitConverter.invalidateCache();
	}

	public static String getActiveDash(Context c) {
		return dashPrefs(c).getString("activeDash", "");
	}

	public static void setActiveDash(Context c, String name) {
		dashPrefs(c).edit().putString("activeDash", name == null ? "" : name).apply();
	}

	public static void setHudDash(Context c, String name) {
		dashPrefs(c).edit().putString("hudDash", name == null ? "" : name).apply();
	}

	public static void setHudStartScreen(Context c, int screen) {
		c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("hudStartScreen", screen).apply();
	}

	public static String getDashType(Context c) {
		return dashPrefs(c).getString("type", null);
	}

	/**
	 * Slot 1 reads the active dash and other slots read a side dash. A stored name is used only if
	 * it exists and is available. Otherwise slot 1 falls back to the built-in dash chosen by
	 * currentDashId, and side slots return null.
	 */
	public static String resolveDash(Context c, int slot) {
		String n = slot == 1 ? getActiveDash(c) : getSideDash(c, slot);
		return !(n == null || n.isEmpty()) && DashStore.dashboardExists(c, n) && DashStore.isAvailable(c, n) ? n
				: slot == 1 ? currentDashId(c) : null;
	}

	/**
	 * In install mode 2, the stored HUD dash wins if it resolves and is available. Otherwise the
	 * shared dashSide is forced to 1, so that mode always falls back to the active dash.
	 */
	public static String resolveHudDash(Context c) {
		if (InstallIds.installMode(c) == 2) {
			String h = DashStore.resolveDashName(c, dashPrefs(c).getString("hudDash", ""));

			if (h != null && DashStore.isAvailable(c, h))
				return h;
		}
		if (InstallIds.installMode(c) == 2)
			dashSide = 1;

		// A side slot that yields null resets dashSide to 1 for later calls and resolves the
		// active dash instead. The active dash never returns null through resolveDash.
		String side = resolveDash(c, dashSide);
		if (side == null) {
			dashSide = 1;
			side = resolveDash(c, 1);
		}
		return side;
	}

	/**
	 * dashType 1 chooses between the two digital dashes by the digitalTach flag, and 2 chooses the
	 * speed dash. Anything else, including out-of-range values, means analog. For analog, a
	 * missing layout (-1) resolves to builtinDashIds[7], giving the qualified "analog-grid-6".
	 */
	public static String currentDashId(Context c) {
		int t = dashPrefs(c).getInt("dashType", 0);
		if (t < 0 || t > 2)
			t = 0;
		String b;
		if (t == 1) {
			b = dashPrefs(c).getBoolean("digitalTach", true) ? "digital"
					: "digital-9";
		} else if (t == 2) {
			b = "speed";
		} else {
			int l = dashPrefs(c).getInt("layout", -1);
			if (l < 0 || l >= 8)
				l = 7;
			b = builtinDashIds[l];
		}
		return DashStore.qualifyName("builtin", b);
	}

	/**
	 * Tries the resolved dash first and then a fixed built-in grid, and returns {id, layout} for
	 * the first one that loads. Any load or cast failure moves on to the next candidate, and null
	 * is returned only if both fail.
	 */
	public static Object[] loadActiveLayout(Context screen) {
		String[] candidates = {resolveHudDash(screen), "builtin:analog-grid-6"};
		for (String id : candidates) {
			try {
				return new Object[]{id, (MediaLayout) DashStore.loadDashboard(screen, id).target};
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	/**
	 * A per-dash speed-cell override wins. Without one, or when dash is null, the defaults chain
	 * in resolveDefaultCell decides.
	 */
	public static String resolveCell(Context c, String dash, TplElement sp, int n) {
		String s = dash == null ? null : getSpeedCell(n, c, dash);
		return s != null ? s : resolveDefaultCell(c, dash, sp, n);
	}

	/**
	 * Built-in dashes, or no dash, take an explicitly stored digital tile first. Otherwise the
	 * layout's own cell list is used, and the global tile default is the last resort.
	 */
	public static String resolveDefaultCell(Context c, String dash, TplElement sp, int n) {
		if ((dash == null || "builtin".equals(DashStore.sourcePrefix(dash))) &&
				hasDigitalTile(c, n))
			return getDigitalTile(c, n);

		String id = null;
		// Cells 0 to 3 read "cellsLeft" and cells 4 to 7 read "cellsRight" at n % 4, so cell 5
		// reads cellsRight[1]. Null or blank entries are skipped.
		if (sp != null && n >= 0 && n <= 7) {
			String key = n < 4 ? "cellsLeft" : "cellsRight";
			JSONArray arr = sp.json.optJSONArray(key);
			if (arr != null && arr.length() > n % 4 && !arr.isNull(n % 4)) {
				String v = arr.optString(n % 4, "").trim();
				if (!v.isEmpty())
					id = v;
			}
		}

		return id != null ? id : getDigitalTile(c, n);
	}

	/**
	 * The order is as follows. A per-dash override of 0 or more wins, including 0. Next, for
	 * built-in dashes only, a positive global default is used. Then the layout's shift threshold
	 * is used if it lies strictly between 0 and 30000, rounded. Otherwise the result is 0.
	 */
	public static int resolveShiftRpm(Context c, String dash, TplElement sp, int n) {
		int ov = dash == null ? -1 : getSpeedShift(n, c, dash);
		if (ov >= 0)
			return ov;

		if ((dash == null || "builtin".equals(DashStore.sourcePrefix(dash))) &&
				getSpeedShiftDefault(c, n) > 0)
			return getSpeedShiftDefault(c, n);

		JSONObject shift = sp == null ? null : sp.json.optJSONObject("shift");
		JSONArray ts = shift == null ? null : shift.optJSONArray("thresholds");
		if (ts != null && n < ts.length()) {
			double rpm = ts.optDouble(n, 0);
			if (rpm > 0 && rpm < 30000)
				return (int) Math.round(rpm);
		}
		return 0;
	}

	/**
	 * On first use, the experimentalUnlocked flag is copied into the secure file, the "migrated"
	 * mark is set, and the flag is removed from the main file. On later calls, any copy that
	 * reappears in the main file is deleted again.
	 */
	public static SharedPreferences securePrefs(Context c) {
		SharedPreferences s = c.getSharedPreferences("dashforge_secure", Context.MODE_PRIVATE);

		if (!s.getBoolean("migrated", false)) {
			SharedPreferences p = c.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
			s.edit()
					.putBoolean("experimentalUnlocked", p.getBoolean("experimentalUnlocked", false))
					.putBoolean("migrated", true)
					.apply();

			p.edit().remove("experimentalUnlocked").apply();
		} else if (c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).contains("experimentalUnlocked")) {
			c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().remove("experimentalUnlocked").apply();
		}

		return s;
	}

	/**
	 * Saved-route keys are only removed from the main file. Each secure key found there is copied
	 * across unless the secure file already has it, and is then removed from the main file in
	 * either case.
	 */
	public static SharedPreferences migrateLegacyPrefs(Context c) {
		SharedPreferences s = securePrefs(c);
		SharedPreferences p = c.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
		SharedPreferences.Editor pe = null;

		for (String k : savRouteKeys)
			if (p.contains(k)) {
				if (pe == null)
					pe = p.edit();
				pe.remove(k);
			}

		SharedPreferences.Editor se = null;
		for (String k : secureKeys) {
			if (!p.contains(k))
				continue;
			if (!s.contains(k)) {
				String v = null;
				// A value stored under a non-string type makes getString throw. Such a value is
				// not copied, yet it is still removed below.
				try {
					v = p.getString(k, null);
				} catch (Throwable ignored) {
				}
				if (v != null) {
					if (se == null)
						se = s.edit();
					se.putString(k, v);
				}
			}
			if (pe == null)
				pe = p.edit();
			pe.remove(k);
		}
		// The secure copies are committed synchronously before the removals are applied, so a
		// value is written to the secure file before it leaves the main one.
		if (se != null)
			se.commit();
		if (pe != null)
			pe.apply();
		return s;
	}

	public static String getGeoapifyKey(Context c) {
		return migrateLegacyPrefs(c).getString("geoapifyKey", "");
	}

	public static String getGoogleKey(Context c) {
		return migrateLegacyPrefs(c).getString("googleKey", "");
	}

	// Each recent entry is one line of three tab-separated fields
	public static ArrayList<String[]> getRecents(Context c) {
		ArrayList<String[]> list = new ArrayList<>();
		// Empty lines and lines with fewer than three fields are dropped. Because of the split
		// limit of 3, extra tabs stay inside the third field.
		for (String line : migrateLegacyPrefs(c).getString("recents", "").split("\n")) {
			if (line.length() == 0)
				continue;
			String[] parts = line.split("\t", 3);
			if (parts.length == 3)
				list.add(parts);
		}
		return list;
	}

	/**
	 * Route keys live in the secure file; running the migration first also clears any stale copies
	 * from the main file.
	 */
	public static void clearSavedRoute(Context c) {
		migrateLegacyPrefs(c).edit().remove("savRoute").remove("savRouteLabel")
				.remove("savRouteTime").apply();
	}

	public static void setMapSource(Context c, String s) {
		dashPrefs(c).edit().putString("mapSource", s).apply();
	}

	public static boolean isEcuMs1(DashActivity a) {
		return dashPrefs(a).getBoolean("ecuMs1", false);
	}

	public static void setDashAuth(Context c, String id, String token) {
		dashPrefs(c).edit().putString("dashauth|".concat(id), token).apply();
	}

	/**
	 * For example, channelKey("d1", "g0") gives "dashch|d1|g0", which deleteDash later matches by
	 * its "dashch|d1|" prefix.
	 */
	public static String channelKey(String id, String ch) {
		return "dashch|" + id + "|" + ch;
	}

	/**
	 * A null or empty channel removes the binding instead of storing "".
	 */
	public static void setDashChannel(Context c, String id, String ch, String chName) {
		if (chName == null || chName.isEmpty())
			dashPrefs(c).edit().remove(channelKey(id, ch)).apply();
		else
			dashPrefs(c).edit().putString(channelKey(id, ch), chName).apply();
	}

	public static String getChannelValue(Context c, String id, String ch) {
		return dashPrefs(c).getString(channelKey(id, ch), null);
	}

	/**
	 * A null or empty subsource removes the key in the same way.
	 */
	public static void setChannelSubsource(Context c, String id, String ch, String sub) {
		String k = "dashchsu|" + id + "|" + ch;
		(sub != null && !sub.isEmpty() ? dashPrefs(c).edit().putString(k, sub)
				: dashPrefs(c).edit().remove(k)).apply();
	}

	public static String getChannelSubsource(Context c, String id, String ch) {
		return dashPrefs(c).getString("dashchsu|" + id + "|" + ch, null);
	}

	/**
	 * Any '|' in the label or unit becomes a space so the five fields stay separable. min and max
	 * are written as doubles, so 0 becomes "0.0", unlike buildChannelSpec.
	 */
	public static String formatChannelSetup(String label, String unit, int decimals, double min, double max) {
		return new StringBuilder().append(label == null ? "" : label.replace("|", " ")).append("|")
				.append(unit != null ? unit.replace("|", " ") : "").append("|").append(decimals).append("|")
				.append(min).append("|").append(max).toString();
	}

	/**
	 * A null element id clears the override, and either path bumps changeCount.
	 */
	public static void setSpeedCell(Context c, String id, int n, String elemId) {
		if (elemId == null)
			dashPrefs(c).edit().remove("speedcell|" + id + "|" + n).apply();
		else
			dashPrefs(c).edit().putString("speedcell|" + id + "|" + n, elemId).apply();

		changeCount++;
	}

	public static String getSpeedCell(int n, Context c, String id) {
		return dashPrefs(c).getString("speedcell|" + id + "|" + n, null);
	}

	/**
	 * A negative rpm clears the override. A value of 0 is stored and later counts as a real
	 * override in resolveShiftRpm.
	 */
	public static void setSpeedShift(int slot, int rpm, Context c, String id) {
		if (rpm < 0)
			dashPrefs(c).edit().remove("speedshift|" + id + "|" + slot).apply();
		else
			dashPrefs(c).edit().putInt("speedshift|" + id + "|" + slot, rpm).apply();

		changeCount++;
	}

	/**
	 * Returns -1 when no override is stored, which callers treat as unset.
	 */
	public static int getSpeedShift(int slot, Context c, String id) {
		return dashPrefs(c).getInt("speedshift|" + id + "|" + slot, -1);
	}

	/**
	 * This global default is not scoped to a dash and is consulted only for built-in dashes.
	 */
	public static int getSpeedShiftDefault(Context c, int slot) {
		return dashPrefs(c).getInt("speedShift" + slot, 0);
	}

	/**
	 * Copies the 8 cell overrides and the 4 shift overrides into slots of the target that are
	 * still unset, and never overwrites one. A built-in source contributes the global tile and
	 * shift defaults where it has no override of its own. The method returns the number of values
	 * written.
	 */
	public static int copyDashCells(Context c, String from, String to) {
		int f = 0;
		boolean srcBuiltin = DashStore.isBuiltin(from);
		for (int n = 0; n < 8; n++) {
			String id = getSpeedCell(n, c, from);
			if (id == null && srcBuiltin && hasDigitalTile(c, n))
				id = getDigitalTile(c, n);
			if (id != null && getSpeedCell(n, c, to) == null) {
				setSpeedCell(c, to, n, id);
				f++;
			}
		}

		for (int n = 0; n < 4; n++) {
			int rpm = getSpeedShift(n, c, from);
			if (rpm < 0 && srcBuiltin && getSpeedShiftDefault(c, n) > 0)
				rpm = getSpeedShiftDefault(c, n);
			if (rpm >= 0 && getSpeedShift(n, c, to) < 0) {
				setSpeedShift(n, rpm, c, to);
				f++;
			}
		}
		return f;
	}

	/**
	 * Copies channel bindings, and their subsources, into the target wherever it has none. It
	 * covers layout elements that carry a channel and "mood" entries. Cell and shift overrides are
	 * copied only when the layout contains a wrapDial element. The method returns the total number
	 * of values written.
	 */
	public static int copyDashSettings(Context c, String from, String to, MediaLayout doc) {
		int f = 0;
		boolean wrapDesigner = false;

		for (TplElement e : doc.distinctTracks()) {
			if ("wrapDial".equals(e.type))
				wrapDesigner = true;
			if (e.channel == null)
				continue;
			String v = getChannelValue(c, from, e.id);
			if (v != null && !v.isEmpty() && getChannelValue(c, to, e.id) == null) {
				setDashChannel(c, to, e.id, v);
				f++;
				String s = getChannelSubsource(c, from, e.id);
				if (s != null)
					setChannelSubsource(c, to, e.id, s);
			}
		}

		// A subsource is copied only together with a newly copied binding, so an existing binding
		// in the target keeps its own subsource.
		for (ChannelSlot en : DashStore.collectEntries(doc)) {
			if (!"mood".equals(en.kind))
				continue;
			String v = getChannelValue(c, from, en.key);
			if (v != null && !v.isEmpty() && getChannelValue(c, to, en.key) == null) {
				setDashChannel(c, to, en.key, v);
				f++;
				String s = getChannelSubsource(c, from, en.key);
				if (s != null)
					setChannelSubsource(c, to, en.key, s);
			}
		}

		// The distinct-track scan may already have found a wrapDial element, so the full track
		// list is scanned only when it has not.
		if (!wrapDesigner) {
			for (TplElement e : doc.allTracks())
				if ("wrapDial".equals(e.type)) {
					wrapDesigner = true;
					break;
				}
		}
		if (wrapDesigner)
			f += copyDashCells(c, from, to);
		return f;
	}

	/**
	 * Maps each element id to its default channel in the layout. A dash that fails to load yields
	 * an empty map, which makes the migration skip it.
	 */
	public static HashMap<String, Object> layoutChannels(DashActivity a, String dash) {
		HashMap<String, Object> map = new HashMap<>();
		try {
			for (TplElement e : ((MediaLayout) DashStore.loadDashboard(a, dash).target).distinctTracks())
				map.put(e.id, e.channel);
		} catch (Throwable ignored) {
		}
		return map;
	}

	/**
	 * Applies a channel to a built-in dash unless the user has changed it since
	 * the last sync; a channel equal to the layout default is stored as unset.
	 */
	public static void syncBuiltinChannel(DashActivity a, String dash, String key, String channel,
										  String suffix, String layoutDefault) {
		// A non-empty value that differs from the "bsync|" record for this key is kept. The only
		// change made to such a value is to add the suffix when it matches the channel and has no
		// subsource yet.
		String cur = getChannelValue(a, dash, key);
		if (cur != null && !cur.isEmpty() && !cur.equals(a.getSharedPreferences("dashforge",
				Context.MODE_PRIVATE).getString("bsync|" + dash + "|" + key, null))) {
			if (suffix != null && cur.equals(channel) && getChannelSubsource(a, dash, key) == null)
				setChannelSubsource(a, dash, key, suffix);
			return;
		}
		// Without a suffix, the layout default is stored as unset, so a later change to the
		// layout's default still takes effect.
		if (suffix == null && channel.equals(layoutDefault)) {
			setDashChannel(a, dash, key, null);
			setChannelSubsource(a, dash, key, null);
			return;
		}
		setDashChannel(a, dash, key, channel);
		setChannelSubsource(a, dash, key, suffix);
	}

	/**
	 * Moves six legacy gauge settings and the digital tile choices into per-dash channel bindings
	 * on the built-in dashes. All "bsync|" records are dropped at the end.
	 */
	public static void migrateLegacyGauges(DashActivity a) {
		GaugeRanges[] gauges = new GaugeRanges[6];
		for (int i = 0; i < 6; i++) {
			String saved = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("gauge" + i, null);
			GaugeRanges g = new GaugeRanges();
			g.label = "";
			g.unit = "";
			if (saved != null) {
				// channel|min|max|decimals[|label[|unit]]
				String[] parts = saved.split("\\|", -1);
				g.channel = parts[0];
				double min = 0;
				try {
					min = Double.parseDouble(parts[1]);
				} catch (Throwable ignored) {
				}
				g.min = min;
				double max = 100;
				try {
					max = Double.parseDouble(parts[2]);
				} catch (Throwable ignored) {
				}
				g.max = max;
				double decimals = 0;
				try {
					decimals = Double.parseDouble(parts[3]);
				} catch (Throwable ignored) {
				}
				g.decimals = (int) decimals;
				if (parts.length > 4)
					g.label = parts[4];
				if (parts.length > 5)
					g.unit = parts[5];
			} else {
				g.channel = GaugeRanges.placeholders[i];
				double[] defaults = GaugeRanges.lookup(g.channel);
				g.min = defaults[0];
				g.max = defaults[1];
				g.decimals = (int) defaults[6];
			}
			// Only "ch:" channels keep their parsed decimals; every other channel takes decimals
			// from slot 6 of its lookup defaults.
			if (g.channel == null || !g.channel.startsWith("ch:"))
				g.decimals = (int) GaugeRanges.lookup(g.channel)[6];
			gauges[i] = g;
		}

		for (int i = 0; i < 8; i++) {
			String dash = DashStore.qualifyName("builtin", builtinDashIds[i]);
			HashMap<String, Object> defaults = layoutChannels(a, dash);
			for (int n = 0; n < 6; n++) {
				if (!defaults.containsKey("g" + n))
					continue;
				GaugeRanges g = gauges[n];
				if (g == null || g.channel == null)
					continue;
				// Only "ch:" channels carry a setup suffix of label, unit, decimals and range.
				// Named channels are synced bare.
				String suffix = g.channel.startsWith("ch:")
						? formatChannelSetup(g.label, g.unit, g.decimals, g.min, g.max) : null;
				syncBuiltinChannel(a, dash, Utils.concatIntAndString(n, "g"), g.channel, suffix,
						(String) defaults.get("g" + n));
			}
		}

		String[] digitalIds = {"digital", "digital-9"};
		for (String id : digitalIds) {
			String dash = DashStore.qualifyName("builtin", id);
			HashMap<String, Object> defaults = layoutChannels(a, dash);
			for (int n = 0; n < 9; n++) {
				if (!defaults.containsKey("t" + n))
					continue;
				String tile = getDigitalTile(a, n);
				if (tile == null || tile.isEmpty())
					continue;
				String suffix = null;
				int bar;
				// A tile such as "ch:x|spec" is split at its first '|' into the channel "ch:x" and
				// the suffix "spec". A '|' at position 0 is not treated as a separator.
				if (tile.startsWith("ch:") && (bar = tile.indexOf('|')) > 0) {
					suffix = tile.substring(bar + 1);
					tile = tile.substring(0, bar);
				}
				syncBuiltinChannel(a, dash, Utils.concatIntAndString(n, "t"), tile, suffix,
						(String) defaults.get("t" + n));
			}
		}

		SharedPreferences p = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		for (String k : p.getAll().keySet())
			if (k.startsWith("bsync|"))
				e.remove(k);
		e.apply();
	}

	public static String getDashName(Context c, String dashId) {
		return c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("dashname|" + dashId, null);
	}

	/**
	 * Removes the name, the auth token and every per-dash channel, subsource, cell and shift key
	 * in one edit. The trailing '|' in each prefix stops "d1" from also matching keys of "d10".
	 */
	public static void deleteDash(Context c, String dashId) {
		SharedPreferences.Editor e = dashPrefs(c).edit();

		e.remove("dashname|" + dashId).remove("dashauth|" + dashId);
		changeCount++;
		String ch = Utils.concat3Strings("dashch|", dashId, "|");
		String su = Utils.concat3Strings("dashchsu|", dashId, "|");
		String sc = Utils.concat3Strings("speedcell|", dashId, "|");
		String sh = Utils.concat3Strings("speedshift|", dashId, "|");
		for (String k : c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getAll().keySet())
			if (k.startsWith(ch) || k.startsWith(su) || k.startsWith(sc) || k.startsWith(sh))
				e.remove(k);
		e.apply();
	}

	/**
	 * Retries while the field still holds expect, so a compareAndSet that fails without a real
	 * change is tried again. The method returns false only once another thread has stored a
	 * different value.
	 */
	public static boolean compareAndSwap(AtomicReferenceFieldUpdater updater, FutureState holder,
										 Object expect, Object update) {
		do {
			if (updater.compareAndSet(holder, expect, update))
				return true;
		} while (updater.get(holder) == expect);
		return false;
	}

	/**
	 * An index is valid when 0 <= index < size. A negative index gets its own message, and a
	 * negative size goes to DatabaseMapper.throwIllegalArgument instead.
	 */
	public static void checkElementIndex(int index, int size) {
		if (index >= 0 && index < size)
			return;
		String msg;
		if (index >= 0) {
			if (size < 0) {
				DatabaseMapper.throwIllegalArgument(
						Utils.concatIntAndString(size, "negative size: "));
				return;
			}
			msg = PermissionHelper.format("%s (%s) must be less than size (%s)",
					"index", index, size);
		} else {
			msg = PermissionHelper.format("%s (%s) must not be negative", "index", index);
		}
		throw new IndexOutOfBoundsException(msg);
	}

	public static void checkPositionIndex(int index, int size) {
		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException(badSizeMessage(index, size, "index"));
	}

	/**
	 * The start index is reported first, then the end index, and only when both lie within 0..size
	 * is the end-before-start message used.
	 */
	public static void checkPositionIndexes(int start, int end, int size) {
		if (start < 0 || end < start || end > size) {
			String msg = start >= 0 && start <= size
					? end >= 0 && end <= size
					? PermissionHelper.format("end index (%s) must not be less than start index (%s)",
					Integer.valueOf(end), Integer.valueOf(start))
					: badSizeMessage(end, size, "end index")
					: badSizeMessage(start, size, "start index");
			throw new IndexOutOfBoundsException(msg);
		}
	}

	/**
	 * Builds the message for an index that is negative or greater than size. A negative size goes
	 * to DatabaseMapper.throwIllegalArgument instead of a message.
	 */
	public static String badSizeMessage(int index, int size, String desc) {
		if (index < 0)
			return PermissionHelper.format("%s (%s) must not be negative",
					desc, index);

		if (size >= 0)
			return PermissionHelper.format("%s (%s) must not be greater than size (%s)",
					desc, index, size);
		DatabaseMapper.throwIllegalArgument(
				Utils.concatIntAndString(size, "negative size: "));
		return null;
	}

	/**
	 * Notes are stored trimmed, one per line, in "setupSeen". Blank notes and notes already
	 * present are ignored, so each note appears at most once.
	 */
	public static void addSetupNote(Activity a, String note) {
		if (note != null && !note.trim().isEmpty() && !DashPrefs.hasSetupNote(a, note)) {
			String prev = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString(
					"setupSeen", "");
			a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putString(
					"setupSeen", prev.isEmpty() ? note.trim() : Utils.newBuilderPair(prev,
							"\n").append(note.trim()).toString()).apply();
		}
	}

	public static boolean hasSetupNote(Activity a, String note) {
		String s = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString(
				"setupSeen", "");
		// Wrapping the list and the note in newlines matches whole lines only. With the stored
		// text "a\nbc", the note "b" searches "\na\nbc\n" for "\nb\n" and is not found.
		return note != null && Utils.concat3Strings(
				"\n", s, "\n").contains("\n" + note.trim() + "\n");
	}

	public static void setEcuVar(Context c, String name, String ch) {
		dashPrefs(c).edit().putString("ecuVar_" + name, ch).apply();
	}

	public static String getEcuVar(Context c, String name) {
		return dashPrefs(c).getString("ecuVar_" + name, "");
	}

	/**
	 * Returns a stored tile even when it is empty. Indexes past the defaults fall back to "".
	 */
	public static String getDigitalTile(Context c, int i) {
		String d = i < defaultTileIds.length ? defaultTileIds[i]
				: "";

		return dashPrefs(c).getString("digtile_" + i, d);
	}

	public static boolean hasDigitalTile(Context c, int i) {
		return dashPrefs(c).contains("digtile_" + i);
	}

	public static void setTuneDirty(Context c, boolean dirty) {
		dashPrefs(c).edit().putBoolean("tuneDirty", dirty).apply();
	}

	/**
	 * Needs an active session, the dirty flag, and an edit count above the hidden count. The
	 * hidden count defaults to -1, so even a count of 0 passes when nothing is hidden.
	 */
	public static boolean hasTuneChanges(Context c) {
		return dashPrefs(c).getBoolean("tuneActive", false)
				&& dashPrefs(c).getBoolean("tuneDirty", false)
				&& dashPrefs(c).getInt("tuneDirtyN", 0) > dashPrefs(c).getInt("tuneDirtyHidden",
				-1);
	}

	/**
	 * Resetting the count to 0 also clears the hidden mark, so the next edits show again.
	 */
	public static void setTuneDirtyN(Context c, int n) {
		SharedPreferences.Editor e = dashPrefs(c).edit().putInt("tuneDirtyN", n);
		if (n == 0)
			e.remove("tuneDirtyHidden");
		e.apply();
	}

	public static int getTuneDirtyN(Context c) {
		return dashPrefs(c).getInt("tuneDirtyN", 0);
	}

	public static void setTuneDirtyStamp(Context c, int events, long wallMs) {
		dashPrefs(c).edit().putInt("tuneDirtySecs", events).putLong("tuneDirtyWall", wallMs)
				.apply();
	}

	public static void setAtPhase(Context c, int anchor, int deg) {
		dashPrefs(c).edit().putInt("atphase_" + anchor, deg).apply();
	}

	/**
	 * NaN removes the entry. Other values are narrowed to float, because SharedPreferences has no
	 * double type.
	 */
	public static void setPerf(Context c, String name, double value) {
		if (Double.isNaN(value))
			dashPrefs(c).edit().remove("perf_".concat(name)).apply();
		else
			dashPrefs(c).edit().putFloat("perf_".concat(name), (float) value).apply();
	}

	public static float getGearRatio(Context c, int g) {
		return c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("gearRatio" + g, 0);
	}

	public static void setGearRatio(Context c, int g, float ratio) {
		c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putFloat("gearRatio" + g, ratio)
				.apply();
	}

	/**
	 * Defaults to 5 gears and clamps the stored value to 1..8.
	 */
	public static int getGearCount(Context c) {
		int n = c.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("gearCount",
				5);

		return n < 1 ? 1 : n > 8 ? 8 : n;
	}

	// Picks the gear whose ratio is closest, within 14%, to the measured one; 0 if none fits
	public static int matchGearIndex(double speedKmh, double rpm, int gearCount, float[] restoredRatios) {
		// The measured ratio is speed per rpm, and NaN returns -1. For example, 50 km/h at 2000
		// rpm gives 0.025. A stored ratio of 0.024 is about 4.2% off, which is under the 14%
		// limit, so it matches when no other gear is closer.
		double actual = DashPrefs.safeRatio(speedKmh, rpm);
		if (Double.isNaN(actual))
			return -1;
		int match = 0;
		double bestPercent = 0.14;
		// Gear numbers start at 1, so index 0 of restoredRatios is never read. Unset ratios of 0
		// or less are skipped.
		for (int i = 1; i <= gearCount && i < restoredRatios.length; i++) {
			float ratio = restoredRatios[i];
			if (ratio <= 0)
				continue;
			double pct = Math.abs(actual - ratio) / ratio;
			if (pct < bestPercent) {
				bestPercent = pct;
				match = i;
			}
		}
		return match;
	}

	public static void setLapTrack(Context c, String key) {
		dashPrefs(c).edit().putString("lapTrack", key == null ? "" : key).apply();
	}

	/**
	 * The first read is cached in moodAnimCache, so a later change to the preference is seen only
	 * after the cache is set back to null.
	 */
	public static boolean isMoodAnimEnabled(Context c) {
		Boolean b = moodAnimCache;
		if (b == null)
			moodAnimCache = b = dashPrefs(c).getBoolean("moodAnim", true);

		return b.booleanValue();
	}

	public static volatile Boolean moodAnimCache;

	public static void setLinkProto(DashActivity a, String link, String proto) {
		if (link == null)
			return;

		dashPrefs(a).edit().putString("linkProto:".concat(link), proto).apply();
	}

	/**
	 * Returns false when decoding yields no drawable; a decoding error propagates as IOException.
	 * On success, the state holds the drawable together with an ARGB bitmap and canvas of its
	 * intrinsic size, which the drawable is bounded to.
	 */
	public static boolean loadImageInto(AnimatedImageState st, byte[] b, int displayPx,
	                                    Dashboard r)
			throws IOException {

		Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(b))
				, new ImageHeaderScaler(displayPx));

		if (d == null)
			return false;

		st.drawable = d;
		// Intrinsic sizes can be -1 for drawables without a size, and Bitmap.createBitmap rejects
		// sizes below 1.
		st.width = Math.max(1, d.getIntrinsicWidth());
		st.height = Math.max(1, d.getIntrinsicHeight());
		st.bufferBitmap = Bitmap.createBitmap(st.width, st.height,
				Bitmap.Config.ARGB_8888);
		st.bufferCanvas = new Canvas(st.bufferBitmap);
		d.setBounds(0, 0, st.width, st.height);

		// Animated images are set to loop. Their invalidation callback is given the state and the
		// dashboard, which lets new frames reach the display.
		if (d instanceof AnimatedImageDrawable) {
			ImageAnimationUtil.setInfiniteLoop((AnimatedImageDrawable) d);
			d.setCallback(new DrawableCallback(st, r));
		}

		return true;
	}

}
