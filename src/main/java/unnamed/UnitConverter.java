/*
 * Converts gauge, table and dyno values between base units (°C, kPa, m/s, km, mpg, litres, hp,
 * lb·ft) and the display unit the user picked for each registered key. A static block registers
 * every key into unitList and unitsByKey. isMetric looks a key up, rebuilds a boolean snapshot
 * from preferences when the cache is null, and indexes that snapshot by the key's UnitDef index.
 * The setters write preferences and then call invalidateCache, so the next read rebuilds the
 * snapshot. convertUnit and convertBack are inverse pairs that toDisplay, toRawUnits and
 * formatValue build on, with an isMetric result passed as their boolean flag.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Per-unit metric/imperial conversion for the entire dash.
 *
 * Each user-facing unit is registered once (stable key → SharedPreferences
 * boolean) via {@link #register}. {@link #isMetric} reads a dense
 * {@code boolean[]} cache; writers ({@link #setMetric} etc.) bump a
 * generation counter to invalidate it.
 */
public abstract class UnitConverter {

	/** Unit categories. */
	public static final int UNIT_TEMPERATURE = 1;
	/**
	 * Category values are the switch keys of convertUnit, convertBack and unitLabel; UNIT_NONE
	 * matches no case there, so those methods pass the value through or return an empty label.
	 */
	public static final int UNIT_PRESSURE = 0;
	public static final int UNIT_SPEED = 2;
	public static final int UNIT_DISTANCE = 3;
	public static final int UNIT_FUEL_ECONOMY = 4;
	public static final int UNIT_VOLUME = 5;
	public static final int UNIT_POWER = 6;
	public static final int UNIT_TORQUE = 7;
	public static final int UNIT_NONE = -1;

	/** All registered units. Indices are stable for the process lifetime. */
	public static final ArrayList<UnitDef> unitList = new ArrayList<UnitDef>();
	/**
	 * Key lookup for getUnit; registering a key twice would leave both entries in unitList but
	 * only the later one here.
	 */
	public static final HashMap<String, UnitDef> unitsByKey = new HashMap<String, UnitDef>();

	static {
		// Temperature
		register("gauge.coolant", 889, 895, UNIT_TEMPERATURE, false);
		register("gauge.iat",     889, 896, UNIT_TEMPERATURE, false);
		register("nav.temp",      890, 897, UNIT_TEMPERATURE, false);
		// Speed
		register("gauge.vss",          889, 898, UNIT_SPEED, false);
		register("readout.speed",      889, 899, UNIT_SPEED, false);
		register("nav.speed",          890, 900, UNIT_SPEED, false);
		register("perf.speed",         891, 901, UNIT_SPEED, false);
		// Pressure
		register("gauge.map",      889, 902, UNIT_PRESSURE, true);
		register("gauge.boost",    889, 903, UNIT_PRESSURE, false);
		register("gauge.baro",     889, 904, UNIT_PRESSURE, true);
		register("gauge.oilpress", 889, 905, UNIT_PRESSURE, true);
		register("gauge.fuelpress",889, 906, UNIT_PRESSURE, true);
		// Tables
		register("map.boosttarget",         892, 907, UNIT_PRESSURE, true);
		register("scalar.dfcomap", 892, 908, UNIT_PRESSURE, true);
		// Fuel economy
		register("readout.mpg",        889, 909, UNIT_FUEL_ECONOMY, false);
		register("gauge.fuel",         889, 910, UNIT_VOLUME, false);
		register("trip.economy",       893, 911, UNIT_FUEL_ECONOMY, false);
		register("nav.economy",        890, 912, UNIT_FUEL_ECONOMY, false);
		// Distance
		register("trip.distance",      893, 913, UNIT_DISTANCE, false);
		register("nav.distance",       890, 914, UNIT_DISTANCE, false);
		register("trip.volume",        893, 915, UNIT_VOLUME, false);
		// Dyno
		register("dyno.power",         894, 916, UNIT_POWER, false);
		register("dyno.torque",        894, 917, UNIT_TORQUE, false);
	}

