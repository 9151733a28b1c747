/*
 * Moves tune pages between the connected ECU and an OfflineResult as chains of asynchronous
 * requests. Reading starts in upload, which sizes the job; writePage and writePageChunk then fetch
 * each active page in chunks of at most getLimit bytes, append it, and finally report the result,
 * saving it first when asked. Writing starts in restore or writeRam, which refuse with a message
 * from validateBeforeWrite and further checks. Then sendPages and sendChunk write each page in
 * chunks and either burn it or read it back. Page index and chunk offset travel as arguments.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Reads tune pages from the ECU into a OfflineResult and writes them back. Each step starts the next
 * one from an ECU callback rather than a loop, so cancelling or failing a step ends the whole
 * chain.
 */
public abstract class TuneTransfer {

    /**
     * Handler bound to the main looper; anything posted through it runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fails through the listener before any request when there is no connected ECU or no active
     * page id. The job size is the total chunk count: for each active id, size divided by the
     * limit rounded up, with the divisor floored at 1. For example, sizes 300 and 64 with limit
     * 128 give 3 + 1 = 4, so pageProgress starts as {0, 4}.
     */
    public static void upload(final Context tc, final String str, final boolean z, final CancelCheck cancelCheck, final StatusListener statusListener) {
        final EcuConnection h = EcuConnection.current;
        if (h == null || !h.isConnected()) {
            statusListener.error(TuneUtil.getStringOrFallback(tc, 1523));
            return;
        }
        final OfflineResult tuneFile = new OfflineResult();
        // The id is the current time in milliseconds as text and later becomes the saved file
        // name.
        tuneFile.id = Long.toString(System.currentTimeMillis());
        tuneFile.created = System.currentTimeMillis();
        tuneFile.label = str;
        final String trim;
        if (TuneUtil.pendingName != null) {
            tuneFile.firmwareInfo = TuneUtil.pendingName;
        }
        final String signatureForDisplay = TuneUtil.getSignatureForDisplay(tc);
        // A missing live signature is stored as an empty string, and surrounding whitespace is
        // trimmed, matching how validateBeforeWrite later trims both signatures before comparing
        // them.
        if (signatureForDisplay == null) {
            trim = "";
        } else {
            trim = signatureForDisplay.trim();
        }
        tuneFile.signature = trim;
        if (TuneUtil.getActiveIds().length == 0) {
            statusListener.error(TuneUtil.getStringOrFallback(tc, 1533));
            return;
        }
        int n = 0;
        for (int n2 : TuneUtil.getActiveIds()) {
            final int max = Math.max(1, TuneUtil.getLimit());
            n += (TuneUtil.getLimit() + TuneUtil.getSizeForId(n2) - 1) / max;
        }
        writePage(tc, h, tuneFile, 0, z, new int[]{0, n}, cancelCheck, statusListener);
    }

    /**
     * Reads the page at index i of the current active-id list, or finishes when i is past its end.
     * A cancelled check returns without calling the listener, so the chain just stops. On finish
     * the result is saved only when burn is set; a save failure is only logged, and the listener
     * still gets the result.
     */
    public static void writePage(final Context ctx, final EcuConnection ecu, final OfflineResult tuneFile, final int i, final boolean burn, final int[] pageProgress, final CancelCheck cancelCheck, final StatusListener statusListener) {
        if (cancelCheck != null && cancelCheck.isCancelled()) {
            return;
        }
        final int[] activeIds = TuneUtil.getActiveIds();
        if (i >= activeIds.length) {
            if (burn) {
                try {
                    // Stored as the UTF-8 bytes of serialize() in the tunes directory, named by
                    // the id plus ".mst".
                    TuneUtils.writeFileAtomically(new File(TuneUtils.getTunesDir(ctx), tuneFile.id + ".mst"), tuneFile.serialize().getBytes("UTF-8"));
                } catch (final Throwable t) {
                    Utils.logWithError("save failed: ", "TUNE", t);
                }
            }
            statusListener.onResult(tuneFile);
            return;
        }
        final int n = activeIds[i];
        final int sizeForId = TuneUtil.getSizeForId(n);
        statusListener.debug(TuneUtil.formatText(ctx, 1524, i + 1, activeIds.length));
        // Each page starts with a zero-filled buffer of its full size, read from offset 0 with
        // attempt 0.
        writePageChunk(ctx, ecu, tuneFile, i, n, new byte[sizeForId], 0, 0, burn, pageProgress, cancelCheck, statusListener);
    }

