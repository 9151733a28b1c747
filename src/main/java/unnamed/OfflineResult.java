/*
 * Reads and writes a line-based text record of one tune: key=value header lines followed by "page"
 * lines. Each page line holds a hex page id, a CRC32 checksum and a Base64 payload. parse builds
 * an OfflineResult from that text, collecting decoded pages in pages and recording bad ones in
 * failedPages. serialize writes the same format back, so its output parses to the same header and
 * pages. findPage looks up a parsed page by id.
 */
package unnamed;

import android.util.Base64;

import java.util.ArrayList;
import java.util.zip.CRC32;

public final class OfflineResult {
    public String id = "";
    public long created;
    public String label = "";
    public String signature = "";
    public String source = "";
    public String base = "";
    public String firmwareInfo = "";
    public boolean edited;
    /**
     * Kept in file order. A page whose payload decodes is added here even when its id or checksum
     * fails, so it can also appear in failedPages.
     */
    public final ArrayList<UsbPacket> pages = new ArrayList<>();
    // Ids of corrupt "page" lines (bad hex id, bad CRC, bad base64 or CRC mismatch);
    // -1 for a line with the wrong field count.
    public final ArrayList failedPages = new ArrayList();

    /**
     * CRC32 of the whole array as an unsigned value from 0 to 2^32 - 1, the form stored in the
     * second field of a page line.
     */
    public static long checksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /**
     * Null becomes the empty string, and CR and LF become spaces, so a value written by serialize
     * stays on its own line.
     */
    public static String stripNewlines(String value) {
        if (value == null) return "";
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    // With sections set, parsing stops at the first "page" line (header only).
    public static OfflineResult parse(String text, boolean sections) {
        // Keys are matched exactly. For a repeated header key the last line wins, while page lines
        // all accumulate.
        OfflineResult result = new OfflineResult();
        // Only LF splits lines, so a CR from CRLF text stays at the end of a value. source, base,
        // firmwareInfo, created and edited trim it; id, label and signature keep it.
        String[] lines = text.split("\n");
        for (String line : lines) {
            if (line.startsWith("#") || line.length() == 0) continue;
            // Only the first '=' separates key from value, so a value may itself contain '='.
            int equals = line.indexOf('=');
            if (equals < 0) continue;
            String key = line.substring(0, equals);
            String value = line.substring(equals + 1);
            if (sections && key.equals("page")) break;
            if (key.equals("id")) {
                result.id = value;
            } else if (key.equals("created")) {
                // An unparsable number leaves created at its previous value.
                try { result.created = Long.parseLong(value.trim()); } catch (Throwable ignored) {}
            } else if (key.equals("label")) {
                result.label = value;
            } else if (key.equals("signature")) {
                result.signature = value;
            } else if (key.equals("source")) {
                result.source = value.trim();
            } else if (key.equals("base")) {
                result.base = value.trim();
            } else if (key.equals("firmwareInfo")) {
                result.firmwareInfo = value.trim();
            } else if (key.equals("edited")) {
                result.edited = "1".equals(value.trim());
            } else if (key.equals("page")) {
                // Limit 3 keeps any further commas inside the third field; a line with fewer than
                // three fields records -1.
                String[] parts = value.split(",", 3);
                if (parts.length == 3) {
                    UsbPacket page = new UsbPacket();
                    boolean idOk = false;
                    boolean crcOk = false;
                    // idOk and crcOk track whether the first two fields parsed. A failed parse
                    // leaves page.type or page.timestamp as UsbPacket set them.
                    try { page.type = Integer.parseInt(parts[0].trim(), 16); idOk = true; }
                    catch (Throwable ignored) {}
                    try { page.timestamp = Long.parseLong(parts[1].trim()); crcOk = true; }
                    catch (Throwable ignored) {}
                    try { page.payload = Base64.decode(parts[2], Base64.NO_WRAP); }
                    catch (Throwable ignored) {}
                    if (page.payload != null) result.pages.add(page);
                    // The parsed second field is compared with the CRC32 of the decoded payload.
                    // Example: a line whose payload decodes but whose stored checksum differs is
                    // kept in pages, and its id is also added to failedPages.
                    if (page.payload == null || !crcOk || !idOk || checksum(page.payload) != page.timestamp) {
                        result.failedPages.add(page.type);
                    }
                } else {
                    result.failedPages.add(-1);
                }
            }
        }
        return result;
    }

    /**
     * Linear scan that returns the first page with that id, or null when none matches. A later
     * page with a duplicate id is never returned.
     */
    public final UsbPacket findPage(int pageId) {
        for (Object obj : pages) {
            UsbPacket page = (UsbPacket) obj;
            if (page.type == pageId) return page;
        }
        return null;
    }

    public final String serialize() {
        StringBuilder out = new StringBuilder();
        // This header line starts with '#', so parse skips it.
        out.append("#MS3TUNE1\n");
        // id and created are written as they are, without stripNewlines.
        out.append("id=").append(id).append('\n');
        out.append("created=").append(created).append('\n');
        out.append("label=").append(stripNewlines(label)).append('\n');
        out.append("signature=").append(stripNewlines(signature)).append('\n');
        // Optional fields are written only when non-empty, and edited only when true; parse reads
        // their absence back as the field defaults.
        if (source.length() > 0) out.append("source=").append(stripNewlines(source)).append('\n');
        if (base.length() > 0) out.append("base=").append(stripNewlines(base)).append('\n');
        if (firmwareInfo.length() > 0) out.append("firmwareInfo=").append(stripNewlines(firmwareInfo)).append('\n');
        if (edited) out.append("edited=1\n");
        for (Object obj : pages) {
            UsbPacket page = (UsbPacket) obj;
            // The stored checksum is written as is, not recomputed. A payload changed without
            // updating timestamp is therefore reported in failedPages when the text is parsed
            // again.
            out.append("page=").append(Integer.toHexString(page.type)).append(',');
            out.append(page.timestamp).append(',');
            out.append(Base64.encodeToString(page.payload, Base64.NO_WRAP));
            out.append('\n');
        }
        return out.toString();
    }
}
