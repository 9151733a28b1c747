/*
 * Stores tune files in several places and decides which tunes may be opened, by comparing each
 * file's SHA-256 hash against a list of hashes this app wrote or adopted. saveTune tries the
 * public folders, MediaStore and the app folder in turn, and records the hash of anything saved
 * into Tunes; writeTune builds on it with a ".part" write, a read-back check, removal of older
 * same-named copies and a rename. listTunes merges every place through one shared `seen` set, so
 * on a name clash the place scanned first wins, then sorts the result. The hash list is loaded
 * lazily from tunes_ours.json by loadOwnTunes, grows through saveTune and adoptNewTunes, and is
 * written back by saveOwnTunes. `cacheLock` guards that in-memory state and `fileLock` keeps the
 * list-file writes apart.
 */
package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;

/**
 * Only static members and declared abstract, so it is used through the class and never
 * instantiated.
 */
public abstract class TuneStore {

    //─── Paths and file names ──────────────────────────────────────────────────

    //a readable folder name for the diagnostic log
    public static String describeFolder(File folder) {
        // The "/Documents/" test runs first, so a path containing both segments is labelled as
        // Documents; "/x/Documents/DashForge" gives "Documents/DashForge", "/x/DashForge" gives
        // "DashForge (storage root)". The trailing slash means the folder must sit inside
        // Documents or Download.
        final String absolutePath = folder.getAbsolutePath();
        if (absolutePath.contains("/Documents/")) {
            return "Documents/" + folder.getName();
        }
        else if (absolutePath.contains("/Download/")) {
            return "Download/" + folder.getName();
        }
        else {
            return folder.getName() + " (storage root)";
        }
    }

    //─── Own-tune recognition ──────────────────────────────────────────────────

    //guards the own-tune list; `fileLock` keeps writes of its file apart
    public static final Object cacheLock = new Object();
    /**
     * Only saveOwnTunes takes it, always before `cacheLock`, so the two locks are nested in one
     * order.
     */
    public static final Object fileLock = new Object();

    //content hashes of every tune file this app has written or adopted. The
    //only proof we wrote a file is its hash, so the hashes are kept.
    //Everything else gets refused unless Tune import is unlocked.
    //
    //Built once from the file and only ever added to.
    public static LinkedHashSet<String> ownHashes;
    /**
     * Places already adopted, as keys "dir:" plus an absolute path, "ms" for MediaStore, or
     * "grant:" plus a tree URI; each place is adopted once.
     */
    public static final HashSet<String> ownPlaces = new HashSet<>();
    //set when the list file can't be read: every tune then counts as our own
    public static boolean escapeHatch;
    //tune key -> content hash, so a listing doesn't rehash unchanged files
    public static final HashMap<String, String> hashCache = new HashMap<>();

    //─── Saving tune files ─────────────────────────────────────────────────────

    //writes into a plain folder; on failure a half-written file is removed
    public static CrankingSettingsHolder writeFile(File dir, String fileName, byte[] data, String label) {
        // Set only after the stream has opened, so the catch deletes a file this call created and
        // never one that was already there.
        File outputFile = null;
        try {
            // A folder that neither exists nor can be created yields null, and saveTune goes on to
            // the next place.
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            File candidate = new File(dir, fileName);
            if (candidate.exists()) {
                // An existing name is not overwritten: "x.mst" becomes "x (2).mst", "x (3).mst"
                // and so on.
                candidate = uniqueFile(dir, fileName);
            }
            FileOutputStream outputStream = new FileOutputStream(candidate);
            outputFile = candidate;
            try {
                outputStream.write(data);
                outputStream.flush();
                // Syncing to the device before reporting success means a saved result is really on
                // disk.
                outputStream.getFD().sync();
            }
            finally {
                outputStream.close();
            }
            DiagnosticLog.log("TUNE", "saved -> " + label + "/" + outputFile.getName());
            // For a plain-folder save, primary holds the display path and tertiary the File;
            // secondary stays unset, which writeTune uses to tell a file save from a MediaStore
            // one.
            CrankingSettingsHolder holder = new CrankingSettingsHolder(27);
            holder.primary = label + "/" + outputFile.getName();
            holder.tertiary = outputFile;
            return holder;
        }
        catch (Throwable t) {
            DiagnosticLog.log("TUNE", "file save " + label + " failed: " + t);
            //never leave half a tune behind
            if (outputFile != null) {
                outputFile.delete();
            }
        }
        return null;
    }

    //tries the public folders directly while storage permission allows it,
    //then MediaStore, then the public folders again, and the app's own folder last
    public static CrankingSettingsHolder saveTune(Context context, String fileName, String mimeType, String subfolder, byte[] data) {
        // On API 29 with subfolder "Tunes", oldLabel is "Documents/DashForge/Tunes" and newLabel
        // is "Download/DashForge/Tunes"; from API 30 both are under Documents.
        final String oldLabel = "Documents/DashForge/".concat(subfolder);
        final String newLabel = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ? "Documents/DashForge" : "Download/DashForge")
            + "/" + subfolder;
        // Direct writes to public folders are tried first only below API 30, and only with storage
        // permission granted.
        final boolean allowDocuments = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R
            && context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED;
        CrankingSettingsHolder result = null;

        if (allowDocuments) {
            result = writeFile(new File(DashForgeUtils.getDocumentsFolder(), subfolder), fileName, data, oldLabel);
            //storage root while the Documents folder is blocked
            if (result == null) {
                result = writeFile(new File(DashForgeUtils.getDashForgeFolder(), subfolder), fileName, data, Utils.join("DashForge/", subfolder, " (storage root)"));
            }
        }