    /**
     * n2 is the next offset into array, the buffer for page id n; attempt is handed unchanged to
     * the read callback.
     */
    public static void writePageChunk(final Context ctx, final EcuConnection ecu, final OfflineResult tuneFile, final int i, final int n, final byte[] array, final int n2, int attempt, final boolean burn, final int[] pageProgress, final CancelCheck cancelCheck, final StatusListener statusListener) {
        if (cancelCheck != null && cancelCheck.isCancelled()) {
            return;
        }
        if (n2 >= array.length) {
            // an all-zero first page means the ECU returned no real data
            if (TuneUtil.isTypeThree() && n == 0 && array.length >= 64) {
                boolean b = false;
                for (int length = array.length, j = 0; j < length; ++j) {
                    if (array[j] != 0) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    TuneUtil.isLocked = true;
                    statusListener.error(TuneUtil.getStringOrFallback(ctx, 1522));
                    return;
                }
            }
            // The finished page is stored with its checksum in the timestamp field, then the next
            // page index is read.
            final UsbPacket e = new UsbPacket(); e.type = n; e.payload = array;
            e.timestamp = OfflineResult.checksum(array);
            tuneFile.pages.add(e);
            writePage(ctx, ecu, tuneFile, i + 1, burn, pageProgress, cancelCheck, statusListener);
            return;
        }
        // Each request asks for at most getLimit bytes; a 300-byte page with limit 128 reads 128
        // at 0, 128 at 128 and 44 at 256. ReadCallback4 gets the length, buffer, offset and the
        // rest of the state needed to go on.
        final int min = Math.min(TuneUtil.getLimit(), array.length - n2);
        ecu.send(EcuConnection.readRequest(n, n2, min), null, new ReadCallback4(min, array, n2, pageProgress, statusListener, ctx, ecu, tuneFile, i, n, burn, cancelCheck, attempt));
    }

    /**
     * Answers at once with 0.0 when the connection is a DeviceCommandQueue while TuneController2
     * is active, and with NaN when no ECU is connected. Otherwise sends a request and leaves the
     * answer to SyncStateStore, which holds the listener and the flag b.
     */
    public static void requestChecksum(final boolean b, final ValueListener valueListener) {
        final EcuConnection h = EcuConnection.current;
        if (h instanceof DeviceCommandQueue && TuneController2.isActive()) {
            valueListener.onValue(0.0);
            return;
        }
        if (h != null && h.isConnected()) {
            // Type-two firmware gets a fixed two-byte request; other firmware uses the realtime
            // request.
            final byte[] request = TuneUtil.isTypeTwo() ? new byte[]{-11, 0} : EcuConnection.buildRealtimeRequest();
            final SyncStateStore callback = new SyncStateStore(0);
            callback.entries = valueListener;
            callback.dirty = b;
            h.send(request, null, callback);
            return;
        }
        valueListener.onValue(Double.NaN);
    }

