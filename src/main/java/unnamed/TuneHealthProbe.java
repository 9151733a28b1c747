/*
 * Turns page reads from an ECU or a tune file into an AnalysisReport whose counters and lists back
 * a single text report stored in its label. buildReport works in sections, in order: page
 * coverage, blank pages, 2-D tables, curves and settings, then temperatures. Each section appends
 * to one StringBuilder. When a tune is given, pages that are blank per config or unsaved are moved
 * out of the failures into informational lists. ProbeValues wraps the config, the settings, and
 * the page sizes and data, and supplies the name formatting and the placement, bounds and scale
 * checks.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds a text health report for a tune: page reads, blank pages, 2-D tables,
 * curves and settings, and temperature settings.
 */
public abstract class TuneHealthProbe {
    /** An identifier-like name: a letter or '_' followed by letters, digits, '_' or '.'. */
    public static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /** Join names with ", ". */
    public static String joinNames(java.util.ArrayList names) {
        // Elements are cast to String, so any other element type throws ClassCastException; an
        // empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append((String) names.get(i));
        }
        return sb.toString();
    }

    /**
     * Classify, count and format the probe results into the report text and counters.
     */
    public static AnalysisReport buildReport(String sigHint, EcuConfig cfg,
                                     List settings, List tables, Map pageSizes,
                                     java.util.ArrayList wantedPages, java.util.HashMap pageData,
                                     java.util.ArrayList missing, OfflineResult tune,
                                     java.util.Set tuneHas) {
        AnalysisReport r = new AnalysisReport();
        // Settings keyed by name; if two share a name, the later one replaces the earlier.
        HashMap settingsMap = new HashMap<>();
        for (PacketField setting : (List<PacketField>) settings) {
            settingsMap.put(setting.name, setting);
        }
        // fx.config is used for page codes in size-mismatch messages, while cfg itself is used for
        // blank-page tests and sourceName.
        ProbeValues fx = new ProbeValues(cfg, settingsMap, pageSizes, pageData, tune);
        EcuConfig resolvedCfg = (EcuConfig) fx.config;
        StringBuilder sb = new StringBuilder();
        sb.append("Tune health probe — ").append(sigHint)
          .append("  [").append(tune != null ? "offline tune" : "connected ECU").append("]\n");

        // This is the report's own missingPages list, so removals below change the report
        // directly.
        ArrayList absentButExpected = r.missingPages;
        absentButExpected.addAll(missing);

        // Offline only: move pages a tune file is expected to lack out of the missing list.
        if (tune != null) {
            // Walks backward so each removal does not shift indices still to be visited. Each item
            // is inserted at position 0, so warnings and notes keep the original order.
            for (int i = absentButExpected.size() - 1; i >= 0; i--) {
                if (BurnHelper.isPageBlank(cfg, ((Integer)absentButExpected.get(i)).intValue())) {
                    int temp = i;
                    r.warnings.add(0, ((Integer)absentButExpected.remove(temp)));
                } else if (fx.isUnsavedPage(((Integer)absentButExpected.get(i)).intValue())) {
                    int temp = i;
                    r.notes.add(0, ((Integer)absentButExpected.remove(temp)));
                }
            }
        }

        // Prints read pages against wanted pages, for example "Pages: 5/6 read".
        sb.append("Pages: ")
                .append(pageData.size())
                .append('/')
                .append(wantedPages.size())
                .append(" read");
        if (!absentButExpected.isEmpty()) {
            sb.append("  ✗ ").append(absentButExpected.size()).append(" missing/short:");
            fx.appendNames(sb, absentButExpected);
        }
        if (!r.warnings.isEmpty()) {
            sb.append("  · ").append(r.warnings.size())
                  .append(" RAM-only, not in a saved tune (expected):");
            fx.appendNames(sb, r.warnings);
        }
        if (!r.notes.isEmpty()) {
            sb.append("  · ").append(r.notes.size())
                    .append(" not in this tune file (saved by an older version — save the tune from the ECU again to include):");
            fx.appendNames(sb, r.notes);
        }

        // Pass 2: a page holding at least one visible setting is BLANK when every byte is the
        // same filler value, all 0x00 or all 0xFF. Blank pages the tune file also has (or with
        // no tune file) count as features not in use.
        int pagesWithData = 0;
        for (int pageIdx = 0, pageCount = wantedPages.size(); pageIdx < pageCount; pageIdx++) {
            int pg = (Integer)wantedPages.get(pageIdx);
            byte[] pd = (byte[])pageData.get(pg);
            // Unread or empty pages are skipped, as are pages already reported as missing or blank
            // per config.
            if (pd == null || pd.length == 0) continue;
            if (absentButExpected.contains(pg) || BurnHelper.isPageBlank(cfg, pg)) continue;
            boolean namedFeatureMap = false;
            for (int settingIdx = 0, settingCount = settings.size(); settingIdx < settingCount; settingIdx++) {
                PacketField p = (PacketField) settings.get(settingIdx);
                // unusedInt is the setting's page; only settings with reservedFlag false make a
                // page eligible.
                if (p.unusedInt == pg && !p.reservedFlag) { namedFeatureMap = true; break; }
            }
            if (!namedFeatureMap) continue;
            // Example: bytes FF FF FF are uniform and FF FF 00 are not; 7F 7F fails at once, since
            // only 0x00 and 0xFF count as filler.
            int firstByte = pd[0] & 0xFF;
            boolean uniformPage = (firstByte == 0x00 || firstByte == 0xFF);
            for (int i = 1; uniformPage && i < pd.length; i++) {
                uniformPage = (pd[i] & 0xFF) == firstByte;
            }
            if (!uniformPage) {
                pagesWithData++;
            } else if (tuneHas != null && !tuneHas.contains(pg)) {
                r.blankPages.add(pg);
            } else {
                r.notInUse.add(pg);
            }
        }
        // When no page holds real data, the blank pages are not explained by unused features.
        if (pagesWithData == 0 && !r.notInUse.isEmpty()) {
            r.blankPages.addAll(r.notInUse);
            r.notInUse.clear();
        }

        if (!r.blankPages.isEmpty()) {
            // Holds the hex page code of the first blank page without padding; for example, code
            // 0x0A gives "a".
            r.sourceName = Integer.toHexString(EcuConfig.pageCode(cfg, (Integer) r.blankPages.get(0)) & 0xFF);
        }
        if (!r.blankPages.isEmpty()) {
            sb.append("\n  ✗ ").append(r.blankPages.size())
                    .append(" blank (all 0x00/0xFF — no tune loaded?):");
            fx.appendNames(sb, r.blankPages);
        }
        if (!r.notInUse.isEmpty()) {
            sb.append("\n  · ").append(r.notInUse.size())
                    .append(tuneHas != null
                        ? " blank, and the same in your tune file (a feature not in use, e.g. a second table):"
                        : " blank beside pages with data (a feature not in use, e.g. a second table):");
            fx.appendNames(sb, r.notInUse);
        }

        // 2-D tables: the map and both axes must resolve and fit their pages.
        sb.append("\n\n");
        java.util.ArrayList tableIssues = new java.util.ArrayList();
        // A null table list counts as zero tables.
        int chartable = tables == null ? 0 : tables.size();
        for (int tableIdx = 0; tableIdx < chartable; tableIdx++) {
            LinkedRule t = (LinkedRule) tables.get(tableIdx);
            PacketField mapR = (PacketField) settingsMap.get(t.zChannel);
            // Offline, a table whose map page was not read but is blank per config or unsaved
            // counts as live-only and is not checked further.
            if (mapR != null && pageData.get(mapR.unusedInt) == null && tune != null
                    && (BurnHelper.isPageBlank(cfg, mapR.unusedInt)
                    || fx.isUnsavedPage(mapR.unusedInt))) {
                r.tempCount++;
                continue;
            }

            HashMap settingsByName = fx.settingsByName;
            PacketField mp = (PacketField) settingsByName.get(t.zChannel);
            PacketField xp = (PacketField) settingsByName.get(t.xChannel);
            PacketField yp = (PacketField) settingsByName.get(t.yChannel);
            String reason = null;
            // Checks stop at the first failure, so each table gets one reason: the names first,
            // then map and axis placement, then map size, then axis bounds.
            if (mp == null) reason = "map constant '"+t.zChannel+"' not in descriptor";
            else if (xp == null) reason = "x-axis '" + t.xChannel + "' not in descriptor";
            else if (yp == null) reason = "y-axis '" + t.yChannel + "' not in descriptor";
            if (reason == null) {
                reason = fx.checkPlacement(mp, "map");
                if (reason == null) reason = fx.checkPlacement(xp, "x-axis");
                if (reason == null) reason = fx.checkPlacement(yp, "y-axis");
                if (reason == null) {
                    byte[] mpData = (byte[]) pageData.get(mp.unusedInt);
                    // Bytes needed equal item count times item size plus offset; for example, 256
                    // two-byte items at offset 100 need 612 bytes.
                    int need = ConfigValues.clampedCount(mp.category)
                            * ConfigValues.sizeOfDataType(mp.encoding) + mp.byteOffset;
                    if (need > mpData.length) {
                        reason = "map runs past page 0x" +
                                 Integer.toHexString(EcuConfig.pageCode(resolvedCfg, mp.unusedInt) & 0xFF)
                                 + " (size mismatch)";
                    }
                }
                if (reason == null) reason = fx.checkBounds(xp, "x-axis");
                if (reason == null) reason = fx.checkBounds(yp, "y-axis");
            }

            if (reason == null) {
                r.tableCount++;
            } else {
                r.incompleteTables++;
                tableIssues.add("  ✗ " + t.title + " — " + reason);
                // Only the first failing table's title and reason are kept in sourcePath.
                if (r.sourcePath == null) {
                    r.sourcePath = t.title + " — " + reason;
                }
            }
        }

        sb.append("TABLES (2-D)  ").append(r.tableCount).append(" ok");
        if (r.incompleteTables > 0) {
            sb.append(" · ").append(r.incompleteTables).append(" incomplete");
        }
        if (r.tempCount > 0) {
            sb.append(" · ").append(r.tempCount).append(" live-only (RAM)");
        }
        sb.append('\n');
        for (int issueIdx = 0, issueCount = tableIssues.size(); issueIdx < issueCount; issueIdx++) {
            String ti = (String)tableIssues.get(issueIdx);
            sb.append(ti).append('\n');
        }
        // The all-ok line leaves out live-only tables; for example, 10 tables with 2 live-only
        // prints "all 8".
        if (r.incompleteTables == 0 && chartable > 0) {
                sb.append("  ✓ all ").append((chartable - r.tempCount))
                        .append(" saved tables read + decode\n");
        }

        // Curves and settings: each must fit its page and its scale must resolve to a number.
        for (int settingIdx = 0, settingCount = settings.size(); settingIdx < settingCount; settingIdx++) {
            PacketField st = (PacketField) settings.get(settingIdx);
            if (st.reservedFlag) continue;
            // Arrays whose shape contains an 'x' are 2-D and are skipped here.
            if ("array".equals(st.unit) && st.category != null
                    && st.category.contains("x")) continue; // 2-D arrays are covered by the tables block
            String issue = null;
            // A setting on an unread page counts as live-only when offline and the page is blank
            // or unsaved, and as on a missing page otherwise; neither counts as ok.
            if (pageData.get(st.unusedInt) == null) {
                if (tune != null && (
                        BurnHelper.isPageBlank(cfg, st.unusedInt)
                        || fx.isUnsavedPage(st.unusedInt))) {
                    r.lineCount++;
                } else {
                    r.unreadSettings++;
                }
                continue;
            }
            byte[] pd = (byte[])pageData.get(st.unusedInt);
            // A scalar takes one item, and an array takes its clamped count.
            int items = "array".equals(st.unit) ? ConfigValues.clampedCount(st.category) : 1;
            // Example: offset 250 with 4 two-byte items needs 258 bytes, so a 256-byte page fails.
            if (st.byteOffset < 0 || (st.byteOffset + items * ConfigValues.sizeOfDataType(st.encoding)) > pd.length) {
                issue = "'" + st.name + "' runs past page 0x" + Integer.toHexString(EcuConfig.pageCode(resolvedCfg, st.unusedInt) & 0xFF) + " (size mismatch)";
            } else if (st.scaleExpr != null && Double.isNaN(st.evaluateScale(fx))) {
                // Scales computed "ByOffset" are not reported as unresolved.
                if (!st.scaleFormula.contains("ByOffset")) {
                    // Any names the scale expression needs but cannot resolve are added to the
                    // message.
                    ArrayList needed = fx.unresolvedScaleNames(st.scaleExpr);
                    issue = "'" + st.name + "' scale unresolved"
                            + (needed.isEmpty() ? "" : " (needs " + joinNames(needed) + ")");
                }
            }
            if (issue == null) { r.settingCount++; } else { r.undecodableSettings.add("  ✗ " + issue); }
        }
        sb.append("\nCURVES & SETTINGS  ").append(r.settingCount).append(" ok");
        if (!r.undecodableSettings.isEmpty()) {
            sb.append(" · ").append(r.undecodableSettings.size()).append(" undecodable");
        }
        if (r.unreadSettings > 0) {
            sb.append(" · ").append(r.unreadSettings).append(" on missing pages");
        }
        if (r.lineCount > 0) {
            sb.append(" · ").append(r.lineCount).append(" live-only (RAM)");
        }
        sb.append('\n');

        // At most 40 issue lines are printed, although the count above includes all of them.
        for (int idx = 0, n = Math.min(r.undecodableSettings.size(), 40); idx < n; idx++) {
            sb.append((String) r.undecodableSettings.get(idx)).append('\n');
        }

        // Temperatures: every point of a temperature setting must decode and lie between
        // -60 and 1300 °C; the value furthest from zero outside that range is reported.
        for (int stIdx = 0, n = settings.size(); stIdx < n; stIdx++) {
            PacketField st = (PacketField) settings.get(stIdx);
            if (st.kind != 1) continue; // temperature settings only
            byte[] pd = (byte[])pageData.get(st.unusedInt);
            if (pd == null) continue;
            // A null name becomes empty so the keyword tests below still work.
            String tnl = st.name == null ? "" : st.name.toLowerCase(Locale.US);
            // Validity limits and ceilings are not checked and count as sane.
            boolean notTempCurve = tnl.contains("maxvalid") || tnl.contains("minvalid")
                    || tnl.endsWith("_valid") || tnl.contains("limit") || tnl.contains("ceiling");
            String issue = null;
            // implausible keeps the worst out-of-range value in °C, implausibleRaw keeps its raw
            // value, and temp records whether any was found.
            double implausibleRaw = 0.0, implausible = 0.0; boolean temp = false;
            if (!notTempCurve) {
                int points = "array".equals(st.unit) ? ConfigValues.clampedCount(st.category) : 1;
                for (int pt = 0; pt < points; pt++) {
                    int o = st.byteOffset + pt * ConfigValues.sizeOfDataType(st.encoding);
                    // Offsets step by one item size; a point that runs past the page ends the
                    // check with an issue.
                    if (o < 0 || o + ConfigValues.sizeOfDataType(st.encoding) > pd.length) { issue = "'" + st.name + "' runs past its page"; break; }
                    double raw = st.decode(ConfigValues.readPackedValue(pd, o, st.encoding));
                    // reservedFlag2 marks values already in Celsius; other values are treated as
                    // Fahrenheit, so 212 gives 100 °C, and 2400 gives about 1315.6 °C, which is
                    // out of range.
                    double c = st.reservedFlag2 ? raw : (raw - 32.0) / 1.8;
                    if (Double.isNaN(c)) { issue = "'" + st.name + "' doesn't decode (NaN)"; break; }
                    if (c < -60.0 || c > 1300.0) {
                        // The first out-of-range point is always kept, and later ones replace it
                        // only when further from zero; for example, -70 then 1400 keeps 1400.
                        if (!temp || Math.abs(c) > Math.abs(implausible)) {
                            implausibleRaw = raw;
                            implausible = c;
                        }
                        temp = true;
                    }
                }
            }
            if (issue != null) { r.tempFlags.add("  ✗ " + issue); }
            else if (!temp) {
                // Counts sane settings, including limit, validity and ceiling names, which skip
                // the range check.
                r.versionNumber++;
            } else {
                // Whole values print without decimals and others with one, for example 2400°F
                // (1315.6°C …).
                r.tempFlags.add("  ✗ '" + st.name + "' = "
                        + (implausibleRaw == Math.rint(implausibleRaw) ? String.valueOf((long) implausibleRaw) : String.format(Locale.US, "%.1f", implausibleRaw)) + (st.reservedFlag2 ? "°C" : "°F")
                        + " (" + (implausible == Math.rint(implausible) ? String.valueOf((long) implausible) : String.format(Locale.US, "%.1f", implausible)) + "°C — implausible temp; scale/unit off?)");
            }
        }
        sb.append("\nTEMPERATURES  ").append(r.versionNumber).append(" sane");
        if (!r.tempFlags.isEmpty()) {
            sb.append(" · ").append(r.tempFlags.size()).append(" suspect (check °C/°F or scale)");
        }
        sb.append('\n');
        // As with settings, only the first 40 suspect lines are printed.
        for (int idx = 0, n = Math.min(r.tempFlags.size(), 40); idx < n; idx++) {
            sb.append((String) r.tempFlags.get(idx)).append('\n');
        }
        // The finished text goes into label, while the counters and lists remain on the returned
        // report.
        r.label = sb.toString();
        return r;
    }
}
