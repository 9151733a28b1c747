/*
 * Loads settings lists through a shared FirmwareLoader2 and maps a raw setting value back to its
 * display label. resolveDisplayValue finds every entry that has a matching value and a non-blank
 * key, then narrows these matches by condition checks against the given variables. When more than
 * one match remains, it picks the one nearest an entry holding the preferred value; otherwise it
 * joins the distinct labels.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.SettingsViewerActivity;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class SettingsValueFormatter {
    public static final FirmwareLoader2 CACHE = new FirmwareLoader2(new MultiTask(4), false);

    public static List load(Context context, String name) { return loadSettings(context, name); }

    public static List loadSettings(Context context, String name) {
        return (List) CACHE.loadFirmware(context, name);
    }

    public static String resolveDisplayValue(List settings, String value, String preferred, ValueCache variables) {
        // A null settings list or value, or the absence of any matching entry with a non-blank
        // key, gives null.
        if (settings != null && value != null) {
            ArrayList results;

            final ArrayList candidates = new ArrayList();
            final ArrayList conditionalCandidates = new ArrayList();

            for (int i = 0; i < settings.size(); i++) {
                final EntryGroup cat = (EntryGroup) settings.get(i);
                final ArrayList opts = cat.subItems;

                for (int j = 0; j < opts.size(); j++) {
                    final LabeledEntry option = (LabeledEntry) opts.get(j);
                    final String var2 = option.value;
                    final boolean matches = (var2 != null) && value.equals(var2);

                    if (matches) {
                        final String keyLabel = option.key;
                        if (keyLabel != null && !keyLabel.trim().isEmpty()) {
                            // Matches are recorded as pairs of group index and entry index.
                            candidates.add(new int[]{ i, j });

                            // With variables given, a match becomes a conditional candidate only
                            // if neither its summary nor its title condition evaluates to
                            // Boolean.FALSE; the two calls pass false and true as the last
                            // argument. Without variables, every match qualifies.
                            if (variables != null) {
                                final boolean summaryBlocked = Boolean.FALSE.equals(SettingsViewerActivity.evaluateCondition(option.summary, variables, false));
                                if (summaryBlocked) {
                                } else {
                                    final boolean titleBlocked = Boolean.FALSE.equals(SettingsViewerActivity.evaluateCondition(option.title, variables, true));
                                    if (titleBlocked) {
                                    } else {
                                        conditionalCandidates.add(new int[]{ i, j });
                                    }
                                }
                            } else {
                                conditionalCandidates.add(new int[]{ i, j });
                            }
                        }
                    }
                }
            }

            if (candidates.isEmpty())
                return null;

            // Conditional candidates win when there are any; otherwise all matches are used, so
            // failed conditions never make the result null.
            if (!conditionalCandidates.isEmpty()) {
                results = conditionalCandidates;
            } else {
                results = candidates;
            }

            // The preferred lookup runs only when preferred differs from value and more than one
            // match remains.
            if (preferred != null && !preferred.equals(value)) {
                if (results.size() > 1) {
                    // Pick the match lying closest to an entry with the preferred value.
                    int preferredDist = Integer.MAX_VALUE;
                    final Iterator iter = results.iterator();
                    int[] result;

                    for (result = null; iter.hasNext(); ) {
                        final int[] primary = (int[]) iter.next();
                        final List subItems = ((EntryGroup) settings.get(primary[0])).subItems;

                        for (int j = 0, subItemsCount = subItems.size(); j < subItemsCount; ++j)
                            if (preferred.equals(((LabeledEntry) subItems.get(j)).value)) {
                                // Distance is the gap between entry indexes in the match's own
                                // group. For example, with matches at (0,2) and (1,5) and
                                // preferred values at (0,6) and (1,4), the distances are 4 and 1,
                                // so (1,5) wins. Only a strictly smaller distance replaces the
                                // pick, so a tie keeps the earlier match.
                                final int i = Math.abs(j - primary[1]);
                                if (i < preferredDist) {
                                    result = primary;
                                    preferredDist = i;
                                }
                            }
                    }

                    // If no group of any match holds the preferred value, the code falls through
                    // to joining labels.
                    if (result != null)
                        return ((LabeledEntry) ((EntryGroup) settings.get(result[0])).subItems.get(result[1])).key.trim();
                }
            }

            // LinkedHashSet drops duplicate trimmed keys while keeping first-seen order; for
            // example, keys "Low ", "Low" and "High" become "Low / High".
            final AbstractCollection labels = new LinkedHashSet();
            final Iterator resultIter = results.iterator();
            while (resultIter.hasNext()) {
                final int[] result = (int[]) resultIter.next();
                final LabeledEntry entry = ((LabeledEntry) ((EntryGroup) settings.get(result[0])).subItems.get(result[1]));
                labels.add(entry.key.trim());
            }

            final StringBuilder sb = new StringBuilder();
            final Iterator labelIter =
                    ((AbstractCollection) labels).iterator();

            while (labelIter.hasNext()) {
                final String label = (String) labelIter.next();

                if (sb.length() > 0) {
                    sb.append(" / ");
                }

                sb.append(label);
            }

            return sb.toString();
        }

        return null;
    }
}