    /**
     * Refuses with the first non-null message of three checks in order: validateBeforeWrite, a
     * signature-cache check, then page coverage for the ECU description. A refusal is logged and
     * passed to logger.error; otherwise every page is written from index 0 with burning on.
     */
    public static void restore(final Context ctx, final OfflineResult tuneFile, final Logger2 logger) {
        final EcuConnection instance = EcuConnection.current;
        final String writeBlock = validateBeforeWrite(ctx, tuneFile, TuneMode.TUNE);
        String qtSignature;
        if ((qtSignature = writeBlock) == null) {
            // Even when validation passes, a cached qtSignature or a signature mismatch blocks the
            // restore with a fixed message.
            if (CacheState.qtSignature == null && !CacheState.signatureMismatch(ctx)) {
                qtSignature = null;
            } else {
                qtSignature = TuneUtil.getStringOrFallback(ctx, 2718);
            }
        }
        String s;
        if ((s = qtSignature) == null) {
            EcuConfig ecuConfig = null;
            try {
                // If resolving the description throws, ecuConfig stays null and the coverage check
                // still runs with it.
                ecuConfig = SignatureVerifier.resolveDescriptor(ctx, TuneUtil.getSignatureForDisplay(ctx)).database;
            } catch (final Throwable t) {}
            s = TornRespace.getCoverageMessage(ctx, ecuConfig, pageIds(tuneFile), true);
        }
        if (s != null) {
            DiagnosticLog.log("TUNE", "restore refused: " + s);
            logger.error(s);
            return;
        }
        sendPages(ctx, instance, tuneFile, 0, true, TuneMode.TUNE, new StringBuilder(), logger);
    }

    /**
     * Page ids in stored page order, duplicates kept.
     */
    public static ArrayList pageIds(final OfflineResult tuneFile) {
        final ArrayList list = new ArrayList();
        final Iterator iterator = tuneFile.pages.iterator();
        while (iterator.hasNext()) {
            list.add(((UsbPacket) iterator.next()).type);
        }
        return list;
    }

    /**
     * Reads page i back into array in chunks of at most getLimit bytes, n being the next offset.
     * Once array is full its checksum is computed and a CRC request for that page is sent, with
     * TuneReadCallback given the computed checksum and the buffer.
     */
    public static void sendPageChunk(final Context context, final EcuConnection connection, final OfflineResult tuneFile, final int i, final byte[] array, final int n, final StringBuilder sb, final String str, final long n2, final Logger2 logger) {
        final UsbPacket usbPacket = (UsbPacket) tuneFile.pages.get(i);
        if (n >= array.length) {
            final long checksum = OfflineResult.checksum(array);
            connection.send(EcuConnection.crcRequest(usbPacket.type), null, new TuneReadCallback(checksum, array, usbPacket, context, str, n2, sb, connection, tuneFile, i, logger));
            return;
        }
        final int min = Math.min(TuneUtil.getLimit(), array.length - n);
        connection.send(EcuConnection.readRequest(usbPacket.type, n, min), null, new WholeTuneLoader2(min, context, usbPacket, str, sb, connection, tuneFile, i, logger, array, n, n2));
    }