	public static void register(String key, int tssystem, int sysdefault, int unitType,
								 boolean defaultMetric) {
		UnitDef d = new UnitDef(key, tssystem, sysdefault, unitType, defaultMetric, unitList.size());
		unitList.add(d);
		unitsByKey.put(key, d);
	}

	/**
	 * Returns null for a null key or one that was never registered; isMetric then falls back to a
	 * direct preference read.
	 */
	public static UnitDef getUnit(String key) {
		if (key == null) return null;
		return unitsByKey.get(key);
	}

	/** Map a gauge-spec unit string (e.g. "map", "coolant") to a registered key,
	 *  or null if that unit is not covered. */
	public static String toUnitKey(String unit) {
		// Spec strings with no case here return null, which getUnit turns into null and
		// getUnitIndex into UNIT_NONE.
		if ("map".equals(unit))        return "gauge.map";
		if ("barometer".equals(unit))  return "gauge.baro";
		if ("oilpress".equals(unit))   return "gauge.oilpress";
		if ("fuelpress".equals(unit))  return "gauge.fuelpress";
		if ("coolant".equals(unit))    return "gauge.coolant";
		if ("mat".equals(unit))        return "gauge.iat";
		if ("vss".equals(unit))        return "gauge.vss";
		if ("mpg".equals(unit) || "mpgavg".equals(unit)) return "readout.mpg";
		if ("fuelrange".equals(unit))  return "trip.distance";
		if ("fuellevel".equals(unit))  return "gauge.fuel";
		return null;
	}

	/** Converts a value in the user's chosen units back to the field's own units. */
	public static double toRawUnits(Context context, PacketField field, double value, boolean prefersFahrenheit) {
		// The value passes through unchanged for a null field, for any kind other than 1 or 2, and
		// for a kind 2 field whose name unitKeyForTable does not map.
		if (field == null) return value;
		String tableName = (field.kind == 2)
				? unitKeyForTable(field.name) : null;
		if (tableName != null) {
			// reservedFlag2 tells whether the table stores kPa; otherwise the kPa result is turned
			// into psi. Example: a user in psi enters 14.5, convertBack gives about 99.97 kPa, and
			// a psi table gets 14.5 back.
			boolean metric = field.reservedFlag2;
			if (getUnit(tableName) != null)
				value = convertBack(UNIT_PRESSURE, isMetric(context, tableName), value);
			return metric ? value : convertUnit(UNIT_PRESSURE, false, value);
		}
		if (field.kind != 1) return value;
		// When usePref is true the field's raw unit is °C, otherwise °F, matching how toDisplay
		// reads it through fahrenheitToCelsius.
		boolean usePref = prefersFahrenheit || field.reservedFlag2;
		// Delta-like fields carry temperature differences: scale only, no offset.
		if (field.isDifference()) {
			if (!isMetric(context, "gauge.coolant")) value = value * 5.0 / 9.0;
			return usePref ? value : value * 9.0 / 5.0;
		}
		// The coolant gauge's choice serves as the single temperature preference for all kind 1
		// fields; for example, 212 °F on screen becomes 100 °C, then 212 again for a °F field.
		double celsius = convertBack(UNIT_TEMPERATURE, isMetric(context, "gauge.coolant"), value);
		return usePref ? celsius : celsius * 9.0 / 5.0 + 32.0;
	}

