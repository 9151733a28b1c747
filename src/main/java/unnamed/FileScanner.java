/*
 * Finds tune-related files for a picker and sorts them by kind. collectFiles walks a File tree and
 * collectTreeFiles a TreeFile tree, each gathering .ini, .msq, .inc and .zip files, at most 300,
 * within a depth limit and a deadline. Both mark the shared ScanResults truncated when the 300 cap
 * is hit, and tree scans also mark it when the deadline passes. classifyFile tests content against
 * an expected signature, and addEntry files any nonzero result into one of the three ScanResults
 * lists. scanZip applies that classify-and-add step to each archive entry, read through
 * readLimited, which keeps at most 64 KiB.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class FileScanner {
    /**
     * Captures the first signature attribute inside a versionInfo tag; the value must be
     * non-empty.
     */
    public static final Pattern VERSION_INFO_PATTERN = Pattern.compile("<versionInfo\\b[^>]*\\bsignature=\"([^\"]+)\"");
    /**
     * Captures the author attribute of a bibliography tag, which may be empty.
     */
    public static final Pattern BIBLIOGRAPHY_PATTERN = Pattern.compile("<bibliography\\b[^>]*\\bauthor=\"([^\"]*)\"");

    // 1: .msq with a matching signature, 2: file with a matching signature line, 3: parsable .inc file, 0: none
    public static int classifyFile(final byte[] data, final String expectedSig, final String nameHint) {
        // Fewer than 4 bytes is never classified.
        if (data.length < 4) return 0;
        String text = ByteText.latin1String(data.length, data);
        if (!text.contains("<msq")) {
            // Lines split on CRLF, CR or LF; the first line that starts with a signature line
            // decides alone: 2 if its trimmed value equals expectedSig, otherwise 0, and the .inc
            // check is then skipped.
            for (final String line : text.split("\r\n|\r|\n")) {
                final Matcher sigMatcher = JsonParser.SIGNATURE_LINE_PATTERN.matcher(line);
                if (sigMatcher.lookingAt()) {
                    return sigMatcher.group(1).trim().equals(expectedSig) ? 2 : 0;
                }
            }

            // The .inc test uses the lower-cased name hint, so .INC also qualifies; a null hint
            // never does, and any exception while parsing gives 0.
            String lowerName = nameHint == null ? "" : nameHint.toLowerCase(Locale.US);
            if (lowerName.endsWith(".inc")) {
                try {
                    return JsonParser.parseDocument(text) != null
                            ? 3 : 0;
                } catch (Throwable ignored) {
                    return 0;
                }
            }
            return 0;
        }

        Matcher matcher = VERSION_INFO_PATTERN.matcher(text);
        // Only the first versionInfo match counts, and its trimmed signature must equal
        // expectedSig exactly.
        if (!matcher.find() || !matcher.group(1).trim().equals(expectedSig)) {
            return 0;
        }
        Matcher biblioMatcher = BIBLIOGRAPHY_PATTERN.matcher(text);
        // Files identified as exports, by bibliography author or by either marker text, are
        // rejected even with a matching signature.
        if (biblioMatcher.find() && DashForgeUtils.isDashForgeExport(biblioMatcher.group(1), null)) {
            return 0;
        }
        if (text.contains("Exported by DashForge") || text.contains("Exported by MS3 Dash")) {
            return 0;
        }
        return 1;
    }

    public static byte[] readLimited(final InputStream input) throws IOException {
        try {
            // At most 65536 bytes are kept; longer input is cut off silently, and a read returning
            // 0 or -1 ends reading early.
            final byte[] buffer = new byte[65536];
            int total = 0;
            while (total < buffer.length) {
                final int read = input.read(buffer, total, buffer.length - total);
                if (read <= 0) {
                    break;
                }
                total += read;
            }
            // The result is trimmed to the bytes actually read, e.g. a 1000-byte entry returns
            // exactly 1000 bytes.
            return Arrays.copyOf(buffer, total);
        } finally {
            // A ZipInputStream stays open so the caller can move on to the next entry; scanZip
            // closes it itself.
            if (!(input instanceof ZipInputStream)) {
                input.close();
            }
        }
    }

    public static void collectFiles(final File root, int depth, final ArrayList<File> output, final HashSet<String> seen, final long deadline, final ScanResults ownerState) {
        // Negative depth, a full list or a passed deadline end this call without setting
        // truncated.
        if (root == null || depth < 0 || output.size() >= 300 || SystemClock.elapsedRealtime() > deadline) {
            return;
        }
        String path = root.getAbsolutePath();
        // App-specific data folders are skipped with everything under them.
        if (path.contains("/Android/data")) {
            return;
        }
        File[] candidates = DashForgeUtils.getFolderCandidates();
        // The first five folder candidates and their subtrees are excluded; getFolderCandidates
        // must return at least five entries.
        for (int index = 0; index < 5; index++) {
            String candidatePath = candidates[index].getAbsolutePath();
            if (path.equals(candidatePath) || path.startsWith(candidatePath + "/")) {
                return;
            }
        }

        File[] children;
        try {
            // Failures and null results from listFiles, as for non-directories or unreadable
            // folders, end this branch quietly.
            children = root.listFiles();
        } catch (Throwable ignored) {
            return;
        }
        if (children == null) {
            return;
        }
        for (final File child : children) {
            if (output.size() >= 300) {
                // Only a cap reached inside this loop sets truncated.
                ownerState.truncated = true;
                return;
            }
            String name = child.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                // depth counts levels below root: depth 0 lists only root's own files, depth 2
                // also reaches grandchildren.
                if (depth > 0) {
                    collectFiles(child, depth - 1, output, seen, deadline, ownerState);
                }
                continue;
            }

            String lower = name.toLowerCase(Locale.US);
            if (!lower.endsWith(".ini") && !lower.endsWith(".msq") && !lower.endsWith(".inc") && !lower.endsWith(".zip")) {
                continue;
            }
            String key;
            try {
                // The canonical path collapses links and relative forms, so seen, shared across
                // calls, keeps one entry per file; on failure the absolute path is the key.
                key = child.getCanonicalPath();
            } catch (Throwable ignored) {
                key = child.getAbsolutePath();
            }
            if (seen.add(key)) {
                output.add(child);
            }
        }
    }

    public static void collectTreeFiles(
            final Context context, final TreeFile root, int depth,
            final ArrayList<TreeFile> output, final ArrayList<String> originNames, final long deadline, final ScanResults ownerState) {
        // Same limits as collectFiles, except that an expired deadline here marks truncated.
        if (depth < 0 || output.size() >= 300) {
            return;
        }
        if (SystemClock.elapsedRealtime() > deadline) {
            ownerState.truncated = true;
            return;
        }

        for (final Object item : DashForgeUtils.listChildren(context, root.treeUri, root)) {
            final TreeFile child = (TreeFile) item;
            if (output.size() >= 300) {
                ownerState.truncated = true;
                return;
            }
            if (child.name.startsWith(".")) {
                continue;
            }
            if (child.isFolder) {
                // Folders named exactly DashForge or MS3Dash are not entered; the comparison is
                // case-sensitive.
                if (depth > 0 && !child.name.equals("DashForge") && !child.name.equals("MS3Dash")) {
                    collectTreeFiles(context, child, depth - 1, output, originNames, deadline, ownerState);
                }
                continue;
            }

            String lower = child.name.toLowerCase(Locale.US);
            if (lower.endsWith(".ini") || lower.endsWith(".msq") || lower.endsWith(".inc") || lower.endsWith(".zip")) {
                // Unlike collectFiles there is no duplicate check; originNames grows in step with
                // output, so index i holds the name of the folder where output i was found.
                output.add(child);
                originNames.add(root.name);
            }
        }
    }

    public static FileItem addEntry(
            final ScanResults ownerState, final int type, final File file, final Uri uri, String group, final String sourceName, final String displayName, final long time) {
        // Type 0 means unrecognised content, so nothing is created or stored.
        if (type == 0) {
            return null;
        }

        FileItem entry = new FileItem();
        entry.file = file;
        entry.uri = uri;
        entry.entryName = sourceName;
        entry.type = type;
        entry.displayName = displayName;
        entry.lastModified = time;
        // A null group becomes the empty string, so location is never null.
        entry.location = group == null ? "" : group;
        // Types 1 and 2 have their own lists; every other nonzero type, such as 3, goes to
        // otherItems.
        if (type == 1) {
            ownerState.typeOneItems.add(entry);
        } else if (type == 2) {
            ownerState.typeTwoItems.add(entry);
        } else {
            ownerState.otherItems.add(entry);
        }
        return entry;
    }

    public static void scanZip(
            final InputStream input, final File file, final Uri uri, final String group, final String source,
            final String expectedSig, final ScanResults ownerState, final long modifiedAt, final long deadline) throws IOException {
        ZipInputStream zipInput = new ZipInputStream(input);
        int scanned = 0;
        try {
            // Stops at the deadline, at the end of the archive, or on reaching the 65th entry:
            // scanned counts every entry, including folders and hidden ones, so at most 64 are
            // examined.
            while (SystemClock.elapsedRealtime() < deadline) {
                ZipEntry entry = zipInput.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (scanned++ >= 64) {
                    break;
                }
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName();
                // Only the last path segment is kept, e.g. tunes/base.msq becomes base.msq, and
                // that name serves for .inc detection and display.
                int slash = entryName.lastIndexOf('/');
                if (slash >= 0) {
                    entryName = entryName.substring(slash + 1);
                }
                // Empty names, as left by a path ending in a slash, and dot-prefixed names are
                // skipped.
                if (entryName.isEmpty() || entryName.startsWith(".")) {
                    continue;
                }

                byte[] contents = readLimited(zipInput);
                int type = classifyFile(contents, expectedSig, entryName);
                Math.max(0L, entry.getSize());
                // Entries inherit the archive's file, uri and modification time; source fills the
                // item's location field, and group is set afterwards.
                FileItem added = addEntry(ownerState, type, file, uri, source, entryName, entryName, modifiedAt);
                if (added != null) {
                    added.group = group;
                }
            }
        } finally {
            // Closing the ZipInputStream closes the passed input as well.
            zipInput.close();
        }
    }

    public static String formatAge(long millis) {
        // Day, abbreviated English month and 24-hour time, without year, in the device's default
        // time zone.
        return new SimpleDateFormat("d MMM HH:mm", Locale.US).format(new Date(millis));
    }
}
