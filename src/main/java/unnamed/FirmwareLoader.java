package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

// Definition files under fw/ in the assets, either stored in full or as a
// .delta against another bundled definition's file of the same type.
public abstract class FirmwareLoader {
	// rebuilt file name -> its bytes, for the definition named by currentBase
	public static final HashMap<String, byte[]> bytesCache = new HashMap<>();
	// rebuilt file name -> the file its .delta was made from
	public static final HashMap<String, String> baseByName = new HashMap<>();
	/**
	 * Definition whose files bytesCache currently holds; null after clearCache.
	 */
	public static String currentBase;
	// Reason of the last failed rebuild check.
	public static volatile String lastError;

	public static byte[] loadAsset(Context ctx, String name) throws IOException {
		InputStream in;
		try { in = ctx.getAssets().open("fw/" + name); }
		catch (FileNotFoundException e) { return null; }
		// A missing asset gives null; other read errors are thrown.
		return FileUtil2.readAllBytes(in, Long.MAX_VALUE);
	}

	/**
	 * Synchronized like loadDefinition and canRebuild, so a clear never lands in the middle of a
	 * rebuild.
	 */
	public static synchronized void clearCache() {
		bytesCache.clear();
		baseByName.clear();
		currentBase = null;
	}

	// Every fw/inc/*.inc asset, file name -> text, sorted by name.
	public static LinkedHashMap listIncludes(Context ctx) {
		LinkedHashMap<String, String> includes = new LinkedHashMap<>();
		try {
			String[] names = ctx.getAssets().list("fw/inc");
			if (names != null) {
				Arrays.sort(names);
				for (String n : names) {
					// Locale.US keeps the lower-casing independent of the device language.
					if (n.toLowerCase(Locale.US).endsWith(".inc")) {
						String t = readText(ctx, "inc/" + n);
						if (t != null) includes.put(n, t);
					}
				}
			}
		} catch (Throwable ignored) { }
		return includes;
	}

	public static String readText(Context ctx, String name) {
		// user_ files are not bundled assets
		if (name.startsWith("user_")) return SyncUtil.readUserFile(ctx, name);
		// first look if a plain text definition is available
		InputStream in = null;
		try {
			try {
				in = ctx.getAssets().open("fw/" + name);
				Reader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[8192];
				int n;
				while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
				return sb.toString();
			} catch (FileNotFoundException fnf) {
				// no plain copy, so rebuild it from its .delta
				byte[] b = loadDefinition(ctx, name);
				if (b != null) return new String(b, "UTF-8");
			} 
		} catch (Throwable e) {
		} finally {
			if (in != null) try { in.close(); } catch (Throwable ignored) { }
		}
		return null;
	}

	// Rebuilds a definition file from its .delta and the base file that delta names.
	public static synchronized byte[] loadDefinition(Context ctx, String name) throws IOException {
		if (!AtomicHelper.isConfigFileName(name)) return null;
		String type = AtomicHelper.findFileType(name);
		// Strips "." + type + ".json", which is 6 characters plus the type. For example
		// "abc.tables.json" with type "tables" gives "abc".
		String remote = name.substring(0, name.length() - type.length() - 6);
		// the cache only holds files of one definition at a time
		byte[] hit = remote.equals(currentBase) ? bytesCache.get(name) : null;
		if (hit != null) return hit;
		byte[] delta = loadAsset(ctx, name + ".delta");
		if (delta == null) return null;
		Segment header = AtomicHelper.parseDeltaHeader(delta);
		// The delta must come from a file of the same type, and not from this file itself.
		if (!type.equals(AtomicHelper.findFileType(header.name)) || header.name.equals(name))
			throw new IOException(name + ".delta is made from " + header.name
							+ ", not another definition's " + type + " file");
		byte[] base = loadAsset(ctx, header.name);
		if (base == null)
			throw new IOException(name + ".delta: its base " + header.name
				+ " isn't bundled in full");
		byte[] full = AtomicHelper.applyDelta(base, delta);
		// Moving to another definition drops the previous one's entries before storing the new
		// one.
		if (!remote.equals(currentBase)) { bytesCache.clear(); baseByName.clear(); currentBase = remote; }
		bytesCache.put(name, full);
		baseByName.put(name, header.name);
		return full;
	}

	// Whether every data file of remote can be rebuilt from claimedBase's files.
	public static synchronized boolean canRebuild(Context ctx, String remote, String claimedBase) {
		if (claimedBase == null || claimedBase.isEmpty() || claimedBase.equals(remote)) {
			lastError = remote + " not recognised: its header names no other definition to rebuild it from";
			DiagnosticLog.log("FW", lastError);
			return false;
		}
		long t0 = System.nanoTime();
		String[] types = AtomicHelper.dataFileTypes;
		// Checks the first seven data file types, and stops at the first one that fails.
		for (int i = 0; i < 7; i++) {
			String type = types[i];
			String name = remote + "." + type + ".json";
			try {
				if (loadDefinition(ctx, name) == null) throw new FileNotFoundException("no " + name + ".delta");
				// the .delta must have been made from the claimed base's file
				String stated = baseByName.get(name), want = claimedBase + "." + type + ".json";
				// A null stated base never equals want, so it fails too.
				if (!want.equals(stated))
					throw new IOException(name + ".delta is made from " + stated
							+ ", not " + want);
			} catch (Throwable x) {
				lastError = remote + " not recognised: " + name + " can't be rebuilt (" + x.getMessage() + ")";
				DiagnosticLog.log("FW", lastError);
				return false;
			}
		}
		DiagnosticLog.log("FW", remote + " rebuilt from " + claimedBase + " in "
			+ (System.nanoTime() - t0) / 1000000L + " ms");
		return true;
	}
}
