package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Map tile loader with an in-memory cache, a disk cache and background
 * download. Subclasses supply the tile URL and the decoding of the bytes.
 */
public abstract class TileCache {
    /**
     * Shared by every instance. It is created lazily under the class lock in getOrFetch and has
     * three threads that may exit when idle.
     */
    public static ThreadPoolExecutor executor;
    public static volatile String userAgent;
    public static final AtomicInteger sharedCounter = new AtomicInteger();
    /**
     * Makes startTrim start the trim thread at most once per process. It is reset when the thread
     * could not be started.
     */
    public static final AtomicBoolean trimStarted = new AtomicBoolean();
    public volatile boolean offlineMode;
    public volatile boolean closed;
    public volatile boolean exhausted;
    public volatile int hits, misses, failures, retries;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys are "z_x_y" strings. A key is added here by getOrFetch before its load task is handed
     * to the pool.
     */
    public final Set inFlight = Collections.synchronizedSet(new HashSet());
    /**
     * Holds the elapsedRealtime at which a key was refused. getOrFetch skips that key for RETRY_MS
     * after it.
     */
    public final Map retryAfterMs = Collections.synchronizedMap(new HashMap());
    /**
     * Holds the elapsedRealtime of a key's last failure. getOrFetch skips that key for FAIL_TTL_MS
     * after it, and setOffline(false) clears the map.
     */
    public final Map failedAt = Collections.synchronizedMap(new HashMap());
    /**
     * Counts loads started by this instance. getOrFetch starts no new load once this reaches
     * maxConcurrent.
     */
    public final AtomicInteger activeCount = new AtomicInteger();
    public volatile int lastZoom = -1;
    // The visible window: centre tile and half-spans; loads far outside it are dropped.
    public volatile int centerX, centerY, rangeX, rangeY;
    public final Map cache;
    public final RequestHook hook;
    public final File cacheDir;
    public final String tag;
    public volatile int limit;
    public final int maxConcurrent;

    // a refused tile is asked for again after this long
    private static final long RETRY_MS = 30000L;
    // a failed tile is asked for again after this long
    private static final long FAIL_TTL_MS = 10000L;

    public TileCache(Context ctx, String subdir, String tag, int limit, int maxConcurrent,
                        RequestHook hook) {
        // Wrapped so the map can be shared between the caller's thread and other threads.
        this.cache = Collections.synchronizedMap(new LruMap(this));
        // Fills the shared userAgent before this instance downloads anything.
        buildUserAgent(ctx);
        this.hook = hook;
        java.io.File ext = null;
        // External storage may be unavailable or may throw. The tiles then go under the internal
        // files dir.
        try { ext = ctx.getExternalFilesDir(null); } catch (Throwable ignored) {}
        java.io.File base = ext != null ? ext : ctx.getFilesDir();
        java.io.File tilesDir = new java.io.File(base, "tiles");
        cacheDir = new java.io.File(tilesDir, subdir);
        if (!cacheDir.exists()) cacheDir.mkdirs();
        this.tag = tag;
        this.limit = limit;
        this.maxConcurrent = maxConcurrent;
        // one-time background trim of the tile dirs
        startTrim(ctx, tilesDir);
    }

    // Deletes a file or a whole directory tree.
    public static void deleteRecursive(java.io.File f) {
        // listFiles gives null for a plain file or an unreadable dir, so the recursion stops there
        // and only the delete runs.
        java.io.File[] kids = f.listFiles();
        if (kids != null) {
            for (int i = 0; i < kids.length; i++) deleteRecursive(kids[i]);
        }
        // Children go first because File.delete removes only an empty directory. A failed delete
        // is ignored.
        f.delete();
    }

