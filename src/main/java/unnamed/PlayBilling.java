/*
 * Keeps a local record of purchases made through the Play billing client, checks them against a
 * server's answers and passes outcomes to the current screen. Records are keyed by the SHA-256 of
 * the purchase token, held in the static purchases list, loaded lazily from play.json through
 * synchronized methods and capped at 24. buy starts a purchase flow, and confirm marks a purchase
 * in flight and starts a background thread. onPurchaseResult classifies a server answer, updates
 * the stored status and calls the listener. Responses that arrive while no screen is set wait in
 * pendingNotices until setScreen hands them over.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import cc.mibevo.dashforge.InstallIds;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PlayBilling {
    /**
     * Responses that arrived while no screen was set; at most 8 are kept, oldest dropped first,
     * until setScreen takes them.
     */
    public static final ArrayList pendingNotices = new ArrayList();
    public static final BackgroundTask6 flushTask = new BackgroundTask6(9);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static ResultCallback4 screen;
    public static final TrackSyncListener confirmTask = new TrackSyncListener();
    /**
     * Token hashes whose confirmation is under way. confirm adds a hash and answers a second call
     * with response 2. onPurchaseResult removes it on every path except those that hand off to a
     * link request or to pro activation.
     */
    public static final HashSet inFlight = new HashSet();
    public static volatile long lastCheckTime = -2305843009213693952L;
    public static final long[] retryDelays = {2000L, 5000L, 10000L};
    /**
     * Stored records in insertion order, null until load runs; every access goes through a
     * synchronized method or block.
     */
    public static ArrayList purchases;
    /**
     * Saved with purchases in play.json; lastRestoreTime is stamped by a manual restore's first
     * attempt.
     */
    public static boolean autoRestored;
    public static long lastRestoreTime;
    public static String pendingTrackCode;
    public static boolean listenerRegistered;
    /**
     * When set, limits which status-0 records collectActiveIds reports.
     */
    public static HashSet allowedIds;
    public static volatile ArrayList screenEvents;
    public static BackgroundTask8 connection;

    /**
     * Returns true at the first purchase of product that is not pending and, for the track product
     * only, not on hold; null arguments or no such purchase give false.
     */
    public static boolean hasActiveEntitlement(String product, List boughtList) {
        if (product == null || boughtList == null)
            return false;
        for (Object item : boughtList) {
            Purchase p = (Purchase) item;
            if (!product.equals(p.productId) || p.pending)
                continue;
            if ("dashforge_track".equals(product) && p.onHold)
                continue;
            return true;
        }
        return false;
    }

    /**
     * True only when UpdateManager.getInstallSource reports 1, which diagnostics prints as the
     * Play installer; buy and restore return without work otherwise.
     */
    public static boolean isPlayInstalled(Context ctx) {
        Set knownIds = InstallIds.knownIds;
        return UpdateManager.getInstallSource(ctx) == 1;
    }

    /**
     * The flag and the contains check both keep confirmTask from being added to
     * BillingHelper.pendingPurchases twice.
     */
    public static void ensureRegistered() {
        if (!listenerRegistered) {
            listenerRegistered = true;
            if (!BillingHelper.pendingPurchases.contains(confirmTask))
                BillingHelper.pendingPurchases.add(confirmTask);
        }
    }

    /**
     * Hands a response straight to the screen, logging anything it throws, or queues it when no
     * screen is set.
     */
    public static void deliver(Response response) {
        ResultCallback4 target = screen;
        if (target != null) {
            try {
                target.onResult(response);
            } catch (Throwable t) {
                Utils.logWithError("Play: screen: ", "BILLING", t);
            }
            return;
        }
        // A ninth queued response evicts the oldest one.
        if (pendingNotices.size() >= 8)
            pendingNotices.remove(0);
        pendingNotices.add(response);
        // Removing before posting keeps a single delayed flushTask, pushed back 2 seconds by each
        // queued response.
        mainHandler.removeCallbacks(flushTask);
        mainHandler.postDelayed(flushTask, 2000L);
    }

    /**
     * Returns 64 lowercase hex characters; b & 255 keeps negative bytes from printing
     * sign-extended. Any failure, null input included, yields an empty string.
     */
    public static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : digest)
                sb.append(String.format(Locale.US, "%02x", b & 255));
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Trims and upper-cases with Locale.US, then accepts only the DFM-XXXX-XXXX shape of digits
     * and capitals; e.g. " dfm-ab12-cd34 " becomes "DFM-AB12-CD34", while null or any other shape
     * gives null.
     */
    public static String normalizeCode(String code) {
        String c = code == null ? "" : code.trim().toUpperCase(Locale.US);
        return c.matches("DFM-[0-9A-Z]{4}-[0-9A-Z]{4}") ? c : null;
    }

    /**
     * Maps each of the four known product ids to the kind stored with a record; any other id, null
     * included, gives null.
     */
    public static String planForProduct(String product) {
        if ("dashforge_plus".equals(product))
            return "plus";
        if ("dashforge_pro".equals(product))
            return "pro";
        if ("dashforge_pro_upgrade".equals(product))
            return "upgrade";
        if ("dashforge_track".equals(product))
            return "track";
        return null;
    }

    /**
     * The plus and track products have their own label strings; every other id, null included,
     * falls back to one shared string.
     */
    public static String labelFor(Context ctx, String product) {
        if ("dashforge_plus".equals(product))
            return TuneUtil.getStringOrFallback(ctx, 107);
        if ("dashforge_track".equals(product))
            return TuneUtil.getStringOrFallback(ctx, 59);
        return TuneUtil.getStringOrFallback(ctx, 58);
    }

    /**
     * Reads play.json at most once: purchases is set to an empty list first, so a missing file,
     * one over 64 KiB or one that fails to parse leaves that empty list and the restore fields
     * unchanged, and later calls do not retry.
     */
    public static synchronized void load(Context ctx) {
        if (purchases != null)
            return;
        purchases = new ArrayList();
        try {
            File f = new File(InstallIds.getDataDir(ctx), "play.json");
            if (!f.isFile() || f.length() > 65536L)
                return;
            JSONObject root = new JSONObject(FileUtil2.readFileText(f));
            purchases = parsePurchases(root);
            autoRestored = root.optBoolean("autoRestored", false);
            lastRestoreTime = root.optLong("lastRestore", 0L);
        } catch (Throwable t) {
            DiagnosticLog.log("BILLING", "Play: play.json unreadable: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Rewrites the whole file from purchases and the two restore fields; a failed write is only
     * logged, so memory and disk can then differ.
     */
    public static synchronized void save(Context ctx) {
        try {
            InstallIds.writeFile(new File(InstallIds.getDataDir(ctx), "play.json"), toJson(purchases, autoRestored, lastRestoreTime).toString().getBytes("UTF-8"));
        } catch (Throwable t) {
            DiagnosticLog.log("BILLING", "Play: play.json not saved: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Skips entries whose h is not 64 characters, the length sha256 produces; absent optional
     * fields become null and st defaults to 1. Only the last 24 entries survive, so 30 stored
     * entries lose their first 6.
     */
    public static ArrayList parsePurchases(JSONObject root) {
        ArrayList list = new ArrayList();
        JSONArray arr = root.optJSONArray("purchases");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optString("h", "").length() == 64)
                list.add(new Purchase2(o.optString("h"), o.optString("p", ""), o.has("plan") ? o.optString("plan") : null, o.has("order") ? o.optString("order") : null, o.has("kind") ? o.optString("kind") : null, o.has("secret") ? o.optString("secret") : null, o.optInt("st", 1), o.optLong("t", 0L), o.has("sub") ? o.optString("sub") : null));
        }
        while (list.size() > 24)
            list.remove(0);
        return list;
    }

    /**
     * Inverse of parsePurchases: null fields are left out so they read back as null. An exception
     * from put ends the loop and the root built so far is returned.
     */
    public static JSONObject toJson(List list, boolean restored, long lastRestore) {
        JSONObject root = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Purchase2 p = (Purchase2) it.next();
                JSONObject o = new JSONObject();
                o.put("h", p.hash);
                o.put("p", p.productId);
                if (p.plan != null)
                    o.put("plan", p.plan);
                if (p.orderId != null)
                    o.put("order", p.orderId);
                if (p.kind != null)
                    o.put("kind", p.kind);
                if (p.secret != null)
                    o.put("secret", p.secret);
                if (p.subscriptionId != null)
                    o.put("sub", p.subscriptionId);
                o.put("st", p.status);
                o.put("t", p.time);
                arr.put(o);
            }
            root.put("v", 1);
            root.put("purchases", arr);
            root.put("autoRestored", restored);
            root.put("lastRestore", lastRestore);
        } catch (Exception ignored) {
        }
        return root;
    }

    public static synchronized Purchase2 findPurchase(Context ctx, String hash) {
        load(ctx);
        for (Object item : purchases) {
            Purchase2 p = (Purchase2) item;
            if (p.hash.equals(hash))
                return p;
        }
        return null;
    }

    /**
     * Replaces a record with the same hash in place, keeping its position; otherwise appends and
     * drops the oldest beyond 24. Every path saves the file.
     */
    public static synchronized void savePurchase(Context ctx, Purchase2 purchase) {
        load(ctx);
        for (int i = 0; i < purchases.size(); i++) {
            if (((Purchase2) purchases.get(i)).hash.equals(purchase.hash)) {
                purchases.set(i, purchase);
                save(ctx);
                return;
            }
        }
        purchases.add(purchase);
        while (purchases.size() > 24)
            purchases.remove(0);
        save(ctx);
    }

    /**
     * plan and plusCode are left out when null or empty; plus is always true.
     */
    public static JSONObject buildBody(String token, String product, String plan, String iid, String label, String plusCode) {
        JSONObject o = new JSONObject();
        try {
            o.put("token", token);
            o.put("product", product);
            if (plan != null && !plan.isEmpty())
                o.put("plan", plan);
            o.put("iid", iid);
            o.put("label", label);
            o.put("plus", true);
            if (plusCode != null && !plusCode.isEmpty())
                o.put("plusCode", plusCode);
        } catch (Exception e) {
        }
        return o;
    }

    /**
     * The pending flushTask is cancelled and a copy of the queue is posted to the main thread, so
     * clearing pendingNotices right after does not empty what was handed over.
     */
    public static void setScreen(ResultCallback4 cb) {
        screen = cb;
        if (!pendingNotices.isEmpty()) {
            mainHandler.removeCallbacks(flushTask);
            ArrayList held = new ArrayList(pendingNotices);
            pendingNotices.clear();
            mainHandler.post(new TaskRunner2(1, held));
        }
    }

    /**
     * A copy lets callers iterate without holding the class lock while other threads save.
     */
    public static synchronized ArrayList snapshot(Context ctx) {
        load(ctx);
        return new ArrayList(purchases);
    }

    /**
     * One-line status report covering the connection, price reading, owned purchases from
     * BillingHelper.productIds, installer, stored record counts and last restore time.
     */
    public static String diagnostics(Context ctx) {
        int installer = UpdateManager.getInstallSource(ctx);
        int pending = 0;
        int unconfirmed = 0;
        for (Object item : snapshot(ctx)) {
            Purchase2 p = (Purchase2) item;
            // Status 0 counts as pending, 1 or 5 as unconfirmed; any other status is not counted.
            if (p.status == 0)
                pending++;
            else if (p.status == 1 || p.status == 5)
                unconfirmed++;
        }
        long lastRestore;
        // Read under the same lock that restore holds when stamping it.
        synchronized (PlayBilling.class) {
            load(ctx);
            lastRestore = lastRestoreTime;
        }
        StringBuilder sb = new StringBuilder("Play billing: ");
        k2 client = BillingHelper.billingClient;
        sb.append("built in · ").append(client == null ? "not connected yet" : (client.A || client.I()) ? "connected" : BillingHelper.errorState == 1 ? "unavailable on this device" : "not connected");
        // A negative lastPurchaseState prints as "not read"; otherwise the value is shown with
        // "/5".
        sb.append(" · prices ").append(BillingHelper.lastPurchaseState < 0 ? "not read" : Utils.appendIntAndTextTo(new StringBuilder(), BillingHelper.lastPurchaseState, "/5"));
        ArrayList purchases2 = BillingHelper.productIds;
        if (purchases2 == null) {
            sb.append(" · owned: not asked");
        } else {
            StringBuilder owned = new StringBuilder();
            int pendingBuys = 0;
            for (Object item : purchases2) {
                Purchase p2 = (Purchase) item;
                if (p2.pending) {
                    pendingBuys++;
                    continue;
                }
                if (owned.length() > 0)
                    owned.append(", ");
                owned.append(p2.productId).append(" (").append(p2.acknowledged ? "acknowledged" : "not acknowledged").append(p2.autoRenewing ? ", auto-renewing" : "").append(p2.onHold ? ", on hold" : "");
                if (p2.orderId != null)
                    owned.append(", order ").append(p2.orderId);
                owned.append(')');
            }
            sb.append(" · owned: ").append(owned.length() == 0 ? "none" : owned.toString()).append(" · pending ").append(pendingBuys);
        }
        sb.append(" · installer ").append(installer == 1 ? "Play" : installer == 0 ? "other" : "unknown").append(isPlayInstalled(ctx) ? " · offered" : " · not offered");
        sb.append(" · kept: pending ").append(pending).append(", unconfirmed ").append(unconfirmed);
        // Zero or less means no restore has been stamped.
        sb.append(" · last restore ").append(lastRestore > 0 ? String.valueOf(new Date(lastRestore)) : "never");
        return sb.toString();
    }

    /**
     * Returns product ids of stored status-0 records; when allowedIds is set, only records whose
     * hash it contains count. Records with any other status never appear.
     */
    public static HashSet collectActiveIds(ForgeBaseActivity activity) {
        HashSet ids = new HashSet();
        for (Object item : snapshot(activity)) {
            Purchase2 p = (Purchase2) item;
            if (p.status == 0 && (allowedIds != null && !allowedIds.contains(p.hash)))
                continue;
            if (p.status == 0)
                ids.add(p.productId);
        }
        return ids;
    }

    /**
     * The flow needs a user id: for the upgrade product the SHA-256 of the trimmed pro key with a
     * dfkey: prefix, otherwise of the account id with a dfacct: prefix.
     */
    public static void buy(Activity activity, ProductOffer offer, Purchase purchase) {
        String uid;
        if (!isPlayInstalled(activity))
            return;
        ensureRegistered();
        boolean upgrade = "dashforge_pro_upgrade".equals(offer.productId);
        if (upgrade) {
            ProCode k = InstallIds.getProCode(activity);
            String key = k == null ? null : k.key;
            uid = key == null || key.trim().isEmpty() ? null : sha256("dfkey:" + key.trim());
        } else {
            String acc = InstallIds.getAccountId(activity);
            uid = "unknown".equals(acc) ? null : sha256("dfacct:".concat(acc));
        }
        // Without a user id, an account of "unknown" or a missing key, the buy stops with response
        // 4 and a reason.
        if (uid == null) {
            String reason = TuneUtil.formatText(activity, 163, TuneUtil.getStringOrFallback(activity, 165));
            deliver(new Response(4, offer.productId, null, reason, false, 0, null, null));
            return;
        }
        if ("dashforge_track".equals(offer.productId))
            pendingTrackCode = offer.code;
        DiagnosticLog.log("BILLING", "Play: buying " + offer.productId + (offer.code != null ? " " + offer.code : ""));
        BackgroundTask2 task = new BackgroundTask2(activity, offer, new LinkStatusListener(offer, activity), uid, purchase, 7);
        BillingHelper.runOnMain(task);
    }

    /**
     * Only trigger 2 counts as manual; every other trigger is automatic. A manual restore's
     * attempt 0 stamps and saves lastRestoreTime and sends response 8 before the work is queued on
     * the main thread.
     */
    public static void restore(int trigger, int attempt, Context context, String token) {
        if (!isPlayInstalled(context))
            return;
        ensureRegistered();
        // Uses the application context when there is one, so work that outlives this call does not
        // hold the passed-in context.
        final Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        boolean manual = false;
        if (trigger == 2) {
            manual = true;
        }
        final boolean automatic = !manual;
        if (!automatic && attempt == 0) {
            synchronized (PlayBilling.class) {
                load(ctx);
                lastRestoreTime = InstallIds.now();
                save(ctx);
            }
            deliver(new Response(8, null, null, TuneUtil.getStringOrFallback(ctx, 156), false, 0, null, null));
        }
        OwnedPurchaseHandler billingClientStateListener2 = new OwnedPurchaseHandler(attempt, ctx, trigger, token, automatic);
        BillingHelper.runOnMain(new BackgroundTask7(21, (Object) ctx, (Object) billingClientStateListener2, false));
    }

    /**
     * Records a purchase under its token hash and starts confirming it on a thread named
     * play-confirm; listener is answered here only in the pending and duplicate cases.
     */
    public static void confirm(Context context, Purchase purchase, String plan, boolean userInitiated, ResultListener4 listener) {
        Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String hash = purchase.purchaseToken == null ? "" : sha256(purchase.purchaseToken);
        String orderId = purchase.orderId;
        Purchase2 existing = findPurchase(ctx, hash);
        String kind = planForProduct(purchase.productId);
        // A still-pending purchase is stored with status 0, keeping any earlier secret, and
        // reported as response 1 without starting the thread.
        if (purchase.pending) {
            savePurchase(ctx, new Purchase2(hash, purchase.productId, plan, purchase.orderId, kind, existing == null ? null : existing.secret, 0, purchase.purchaseTime, null));
            String text = TuneUtil.formatText(ctx, "dashforge_track".equals(purchase.productId) ? 2638 : 159, labelFor(ctx, purchase.productId));
            listener.onResult(new Response(1, purchase.productId, null, text, userInitiated, 0, null, null));
            return;
        }
        // A second confirm for the same token while one is under way gets response 2 and starts
        // nothing.
        if (inFlight.contains(hash)) {
            listener.onResult(new Response(2, purchase.productId, null, null, true, 0, null, null));
            return;
        }
        inFlight.add(hash);
        // Only a new record or one still at status 0 is moved to 1; a record with any other status
        // keeps it.
        if (existing == null || existing.status == 0)
            savePurchase(ctx, new Purchase2(hash, purchase.productId, plan, purchase.orderId, kind, existing == null ? null : existing.secret, 1, purchase.purchaseTime, null));
        String acc = InstallIds.getAccountId(ctx);
        final String label = SubscriptionManager.getDeviceName();
        ProCode pick = null;
        // Picks the valid, unrevoked, usable pro code that expires last; e.g. codes expiring at
        // 100 and 200 give the one at 200. With none, code stays null.
        if ("dashforge_pro_upgrade".equals(purchase.productId)) {
            ArrayList codes = (ArrayList) InstallIds.getProCodes(ctx);
            for (Object item : codes) {
                ProCode k = (ProCode) item;
                if (k.isValid() && !k.revoked && InstallIds.isUsable(k) && (pick == null || k.expiresAt > pick.expiresAt))
                    pick = k;
            }
        }
        final String code = pick == null ? null : pick.code;
        DiagnosticLog.log("BILLING", "Play: confirming " + purchase.productId + (orderId != null ? Utils.concat3Strings(" (order ", orderId, ")") : ""));
        PurchaseRunnable purchaseRunnable = new PurchaseRunnable(ctx, purchase, plan, acc, label, code, userInitiated, listener, hash, kind);
        new Thread(purchaseRunnable, "play-confirm").start();
    }

    /**
     * Resumes a record at status 5 whose secret equals result.purchaseToken and whose product
     * matches; if several match, the last in stored order wins. Track records go to a link
     * request, others to pro activation.
     */
    public static void resumePending(Context ctx, Response result, String iid) {
        Context context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Purchase2 found = null;
        for (Object item : snapshot(context)) {
            Purchase2 p = (Purchase2) item;
            if (p.status == 5 && p.secret != null && p.secret.equals(result.purchaseToken) && p.productId.equals(result.productId))
                found = p;
        }
        if (found != null && result.purchaseToken != null) {
            final String hash = found.hash;
            MultiTask ribbon = new MultiTask(17);
            if ("track".equals(found.kind)) {
                SubscriptionManager.startLinkRequest(context, result.purchaseToken, iid, new BaselineTable(context, hash, found, result, 6, false));
                return;
            }
            final String product = found.productId;
            final String kind = found.kind;
            final String code = result.purchaseToken;
            PlusUpgrade.activatePro(context, code, iid, new PurchaseCallback(hash, context, product, ribbon, kind, code, false));
        }
    }

    /**
     * Turns a server answer for a purchase into a stored status and a response for listener; a
     * positive server timestamp is recorded first.
     */
    public static void onPurchaseResult(Context ctx, Purchase purchase, String plan, boolean userInitiated, ApiResult result, ResultListener4 listener) {
        if (result.timestamp > 0)
            InstallIds.recordTimestamp(ctx, result.timestamp);
        final String hash = purchase.purchaseToken == null ? "" : sha256(purchase.purchaseToken);
        String distinctId = result.requestId;
        JSONObject obj = result.body;
        int code = result.code;
        Purchase2 pending = findPurchase(ctx, hash);
        // No answer (code 0), 429 and any 5xx count as service down and are checked first, so a
        // 503 with a valid key still classifies as 2. Otherwise e.g. 202 gives 1, 200 with kind
        // track and a well-formed code gives 0, and 200 with kind upgrade and an empty key gives
        // 10.
        boolean serviceDown = code == 0 || code == 429 || code >= 500;
        String err = obj == null ? "" : obj.optString("error", "");
        int ok = 0;
        // 0 accepted, 1 still pending, 2 service unreachable, 3 not upgradable, 4 rejected, 6 gone, 10 upgrade without key
        int kind = serviceDown ? 2 : code == 202 ? 1 : (code == 409 && "not_upgradable".equals(err)) ? 3 : code == 410 ? 6 : (code != 200 || obj == null) ? 4 : "track".equals(obj.optString("kind", "")) ? normalizeCode(obj.optString("code", "")) != null ? 0 : 4 : ("upgrade".equals(obj.optString("kind", "")) && obj.optString("key", "").isEmpty()) ? 10 : ("plus".equals(obj.optString("kind", "")) || "pro".equals(obj.optString("kind", "")) || "upgrade".equals(obj.optString("kind", ""))) ? PlusUpgrade.normalizeProCode(obj.optString("key", "")) != null ? 0 : 4 : 4;

        Utils.logAppend(new StringBuilder("Play: ").append(purchase.productId).append(" answered ").append(code), (distinctId.isEmpty() ? "" : " " + distinctId), "BILLING");
        // An upgrade accepted without a key closes the record at status 2, recreating it if
        // missing; the reply then depends on InstallIds.isPro and getProCode.
        if (kind == 10) {
            inFlight.remove(hash);
            BillingHelper.runOnMain(new BackgroundTask7(23, (Object) purchase, (Object) ctx, false));
            if (pending == null)
                pending = new Purchase2(hash, purchase.productId, plan, purchase.orderId, "upgrade", null, 2, purchase.purchaseTime, null);
            savePurchase(ctx, pending.withStatus(2, "upgrade", null));
            if (InstallIds.isPro(ctx))
                listener.onResult(new Response(10, purchase.productId, null, null, true, 0, null, null));
            else if (InstallIds.getProCode(ctx) == null) {
                listener.onResult(new Response(10, purchase.productId, null, TuneUtil.getStringOrFallback(ctx, 176), userInitiated, 0, null, null));
            } else {
                PlusUpgrade.requestRefresh(ctx, true);
                listener.onResult(new Response(10, purchase.productId, null, TuneUtil.getStringOrFallback(ctx, 160), userInitiated, 0, null, null));
            }
        } else {
            // Stored status on failure: kind 1 becomes 0, 3 stays 3, 6 becomes 4, and 2 or 4
            // become 1, which diagnostics counts as unconfirmed. A missing record is not recreated
            // here.
            if (kind != 0) {
                inFlight.remove(hash);
                if (kind == 1)
                    ok = 0;
                else if (kind == 3)
                    ok = 3;
                else if (kind == 6)
                    ok = 4;
                else
                    ok = 1;
                int outcome = ok;
                if (pending != null)
                    savePurchase(ctx, pending.withStatus(outcome, null, null));
                String reason = kind == 1 ? TuneUtil.formatText(ctx, 159, labelFor(ctx, purchase.productId)) : kind == 3 ? TuneUtil.getStringOrFallback(ctx, 162) : kind == 6 ? TuneUtil.getStringOrFallback(ctx, 83) : kind == 2 ? TuneUtil.getStringOrFallback(ctx, code == 0 ? 161 : 182) : TuneUtil.getStringOrFallback(ctx, 175);
                // The response flag is cleared for kind 3 even when userInitiated is true.
                listener.onResult(new Response(kind, purchase.productId, null, reason, userInitiated && kind != 3, 0, null, null));
                return;
            }
            BillingHelper.runOnMain(new BackgroundTask7(23, (Object) purchase, (Object) ctx, false));
            // The server's kind picks the path; when absent, the product's own kind is used.
            final String returnedPlan = obj.optString("kind", planForProduct(purchase.productId));
            if ("track".equals(returnedPlan)) {
                final String trackCode = normalizeCode(obj.optString("code", ""));
                if (pending == null)
                    pending = new Purchase2(hash, purchase.productId, plan, purchase.orderId, returnedPlan, null, 1, purchase.purchaseTime, null);
                savePurchase(ctx, pending.withStatus(1, returnedPlan, trackCode));
                // An automatic confirm, or one where SubscriptionManager.hasToken is false, starts
                // a link request with the code; otherwise the record is closed at status 2 and the
                // code is reported at once.
                if (!userInitiated || !SubscriptionManager.hasToken(ctx)) {
                    String token = purchase.purchaseToken != null ? sha256(purchase.purchaseToken) : "";
                    SubscriptionManager.startLinkRequest(ctx, trackCode, null, new PurchaseCallback(token, ctx, listener, purchase, trackCode, userInitiated));
                } else {
                    inFlight.remove(hash);
                    Purchase2 fresh = findPurchase(ctx, hash);
                    if (fresh != null)
                        savePurchase(ctx, fresh.withStatus(2, null, null));
                    listener.onResult(new Response(0, purchase.productId, trackCode, null, true, 0, null, null));
                }
            } else {
                // Other kinds store the normalized key at status 1 and activate it; the hash is
                // not removed from inFlight here.
                final String proKey = PlusUpgrade.normalizeProCode(obj.optString("key", ""));
                if (pending == null)
                    pending = new Purchase2(hash, purchase.productId, plan, purchase.orderId, returnedPlan, null, 1, purchase.purchaseTime, null);
                savePurchase(ctx, pending.withStatus(1, returnedPlan, proKey));
                PlusUpgrade.activatePro(ctx, proKey, null, new PurchaseCallback(hash, ctx, purchase.productId, listener, returnedPlan, proKey, userInitiated));
            }
        }
    }
}
