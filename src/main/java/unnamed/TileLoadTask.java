/*
 * Loads one map tile for a TileCache on a worker thread. It drops requests the view no longer
 * needs, tries the copy on disk, downloads when online, and puts any decoded tile in the memory
 * cache. Every exit path removes the key from inFlight and decrements activeCount exactly once. It
 * then posts callback through mainHandler if the cache is open and either a tile was obtained or
 * exhausted is set. The labelled blocks act as early exits: breaking l1 means the request was
 * skipped, and breaking l2 or l3 means it failed.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.util.Map;

public final class TileLoadTask implements Runnable {
    public final TileCache cache;
    /**
     * Used as the file name stem, with cache.tag appended, and as the key in inFlight, cache,
     * failedAt and retryAfterMs.
     */
    public final String key;
    public final int zoom;
    public final int tileX;
    public final int tileY;
    public final ActionCallback callback;

    public TileLoadTask(TileCache cache, String key, int zoom, int tileX, int tileY, ActionCallback callback) {
        this.cache = cache;
        this.key = key;
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
        this.callback = callback;
    }

    @Override
    public final void run() {
        TileCache cache = this.cache;
        Object tile = null;
        Handler handler;
        TaskRunner2 msg1;
        l1: {
            Throwable failure;
            Handler handler1;
            TaskRunner2 msg2;
            l2: {
                Object loaded;
                l3: {
                    File file;
                    l4: {
                        l5: {
                            try {
                                // A closed cache skips all work, but the cleanup at the end still
                                // runs.
                                if (cache.closed) {
                                    break l1;
                                }
                                int zoom = this.zoom;
                                int tileX = this.tileX;
                                int tileY = this.tileY;
                                // A negative lastZoom disables the visibility check; otherwise
                                // tiles for another zoom are dropped.
                                int n = cache.lastZoom;
                                if (n >= 0) {
                                    if (zoom != n) {
                                        break l1;
                                    }
                                    // skip tiles that are no longer near the visible area (x wraps around)
                                    int span = 1 << zoom;
                                    // span is the number of tiles across at this zoom. dx is the
                                    // wrapped offset in [0, span), then turned into the shorter
                                    // signed distance. At zoom 3, span is 8; tileX 0 with centerX
                                    // 7 gives ((0-7)%8+8)%8 = 1, one tile away rather than 7. Y
                                    // doesn't wrap, and each axis allows one tile beyond its
                                    // range.
                                    int dx = ((tileX - cache.centerX) % span + span) % span;
                                    if (Math.abs(dx > span / 2 ? dx - span : dx) > cache.rangeX + 1 || Math.abs(tileY - cache.centerY) > cache.rangeY + 1) {
                                        break l1;
                                    }
                                }
                                File dir = cache.cacheDir;
                                loaded = dir;
                                // The disk file is named with the key followed by cache.tag,
                                // inside cacheDir.
                                String name = this.key + cache.tag;
                                file = new File(dir, name);
                                if (!file.exists()) {
                                    break l5;
                                }
                                byte[] bytes = TileCache.readFileOrNull(file);
                                // An empty or unreadable file counts as a miss, and so does one
                                // that decode can't turn into a tile.
                                if (bytes != null && bytes.length != 0) {
                                    loaded = cache.decode(bytes);
                                } else {
                                    loaded = null;
                                }
                            } catch (Throwable ex) {
                                failure = ex;
                                break l2;
                            }
                            try {
                                // A miss deletes the file, so the next attempt goes to the
                                // network; a hit sets the file's modification time to now.
                                if (loaded == null) {
                                    file.delete();
                                    break l4;
                                }
                                file.setLastModified(System.currentTimeMillis());
                                break l4;
                            } catch (Throwable ex) {
                                failure = ex;
                                break l3;
                            }
                        }
                        // No file exists on disk, so control falls through to the network step
                        // with nothing loaded.
                        try {
                            loaded = null;
                        } catch (Throwable ex) {
                            failure = ex;
                            break l3;
                        }
                    }
                    l6: {
                        l7: {
                            l8: {
                                try {
                                    // A disk hit skips the network step entirely.
                                    if (loaded != null) {
                                        break l7;
                                    }
                                    // Downloads only when offlineMode is off and isOnline reports
                                    // a connection. Otherwise the current time is stored under the
                                    // key in retryAfterMs, and the task ends with no tile.
                                    if (!cache.offlineMode && cache.isOnline()) {
                                        byte[] bytes = TileCache.download(cache.tileUrl(this.zoom, this.tileX, this.tileY), cache.hook);
                                        if (bytes != null && bytes.length > 0) {
                                            loaded = cache.decode(bytes);
                                            if (loaded != null) {
                                                try {
                                                    // The raw downloaded bytes, not the decoded tile,
                                                    // are written to the same file, so the next load
                                                    // finds them on disk. A failed write is only logged,
                                                    // and the decoded tile is still used.
                                                    TileCache.writeAtomic(file, bytes);
                                                    File parentFile = cache.cacheDir.getParentFile();
                                                    // sharedCounter counts successful writes across all
                                                    // tasks. On every 256th write (the 256th, the 512th,
                                                    // and so on), the parent of cacheDir is trimmed.
                                                    if (TileCache.sharedCounter.incrementAndGet() % 256 == 0) {
                                                        TileCache.trimDirectory(parentFile);
                                                    }
                                                } catch (Throwable ex) {
                                                    DiagnosticLog.log("NAV", "tile cache write failed: " + ex.getMessage());
                                                }
                                            }
                                        }
                                        break l8;
                                    }
                                    cache.retryAfterMs.put(this.key, SystemClock.elapsedRealtime());
                                } catch (Throwable ex) {
                                    failure = ex;
                                    break l3;
                                }
                                cache.inFlight.remove(this.key);
                                cache.activeCount.decrementAndGet();
                                ActionCallback cb = this.callback;
                                // With no tile, the callback is posted only when exhausted is set,
                                // and exhausted is cleared before posting.
                                if (cb != null && !cache.closed && (loaded != null || cache.exhausted)) {
                                    cache.exhausted = false;
                                    handler = cache.mainHandler;
                                    msg1 = new TaskRunner2(18, cb);
                                    handler.post(msg1);
                                    return;
                                }
                                return;
                            }
                            // After a download attempt, a tile removes the key's failedAt entry,
                            // and no tile records the current time there.
                            tile = loaded;
                            Map failedMap = cache.failedAt;
                            String key = this.key;
                            try {
                                if (tile != null) {
                                    failedMap.remove(key);
                                    break l6;
                                }
                                failedMap.put(key, SystemClock.elapsedRealtime());
                            } catch (Throwable ex) {
                                failure = ex;
                                break l2;
                            }
                            cache.inFlight.remove(this.key);
                            cache.activeCount.decrementAndGet();
                            ActionCallback cb = this.callback;
                            if (cb != null && !cache.closed && (tile != null || cache.exhausted)) {
                                cache.exhausted = false;
                                handler1 = cache.mainHandler;
                                msg2 = new TaskRunner2(18, cb);
                                handler1.post(msg2);
                                return;
                            }
                            return;
                        }
                        tile = loaded;
                    }
                    l9: {
                        try {
                            if (cache.closed) {
                                break l9;
                            }
                            // Skipped if the cache closed during the load, so a closed cache
                            // receives no new entries.
                            cache.cache.put(this.key, tile);
                        } catch (Throwable ex) {
                            failure = ex;
                            break l2;
                        }
                        cache.inFlight.remove(this.key);
                        cache.activeCount.decrementAndGet();
                        ActionCallback cb = this.callback;
                        // The tile is in hand, so the callback needs only an open cache, not the
                        // exhausted flag.
                        if (cb != null && !cache.closed) {
                            cache.exhausted = false;
                            handler1 = cache.mainHandler;
                            msg2 = new TaskRunner2(18, cb);
                            handler1.post(msg2);
                            return;
                        }
                        return;
                    }
                    cache.inFlight.remove(this.key);
                    cache.activeCount.decrementAndGet();
                    ActionCallback cb = this.callback;
                    if (cb != null && !cache.closed) {
                        cache.exhausted = false;
                        handler1 = cache.mainHandler;
                        msg2 = new TaskRunner2(18, cb);
                        handler1.post(msg2);
                        return;
                    }
                    return;
                }
                tile = loaded;
            }
            // On the failure path, tile holds whatever was loaded before the exception. A tile
            // decoded before a later step threw can therefore still trigger the callback.
            try {
                DiagnosticLog.log("NAV", "tile load failed: " + failure.getMessage());
            } catch (Throwable ex) {
                cache.inFlight.remove(this.key);
                cache.activeCount.decrementAndGet();
                ActionCallback cb = this.callback;
                if (cb != null && !cache.closed && (tile != null || cache.exhausted)) {
                    cache.exhausted = false;
                    cache.mainHandler.post(new TaskRunner2(18, cb));
                }
                throw ex;
            }
            cache.inFlight.remove(this.key);
            cache.activeCount.decrementAndGet();
            ActionCallback cb = this.callback;
            if (cb == null || cache.closed || tile == null && !cache.exhausted) {
                return;
            }
            cache.exhausted = false;
            handler1 = cache.mainHandler;
            msg2 = new TaskRunner2(18, cb);
            handler1.post(msg2);
            return;
        }
        // A skipped request has no tile, so the callback fires only if exhausted is set.
        cache.inFlight.remove(this.key);
        cache.activeCount.decrementAndGet();
        ActionCallback cb = this.callback;
        if (cb == null || cache.closed || !cache.exhausted) {
            return;
        }
        cache.exhausted = false;
        handler = cache.mainHandler;
        msg1 = new TaskRunner2(18, cb);
        handler.post(msg1);
    }
}
