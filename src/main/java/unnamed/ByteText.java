/*
 * Turns picked files into tuning setups: it classifies raw bytes by content, unpacks zips under
 * entry and size caps, compiles and vets INI definitions, checks tune files against an expected
 * signature and definition, and installs a compiled definition into the firmware folder and user
 * index. Picked files wait on disk in a per-slot folder as pairs of <key>.bin and <key>.name,
 * written by keepPick or keepUnassigned and read back by loadPicks or drainUnassigned. Problems
 * come back as formatted messages in result fields or omission lists, while installDefinition
 * throws on write failures. The SettingsSummary from compileDefinition feeds installDefinition,
 * whose config supplies the generated files and the bundle name.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ByteText {

    /**
     * Matches a versionInfo tag that carries a non-empty signature attribute; detectKind uses it
     * to recognise tune files, searching only their first 64 KiB.
     */
    public static final Pattern VERSION_INFO_PATTERN =
            Pattern.compile("<versionInfo\\b[^>]*\\bsignature=\"[^\"]+\"");
    /** a line that starts the constants section */
    public static final Pattern CONSTANTS_PATTERN =
            Pattern.compile("(?m)^\\s*\\[Constants\\]");

    /**
     * Compile an INI definition and check that it is usable. On failure the summary's
     * {@code name} holds the message and the rest is left as far as it got.
     */
    public static SettingsSummary compileDefinition(Context context, byte[] iniBytes, String iniName,
                                                    String expectedSignature, Map extraIncludes) {
        // Every exit returns this summary; a non-null name marks a rejection, and fields filled
        // before the failing step stay filled.
        SettingsSummary result = new SettingsSummary();
        // Header signatures go into the summary's own entries list, so they remain in the result
        // even when a later check rejects the definition.
        ArrayList notes = result.entries;
        try {
            // Supplied includes first, then the bundled ones for names not already supplied.
            LinkedHashMap files = new LinkedHashMap<String, String>(extraIncludes);
            Iterator builtins = FirmwareLoader.listIncludes(context).entrySet().iterator();
            while (builtins.hasNext()) {
                Map.Entry builtin = (Map.Entry) builtins.next();
                // Only the bundled names are lowercased before the lookup, while supplied names
                // are kept as given, so a supplied name shadows a bundled one only if it is
                // already lowercase.
                String builtinName = ((String) builtin.getKey()).toLowerCase(Locale.US);
                if (!files.containsKey(builtinName)) {
                    files.put(builtinName, (String) builtin.getValue());
                }
            }
            // ISO-8859-1 maps each byte to exactly one char, so the INI text mirrors the input
            // byte for byte and no invalid sequence can fail the decode.
            String iniText = latin1String(iniBytes.length, iniBytes);
            // A failure here only costs the include names, never the compile.
            try { result.includes.addAll(JsonParser.includedNames(iniText)); } catch (Throwable ignored) {}
            // usesIncludes reflects only the names includedNames found; if that scan threw, it
            // stays false even when the INI uses includes.
            result.usesIncludes = !result.includes.isEmpty();
            // parseIni yields a holder whose secondary maps generated file names to text, hdr.json
            // among them, and whose tertiary is a list of lines; both are read below and again by
            // installDefinition.
            result.config = JsonParser.parseIni(iniText, iniName, files);
        } catch (Throwable t) {
            // Any failure in the merge or the parse ends the compile here, with only name set from
            // the message resource.
            result.name = TuneUtil.formatText(
                    context, 3834, iniName);
            Utils.logWithError("compile failed: ", "SETUP", t);
            return result;
        }

        boolean littleEndian;
        String ochGet;
        try {
            // The header is the generated hdr.json; a missing entry or malformed JSON lands in the
            // catch below and rejects the definition.
            JSONObject header = new JSONObject((String)
                    ((LinkedHashMap) result.config.secondary).get("hdr.json"));
            JSONArray sigs = header.optJSONArray("signatures");
            for (int i = 0; sigs != null && i < sigs.length(); i++) {
                String sig = sigs.optString(i).trim();
                notes.add(sig);
            }
            // Anything other than "little" in any case, including a missing key, counts as
            // big-endian.
            littleEndian = "little".equalsIgnoreCase(header.optString("endian"));
            // The ms1 dialect sets autoSave, which also lets the definition pass the endian check
            // below and skips the realtime read test.
            result.autoSave = "ms1".equals(header.optString("dialect"));
            ochGet = header.optString("ochGetCommand", "");
            // When counts is present, a missing constants key gives 0 through optInt, and the
            // definition is then rejected below.
            JSONObject counts = header.optJSONObject("counts");
            if (counts != null) {
                result.settingCount = counts.optInt("constants");
                result.tableCount = counts.optInt("tables");
                result.liveChannelCount = counts.optInt("channels");
            }
        } catch (Throwable t) {
            result.name = TuneUtil.formatText(
                    context, 3835, iniName);
            Utils.logWithError("definition header unreadable: ", "SETUP", t);
            return result;
        }
        // noteCount is the size of the parse's tertiary list, the same lines installDefinition
        // writes out as the compile transcript.
        result.noteCount = ((ArrayList) result.config.tertiary).size();
        // The first listed signature stands for the definition in messages and in the family test
        // below.
        result.summaryText = notes.isEmpty() ? "" : (String) notes.get(0);

        // ochType is 1 when the first signature names MS3, MS2 or MSII, or the dialect is ms1,
        // else 0; e.g. "MS3 Format 0435" gives 1, so a big-endian header passes the next check,
        // while a big-endian "ABC 1.0" gives 0 and is rejected.
        int ochType = !result.summaryText.contains("MS3") && !result.summaryText.contains("MS2")
                && !result.summaryText.contains("MSII") && !result.autoSave ? 0 : 1;
        String wanted = expectedSignature.trim();

        // Checks run in order and only the first failing one sets name: no signatures, big-endian
        // outside the recognised families, signature mismatch, no constants, then a realtime read
        // command that isn't a read.
        if (notes.isEmpty()) {
            result.name = TuneUtil.formatText(
                    context, 3836, iniName);
        } else if (!littleEndian && ochType == 0) {
            result.name = TuneUtil.formatText(
                    context, 3837, iniName, result.summaryText);
        } else {
            boolean trusted = true;
            // An empty expected signature accepts any definition; otherwise any one of the listed
            // signatures, not just the first, must match it under sameSignature.
            if (!wanted.isEmpty()) {
                trusted = false;
                for (Object candidate : notes) {
                    String sig = (String) candidate;
                    if (TuneUtil.sameSignature(sig, wanted)) {
                        trusted = true;
                        break;
                    }
                }
            }
            if (!trusted) {
                result.name = TuneUtil.formatText(
                        context, 3838, iniName, result.summaryText, wanted);
            } else if (result.settingCount == 0) {
                result.name = TuneUtil.formatText(
                        context, 3839, iniName);
            } else if (!result.autoSave) {
                EcuConnection commandInstance = EcuConnection.current;
                // Only non-ms1 definitions with a non-empty ochGetCommand are tested: the command
                // is built for a 256-byte read in the header's byte order and must be recognised
                // by isReadCommand; an empty command passes.
                if (ochGet != null && !ochGet.isEmpty()
                        && !EcuConnection.isReadCommand(EcuConnection.buildReadCommand(256, ochGet, littleEndian))) {
                    result.name = TuneUtil.formatText(
                            context, 3840, iniName);
                    DiagnosticLog.log("SETUP", "INI refused: its ochGetCommand isn't a realtime read");
                }
            }
        }

        // Optional extra for an accepted definition; a failure here doesn't fail the compile.
        if (result.name == null && result.autoSave) {
            // A null name means no check above rejected the definition; only accepted ms1
            // definitions get their tables extracted, from the raw bytes decoded afresh.
            try {
                result.notes.addAll(JsonParser.extractTables(latin1String(
                        iniBytes.length, iniBytes)));
            } catch (Throwable ignored) {}
        }
        return result;
    }

    /**
     * Check a tune file against the expected signature and definition name. An error
     * goes to {@code primary}, a mere warning to {@code secondary}, and the parsed tune
     * to {@code tertiary}.
     */
    public static CrankingSettingsHolder checkTune(Context context, String tuneName, String expectedSignature,
                                                   String expectedDefinition, byte[] tuneBytes) {
        // On an error, primary holds the message and tertiary stays unset; otherwise tertiary
        // holds the parsed tune and secondary may hold a definition-name warning beside it.
        CrankingSettingsHolder result = new CrankingSettingsHolder(23);
        SettingsProfile tune = null;
        try {
            // A parse exception is swallowed so it is reported exactly like an empty tune, with
            // the same message.
            tune = SettingsProfile.parse(latin1String(tuneBytes.length, tuneBytes));
        } catch (Throwable ignored) {}
        String wanted = expectedSignature.trim();
        if (tune == null || tune.constants.isEmpty()) {
            result.primary = TuneUtil.formatText(context, 3841, tuneName);
            return result;
        }
        // The format check comes before the signature check, so an unsupported file is reported as
        // such even if its signature would also mismatch.
        if (TuneRules.isUnsupported(tune.formatVersion, tune.formatName)) {
            result.primary = TuneUtil.formatText(context, 3842, tuneName);
            return result;
        }
        // An empty expected signature skips this check; the tune's own signature is trimmed before
        // the comparison.
        if (!wanted.isEmpty() && !TuneUtil.sameSignature(wanted, tune.signature.trim())) {
            result.primary = TuneUtil.formatText(context, 3843, tuneName, tune.signature.trim(), wanted);
            return result;
        }
        // firmwareInfo is URL-decoded as ISO-8859-1, e.g. "my%20def.ini" becomes "my def.ini"; if
        // decoding throws, the trimmed raw text is kept.
        String definition = tune.firmwareInfo == null ? "" : tune.firmwareInfo.trim();
        try {
            definition = URLDecoder.decode(definition, "ISO-8859-1").trim();
        } catch (Throwable ignored) {}
        // A name mismatch needs both names non-empty and is only a warning; the tune is still
        // returned below.
        if (expectedDefinition != null && !expectedDefinition.trim().isEmpty()
                && !definition.isEmpty() && !definition.equals(expectedDefinition.trim())) {
            result.secondary = TuneUtil.formatText(context, 3844, definition, expectedDefinition.trim());
        }
        result.tertiary = tune;
        return result;
    }

    /**
     * Write a compiled definition into the firmware files and the user index.
     *
     * <p>The index is rewritten whole: the new descriptor replaces any earlier one for
     * the same signature, and the bundles of the replaced ones are removed.</p>
     */
    public static void installDefinition(Context context, String signature,
                                          SettingsSummary compiled, String iniName,
                                          byte[] iniBytes, boolean selectForDevice,
                                          Map includeFiles) throws IOException, JSONException {
        // The config's primary gives the name part of the bundle base, secondary the generated
        // files, and tertiary the transcript lines.
        CrankingSettingsHolder write = compiled.config;
        // The bundle name carries the first 8 characters of the INI's hash.
        String safeSig = SyncUtil.hashName(iniBytes);
        // e.g. primary "ms3" with a hash starting "a1b2c3d4" gives base "user_ms3_a1b2c3d4", so
        // two different INIs under one name get separate bundles; hashName must return at least 8
        // characters.
        String base = "user_" + ((String) write.primary) + "_" + safeSig.substring(0, 8);

        File dir = SyncUtil.fwDir(context);
        // Each generated file goes to the firmware folder as base.key in UTF-8; keys starting with
        // "full" are not written.
        for (Object part : ((LinkedHashMap) write.secondary).entrySet()) {
            Map.Entry entry = (Map.Entry) part;
            if (((String) entry.getKey()).startsWith("full")) {
                continue;
            }
            File target = new File(dir, base + "." + ((String) entry.getKey()));
            SyncUtil.writeBytes(target, ((String) entry.getValue()).getBytes(
                    "UTF-8"));
        }
        // The raw INI, its includes and the transcript go to the onboard folder rather than the
        // firmware folder, under the same base.
        SyncUtil.writeBytes(new File(SyncUtil.onboardDir(context), base + ".ini"), iniBytes);

        if (includeFiles != null) {
            Iterator includes = includeFiles.entrySet().iterator();
            while (includes.hasNext()) {
                Map.Entry include = (Map.Entry) includes.next();
                // Include names are flattened to [A-Za-z0-9._-], so "dir/a b.inc" becomes
                // base.inc_dir_a_b.inc; the text is encoded as ISO-8859-1, one byte per char.
                SyncUtil.writeBytes(new File(
                        SyncUtil.onboardDir(context),
                        base + ".inc_" + ((String) include.getKey()).replaceAll("[^A-Za-z0-9._-]", "_")),
                        ((String) include.getValue()).getBytes("ISO-8859-1"));
            }
        }
        // The transcript is the tertiary list with a newline after every line, the last one
        // included.
        StringBuilder transcript = new StringBuilder();
        Iterator lines = ((ArrayList) write.tertiary).iterator();
        while (lines.hasNext()) {
            String line = (String) lines.next();
            transcript.append(line).append('\n');
        }
        SyncUtil.writeBytes(new File(
                SyncUtil.onboardDir(context), base + ".compile.txt"),
                transcript.toString().getBytes("UTF-8"));

        // A missing descriptors array is treated as empty, so the first install creates it.
        JSONObject index = SyncUtil.loadUserIndex(context);
        JSONArray old = index.optJSONArray("descriptors");
        JSONArray kept = new JSONArray();
        String sigKey = signature.trim();
        ArrayList replaced = new ArrayList();
        // Drop this signature's descriptors, remembering the bases they owned so
        // their files can be removed once the new index is written.
        for (int i = 0; old != null && i < old.length(); i++) {
            JSONObject descriptor = old.optJSONObject(i);
            if (descriptor == null) {
                continue;
            }
            JSONArray sigs = descriptor.optJSONArray("signatures");
            boolean mine = false;
            for (int j = 0; sigs != null && j < sigs.length(); j++) {
                String sig = sigs.optString(j).trim();
                // Signatures here are compared exactly after trimming, not through sameSignature.
                if (sigKey.equals(sig)) {
                    mine = true;
                }
            }
            if (!mine) {
                kept.put(descriptor);  // a source for a different signature
            } else if (!base.equals(descriptor.optString("base"))) {
                // A descriptor whose base equals the new one is dropped but not queued for
                // removal, since its files were just overwritten above; reinstalling the same INI
                // keeps its bundle.
                replaced.add(descriptor.optString("base"));
            }
        }
        // The new descriptor goes last and lists only this signature, so other signatures a
        // replaced descriptor listed are dropped with it.
        JSONObject descriptor = new JSONObject();
        descriptor.put("base", base);
        descriptor.put("signatures", new JSONArray().put(sigKey));
        descriptor.put("ini", iniName == null ? "" : iniName);
        descriptor.put("installedAt", System.currentTimeMillis());
        descriptor.put("compiler", 10);
        kept.put(descriptor);
        index.put("descriptors", kept);
        // The index is written before any old bundle is removed, so an exception here propagates
        // with every earlier bundle still on disk.
        TuneUtils.writeFileAtomically(new File(
                dir, "user_index.json"), index.toString().getBytes("UTF-8"));
        // e.g. an index with A (signature "X", base user_a) and B (signature "Y"): installing "X"
        // as user_n writes [B, new] and then removes user_a.
        for (Object replacedBase : replaced) {
            String oldBase = (String) replacedBase;
            if (!oldBase.isEmpty()) {
                SyncUtil.removeUserBundle(context, oldBase);
            }
        }
        // Cleared only after both the index write and the bundle removals have finished.
        SignatureVerifier.clearCache();

        try {
            JSONObject header = new JSONObject(
                    (String) ((LinkedHashMap) write.secondary).get("hdr.json"));
            JSONObject counts = header.optJSONObject("counts");
            if (counts != null) {
                counts.optInt("constants");
                counts.optInt("tables");
                counts.optInt("channels");
            }
        } catch (Throwable ignored) {}
        Utils.logAppend(new StringBuilder("installed ").append(base).append(" for '").append(sigKey)
                        .append("' from "), iniName, "ONBOARD");
        // The signature's override is set last, once everything above is written, and only when
        // asked for.
        if (selectForDevice) {
            SyncUtil.setOverride(context, signature, true);
        }
    }

    /**
     * Keep a copy of a picked file under the given slot, with its display name beside it.
     */
    public static void keepPick(Context context, String slot, String key,
                                String name, byte[] bytes) {
        // Any failure is logged, not thrown, so the caller cannot tell whether the pick was kept.
        try {
            File dir = pendingDir(context, slot);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Colons become underscores, so key "inc:foo" is stored as inc_foo.bin and
            // inc_foo.name; loadPicks maps the inc_ prefix back to inc:.
            String safeKey = key.replace(':', '_');
            // The bytes are written before the name; a reader finding the .bin without its .name
            // uses the key as the display name.
            SyncUtil.writeBytes(new File(dir, safeKey + ".bin"), bytes);
            SyncUtil.writeBytes(new File(dir, safeKey + ".name"), name.getBytes("UTF-8"));
        } catch (Throwable t) {
            Utils.logWithError("keeping the pick failed: ", "SETUP", t);
        }
    }

    /**
     * Keep a file the user chose for no setup. It waits under {@code _unassigned};
     * the id is time-ordered, and only the last twenty kept files are retained.
     */
    public static void keepUnassigned(Context context, String name, byte[] bytes) {
        try {
            File dir = pendingDir(context, "_unassigned");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The id is System.nanoTime in base 36; the sort in listKeptFiles decides which kept
            // files count as the oldest.
            String id = Long.toString(System.nanoTime(), Character.MAX_RADIX);
            // The .name is written first, so its label already exists by the time the .bin
            // appears.
            SyncUtil.writeBytes(new File(dir, id + ".name"), name.getBytes("UTF-8"));
            File tmp = new File(dir, id + ".tmp");
            SyncUtil.writeBytes(tmp, bytes);
            // Written under a temporary name first, so a reader never sees a partial .bin.
            if (!tmp.renameTo(new File(dir, id + ".bin"))) {
                // On a failed rename both files of this id are removed, and the throw is then
                // caught below and only logged.
                tmp.delete();
                new File(dir, id + ".name").delete();
                throw new IOException("rename failed");
            }
            File[] kept = listKeptFiles(dir);
            // Everything before the last 20 in sorted order is deleted; e.g. 23 kept files lose
            // indices 0 to 2, and 20 or fewer lose none.
            for (int i = 0; i < kept.length - 20; i++) {
                deletePickFiles(kept[i]);
            }
        } catch (Throwable t) {
            Utils.logWithError("keeping the pick failed: ", "SETUP", t);
        }
    }

    /**
     * The kept picks for one slot, key → pick. Unreadable picks are skipped.
     */
    public static LinkedHashMap<String, FileData> loadPicks(Context context, String slot) {
        LinkedHashMap<String, FileData> out = new LinkedHashMap<>();
        File dir = pendingDir(context, slot);
        // listFiles returns null for a missing slot folder, which gives an empty map.
        File[] children = dir.listFiles();
        if (children == null) {
            return out;
        }
        for (File child : children) {
            String name = child.getName();
            if (!name.endsWith(".bin")) {
                continue;
            }
            String left = Utils.trimRange(4, 0, name);
            // Stored names starting with inc_ come back in inc: form, reversing keepPick's colon
            // mapping; e.g. inc_foo.bin gives key inc:foo.
            String key = left.startsWith("inc_") ? "inc:" + left.substring(4) : left;
            try {
                FileData pick = new FileData();
                pick.name = "";
                pick.bytes = FileUtil2.readFileBytes(child);
                child.lastModified();
                // The label shares the .bin's stem; without it the key serves as the display name.
                File label = new File(
                        child.getParent(), name.substring(0, name.length() - 4) + ".name");
                pick.name = label.isFile()
                        ? new String(FileUtil2.readFileBytes(label), "UTF-8") : key;
                // Entries follow listFiles order, which File does not sort.
                out.put(key, pick);
            } catch (Throwable ignored) {
                // an unreadable pick is no pick
            }
        }
        return out;
    }

    /**
     * Removes both files of a pick with keepPick's colon mapping; File.delete on an absent file
     * just returns false, so deleting a missing pick has no effect.
     */
    public static void deletePick(Context context, String slot, String key) {
        File dir = pendingDir(context, slot);
        String safeKey = key.replace(':', '_');
        File bin = new File(dir, safeKey + ".bin");
        bin.delete();
        new File(dir, safeKey + ".name").delete();
    }

    /**
     * Expects a .bin file and removes it with its .name partner, whose stem is the bin name minus
     * its last four characters.
     */
    public static void deletePickFiles(File bin) {
        String base = bin.getName().substring(0, bin.getName().length() - 4);
        bin.delete();
        new File(bin.getParent(), base + ".name").delete();
    }

    /**
     * Unpack one picked value into the files it holds: anything but a zip stands for
     * itself; a zip gives its members of a usable kind. Everything skipped is reported
     * in {@code omitted}.
     */
    public static ArrayList extractEntries(Context context, String name, byte[] bytes, int kind,
                                           ArrayList omitted) {
        ArrayList out = new ArrayList();
        // Anything not a zip passes through whole as one message whose size field carries the
        // kind, with no check that the kind is usable.
        if (kind != 4) {
            BinaryMessage message = new BinaryMessage();
            message.label = name;
            message.bytes = bytes;
            message.size = kind;
            out.add(message);
            return out;
        }
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new ByteArrayInputStream(bytes));
            // usedBytes totals the kept members' sizes, and usedEntries counts every file member
            // reached, kept or not.
            long usedBytes = 0;
            int usedEntries = 0;
            ZipEntry next;
            while ((next = zip.getNextEntry()) != null) {
                if (next.isDirectory()) {
                    continue;
                }
                String member = next.getName();
                int slash = member.lastIndexOf('/');
                String memberName = slash < 0 ? member : member.substring(slash + 1);
                // Empty names, dot files at any depth and anything under __MACOSX are skipped
                // quietly and do not count toward the 64-entry cap.
                if (memberName.isEmpty() || memberName.startsWith(".")
                        || next.getName().startsWith("__MACOSX")) {
                    continue;  // metadata, not a file
                }

                // The 65th counted member stops the whole unpack with one notice; members kept
                // before it stay in the result.
                if (++usedEntries > 64) {
                    omitted.add(TuneUtil.formatText(
                            context, 3828, name, 64));
                    break;
                }

                // Count the real decompressed size as it is read, and stop the member
                // as soon as either cap would be passed.
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                boolean withinCap = true;
                int memberRead;
                while ((memberRead = zip.read(chunk)) > 0) {
                    // Caps are 8 MiB per member and 32 MiB across kept members; e.g. with 30 MiB
                    // kept, a chunk taking the total past 32 MiB drops this member, and
                    // getNextEntry skips its unread rest.
                    if (copy.size() + memberRead > 8388608
                            || copy.size() + usedBytes + memberRead > 33554432L) {
                        withinCap = false;
                        break;
                    }
                    copy.write(chunk, 0, memberRead);
                }

                if (!withinCap) {
                    omitted.add(TuneUtil.formatText(
                            context, 3829, memberName));
                    continue;
                }
                // Only kept members add to usedBytes; the partial bytes of an over-cap member are
                // not counted.
                usedBytes += copy.size();
                BinaryMessage message = new BinaryMessage();
                message.label = memberName;
                byte[] memberBytes = copy.toByteArray();
                message.bytes = memberBytes;
                // Members over 4 MiB are not classified and get kind 0, so they are omitted
                // although they fit the extraction caps.
                message.size = memberBytes.length > 4194304
                        ? 0 : detectKind(memberBytes);
                message.description = name;
                // Nested zips (kind 4) and unrecognised data (kind 0) are omitted by name;
                // description records the zip that held the member.
                if (message.size != 0 && message.size != 4) {
                    out.add(message);
                } else {
                    omitted.add(memberName);  // not a file this can take
                }
            }
        } catch (Throwable t) {
            // A ZipException about an invalid entry path gets its own message, and any other error
            // the general one; members kept before the error are still returned.
            omitted.add(TuneUtil.formatText(context,
                    t instanceof ZipException && String.valueOf(t.getMessage()).contains("Invalid zip entry path")
                            ? 3830 : 3831, name));
            DiagnosticLog.log("SETUP", "zip " + name + " unreadable: " + t);
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * What kind of file these bytes are: 4 a zip, 1 a tune with a signed versionInfo,
     * 2 a definition with a [Constants] section, 3 a parsable document, 0 none of these.
     */
    public static int detectKind(byte[] bytes) {
        // Fewer than four bytes cannot hold the zip signature and count as unknown.
        if (bytes == null || bytes.length < 4) {
            return 0;
        }
        // PK\3\4 is the zip local file header signature, so zips are recognised before any text
        // test.
        if (bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4) {
            return 4;
        }
        // A tune needs <msq within the first 4 KiB and a signed versionInfo within the first 64
        // KiB; one without the signature falls through to the later tests.
        if (latin1String(Math.min(bytes.length, 4096), bytes).contains("<msq")) {
            String head = latin1String(Math.min(bytes.length, 65536), bytes);
            if (VERSION_INFO_PATTERN.matcher(head).find()) {
                return 1;
            }
        }
        // The whole file is decoded here; a [Constants] header alone is not enough, at least one
        // row must begin like a constant line.
        String text = latin1String(bytes.length, bytes);
        if (CONSTANTS_PATTERN.matcher(text).find()) {
            String[] rows = text.split("\r\n|\r|\n");
            for (String row : rows) {
                if (JsonParser.CONSTANT_LINE.matcher(row).lookingAt()) {
                    return 2;
                }
            }
        }

        // Only small files are worth a full parse just to tell what they are.
        if (bytes.length < 256 * 1024) {
            // Kind 3 needs parseDocument to return non-null without throwing; files of 256 KiB or
            // more that reach this point are always 0.
            try {
                if (JsonParser.parseDocument(text) != null) {
                    return 3;
                }
            } catch (Throwable ignored) {
                // not a parsable document
            }
        }
        return 0;
    }

    public static String normalizeName(String name) {
        // Null becomes empty, and lowercasing uses Locale.US so the result doesn't depend on the
        // device locale.
        String a = name == null ? "" : name.toLowerCase(Locale.US).trim();
        if (a.endsWith(".inc")) {
            a = Utils.trimRange(4, 0, a);
        }
        // Strip a trailing copy/serial suffix ("foo (2)", "foo [1]", "foo-4"),
        // then all whitespace.
        a = a.replaceAll("\\s*[(\\[]\\d+[)\\]]$", "");
        // e.g. "foo (2)" gives "foo", "foo_1 (3)" gives "foo_1" then "foo", "My File" gives
        // "myfile", and "v-4-2" gives "v-4", since only one trailing number is taken.
        return a.replaceAll("[-_ ]\\d+$", "").replaceAll("\\s+", "");
    }

    public static File pendingDir(Context context, String slot) {
        slot = slot == null ? "" : slot.trim();
        // Runs of other characters collapse to one underscore, e.g. "a/b c" becomes "a_b_c", so a
        // slot maps to a single folder level; an empty or null slot uses "_".
        String safe = slot.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (safe.isEmpty()) {
            safe = "_";
        }

        // The folder sits in app-internal storage under setup/pending; this only builds the path,
        // and callers create it.
        File parent = new File(context.getFilesDir(), "setup");
        return new File(new File(parent, "pending"), safe);
    }

    public static String formatSize(int bytes) {
        // From 1 MiB up, one decimal in MB, e.g. 1572864 gives "1.5 MB"; below that, KB rounded
        // up, so 1 gives "1 KB", 1025 gives "2 KB" and 0 gives "0 KB".
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        // kilobytes round up
        return ((bytes + 1023) / 1024) + " KB";
    }

    /**
     * The files kept under {@code _unassigned}, each as {name, bytes}; every file is
     * deleted once returned, readable or not.
     */
    public static ArrayList drainUnassigned(Context context) {
        ArrayList files = new ArrayList();
        File dir = pendingDir(context, "_unassigned");
        // Files come in listKeptFiles order, each as an Object[] of its display name, or "file"
        // without a label, and its bytes.
        for (File bin : listKeptFiles(dir)) {
            try {
                File name = new File(
                        bin.getParent(), bin.getName().substring(0, bin.getName().length() - 4) + ".name");
                files.add(new Object[] {
                        name.isFile() ? new String(FileUtil2.readFileBytes(name), "UTF-8")
                                : "file",
                        FileUtil2.readFileBytes(bin),
                });
            } catch (Throwable t) {
                Utils.logWithError("a kept file couldn't be read: ", "SETUP", t);
            }

            // Deletion sits outside the try, so an unreadable file is removed too but left out of
            // the result.
            deletePickFiles(bin);
        }
        return files;
    }

    /** The kept .bin files of a folder, sorted; pruning removes from the front. */
    public static File[] listKeptFiles(File dir) {
        // A missing or unreadable folder yields an empty array instead of null, so callers can
        // loop directly.
        File[] files = dir.listFiles(new BinFileFilter());
        if (files == null) {
            return new File[0];
        }

        // EntryComparator fixes the order that keepUnassigned prunes by and drainUnassigned
        // returns in.
        Arrays.sort(files, new EntryComparator(14));
        return files;
    }

    public static String latin1String(int length, byte[] bytes) {
        // Each byte becomes one char; a length beyond the array makes the constructor throw, and
        // any failure returns an empty string.
        try {
            return new String(bytes, 0, length, "ISO-8859-1");
        } catch (Throwable t) {
            return "";
        }
    }
}