        //then MediaStore
        if (result == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Each volume name is tried in turn; the break after a success stops the loop, and a
            // null insert moves on to the next volume.
            for (String volume : new String[]{"external_primary", MediaStore.VOLUME_EXTERNAL}) {
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                    contentValues.put(MediaStore.Downloads.RELATIVE_PATH, newLabel);
                    // The row stays pending, and hidden from other apps, until the bytes are
                    // written and the flag is cleared below.
                    contentValues.put(MediaStore.Downloads.IS_PENDING, 1);

                    Uri uri = context.getContentResolver().insert(DashForgeUtils.getDownloadsUri(volume), contentValues);
                    if (uri == null) {
                        continue;
                    }
                    boolean succeeded = false;
                    try {
                        OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                        if (outputStream != null) {
                            try {
                                outputStream.write(data);
                                outputStream.flush();
                            }
                            finally {
                                outputStream.close();
                            }
                            succeeded = true;
                        }
                    }
                    catch (Throwable t) {
                        DiagnosticLog.log("TUNE", "mediastore write " + volume + " failed: " + t);
                    }
                    // A row whose write failed is deleted so that no empty pending entry is left,
                    // then the next volume is tried.
                    if (!succeeded) {
                        try {
                            context.getContentResolver().delete(uri, null, null);
                        }
                        catch (Throwable ignored) {
                        }
                        continue;
                    }
                    ContentValues published = new ContentValues();
                    published.put(MediaStore.Downloads.IS_PENDING, 0);
                    context.getContentResolver().update(uri, published, null, null);
                    DiagnosticLog.log("TUNE", "saved -> " + newLabel + "/" + fileName);
                    result = new CrankingSettingsHolder(27);
                    result.primary = newLabel + "/" + fileName;
                    result.secondary = uri;
                    break;
                }
                catch (Throwable t) {
                    DiagnosticLog.log("TUNE", "mediastore save " + volume + " failed: " + t);
                }
            }
        }

        // Runs only when the first direct attempt was skipped, so a public folder is never written
        // twice in one call.
        if (result == null && !allowDocuments) {
            result = writeFile(new File(DashForgeUtils.getDocumentsFolder(), subfolder), fileName, data, oldLabel);
            if (result == null) {
                result = writeFile(new File(DashForgeUtils.getDashForgeFolder(), subfolder), fileName, data, Utils.join("DashForge/", subfolder, " (storage root)"));
            }
        }

        if (result == null) {
            //the app folder is a last resort: only this app can see it
            File appDir = context.getExternalFilesDir(null);
            result = writeFile(new File(appDir, subfolder), fileName, data, "app-private");
        }

        // Only tunes count here; other subfolders are saved without touching the hash list.
        if (result != null && "Tunes".equals(subfolder)) {
            //note our own tunes at the source: the hash recognises this exact file again
            try {
                // The hash is of the exact bytes written, which is what readTune and isForeignTune
                // later compute from the file.
                final String hash = SyncUtil.sha256Bytes(data);
                // Loading first makes sure the set exists and that hashes already in the file are
                // kept, not replaced by a set holding just this one.
                loadOwnTunes(context);
                synchronized (cacheLock) {
                    // A hash already present means the list is unchanged, so the file is not
                    // rewritten.
                    if (!ownHashes.add(hash)) {
                        return result;
                    }
                    // The cap is 20000 hashes; a LinkedHashSet iterates in insertion order, so the
                    // oldest hashes are dropped first.
                    while (ownHashes.size() > 20000) {
                        final Iterator<String> it = ownHashes.iterator();
                        it.next();
                        it.remove();
                    }
                }
                // Called outside `cacheLock`; saveOwnTunes takes `fileLock` and then `cacheLock`
                // itself, and writes nothing while the list is flagged unreadable.
                saveOwnTunes(context);
            }
            catch (Throwable t) {
                DiagnosticLog.log("TUNE", "couldn't note an own tune: ".concat(t.getClass().getSimpleName()));
            }
        }
        return result;
    }

    /**
     * Returns the human-readable location from the holder, such as
     * "Documents/DashForge/Tunes/x.mst", not a file-system path; null when every place failed.
     */
    public static String saveTuneGetPath(Context context, String fileName, String mimeType, String subfolder, byte[] data) {
        final CrankingSettingsHolder result = saveTune(context, fileName, mimeType, subfolder, data);
        if (result == null) {
            return null;
        }
        return (String) result.primary;
    }

    //a file name made safe for every storage place, without ".mst" and at most 60 characters
    public static String sanitizeName(String label) {
        // Example: "  My Tune.MST " is trimmed and loses its ".MST" (matched in any case), giving
        // "My Tune"; "a/b:c" becomes "a_b_c".
        final String trimmed = label == null ? "" : label.trim();
        String cleaned = (trimmed.toLowerCase(Locale.US).endsWith(".mst") ? Utils.trimTail(4, 0, trimmed) : trimmed)
            .replaceAll("[^A-Za-z0-9 ._-]", "_").trim();
        if (cleaned.length() == 0) {
            // Null, blank or fully stripped input still gives a usable name.
            cleaned = "tune";
        }
        return cleaned.length() > 60 ? cleaned.substring(0, 60) : cleaned;
    }

    //writes the tune as a ".part" file first, checks that it reads back, and only
    //then replaces the old copy; returns the saved path or null
    public static String writeTune(Context context, OfflineResult tune, String label) {
        final String base = sanitizeName(label);
        final String fileName = base.concat(".mst");
        // Bytes use the platform default charset, and these same bytes are compared after the
        // read-back.
        final byte[] bytes = tune.serialize().getBytes();
        // Going through saveTune means the part file's hash is recorded; the finished file has the
        // same bytes, so it is recognised as this app's too.
        final CrankingSettingsHolder part = saveTune(context, base.concat(".mst.part"), "application/octet-stream", "Tunes", bytes);
        if (part == null) {
            return null;
        }
        boolean verified;
        try {
            // A non-null secondary means the part went to MediaStore and is read through its URI;
            // otherwise it is read from the File in tertiary.
            final InputStream inputStream = (Uri) part.secondary != null
                    ? context.getContentResolver().openInputStream((Uri) part.secondary)
                    : new FileInputStream((File) part.tertiary);
            // The whole file is read back and must match byte for byte; a null stream or any
            // exception counts as a failed check.
            verified = inputStream != null && Arrays.equals(FileUtil2.readAllBytes(inputStream, Long.MAX_VALUE), bytes);
        }
        catch (Throwable t) {
            verified = false;
        }
        // On a failed check only the part file is removed; older copies have not been touched yet,
        // so nothing is lost.
        if (!verified) {
            DiagnosticLog.log("TUNE", "save of " + fileName + " didn't read back \u2014 the old copy is kept");
            try {
                if ((Uri) part.secondary != null) {
                    context.getContentResolver().delete((Uri) part.secondary, null, null);
                }
                else {
                    final File partFile = (File) part.tertiary;
                    if (partFile != null) {
                        partFile.delete();
                    }
                }
            }
            catch (Throwable ignored) {
            }
            return null;
        }
        // Every listed copy with this base name, in every place, is removed before the rename. A
        // ".mst.part" name is not a tune name for listTunes, so the part file itself survives.
        deleteTunesNamed(context, base, listTunes(context, null));
        boolean renamed;
        try {
            if ((Uri) part.secondary != null) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                // A MediaStore entry is renamed by updating its display name; at least one updated
                // row counts as success.
                renamed = context.getContentResolver().update((Uri) part.secondary, values, null, null) > 0;
            }
            else {
                final File partFile = (File) part.tertiary;
                // A plain file is renamed inside its own folder.
                renamed = partFile != null && partFile.renameTo(new File(((File) part.tertiary).getParentFile(), fileName));
            }
        }
        catch (Throwable t) {
            renamed = false;
        }
        if (!renamed) {
            //the rename wasn't allowed: write the final name anew and drop the part file
            final CrankingSettingsHolder copy = saveTune(context, fileName, "application/octet-stream", "Tunes", bytes);
            if (copy == null) {
                // The older copies were already deleted, so the verified part file is left in
                // place as the only copy and null is returned.
                Utils.logAppendTail(Utils.concatToBuilder("save of ", fileName, ": rename and rewrite failed \u2014 the new copy is kept as "),
                        (String) part.primary, "TUNE");
                return null;
            }
            try {
                if ((Uri) part.secondary != null) {
                    context.getContentResolver().delete((Uri) part.secondary, null, null);
                }
                else {
                    final File partFile = (File) part.tertiary;
                    if (partFile != null) {
                        partFile.delete();
                    }
                }
            }
            catch (Throwable ignored) {
            }
            return (String) copy.primary;
        }
        final String path = (String) part.primary;
        // Example: "Documents/DashForge/Tunes/x.mst.part" becomes
        // "Documents/DashForge/Tunes/x.mst".
        return path.substring(0, path.lastIndexOf('/') + 1).concat(fileName);
    }

    //─── Listing tunes ─────────────────────────────────────────────────────────

    public static boolean isTuneName(String fileName, String extension) {
        // With no extension given, both ".mst" and ".mst.txt" names count; the test ignores case.
        if (extension == null) {
            final String lower = fileName.toLowerCase(Locale.US);
            return lower.endsWith(".mst") || lower.endsWith(".mst.txt");
        }
        // Only the file name is lower-cased, so a given extension must itself be lower case, such
        // as ".msq".
        return fileName.toLowerCase(Locale.US).endsWith(extension);
    }

    //TuneEntry.name is the name without its extension
    public static String stripExtension(String name, String extension) {
        if (extension != null) {
            // Assumes the name ends with the extension, which the callers check with isTuneName
            // first; only the length is cut.
            return name.substring(0, name.length() - extension.length());
        }
        final Locale locale = Locale.US;
        // With no extension, ".txt" is dropped first and then ".mst", so "A.MST.txt" becomes "A".
        if (name.toLowerCase(locale).endsWith(".txt")) {
            name = Utils.trimTail(4, 0, name);
        }
        return name.toLowerCase(locale).endsWith(".mst") ? Utils.trimTail(4, 0, name) : name;
    }

    public static void scanFolder(File dir, String origin, ArrayList<TuneEntry> out, HashSet<String> seen, String extension) {
        // A missing path, a plain file or an unlistable folder adds nothing.
        if (!dir.isDirectory()) {
            return;
        }
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && isTuneName(file.getName(), extension)) {
                final String name = stripExtension(file.getName(), extension);
                // Names are compared lower-cased, so the first place scanned keeps a name and
                // later copies of it are skipped.
                if (seen.add(name.toLowerCase(Locale.US))) {
                    // Folder entries carry a File and no URI, which is how readers choose between
                    // a file stream and the content resolver.
                    out.add(new TuneEntry(name, file.lastModified(), file.length(), origin, null, file));
                }
            }
        }
    }

    public static boolean queryMediaStore(Context context, Uri table, String[] pathArgs, String origin, ArrayList<TuneEntry> out, HashSet<String> seen, String extension) {
        Cursor cursor = null;
        try {
            // Only rows whose relative path matches the LIKE pattern are returned, with id, name,
            // modification time and size.
            cursor = context.getContentResolver().query(table, new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.DATE_MODIFIED, MediaStore.Downloads.SIZE}, MediaStore.Downloads.RELATIVE_PATH + " LIKE ?", pathArgs, null);
            if (cursor == null) {
                return false;
            }
            // getColumnIndex gives -1 for a missing column, so every read below falls back to null
            // or 0.
            final int idIndex = cursor.getColumnIndex(MediaStore.Downloads._ID);
            final int nameIndex = cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME);
            final int modifiedIndex = cursor.getColumnIndex(MediaStore.Downloads.DATE_MODIFIED);
            final int sizeIndex = cursor.getColumnIndex(MediaStore.Downloads.SIZE);
            while (cursor.moveToNext()) {
                final String displayName = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                if (displayName == null || !isTuneName(displayName, extension)) {
                    continue;
                }
                final String name = stripExtension(displayName, extension);
                //a tune already found in another place is listed once
                if (seen.add(name.toLowerCase(Locale.US))) {
                    final long id = idIndex >= 0 ? cursor.getLong(idIndex) : 0L;
                    final long modified = modifiedIndex >= 0 ? cursor.getLong(modifiedIndex) * 1000L : 0L; //DATE_MODIFIED is in seconds
                    final long size = sizeIndex >= 0 ? cursor.getLong(sizeIndex) : 0L;
                    // The entry's URI is the queried table with the row id appended, which is what
                    // deleteTunesNamed and the readers open.
                    out.add(new TuneEntry(name, modified, size, origin, ContentUris.withAppendedId(table, id), null));
                }
            }
            // True means the query ran through; false comes from a null cursor or any exception,
            // and rows already added before an exception stay in `out`.
            return true;
        }
        catch (Throwable t) {
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //the Tunes folder inside the folder the user granted access to
    public static void scanGrantedFolder(Context context, ArrayList<TuneEntry> out, HashSet<String> seen, String extension) {
        TreeFile folder;
        try {
            final TreeFile root = DashForgeUtils.findDashForgeFolder(context);
            // Looks for the Tunes folder under the granted DashForge folder; any failure or absent
            // folder lists nothing.
            folder = root == null ? null : DashForgeUtils.findChildFolder(context, root.treeUri, root, "Tunes");
        }
        catch (Throwable t) {
            return;
        }
        if (folder == null) {
            return;
        }
        for (TreeFile child : DashForgeUtils.listChildren(context, folder.treeUri, folder)) {
            if (!child.isFolder && isTuneName(child.name, extension)) {
                final String name = stripExtension(child.name, extension);
                if (seen.add(name.toLowerCase(Locale.US))) {
                    // Granted-folder entries carry a document URI and report the Documents origin.
                    out.add(new TuneEntry(name, child.modified, child.size, "Documents/DashForge/Tunes", child.documentUri, null));
                }
            }
        }
    }

    //true only if every MediaStore query went through
    public static boolean scanMediaStore(Context context, ArrayList<TuneEntry> out, HashSet<String> seen, String extension) {
        // With no extension the pattern matches anything under the DashForge folder, for example
        // "Documents/DashForge/%"; with an extension it is narrowed to the Tunes subfolder,
        // "Documents/DashForge/Tunes/%".
        final String like = extension == null ? "/%" : "/Tunes/%";
        boolean complete = queryMediaStore(context, DashForgeUtils.mediaFileUri(MediaStore.VOLUME_EXTERNAL),
            new String[]{"Documents/DashForge".concat(like)}, "Documents/DashForge/Tunes",
            out, seen, extension);
        // The `&=` does not short-circuit, so every query still runs after an earlier one failed.
        complete &= queryMediaStore(context, Uri.parse("content://media/external/downloads"), new String[]{"Download/DashForge".concat(like)}, "Download/DashForge/Tunes", out, seen, extension);
        complete &= queryMediaStore(context, Uri.parse("content://media/external/downloads"), new String[]{"Download/MS3Dash".concat(like)}, "Download/MS3Dash/Tunes", out, seen, extension);
        return complete;
    }

    public static File uniqueFile(File dir, String fileName) {
        // With `dot > 0`, a name that starts with a dot keeps its whole name as the base and gets
        // no extension.
        final int dot = fileName.lastIndexOf('.');
        final String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        final String extension = dot > 0 ? fileName.substring(dot) : "";
        // "x.mst" is tried as "x (2).mst" up to "x (999).mst"; after that a timestamp suffix is
        // used.
        for (int n = 2; n < 1000; n++) {
            final File candidate = new File(dir, base + " (" + n + ")" + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        return new File(dir, Utils.joinToBuilder(base, " ").append(System.currentTimeMillis()).append(extension).toString());
    }

    //a tune name no listed tune is using yet
    public static String uniqueName(Context context, String label) {
        final String base = sanitizeName(label);
        final HashSet<String> used = new HashSet<>();
        // Only names from listTunes with no extension count, that is ".mst" and ".mst.txt" tunes,
        // compared lower-cased.
        for (TuneEntry entry : listTunes(context, null)) {
            used.add(entry.name.toLowerCase(Locale.US));
        }
        if (!used.contains(base.toLowerCase(Locale.US))) {
            return base;
        }
        for (int n = 2; n < 1000; n++) {
            //the stem is cut first so the " (n)" survives sanitizeName's length limit
            final String stem = base.length() > 54 ? base.substring(0, 54) : base;
            final String candidate = sanitizeName(stem + " (" + n + ")");
            if (!used.contains(candidate.toLowerCase(Locale.US))) {
                return candidate;
            }
        }
        // Reached only when names 2 to 999 are all taken.
        return sanitizeName(Utils.joinToBuilder(base, " ").append(System.currentTimeMillis()).toString());
    }

    //deletes every copy of the tune `name` in every place; true if anything was deleted
    public static boolean deleteTunesNamed(Context context, String name, ArrayList<TuneEntry> entries) {
        // The first pass removes the copies found in the listing; the second pass below looks for
        // them by exact file name as well.
        boolean deleted = false;
        for (TuneEntry entry : entries) {
            if (!(entry.name.equalsIgnoreCase(name))) {
                continue;
            }
            final Uri uri = entry.uri;
            try {
                // The URI kind decides how a copy is removed: tree documents through the document
                // API, other URIs through the content resolver, entries without a URI through
                // their File.
                if (uri != null && DashForgeUtils.isDocumentTreeUri(uri)) {
                    //a tune sitting in a folder this program was granted
                    deleted |= DashForgeUtils.deleteDocument(context, uri);
                }
                else if (uri != null) {
                    deleted |= context.getContentResolver().delete(uri, null, null) > 0;
                }
                else if (entry.file != null) {
                    deleted |= entry.file.delete();
                }
            }
            catch (Throwable ignored) {
            }
        }

        // The second pass tries both tune file names in every place, which also reaches copies the
        // listing skipped because another place had the same name first.
        final String[] fileNames = {name.concat(".mst"), name.concat(".mst.txt")};
        ArrayList<TreeFile> grantedChildren;
        try {
            final TreeFile root = DashForgeUtils.findDashForgeFolder(context);
            final TreeFile tunes = root == null ? null : DashForgeUtils.findChildFolder(context, root.treeUri, root, "Tunes");
            // Any failure finding the granted folder just skips it in this pass.
            grantedChildren = tunes != null ? DashForgeUtils.listChildren(context, tunes.treeUri, tunes) : null;
        }
        catch (Throwable t) {
            grantedChildren = null;
        }
        for (String fileName : fileNames) {
            if (grantedChildren != null) {
                for (TreeFile child : grantedChildren) {
                    if (!child.isFolder && child.name.equalsIgnoreCase(fileName)) {
                        deleted |= DashForgeUtils.deleteDocument(context, child.documentUri);
                    }
                }
            }
            try {
                // Removes matching Documents entries through MediaStore, matched by exact display
                // name and a relative path under Documents/DashForge.
                deleted |= context.getContentResolver().delete(DashForgeUtils.mediaFileUri(MediaStore.VOLUME_EXTERNAL),
                        "_display_name = ? AND relative_path LIKE ?", new String[]{fileName, "Documents/DashForge/%"}) > 0;
            }
            catch (Throwable ignored) {
            }
            for (String path : new String[]{"Download/DashForge/%", "Download/MS3Dash/%"}) {
                try {
                    // The delete runs before the `|`, so it is always attempted, and a success
                    // from an earlier step is never cleared.
                    deleted = context.getContentResolver().delete(Uri.parse("content://media/external/downloads"),
                            "_display_name = ? AND relative_path LIKE ?", new String[]{fileName, path}) > 0 | deleted;
                }
                catch (Throwable ignored) {
                }
            }
            // Plain-file copies in each candidate folder's Tunes subfolder are removed as well.
            for (File candidateData : DashForgeUtils.getFolderCandidates()) {
                final File candidate = new File(new File(candidateData, "Tunes"), fileName);
                if (candidate.isFile()) {
                    deleted |= candidate.delete();
                }
            }
            // The app's own Tunes folder is checked last.
            final File appFile = new File(new File(context.getExternalFilesDir(null), "Tunes"), fileName);
            if (appFile.isFile()) {
                deleted = appFile.delete() | deleted;
            }
        }
        return deleted;
    }

    //─── Unified tune opening ──────────────────────────────────────────────────

    //imports a tune file from outside; returns the message to show
    public static String importTune(Context context, String name, byte[] fileBytes) {
        final DashFeature feature = DashFeature.TUNE_IMPORT;
        // While Tune import is locked, the message shown carries the lock reason and nothing is
        // parsed.
        if (!InstallIds.isUnlocked(context, feature)) {
            return TuneUtil.format(context, 72, InstallIds.lockReason(context, feature));
        }
        try {
            // Parses the full tune with the default charset; the `false` flag differs from the one
            // readTuneHeader passes.
            final OfflineResult tune = OfflineResult.parse(new String(fileBytes), false);
            final ArrayList errors = tune.failedPages;
            final ArrayList entries = tune.pages;
            // A file with no pages and no failed pages gets one message, and any failed page gets
            // another; either way nothing is saved.
            if (entries.isEmpty() && errors.isEmpty()) {
                return TuneUtil.get(context, 3477);
            }
            if (!errors.isEmpty()) {
                return TuneUtil.get(context, 3478);
            }
            // A missing name falls back to the tune's own label, then to "imported-tune".
            if (name == null || name.isEmpty()) {
                final String tuneName = tune.label;
                if (tuneName != null && !tuneName.isEmpty()) {
                    name = tune.label;
                }
                else {
                    name = "imported-tune";
                }
            }
            // A unique name matters here, because writeTune deletes every tune already using its
            // name.
            final String saveName = uniqueName(context, name);
            final String tuneName = tune.label;
            if (tuneName == null || tuneName.isEmpty()) {
                // A tune without a label takes the name it is saved under.
                tune.label = saveName;
            }
            // Expects `source` to be non-null; an empty source is marked as "file".
            if (tune.source.isEmpty()) {
                tune.source = "file";
            }
            // writeTune records the hash through saveTune, so the imported tune is later
            // recognised as this app's own.
            if (writeTune(context, tune, saveName) == null) {
                return TuneUtil.get(context, 3479);
            }
            final Integer count = entries.size();
            final String signature = tune.signature;
            // The success message gives the saved name, the page count, and the signature or a
            // fallback text when there is none.
            return TuneUtil.format(context, 3480, saveName, count, signature != null && !signature.isEmpty() ? tune.signature : TuneUtil.get(context, 3481));
        }
        catch (Throwable t) {
            DiagnosticLog.log("TUNES", "import failed: " + t);
            // Any failure while parsing or saving is logged and reported as a message, not thrown
            // to the caller.
            return TuneUtil.format(context, 3482, DiagnosticLog.describeError(context, t));
        }
    }

    public static ArrayList<TuneEntry> listTunes(Context context, String extension) {
        final ArrayList<TuneEntry> out = new ArrayList<>();
        final HashSet<String> seen = new HashSet<>();

        // Scan order sets priority on a name clash: public candidate folders, then the app folder,
        // then MediaStore from API 29, then the granted folder.
        for (File candidateData : DashForgeUtils.getFolderCandidates()) {
            File candidate = new File(candidateData, "Tunes");
            scanFolder(candidate, describeFolder(candidateData).concat("/Tunes"), out, seen, extension);
        }

        scanFolder(new File(context.getExternalFilesDir(null), "Tunes"), "app-private", out, seen, extension);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scanMediaStore(context, out, seen, extension);
        }

        //duplicates are dropped by `seen`
        scanGrantedFolder(context, out, seen, extension);

        // The merged list is sorted with EntryComparator before it is returned.
        Collections.sort(out, new EntryComparator(19));
        return out;
    }

    //reads a whole tune; one not written by this app needs Tune import
    public static OfflineResult readTune(Context context, TuneEntry entry) {
        try {
            final String name = entry.name;
            // URI entries are opened through the content resolver, file entries directly.
            final InputStream inputStream = entry.uri != null
                    ? context.getContentResolver().openInputStream(entry.uri)
                    : new FileInputStream(entry.file);
            if (inputStream != null) {
                final byte[] data = FileUtil2.readAllBytes(inputStream, Long.MAX_VALUE);
                boolean allowed;
                // With Tune import unlocked, any tune is parsed; otherwise the content hash must
                // be on the own-tune list.
                if (!InstallIds.isUnlocked(context, DashFeature.TUNE_IMPORT)) {
                    boolean own;
                    try {
                        // A failure while hashing counts as foreign.
                        own = isOwnHash(context, SyncUtil.sha256Bytes(data));
                    }
                    catch (Throwable t) {
                        own = false;
                    }
                    allowed = own;
                }
                else {
                    allowed = true;
                }
                if (allowed) {
                    final OfflineResult tune = OfflineResult.parse(new String(data), false);
                    final String tuneName = tune.label;
                    if (tuneName == null || tuneName.length() == 0) {
                        // A tune with no label takes the listed file name.
                        tune.label = name;
                    }
                    return tune;
                }
                // A refused tune is logged and null is returned, just as for an unreadable one.
                DiagnosticLog.log("TUNE", name.concat(" wasn't written by this app: it needs Tune import"));
            }
            return null;
        }
        catch (Throwable t) {
            DiagnosticLog.log("TUNE", "read failed " + entry.name + ": " + t);
        }
        return null;
    }

    //reads only up to the first page (at most 64 KiB) and parses the header from it
    public static OfflineResult readTuneHeader(Context context, TuneEntry entry) {
        InputStream inputStream = null;
        try {
            inputStream = entry.uri != null
                    ? context.getContentResolver().openInputStream(entry.uri)
                    : new FileInputStream(entry.file);
            if (inputStream == null) {
                return null;
            }
            // Bytes are collected as they are read, so the parsed text is exactly what was read.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            final byte[] chunk = new byte[1024];
            String tail = "";
            while (true) {
                final int read = inputStream.read(chunk);
                // The limit is tested before each write, so the buffer can pass 64 KiB by at most
                // one 1024-byte chunk.
                if (read <= 0 || buffer.size() >= 65536) {
                    break;
                }
                buffer.write(chunk, 0, read);
                // ISO-8859-1 maps every byte to one character, so the marker search works on any
                // bytes and never splits a multi-byte character.
                final String text = tail + new String(chunk, 0, read, "ISO-8859-1");
                // The chunk with the marker is kept, so the buffer holds the header and the start
                // of the first page.
                if (text.contains("\npage=")) {
                    break;
                }
                //the marker may straddle two chunks
                tail = text.substring(Math.max(0, text.length() - 6));
            }
            // Parsed with the default charset and the header-only flag set.
            final OfflineResult tune = OfflineResult.parse(new String(buffer.toByteArray()), true);
            final String tuneName = tune.label;
            if (tuneName == null || tuneName.length() == 0) {
                // As in readTune, an unlabelled tune takes the entry's name.
                tune.label = entry.name;
            }
            return tune;
        }
        catch (Throwable t) {
            DiagnosticLog.log("TUNE", "header read failed " + entry.name + ": " + t);
            return null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Throwable ignored) {
                }
            }
        }
    }

    //─── The own-tune list ─────────────────────────────────────────────────────

    public static String readTuneHash(Context context, TuneEntry entry) {
        String hash = null;
        InputStream inputStream = null;
        try {
            if (entry.uri != null) {
                inputStream = context.getContentResolver().openInputStream(entry.uri);
            }
            else {
                inputStream = new FileInputStream(entry.file);
            }
            if (inputStream != null) {
                // The stream is hashed as it is read, without loading the whole file into memory.
                hash = SyncUtil.sha256Stream(inputStream);
            }
        }
        catch (Throwable t) {
            // Any failure gives null, as does a resolver returning no stream.
            return null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Throwable ignored) {
                }
            }
        }
        return hash;
    }

    //true if the tune needs Tune import to be opened
    public static boolean isForeignTune(Context context, TuneEntry entry) {
        // With Tune import unlocked, no tune counts as foreign and nothing is hashed.
        if (InstallIds.isUnlocked(context, DashFeature.TUNE_IMPORT)) {
            return false;
        }
        final String key = tuneKey(entry);
        String hash;
        synchronized (hashCache) {
            hash = hashCache.get(key);
        }
        // On a cache miss the file is hashed once and the result stored under the entry's key.
        if (hash == null) {
            hash = readTuneHash(context, entry);
            if (hash == null) {
                // An unreadable file counts as foreign and is not cached, so it is tried again
                // next time.
                return true;
            }
            synchronized (hashCache) {
                hashCache.put(key, hash);
            }
        }
        return !isOwnHash(context, hash);
    }

    public static String tuneKey(TuneEntry entry) {
        // Example: a file entry with path "/t/a.mst", size 1234 and modified 5000 gives
        // "/t/a.mst|1234|5000"; the name is used only when there is neither a URI nor a File.
        final String location = entry.uri != null ? entry.uri.toString() : (entry.file != null ? entry.file.getPath() : entry.name);
        return location + "|" + entry.size + "|" + entry.modified;
    }

    // True while the user's own definition is set to stand in for the built-in one for this key.
    public static boolean isTrusted(Context context, String key) {
        // Reads a boolean preference named "override:" plus the trimmed key, false when it is
        // absent.
        return SyncUtil.userPrefs(context).getBoolean("override:" + key.trim(), false);
    }

    public static boolean isOwnHash(Context context, String hash) {
        // Loads the list if needed; while the list file is unreadable, every hash counts as this
        // app's own.
        loadOwnTunes(context);
        synchronized (cacheLock) {
            return escapeHatch || ownHashes.contains(hash);
        }
    }

    public static void loadOwnTunes(Context context) {
        synchronized (cacheLock) {
            // Once the set exists it is only ever added to, so later calls return here at once.
            if (ownHashes != null) {
                return;
            }
        }
        final LinkedHashSet<String> hashes = new LinkedHashSet<>();
        final HashSet<String> places = new HashSet<>();
        final File target = new File(InstallIds.getInstallDir(context), "tunes_ours.json");
        boolean missingAdoption = false;
        // With no list file yet, the set starts empty and the escape hatch stays off.
        if (target.isFile()) {
            try {
                final JSONObject json = new JSONObject(new String(FileUtil2.readFileBytes(target), "UTF-8"));
                final JSONArray hashesArray = json.optJSONArray("hashes");
                final JSONArray placesArray = json.optJSONArray("places");
                for (int i = 0; hashesArray != null && i < hashesArray.length(); i++) {
                    // Missing arrays are skipped, and a non-string item is read as an empty
                    // string.
                    hashes.add(hashesArray.optString(i, ""));
                }
                for (int i = 0; placesArray != null && i < placesArray.length(); i++) {
                    places.add(placesArray.optString(i, ""));
                }
            }
            catch (Throwable t) {
                DiagnosticLog.log("TUNE",
                        "own-tune list unreadable (every tune counts as this app's this run; the file is kept): "
                        .concat(t.getClass().getSimpleName()));
                // The file is left on disk untouched; saveOwnTunes refuses to write while this
                // flag is set, so the unreadable list isn't overwritten with a partial one.
                missingAdoption = true;
            }
        }
        synchronized (cacheLock) {
            // The file is read outside the lock, so another thread may have installed its result
            // already; that one is kept and this copy is dropped.
            if (ownHashes == null) {
                ownHashes = hashes;
                ownPlaces.clear();
                ownPlaces.addAll(places);
                escapeHatch = missingAdoption;
            }
        }
    }

    public static void saveOwnTunes(Context context) {
        // `fileLock` keeps two saves from writing the file at once; the JSON is built under
        // `cacheLock` and the write happens after that lock is released.
        synchronized (fileLock) {
            final JSONObject json = new JSONObject();
            synchronized (cacheLock) {
                //an unreadable list is kept as it is
                if (escapeHatch || ownHashes == null) {
                    return;
                }
                try {
                    final JSONArray hashesArray = new JSONArray();
                    final JSONArray placesArray = new JSONArray();
                    for (String hash : ownHashes) {
                        hashesArray.put(hash);
                    }
                    for (String place : ownPlaces) {
                        placesArray.put(place);
                    }
                    // The file holds a version number, the adopted places and the hashes in
                    // insertion order.
                    json.put("v", 2);
                    json.put("places", placesArray);
                    json.put("hashes", hashesArray);
                }
                catch (Throwable t) {
                    return;
                }
            }
            try {
                // Writes through InstallIds into the same file loadOwnTunes reads; a failure is
                // logged and the in-memory list stays as it is.
                InstallIds.writeInstallFile(new File(InstallIds.getInstallDir(context), "tunes_ours.json"), json.toString().getBytes("UTF-8"));
            }
            catch (Throwable t) {
                DiagnosticLog.log("TUNE", "couldn't save the own-tune list: " + t.getClass().getSimpleName());
            }
        }
    }

    //─── Adopting what's already on disk ───────────────────────────────────────

    //counts the tunes already in a place as this app's, once per place
    public static boolean adoptTunes(Context context, String place, ArrayList<TuneEntry> entries) {
        // Files are hashed before the lock is taken, since reading them is slow; unreadable
        // entries are skipped.
        final ArrayList<String> hashes = new ArrayList<>();
        for (TuneEntry entry : entries) {
            final String hash = readTuneHash(context, entry);
            if (hash != null) {
                hashes.add(hash);
            }
        }
        synchronized (cacheLock) {
            //a place already adopted isn't adopted again
            if (escapeHatch || !ownPlaces.add(place)) {
                return false;
            }
            // Expects loadOwnTunes to have run, as adoptNewTunes ensures, so that `ownHashes` is
            // not null.
            ownHashes.addAll(hashes);
        }
        // The place key's prefix only picks the wording of the log line.
        final String where = place.startsWith("grant:") ? "the granted folder"
                : place.startsWith("dir:") ? "a tune folder" : "MediaStore";
        Utils.logAppend(new StringBuilder("own-tune list: ").append(hashes.size()).append(" tune file(s) already in "),
                where, " count as this app's", "TUNE");
        return true;
    }

    //true if the folder was adopted, so that the list is rewritten
    public static boolean adoptFolder(Context context, File dir) {
        final String place = "dir:" + dir.getAbsolutePath();
        // A folder that is missing or can't be listed is not recorded as a place, so a later run
        // tries again.
        if (isKnownPlace(place) || !dir.isDirectory() || dir.listFiles() == null) {
            return false;
        }
        final ArrayList<TuneEntry> found = new ArrayList<>();
        // Each scan gets a fresh `seen` set, so a ".mst" and an ".msq" file with the same name are
        // both hashed.
        for (String extension : new String[]{null, ".msq"}) {
            scanFolder(dir, "", found, new HashSet<String>(), extension);
        }
        return adoptTunes(context, place, found);
    }

    //─── Listing and deleting ──────────────────────────────────────────────────

    //adopts every tune place not adopted yet: the public folders, the app
    //folder, MediaStore and the granted folder
    public static void adoptNewTunes(Context context) {
        // The list has to be loaded before checking the flag and adding hashes.
        loadOwnTunes(context);
        synchronized (cacheLock) {
            // Nothing is adopted while the list is unreadable, since it could not be saved anyway.
            if (escapeHatch) {
                return;
            }
        }
        File[] candidates;
        try {
            candidates = DashForgeUtils.getFolderCandidates();
        }
        catch (Throwable t) {
            // A failure listing the candidate folders just skips them.
            candidates = new File[0];
        }
        boolean changed = false;
        for (File candidateData : candidates) {
            File candidate = new File(candidateData, "Tunes");
            changed |= adoptFolder(context, candidate);
        }
        try {
            changed |= adoptFolder(context, new File(context.getExternalFilesDir(null), "Tunes"));
        }
        catch (Throwable ignored) {
        }
        // MediaStore is adopted once as the single place "ms", and only from API 29, where it is
        // scanned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isKnownPlace("ms")) {
            final ArrayList<TuneEntry> found = new ArrayList<>();
            boolean complete = true;
            for (String extension : new String[]{null, ".msq"}) {
                // Both extensions are scanned, and an incomplete result from either clears
                // `complete`.
                complete &= scanMediaStore(context, found, new HashSet<String>(), extension);
            }
            //an incomplete listing isn't adopted, so the next run tries again
            if (complete) {
                changed |= adoptTunes(context, "ms", found);
            }
        }
        //the same for the folder this program was granted
        try {
            final TreeFile folder = DashForgeUtils.findDashForgeFolder(context);
            // Each granted tree is its own place, so granting a different folder adopts again.
            if (folder != null && !isKnownPlace("grant:" + folder.treeUri)) {
                final TreeFile tunes = DashForgeUtils.findChildFolder(context, folder.treeUri, folder, "Tunes");
                final ArrayList<TuneEntry> found = new ArrayList<>();
                if (tunes != null) {
                    for (String extension : new String[]{null, ".msq"}) {
                        scanGrantedFolder(context, found, new HashSet<String>(), extension);
                    }
                }
                // A granted folder without a Tunes subfolder is still recorded as adopted, with no
                // hashes.
                changed |= adoptTunes(context, "grant:" + folder.treeUri, found);
            }
        }
        catch (Throwable t) {
            DiagnosticLog.log("TUNE", "granted folder not adopted yet: ".concat(t.getClass().getSimpleName()));
        }
        // The file is rewritten only when at least one place was newly adopted.
        if (changed) {
            saveOwnTunes(context);
        }
    }

    //─── Import safety ─────────────────────────────────────────────────────────

    public static boolean isKnownPlace(String place) {
        // Read under `cacheLock` because adoptTunes adds places under the same lock.
        synchronized (cacheLock) {
            return ownPlaces.contains(place);
        }
    }

    // The same stores under the names other callers use.
    public static String save(Context context, OfflineResult tune, String label) {
        // Same result as writeTune, including the deletion of older copies with that name.
        return writeTune(context, tune, label);
    }

    public static JSONObject load(Context context, String key) {
        // Delegates to LapStorage.loadSwitchJson with the same key.
        return LapStorage.loadSwitchJson(context, key);
    }

    public static void save(Context context, String key, JSONObject json) {
        // Delegates to LapStorage.saveSwitchState with the same key and JSON.
        LapStorage.saveSwitchState(context, key, json);
    }
}