    /**
     * Returns null when writing may go ahead, else the first refusal message. Checks run in order:
     * connection, no TuneController2 or DeviceCommandQueue, a non-empty live signature, a
     * non-empty file signature equal to it after trimming, link access, sessions and switches
     * outside SAFETY mode, no failed pages, at least one page, then each page's id and size.
     */
    public static String validateBeforeWrite(final Context tc, final OfflineResult tuneFile, final TuneMode tuneMode) {
        final EcuConnection h = EcuConnection.current;
        if (h == null || !h.isConnected()) {
            return TuneUtil.getStringOrFallback(tc, 1523);
        }
        if (TuneController2.isActive() || h instanceof DeviceCommandQueue) {
            return TuneUtil.getStringOrFallback(tc, 1526);
        }
        final String signatureForDisplay = TuneUtil.getSignatureForDisplay(tc);
        String trim;
        if (signatureForDisplay == null) {
            trim = "";
        } else {
            trim = signatureForDisplay.trim();
        }
        if (trim.isEmpty()) {
            return TuneUtil.getStringOrFallback(tc, 1527);
        }
        final String signature = tuneFile.signature;
        String trim2;
        if (signature == null) {
            trim2 = "";
        } else {
            trim2 = signature.trim();
        }
        if (trim2.isEmpty()) {
            return TuneUtil.getStringOrFallback(tc, 1528);
        }
        if (!trim2.equals(trim)) {
            return TuneUtil.formatText(tc, 1529, trim2, trim);
        }
        final CarVerificationStatus checkLinkAccess = DashForgeUtils.checkLinkAccess(tc, trim, tuneMode);
        // NOT_ENABLED, ENGINE_RUNNING and READ_ONLY_FW skip to getWriteBlockText below; any other
        // non-OK status uses getWriteBlockMessage; only OK goes on to the later checks.
        if (checkLinkAccess != CarVerificationStatus.NOT_ENABLED && checkLinkAccess != CarVerificationStatus.ENGINE_RUNNING && checkLinkAccess != CarVerificationStatus.READ_ONLY_FW) {
            if (checkLinkAccess != CarVerificationStatus.OK) {
                return DashForgeUtils.getWriteBlockMessage(checkLinkAccess, tuneMode);
            }
            if (tuneMode != TuneMode.SAFETY) {
                final String signatureFor = TuneController.signatureFor(tc);
                if (TuneController.pendingSession != null || TuneController.findSession(tc, signatureFor) != null) {
                    return TuneUtil.getStringOrFallback(tc, 1530);
                }
                if (LapStorage.hasValidSwitchForCar(tc, signatureFor)) {
                    return TuneUtil.getStringOrFallback(tc, 1531);
                }
            }
            if (!tuneFile.failedPages.isEmpty()) {
                return TuneUtil.formatPlural(tc, 1532, tuneFile.failedPages.size(), tuneFile.failedPages.size());
            }
            if (tuneFile.pages.isEmpty()) {
                return TuneUtil.getStringOrFallback(tc, 1533);
            }
            // Each stored page must be a currently active id with a payload exactly as long as
            // that id's size; a payload one byte short is refused, naming the page by its hex id.
            final HashSet<Integer> set = new HashSet<Integer>();
            final int[] activeIds = TuneUtil.getActiveIds();
            for (final int id : activeIds) {
                set.add(id);
            }
            for (final Object page : tuneFile.pages) {
                final UsbPacket usbPacket = (UsbPacket) page;
                if (!set.contains(usbPacket.type)) {
                    return TuneUtil.formatText(tc, 1534, Integer.toHexString(usbPacket.type));
                }
                if (usbPacket.payload == null || usbPacket.payload.length != TuneUtil.getSizeForId(usbPacket.type)) {
                    return TuneUtil.formatText(tc, 1535, Integer.toHexString(usbPacket.type));
                }
            }
            return null;
        }
        return DashForgeUtils.getWriteBlockText(tc, checkLinkAccess, tuneMode);
    }

