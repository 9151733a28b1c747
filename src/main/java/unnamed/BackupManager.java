package unnamed;

import android.content.Context;
import android.app.Activity;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Automatic backups: "backup-" and "daily-" tunes named by date, with an optional
// "-nN" sequence number, plus pruning of old ones.
public abstract class BackupManager {

    // a daily backup runs; set before it starts and cleared when it reports
    public static boolean running;
    // when the dashboard last looked whether a daily backup is due, and the day it last started one
    public static long checkedAt;
    public static String lastDay = "";
    public static String lastName = "";
    public static long lastSeq;
    /**
     * Matches "-n" (either case) with 1 to 9 digits at the end, optionally followed by a copy marker like "
     * (2)"; group 1 holds the digits, so "…-n12 (2)" gives 12.
     */
    public static final Pattern suffixPattern = Pattern.compile("(?i)-n(\\d{1,9})(?: \\(\\d+\\))?$");
    /**
     * Case-insensitive: prefix, 8 digits with optional dashes, an optional 2-6 digit part, an
     * optional -nN, and an optional " (N)". Names that don't match are ignored by both numbering
     * and pruning.
     */
    public static final Pattern namePattern = Pattern.compile("(?i)^(backup|daily)-\\d{4}-?\\d{2}-?\\d{2}([_ -]?\\d{2,6})?(-n\\d{1,9})?( \\(\\d+\\))?$");

    // Next sequence number: above the stored counter and above every "-nN" ending
    // of the existing backups; the new value is stored.
    public static synchronized long nextSequence(Activity context) {
        // The class lock makes reading, scanning and storing one step, so concurrent callers in
        // this process get distinct numbers.
        SharedPreferences prefs = context.getSharedPreferences("autobackup", Context.MODE_PRIVATE);
        long last = prefs.getLong("seq", 0L);
        try {
            ArrayList<TuneEntry> all = TuneStore.listTunes(context, null);
            for (TuneEntry entry : all) {
                String lower = entry.name.toLowerCase(Locale.US);
                if (lower != null && namePattern.matcher(lower).matches()) {
                    // Names without a suffix give -1 and never raise last.
                    last = Math.max(last, parseSequence(entry.name));
                }
            }
        } catch (Throwable ignored) {
        }
        // Stores the value it returns; for example, a stored 7 with a highest suffix of 12 gives
        // 13.
        prefs.edit().putLong("seq", last + 1).apply();
        return last + 1;
    }

    // Keeps the first 10 "backup-" and the first 5 "daily" entries in sorted order and
    // deletes the rest; the just-written name is never deleted.
    public static void pruneBackups(Activity context, String justWritten) {
        try {
            ArrayList<TuneEntry> all = TuneStore.listTunes(context, null);
            ArrayList<TuneEntry> backups = new ArrayList<>();
            ArrayList<TuneEntry> dailies = new ArrayList<>();
            for (TuneEntry entry : all) {
                String lower = entry.name.toLowerCase(Locale.US);
                if (lower != null && namePattern.matcher(lower).matches()) {
                    // Every matching name that doesn't start with "backup-" counts as daily.
                    if (lower.startsWith("backup-")) backups.add(entry); else dailies.add(entry);
                }
            }
            // The entries that sort first under this comparator are the ones kept.
            EntryComparator byDateDesc = new EntryComparator(0);
            Collections.sort(backups, byDateDesc);
            Collections.sort(dailies, byDateDesc);
            // Deletes from index 10 on, so 13 backups lose the 3 that sort last.
            for (int i = 10; i < backups.size(); i++) {
                // The comparison ignores case, matching how names were matched above.
                if (!backups.get(i).name.equalsIgnoreCase(justWritten)) {
                    TuneStore.deleteTunesNamed(context, backups.get(i).name, all);
                }
            }
            for (int i = 5; i < dailies.size(); i++) {
                if (!dailies.get(i).name.equalsIgnoreCase(justWritten)) {
                    TuneStore.deleteTunesNamed(context, dailies.get(i).name, all);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Sequence number from a "-nNNNNNN" ending (also before " (2)");
    // no number -> -1.
    public static long parseSequence(String name) {
        Matcher sequenceMatcher = suffixPattern.matcher(name);
        if (sequenceMatcher.find()) {
            // At most 9 digits always fits in a long, so this cannot overflow.
            return Long.parseLong(sequenceMatcher.group(1));
        }
        return -1;
    }

    public static String today() { return todayStamp(); }

    public static String todayStamp() {
        // A new formatter is made on each call because SimpleDateFormat must not be shared between
        // threads; Locale.US keeps ASCII digits.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