	public static double toDisplay(Context context, PacketField field, double value, boolean prefersFahrenheit) {
		if (field == null) return value;
		String tableName = (field.kind == 2)
				? unitKeyForTable(field.name) : null;
		if (tableName != null) {
			// A table not stored in kPa holds psi, so it is first brought to kPa, the base unit
			// convertUnit expects.
			if (!field.reservedFlag2) value = convertBack(UNIT_PRESSURE, false, value);
			UnitDef unit = getUnit(tableName);
			if (unit == null) return value;
			// Uses the table key's own choice rather than the coolant preference; for example, 100
			// kPa shows as about 14.5 psi when the key is not metric.
			return convertUnit(unit.unitType, isMetric(context, tableName), value);
		}
		if (field.kind != 1) return value;
		boolean usePref = prefersFahrenheit || field.reservedFlag2;
		// See toRawUnits: delta-like fields need scale-only conversion.
		if (field.isDifference()) {
			// Differences take only the 5/9 or 9/5 factor, because the 32 degree offset cancels
			// out of a difference: a raw 9 °F difference shows as 5 on a °C display.
			if (!usePref) value = value * 5.0 / 9.0;
			return isMetric(context, "gauge.coolant") ? value : value * 9.0 / 5.0;
		}
		return toDisplayTemp(context, value, usePref);
	}

	public static double toDisplayTemp(Context context, double value, boolean prefersFahrenheit) {
		// fahrenheitToCelsius leaves the value alone when its flag is true, so that flag states
		// whether the input is already °C.
		return convertUnit(UNIT_TEMPERATURE, isMetric(context, "gauge.coolant"),
				fahrenheitToCelsius(value, prefersFahrenheit));
	}

	public static double convertBack(int unitType, boolean prefersFahrenheit, double value) {
		// NaN passes through untouched, so a missing reading stays missing in both directions.
		if (Double.isNaN(value)) return value;
		switch (unitType) {
			case UNIT_TEMPERATURE: return prefersFahrenheit ? value : (value - 32.0) * 5.0 / 9.0;
			// Each case undoes the same case of convertUnit. A true flag means the input is in the
			// metric unit, so pressure, distance, volume and temperature come back unchanged, and
			// speed in km/h is divided by 3.6 to give m/s.
			case UNIT_PRESSURE:    return prefersFahrenheit ? value : value / 0.1450377;
			case UNIT_SPEED:       return prefersFahrenheit ? (value / 3.6) : (value / 2.2369363);
			case UNIT_DISTANCE:    return prefersFahrenheit ? value : (value / 0.6213712);
			case UNIT_FUEL_ECONOMY:
				if (prefersFahrenheit) {
					// 235.2145 / x converts between mpg and L/100km in either direction, so the
					// formula is its own inverse; inputs of 0.01 or below give 0 instead of a huge
					// or infinite result. Example: 10 L/100 gives 23.52 mpg.
					return value > 0.01 ? (235.2145 / value) : 0.0;
				}
				return value;
			case UNIT_VOLUME:      return prefersFahrenheit ? value : (value / 0.2641721);
			case UNIT_POWER:       return prefersFahrenheit ? (value / 0.7456999) : value;
			case UNIT_TORQUE:      return prefersFahrenheit ? (value / 1.355818) : value;
			default:               return value;
		}
	}

	/** Map a table name to its unit registry key, or null. */
	public static String unitKeyForTable(String tableName) {
		if (tableName == null) return null;
		// The prefix match lets every boost_ctl_load_targets or boost_dome_targets table variant
		// share the map.boosttarget choice, while the overrun threshold needs its exact name.
		if (tableName.startsWith("boost_ctl_load_targets") ||
				tableName.startsWith("boost_dome_targets"))
			return "map.boosttarget";
		if (tableName.equals("engine_state_overrun_map_thresh"))
			return "scalar.dfcomap";
		return null;
	}

	public static int getUnitIndex(String gaugeUnit) {
		// Returns the category constant, not the registry index; for example, "mat" maps to
		// gauge.iat and yields UNIT_TEMPERATURE (1).
		UnitDef unit = getUnit(toUnitKey(gaugeUnit));
		return unit == null ? UNIT_NONE : unit.unitType;
	}

	public static boolean isConvertible(PacketField field, boolean prefersFahrenheit) {
		// False for null. True for any field not of kind 1, and for a kind 1 field only when
		// neither flag marks its raw unit as °C.
		return field != null && (field.kind != 1 || !prefersFahrenheit && !field.reservedFlag2);
	}