    // Downloads the bytes at url; null on any failure.
    public static byte[] download(String url, RequestHook nf) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 8 s, so a stalled server cannot hold a pool thread without limit.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
            // Applied after the User-Agent, so the hook can add its own headers to every tile
            // request.
            if (nf != null) nf.applyHeaders(conn);
            int code = conn.getResponseCode();
            if (code != 200) {
                DiagnosticLog.log("NAV", "tile HTTP " + code);
                // 401: pass the server's "error" text on to the hook
                if (code == 401 && nf != null) {
                    String msg = "";
                    try {
                        java.io.InputStream e = conn.getErrorStream();
                        if (e != null) {
                            byte[] b = readAll(e);
                            // Error bodies over 4096 bytes are not parsed, and the hook then gets
                            // an empty message.
                            if (b.length <= 4096) {
                                msg = new org.json.JSONObject(new String(b, "UTF-8"))
                                        .optString("error", "");
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Called on every 401, even when the body is missing or is not JSON.
                    nf.logMessage(msg);
                }
                return null;
            }
            // Only 200 counts as success. Any other code, including other 2xx codes, returns null.
            return readAll(conn.getInputStream());
        } catch (Throwable t) {
            DiagnosticLog.log("NAV", "tile fetch failed: " + t.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads until end of stream and closes the stream in every case, including on error.
     */
    public static byte[] readAll(java.io.InputStream is) throws java.io.IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    public static byte[] readFileOrNull(java.io.File f) {
        // Any failure, including a missing file, gives null.
        try { return readAll(new java.io.FileInputStream(f)); }
        catch (Throwable t) { return null; }
    }

    // Starts the background trim once per process; the legacy tile dir in
    // internal storage is passed along when it differs from dir.
    public static void startTrim(Context ctx, java.io.File dir) {
        if (!trimStarted.compareAndSet(false, true)) return;
        java.io.File legacy = null;
        try {
            if (ctx != null) {
                java.io.File ilegacy = new java.io.File(ctx.getFilesDir(), "tiles");
                // Only a different, existing directory is passed as legacy, so the trim never
                // walks the same tree twice.
                if (!ilegacy.equals(dir) && ilegacy.isDirectory()) legacy = ilegacy;
            }
        } catch (Throwable ignored) {}
        final java.io.File dirFinal = dir;
        try {
            // A daemon thread never keeps the process alive.
            Thread t = new Thread(new DispatchTask2(18, legacy, dirFinal, false), "tiles-trim");
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {
            // The thread could not be started, so a later call may try again.
            trimStarted.set(false);
        }
    }

    // Trims each cache dir under root to its byte budget, oldest files
    // first. .tmp leftovers are deleted once they are a minute old and do
    // not count against the budget.
    public static void trimDirectory(java.io.File root) {
        java.io.File[] top = root.listFiles();
        if (top == null) return;
        for (int t = 0; t < top.length; t++) {
            final java.io.File cdir = top[t];
            if (!cdir.isDirectory()) continue;
            // The budget is 200 MiB (209,715,200 bytes) for "vector" and 300 MiB (314,572,800) for
            // every other dir. Both fit in an int.
            final long limit = "vector".equals(cdir.getName())
                    ? 200 * 1024 * 1024 : 300 * 1024 * 1024;
            final java.util.ArrayList files = new java.util.ArrayList();
            long total = 0;
            final long cutoff = System.currentTimeMillis() - 60 * 1000;
            java.io.File[] entries = cdir.isDirectory() ? cdir.listFiles() : null;
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    java.io.File f = entries[i];
                    if (f.getName().endsWith(".tmp")) {
                        // may still be mid-write: only delete it once stale
                        if (f.lastModified() < cutoff) f.delete();
                        continue;
                    }
                    files.add(f);
                    total += f.length();
                }
            }
            if (total <= limit) continue;
            // evict by last-modified time down to 80% of the budget
            final HashMap mtime = new HashMap();
            for (int i = 0; i < files.size(); i++) {
                java.io.File f = (java.io.File) files.get(i);
                mtime.put(f, Long.valueOf(f.lastModified()));
            }
            java.util.Collections.sort(files, new IndexedComparator(1, mtime));
            // With a 300 MiB budget the target is 240 MiB, so one trim leaves headroom before the
            // next.
            long target = (long) (limit * 0.8);
            for (int i = 0; i < files.size() && total > target; i++) {
                java.io.File f = (java.io.File) files.get(i);
                // only a successful delete frees its bytes
                long len = f.length();
                if (f.delete()) total -= len;
            }
        }
    }

    // User-Agent for tile requests, e.g. "DashForge/1.2.3 (Android 14)";
    // built once.
    public static String buildUserAgent(Context ctx) {
        if (userAgent != null) return userAgent;
        String ver = "?";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ver = pi.versionName;
        } catch (Throwable ignored) {}
        String baseOS = "?";
        try { baseOS = Build.VERSION.RELEASE; } catch (Throwable ignored) {}
        userAgent = "DashForge/" + ver + " (Android " + baseOS + ")";
        return userAgent;
    }
    public static void writeAtomic(java.io.File dst, byte[] bytes) throws java.io.IOException {
        // written to a .tmp sibling first and renamed into place; the trim
        // leaves fresh .tmp files alone
        java.io.File tmp = new java.io.File(dst.getPath() + ".tmp");
        java.io.FileOutputStream os = new java.io.FileOutputStream(tmp);
        try { os.write(bytes); } finally { os.close(); }
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            DatabaseMapper.throwIOException("rename failed");
        }
    }

    public abstract String tileUrl(int z, int x, int y);
    public abstract Object decode(byte[] png);

    // Returns a decoded tile if cached, or schedules a background fetch and returns null.
    public final Object getOrFetch(int z, int x, int y, ActionCallback tc) {
        // Example: z=12, x=2200, y=1343 gives the key "12_2200_1343".
        String key = z + "_" + x + "_" + y;
        Object cached = (Object) cache.get(key);
        // After close, only a cached tile comes back and nothing new is scheduled.
        if (cached != null || closed) return cached;
        long now = SystemClock.elapsedRealtime();
        Long retryAt = (Long) retryAfterMs.get(key);
        Long failedAt2 = (Long) failedAt.get(key);
        // A failure at t=100000 ms keeps the tile from being asked for until t=110000. A refusal
        // blocks it for 30 s instead.
        if (failedAt2 != null && now - failedAt2.longValue() < FAIL_TTL_MS) return null;
        if (retryAt != null && now - retryAt.longValue() < RETRY_MS) return null;
        if (inFlight.contains(key)) return null;
        // exhausted tells the caller the concurrency limit was hit. It is never cleared here.
        if (activeCount.get() >= maxConcurrent) {
            exhausted = true;
            return null;
        }
        // The earlier contains() is only a fast path. add() is the atomic claim, so two callers
        // cannot both schedule one key.
        if (!inFlight.add(key)) return null;  // lost the race
        activeCount.incrementAndGet();
        ThreadPoolExecutor pool;
        synchronized (TileCache.class) {
            if (executor == null) {
                // Core and max size are both 3, so extra tasks wait in the queue instead of
                // growing the pool.
                executor = new ThreadPoolExecutor(3, 3, 30, java.util.concurrent.TimeUnit.SECONDS,
                        new BoundedRunnableQueue(96),
                        new WorkerThreadFactory(1));
                executor.allowCoreThreadTimeOut(true);
            }
            pool = executor;
        }
        TileLoadTask task = new TileLoadTask(this, key, z, x, y, tc);
        pool.execute(task);
        return null;
    }

    // true when the hook reports a connection
    public final boolean isOnline() {
        // A null hook counts as offline.
        return hook != null && hook.isConnected();
    }

    public final void setOffline(boolean offline) {
        // leaving offline mode forgets the recorded failures, so those
        // tiles are fetched again
        if (offlineMode && !offline) failedAt.clear();
        offlineMode = offline;
    }

    // Broken: online, loads have failed, and not one tile is held.
    public final boolean isHealthy() {
        return offlineMode || !isOnline() || failedAt.isEmpty() || !cache.isEmpty();
    }

    public final void close() {
        closed = true;
        cache.clear();  // drops the decoded tiles
    }

    // 0: cached or never tried, 1: failed while offline,
    // 2: failed without a connection, 3: failed or refused
    public final int statusOf(int z, int x, int y) {
        String key = z + "_" + x + "_" + y;
        // A cached tile reports 0 even if a failure is still recorded for it.
        if (cache.containsKey(key)) return 0;
        if (failedAt.containsKey(key)) {
            if (offlineMode) return 1;
            if (!isOnline()) return 2;
            return 3;
        }
        // A refusal without a recorded failure reports 3, whatever the connection state.
        if (retryAfterMs.containsKey(key)) return 3;
        return 0;
    }

}