    /**
     * Writes page i from offset n; once n reaches the payload end, it burns the page when b is
     * true, or else reads the whole page back through MemoryBlockReader into ChecksumCallback.
     * Each send is wrapped in a RetryingSender holding the same request bytes and the value 3.
     */
    public static void sendChunk(final Context context, final EcuConnection connection, final OfflineResult tuneFile, final int i, final int n, final boolean b, final TuneMode tuneMode, final StringBuilder sb, final Logger2 logger) {
        final UsbPacket usbPacket = (UsbPacket) tuneFile.pages.get(i);
        if (n >= usbPacket.payload.length) {
            if (b) {
                final UsbPacket usbPacket2 = (UsbPacket) tuneFile.pages.get(i);
                final byte[] burnRequest = EcuConnection.burnRequest(usbPacket2.type);
                // The burn request is always sent in TUNE mode, whatever tuneMode the caller
                // passed.
                connection.send(burnRequest, TuneMode.TUNE, new RetryingSender(new WholeTuneLoader(context, connection, tuneFile, i, sb, logger, usbPacket2), 3, connection, burnRequest, TuneMode.TUNE));
                return;
            }
            final UsbPacket usbPacket3 = (UsbPacket) tuneFile.pages.get(i);
            MemoryBlockReader.readBlock(usbPacket3.type, 0, usbPacket3.payload.length, new ChecksumCallback(sb, context, usbPacket3, connection, tuneFile, i, tuneMode, logger));
            return;
        } else {
            // Chunks are at most maxCellCount bytes; with a limit of 128, a 300-byte payload goes
            // as 128 bytes at 0, 128 at 128, then 44 at 256. TuneExportCallback receives n and
            // min, which give the next offset.
            final int min = Math.min(TuneUtil.maxCellCount(), usbPacket.payload.length - n);
            final byte[] array = new byte[min];
            System.arraycopy(usbPacket.payload, n, array, 0, min);
            final byte[] writeChunkRequest = EcuConnection.writeRequest(array, usbPacket.type, n);
            connection.send(writeChunkRequest, tuneMode, new RetryingSender(new TuneExportCallback(context, connection, tuneFile, i, n, min, b, tuneMode, sb, logger, usbPacket), 3, connection, writeChunkRequest, tuneMode));
            return;
        }
    }

    /**
     * When i passes the last page, clears ValueCache.current and reloads it for the live
     * signature, ignoring any failure, then reports the text gathered in sb. Otherwise logs
     * progress with the burn or non-burn message and starts page i at offset 0.
     */
    public static void sendPages(final Context context, final EcuConnection connection, final OfflineResult tuneFile, final int i, final boolean b, final TuneMode tuneMode, final StringBuilder sb, final Logger2 logger) {
        if (i >= tuneFile.pages.size()) {
            ValueCache.current = null;
            try {
                ValueCache.loadTable(context, TuneUtil.getSignatureForDisplay(context), null);
            } catch (final Throwable t) {}
            logger.onResult(sb.toString());
            return;
        }
        final UsbPacket usbPacket = (UsbPacket)tuneFile.pages.get(i);
        logger.debug(TuneUtil.formatText(context, b ? 1538 : 1539, i + 1, tuneFile.pages.size(), Integer.toHexString(usbPacket.type)));
        sendChunk(context, connection, tuneFile, i, 0, b, tuneMode, sb, logger);
    }

    /**
     * Writes without burning, using the caller's tuneMode for both validation and sending. Beyond
     * validateBeforeWrite, a file with more than one page is refused on type-two firmware and when
     * RamHold allows a hold.
     */
    public static void writeRam(final Context context, final OfflineResult tuneFile, final TuneMode tuneMode, final Logger2 logger) {
        final EcuConnection instance = EcuConnection.current;
        final String writeBlock = validateBeforeWrite(context, tuneFile, tuneMode);
        if (writeBlock != null) {
            DiagnosticLog.log("TUNE", "RAM write refused: " + writeBlock);
            logger.error(writeBlock);
            return;
        }
        EcuConfig ecuConfig = null;
        try {
            ecuConfig = SignatureVerifier.resolveDescriptor(context, TuneUtil.getSignatureForDisplay(context)).database;
        } catch (final Throwable t2) {}
        TornRespace.getCoverageMessage(context, ecuConfig, pageIds(tuneFile), false);
        if (TuneUtil.isTypeTwo() && tuneFile.pages.size() > 1) {
            logger.error(TuneUtil.getStringOrFallback(context, 1536));
            return;
        }
        if (RamHold.isHoldAllowed() && tuneFile.pages.size() > 1) {
            DiagnosticLog.log("TUNE", "RAM write refused: " + tuneFile.pages.size() + " pages, and this ECU keeps one tuning page in RAM");
            logger.error(TuneUtil.getStringOrFallback(context, 1537));
            return;
        }
        sendPages(context, instance, tuneFile, 0, false, tuneMode, new StringBuilder(), logger);
    }
}