	// ---------------------------------------------------------------
	//  Preference-backed accessors with dense boolean[] cache
	// ---------------------------------------------------------------

	/** Snapshot of metric prefs indexed by {@link UnitDef#index}.
	 *  Null means cache is invalid (edit occurred since last read). */
	public static volatile boolean[] cachedFlags;
	/** Monotonic counter bumped by every setter. Cache writes verify
	 *  their generation matches before storing a snapshot. */
	public static volatile int cacheGeneration;
	/**
	 * Set once migrateLegacyPrefs has run, so the legacy keys are examined at most once per
	 * process.
	 */
	public static volatile boolean migrated;

	public static boolean isMetric(Context context, String unitKey) {
		UnitDef unit = getUnit(unitKey);
		// Keys outside the registry are read straight from preferences on every call and default
		// to non-metric.
		if (unit == null)
			return DashPrefs.dashPrefs(context).getBoolean("uom_".concat(unitKey), false);
		// Rebuild the cache from preferences when it has been invalidated.
		boolean[] flags = cachedFlags;
		if (flags == null) {
			// The generation is captured before preferences are read, so a setter that runs during
			// the rebuild changes it and keeps an outdated snapshot from being published.
			int gen = cacheGeneration;
			SharedPreferences prefs = DashPrefs.dashPrefs(context);
			migrateLegacyPrefs(prefs);
			int count = unitList.size();
			flags = new boolean[count];
			for (int i = 0; i < count; i++) {
				UnitDef u = unitList.get(i);
				flags[i] = prefs.getBoolean("uom_" + u.key, u.defaultMetric);
			}
			// Publish only if no setter has invalidated during the rebuild.
			synchronized (UnitConverter.class) {
				// The caller still uses its own rebuilt array even when that array is not
				// published; only later reads depend on the check.
				if (gen == cacheGeneration) cachedFlags = flags;
			}
		}
		// unit.index is the key's position in unitList, which matches the snapshot slot filled in
		// the loop above.
		return flags[unit.index];
	}

	/** Copies the legacy speedMph/tempF prefs into their uom_ keys once. */
	public static synchronized void migrateLegacyPrefs(SharedPreferences prefs) {
		if (migrated) return;
		SharedPreferences.Editor ed = null;
		// Each legacy flag is copied inverted, so speedMph true means uom_perf.speed false. A key
		// that already holds a uom_ value is left as it is, and one editor batches both writes.
		if (!prefs.contains("uom_perf.speed") && prefs.contains("speedMph")) {
			ed = prefs.edit();
			ed.putBoolean("uom_perf.speed", !prefs.getBoolean("speedMph", true));
		}
		if (!prefs.contains("uom_nav.temp") && prefs.contains("tempF")) {
			if (ed == null) ed = prefs.edit();
			ed.putBoolean("uom_nav.temp", !prefs.getBoolean("tempF", true));
		}
		if (ed != null) ed.apply();
		migrated = true;
	}

	/** Invalidate the boolean[] cache. Bumps the generation counter so any
	 *  in-flight {@link #isMetric} read won't repopulate with its stale
	 *  rebuild. */
	public static void invalidateCache() {
		// Bumping the counter and clearing the cache under the same lock that guards publishing
		// means a rebuild started before this call can never store its snapshot afterwards.
		synchronized (UnitConverter.class) {cacheGeneration++; cachedFlags = null;}
	}

	public static void setMetric(Context context, String unitKey, boolean metric) {
		// The write comes before the invalidation; apply() updates the in-memory preferences at
		// once and saves to disk in the background.
		context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
				.putBoolean("uom_".concat(unitKey), metric).apply();
		invalidateCache();
	}

	public static void setAllMetric(Context context, boolean metric) {
		SharedPreferences.Editor ed = context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit();
		for (UnitDef u : unitList)
			ed.putBoolean("uom_" + u.key, metric);
		ed.apply();
		invalidateCache();
	}

