package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Append-only text log under the app's external files dir. Until init sets the file, every
 * operation does nothing and readLastLines returns an empty list.
 */
public final class RotatingLog {

    public final long maxBytes;
    public final String header;

    public File file;

    public RotatingLog(String dirName, String fileName, long maxBytes, String firstLine) {
        this.dirName = dirName;
        this.fileName = fileName;
        this.maxBytes = maxBytes;
        this.header = firstLine;
    }

    public final String dirName;

    public final String fileName;

    public RotatingLog(String dirName, String fileName, long maxBytes) {
        this(dirName, fileName, maxBytes, "(trimmed)");
    }

    // Derives the file path once; stays unset while there is no external files dir.
    public synchronized void init(Context context) {
        if (file != null) return;
        try {
            File base = context.getExternalFilesDir(null);
            if (base == null) return;
            File dir = dirName.isEmpty() ? base : new File(base, dirName);
            if (!dir.exists()) dir.mkdirs();
            file = new File(dir, fileName);
        } catch (Throwable ignored) {

        }
    }

    // Appends one line (newline added).
    public synchronized void appendLine(String line) {
        append(line.concat("\n"));
    }

    // Appends raw text. When the file exceeds maxBytes first drops the older half, snapping forward
    // to the next newline so no line is cut in half and
    // prepending the header marker. All file I/O is swallowed — never throws into callers.
    public synchronized void append(String text) {
        if (file == null) return;
        try {
            // The size is checked before writing, so the file can pass maxBytes by up to one
            // append; the next call trims it.
            if (file.exists() && file.length() > maxBytes) rotate();
            FileWriter w = new FileWriter(file, true);
            try {

                w.write(text);
            } finally { closeQuietly(w); }
        } catch (Throwable ignored) { }
    }

    // Empties the file.
    public synchronized void clear() {
        if (file == null) return;
        try {
            FileWriter w = new FileWriter(file, false);
            try { w.write(""); } finally { closeQuietly(w); }
        } catch (Throwable ignored) { }
    }

    // Returns up to maxLines most-recent non-blank lines, newest-first.
    public synchronized ArrayList<String> readLastLines(int maxLines) {
        ArrayList<String> out = new ArrayList<String>();
        if (file == null || !file.exists()) return out;
        try {
            // split drops trailing empty strings, and blank lines are skipped below, so a file
            // ending in "\n" yields no empty entry.
            String[] lines = FileUtil2.readFileText(file).split("\n");

            for (int i = lines.length - 1; i >= 0 && out.size() < maxLines; i--) {
                if (lines[i].trim().length() > 0) out.add(lines[i]);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    public synchronized File getFile() { return file; }

    // Drops the older half, snapping forward to the next newline so no line is cut in half, and
    // prepending the header marker.
    public void rotate() {
        FileWriter w = null;
        try {
            byte[] all = FileUtil2.readFileBytes(file);
            // For example, 1000 bytes with the next '\n' at 530 keeps bytes 531..999. With no '\n'
            // after the middle, from reaches the length and only the header is left.
            int mid = all.length / 2;

            while (mid < all.length && all[mid] != (byte) '\n') mid++;
            int from = Math.min(all.length, mid + 1);
            // Starting just after a '\n' never splits a UTF-8 sequence, since that byte cannot
            // occur inside a multi-byte character.
            String tail = new String(all, from, all.length - from, "UTF-8");
            w = new FileWriter(file, false);
            w.write(header + "\n");
            w.write(tail);
        } catch (Throwable ignored) { }
        finally { closeQuietly(w); }
    }

    // Closes the writer, ignoring any error.
    public static void closeQuietly(FileWriter w) {
        if (w != null) {
            try { w.close(); } catch (Throwable ignored) { }
        }
    }
}
