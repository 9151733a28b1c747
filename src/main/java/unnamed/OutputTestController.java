/*
 * Switches off output tests that may have been left on, when the same ECU signature links again.
 * rememberLeftOn stores the signature in preferences. reconnectIfLeftOn compares it with the
 * linked ECU and calls switchOffOutputTests, which gathers the pages of the named bit-field
 * outputs, reads them one by one with switchOffNext, and hands the results to DeferredTask2.
 * stepReconnectStop writes ReconnectStep values in SAFETY mode and ends the stop. The running and
 * pending flags block a second start.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import cc.mibevo.dashforge.OutputTestActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class OutputTestController {
    /**
     * Callbacks waiting for the current stop to end; each one runs once, and then the list is
     * cleared.
     */
    public static final ArrayList<Runnable> pendingCallbacks = new ArrayList<>();
    public static boolean pending;
    public static boolean running;

    /**
     * Writes step i through writeBytes in SAFETY mode and gives QuickTuneCallback the index, the
     * steps and the failure flag. Past the last step it clears running, reports the outcome, and
     * runs the waiting callbacks.
     */
    public static void stepReconnectStop(int i, EcuConfig config, Context appCtx, String sig,
                                         ArrayList<ReconnectStep> steps, boolean failed) {
        if (i >= steps.size()) {
            OutputTestController.running = false;
            // On failure the stored signature stays, so reconnectIfLeftOn still matches it; only
            // on success is it cleared.
            if (failed) {
                DiagnosticLog.log("OUTTEST", "reconnect stop not confirmed (" + sig + ")");
                String text = TuneUtil.getStringOrFallback(appCtx, 2659);
                try {
                    Toast.makeText(appCtx.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {
                }
            } else {
                clearLeftOnSignature(appCtx, sig);
                DiagnosticLog.log("OUTTEST", "reconnect stop confirmed (" + sig + ")");
                int held = RamHold.currentHeldPage();
                // When a held page is active and has unburned flags, that hold is discarded.
                if (held >= 0 && RamHold.isHeldPageActive() && RamHold.getUnburnedFlags(held) != null) {
                    RamHold.discardHold(appCtx, "the reconnect stop switched every output test off,"
                            + " and only their own writes held the page");
                }
                String text = TuneUtil.getStringOrFallback(appCtx, 2658);
                try {
                    Toast.makeText(appCtx.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {
                }
            }
            // The list is copied and cleared before the loop, so callbacks added during it wait
            // for a later stop, and a throwing callback doesn't stop the others.
            ArrayList<Runnable> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            for (Runnable r : callbacks) {
                try {
                    r.run();
                } catch (Throwable t) {
                    Utils.logWithError("after the stop: ", "OUTTEST", t);
                }
            }
            return;
        }
        final ReconnectStep s = steps.get(i);
        MemoryBlockReader.writeBytes(appCtx, config, TuneMode.SAFETY, s.page, s.offset, s.address, s.data,
                new QuickTuneCallback(i, config, appCtx, sig, steps, failed));
    }

    public static void clearLeftOnSignature(Context ctx, String sig) {
        String left = getLeftOnSignature(ctx);
        // Removes only the signature this stop was for; a different stored signature stays.
        if (left != null && sig != null && left.equals(sig.trim())) {
            ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().remove("otLeftOnSig").apply();
        }
    }

    /**
     * Both values must be non-blank and equal after trimming; nulls or blanks never match.
     */
    public static boolean sameSignature(String a, String b) {
        return a != null && !a.trim().isEmpty() && b != null && a.trim().equals(b.trim());
    }

    public static void rememberLeftOn(Context ctx, String sig) {
        if (ctx != null && sig != null && !sig.trim().isEmpty()) {
            ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putString("otLeftOnSig", sig.trim()).apply();
            DiagnosticLog.log("OUTTEST", "outputs may still be on (" + sig.trim() + "): they're switched off on its next link");
        }
    }

    /**
     * A blank stored value counts as none.
     */
    public static String getLeftOnSignature(Context ctx) {
        String s = DashPrefs.dashPrefs(ctx).getString("otLeftOnSig", null);
        return s != null && !s.trim().isEmpty() ? s : null;
    }

    /**
     * Does nothing while a stop is running or pending, without a context or link, or when the
     * linked signature doesn't match the stored one.
     */
    public static void reconnectIfLeftOn(Context ctx) {
        if (!running && !pending && ctx != null && EcuConnection.isLinkUp()) {
            String sig = TuneUtil.getSignatureForDisplay(ctx);
            if (sameSignature(getLeftOnSignature(ctx), sig)) {
                switchOffOutputTests(ctx, sig, null);
            }
        }
    }

    /**
     * Reads each page from 0 for its needed size through ChunkCollector, in list order; at or past
     * the end it runs finish, so an empty list finishes at once.
     */
    public static void switchOffNext(ArrayList<Integer> pages, int index, LinkedHashMap<Integer, Integer> sizes,
                                     HashMap<Integer, byte[]> currents, HashSet<Integer> readPages, DeferredTask2 finish) {
        if (index >= pages.size()) {
            finish.run();
        } else {
            final int id = pages.get(index);
            MemoryBlockReader.readBlock(id, 0, sizes.get(id), new ChunkCollector(currents, id, readPages, pages, index, sizes, finish));
        }
    }

    /**
     * Returns false without starting when the descriptor or the table list is missing, when the
     * link isn't the same ECU, or when another page is held; returns true once the reads begin.
     */
    public static boolean switchOffOutputTests(Context ctx, String sig, BackgroundTask3 done) {
        EcuConfig config = SignatureVerifier.findDescriptor(ctx, sig);
        List<PacketField> tables = ConfigValues.getTableList(ctx, sig);
        if (config != null && tables != null && DashForgeUtils.isSameEcu(ctx, config)) {
            HashMap<String, PacketField> byName = new HashMap<>();

            for (PacketField t : tables) {
                if (t.name != null) {
                    byName.put(t.name, t);
                }
            }

            LinkedHashMap<Integer, Integer> pages = new LinkedHashMap<>();

            String[] names = OutputTestActivity.testOutputNames;
            // Each of the first five names in testOutputNames that is a bits table on a valid page
            // widens that page's needed length to cover it; offsets 4 and 10 with 2-byte types
            // give 12.
            for (int n = 0; n < 5; n++) {
                PacketField t = byName.get(names[n]);
                if (t != null && "bits".equals(t.unit)) {
                    int page = EcuConfig.pageCode(config, t.unusedInt);
                    if (page >= 0) {
                        Integer needed = pages.get(page);
                        if (needed == null) {
                            needed = 0;
                        }

                        needed = Math.max(needed, t.byteOffset + ConfigValues.sizeOfDataType(t.encoding));
                        pages.put(page, needed);
                    }
                }
            }

            int heldPage = RamHold.currentHeldPage();
            // A held page outside these pages makes the stop wait through RamHold.postOrDefer, and
            // false is returned.
            if (heldPage >= 0 && !pages.containsKey(heldPage)) {
                Context cb;
                if (ctx.getApplicationContext() != null) {
                    cb = ctx.getApplicationContext();
                } else {
                    cb = ctx;
                }

                DiagnosticLog.log("OUTTEST", "link to " + sig + ": the reconnect stop waits until page 0x" + RamHold.b2h(heldPage) + " is burned or discarded");
                RamHold.postOrDefer(new BackgroundTask8(cb, 3));
                return false;
            } else {
                // Set before the reads start, so reconnectIfLeftOn won't begin a second stop
                // meanwhile.
                running = true;
                if (done != null) {
                    pendingCallbacks.add(done);
                }

                String text = TuneUtil.getStringOrFallback(ctx, 2657);
                try {
                    Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {
                }
                DiagnosticLog.log("OUTTEST", "link to " + sig + ": switching off the output tests left on");
                HashMap<Integer, byte[]> currents = new HashMap<>();
                HashSet<Integer> readPages = new HashSet<>();
                // Pages are read in the order they were first found, which the LinkedHashMap
                // keeps.
                ArrayList<Integer> order = new ArrayList<>(pages.keySet());
                switchOffNext(order, 0, pages, currents, readPages,
                        new DeferredTask2(readPages, pages, byName, config, currents, ctx, sig));
                return true;
            }
        } else {
            return false;
        }
    }
}