	public static void setMetricForType(Context context, int unitType, boolean metric) {
		SharedPreferences.Editor ed = context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit();
		for (UnitDef u : unitList)
			if (u.unitType == unitType)
				ed.putBoolean("uom_" + u.key, metric);
		ed.apply();
		invalidateCache();
	}

	public static double fahrenheitToCelsius(double value, boolean prefersFahrenheit) {
		// A true flag means the value is already °C; otherwise the result is (value − 32) × 5/9,
		// so 212 becomes 100.
		return prefersFahrenheit ? value : (value - 32.0) * 5.0 / 9.0;
	}

	public static String formatValue(Context context, String unit, double value, int precision) {
		if (Double.isNaN(value) || Double.isInfinite(value)) return "—";
		// Temperature labels follow the number directly, other labels follow after a space.
		// Example: coolant 90 with precision 1 and a non-metric choice gives "194.0°F". A negative
		// precision is clamped to 0.
		boolean isTemp = getUnit(unit) != null && getUnit(unit).unitType == UNIT_TEMPERATURE;
		double converted = getUnit(unit) != null
				? convertUnit(getUnit(unit).unitType, isMetric(context, unit), value)
				: value;
		String format = "%." + Math.max(0, precision) + "f";
		return String.format(Locale.US, format, converted) + (isTemp ? "" : " ") + (getUnit(unit) != null
				? unitLabel(getUnit(unit).unitType, isMetric(context, unit))
				: "");
	}

	public static String getTempUnitLabel(Context context) {
		return unitLabel(UNIT_TEMPERATURE, isMetric(context, "gauge.coolant"));
	}

	public static double convertUnit(int unitType, boolean prefersFahrenheit, double value) {
		if (Double.isNaN(value)) return value;
		switch (unitType) {
			// The input is in the base unit, and a true flag selects the metric display unit.
			// Example: 100 °C shows as 212 °F when the flag is false, and 27.78 m/s shows as 100
			// km/h or about 62.1 mph.
			case UNIT_TEMPERATURE: return prefersFahrenheit ? value : (value * 9.0 / 5.0 + 32.0);
			case UNIT_PRESSURE:    return prefersFahrenheit ? value : (value * 0.1450377);
			case UNIT_SPEED:       return prefersFahrenheit ? (value * 3.6) : (value * 2.2369363);
			case UNIT_DISTANCE:    return prefersFahrenheit ? value : (value * 0.6213712);
			// Same self-inverse formula as convertBack, so 23.52 mpg shows as 10 L/100.
			case UNIT_FUEL_ECONOMY: return prefersFahrenheit ? (value > 0.01 ? (235.2145 / value) : 0.0) : value;
			case UNIT_VOLUME:      return prefersFahrenheit ? value : (value * 0.2641721);
			case UNIT_POWER:       return prefersFahrenheit ? (value * 0.7456999) : value;
			case UNIT_TORQUE:      return prefersFahrenheit ? (value * 1.355818) : value;
			default:               return value;
		}
	}

	/**
	 * Labels follow the same flag sense as convertUnit: true gives the metric label.
	 */
	public static String unitLabel(int unitType, boolean prefersFahrenheit) {
		switch (unitType) {
			case UNIT_TEMPERATURE: return prefersFahrenheit ? "°C" : "°F";
			case UNIT_PRESSURE: return prefersFahrenheit ? "kPa" : "psi";
			case UNIT_SPEED: return prefersFahrenheit ? "km/h" : "mph";
			case UNIT_DISTANCE: return prefersFahrenheit ? "km" : "mi";
			case UNIT_FUEL_ECONOMY: return prefersFahrenheit ? "L/100" : "mpg";
			case UNIT_VOLUME: return prefersFahrenheit ? "L" : "gal";
			case UNIT_POWER: return prefersFahrenheit ? "kW" : "hp";
			case UNIT_TORQUE: return prefersFahrenheit ? "N·m" : "lb·ft";
			default: return "";
		}
	}
}
