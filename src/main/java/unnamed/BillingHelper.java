/*
 * Wraps one shared Play billing client in static helpers. whenConnected builds the client on first
 * use and runs a success or failure callback, queuing both while a connection attempt is out.
 * queryPrices and queryPurchases send requests through that client and report any throw to their
 * listener as code 5, the value mapResultCode gives for a null or unknown result. collectOffers
 * turns product details into ProductOffer entries and records them in productsById, and
 * parsePurchases reads purchase JSON into Purchase objects. All state is static, so every caller
 * shares one client, one pair of queues and one error state.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BillingHelper {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Success and failure callbacks queued in pairs by whenConnected while the client is not
     * ready; in this class they are drained only when starting the connection throws, and then
     * only the failures run.
     */
    public static final ArrayList pendingSuccess = new ArrayList<>();
    public static final ArrayList pendingFailure = new ArrayList<>();
    /**
     * Starts at -1; whenConnected sets both error fields to 1 whenever the client cannot be built,
     * read or connected.
     */
    public static int lastErrorCode = -1;
    public static int errorState;
    public static final ArrayList pendingPurchases = new ArrayList<>();
    /**
     * Maps a product id to the last details object that collectOffers produced an offer for; a
     * later offer for the same id replaces the entry.
     */
    public static final HashMap productsById = new HashMap<>();
    public static LinkStatusListener purchaseCache;
    public static int lastPurchaseState = -1;
    /**
     * True while an attempt is out, so later whenConnected calls only queue their pair instead of
     * starting another; this class resets it only when the attempt throws.
     */
    public static boolean connecting;

    public static ArrayList productIds;
    public static List pendingItems;
    public static k2 billingClient;
    public static final MultiTask requestQueue = new MultiTask(14);

    public static void whenConnected(Context context, Runnable success, Runnable failure) {
        boolean ready;
        try {
            // The static client is built from the application context when there is one, so it
            // does not keep a short-lived activity alive.
            if (billingClient == null) {
                Context resolvedContext = (context.getApplicationContext() != null)
                        ? context.getApplicationContext()
                        : context;
                i2 builder = new i2(resolvedContext);
                builder.c = requestQueue;
                builder.a = new MultiTask(12);
                builder.d = true;
                billingClient = builder.a();
            }
            k2 client = billingClient;
            ready = client.A || client.I();
        } catch (Throwable t) {
            DiagnosticLog.log("BILLING",
                    "Play billing: no client (" + t.getClass().getSimpleName() + ")");
            errorState = lastErrorCode = 1;
            failure.run();
            return;
        }

        // When ready, success runs on the calling thread before this method returns.
        if (ready) {
            success.run();
            return;
        }

        pendingSuccess.add(success);
        pendingFailure.add(failure);

        if (!connecting) {
            connecting = true;
            try {
                billingClient.e(new MultiTask(13));
            } catch (Throwable t) {
                connecting = false;
                DiagnosticLog.log("BILLING",
                        "Play billing: not connected (" + t.getClass().getSimpleName() + ")");
                errorState = lastErrorCode = 1;

                // Failures are copied and both queues cleared before any run, so a failure that
                // calls whenConnected again queues a fresh pair this loop neither runs nor clears;
                // each run is guarded so one throwing callback does not stop the rest.
                ArrayList failures = new ArrayList<>(pendingFailure);
                pendingSuccess.clear();
                pendingFailure.clear();
                for (Iterator iterator = failures.iterator(); iterator.hasNext(); ) {
                    Runnable pending = (Runnable) iterator.next();
                    try {
                        pending.run();
                    } catch (Throwable error) {
                        Utils.logWithError("Play billing: ", "BILLING", error);
                    }
                }
            }
        }
    }

    /**
     * On the main thread the task runs before this returns; from any other thread it is posted and
     * runs later.
     */
    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void queryPrices(String pricingProvider, String[] productIds, ListResultListener listener) {
        ArrayList items = new ArrayList();
        for (String productId : productIds) {
            TaggedCallback product = new TaggedCallback(26);
            product.payload = productId;
            product.target = pricingProvider;
            // A first_party provider or a null id stops the loop before any request is sent; these
            // checks sit outside the try, so the listener is not called for them.
            if ("first_party".equals(pricingProvider)) {
                DatabaseMapper.throwIllegalArgument(
                        "Serialized doc id must be provided for first party products.");
                return;
            } else if (product.payload == null) {
                DatabaseMapper.throwIllegalArgument("Product id must be provided.");
                return;
            } else {
                items.add(new KeyValue(product));
            }
        }
        try {
            k2 client = billingClient;
            ProductBundle params = new ProductBundle();
            params.setProducts(items);
            if (params.productGroup == null) {
                throw new IllegalArgumentException("Product list must be set to a non empty list.");
            }
            ProductBundle built = new ProductBundle();
            built.productGroup = params.productGroup;
            MultiCallback callback = new MultiCallback(
                    29,
                    listener);
            client.c(
                    built,
                    callback);
        } catch (Throwable t) {
            DiagnosticLog.log("BILLING",
                    "Play billing: prices not asked (" + t.getClass().getSimpleName() + ")");
            listener.onResult(5, new ArrayList<>());
        }
    }

    public static void collectOffers(ko item, ArrayList out) {
        String productId = item.c;
        ho fallback = null;
        // Each variant whose b is null, whose slug is yearly or monthly and whose pricing has
        // exactly one phase adds its own offer, so yearly and monthly variants can give two
        // offers.
        if ("dashforge_track".equals(productId)) {
            if (item.h != null) {
                Iterator variantIterator = item.h.iterator();
                while (variantIterator.hasNext()) {
                    jo variant = (jo) variantIterator.next();
                    String trackSlug = variant.a;
                    if (variant.b == null && ("yearly".equals(trackSlug) || "monthly".equals(trackSlug))) {
                        bd pricing = variant.d;
                        List phases = pricing == null ? null : pricing.a;
                        if (phases != null && phases.size() == 1) {
                            PriceEntry matched = (PriceEntry) phases.get(0);
                            productsById.put(productId, item);
                            out.add(new ProductOffer(
                                    productId,
                                    trackSlug,
                                    matched.formattedPrice,
                                    variant.c));
                        }
                    }
                }
            }
        } else {
            if (!"dashforge_plus".equals(productId) && !"dashforge_pro".equals(productId) && !"dashforge_pro_upgrade".equals(productId)) {
                return;
            }
            if (item.i != null) {
                Iterator offerIterator = item.i.iterator();
                while (offerIterator.hasNext()) {
                    ho candidate = (ho) offerIterator.next();
                    // Among options whose c is null, the first is kept unless a later one has d
                    // equal to "buy"; for d values x, buy, y the buy option wins, and with two buy
                    // options the last wins.
                    if (candidate.c == null
                            && ("buy".equals(candidate.d) || fallback == null)) {
                        fallback = candidate;
                    }
                }
            }
            // When no option qualifies, item.a() is used; if that is null too, no offer is added
            // and productsById is untouched.
            if (fallback == null) {
                fallback = item.a();
            }
            if (fallback != null) {
                productsById.put(productId, item);
                out.add(new ProductOffer(
                        productId,
                        "buy",
                        fallback.a,
                        fallback.b));
            }
        }
    }

    public static String describeResult(ApiResponse result) {
        return result == null ? "no result" : "code " + result.responseCode;
    }

    public static void queryPurchases(String productType, ItemsCallback callback) {
        try {
            boolean suspended = "subs".equals(productType);
            k2 client = billingClient;
            if (suspended && !productType.equals("subs")) {
                throw new IllegalArgumentException(
                        "includeSuspendedSubscriptions is only supported for subscription purchases");
            }
            CallbackHub hub = new CallbackHub(0, callback);
            // When k2.g returns null, the result of client.k() is recorded with code 9 and handed
            // to the hub with an empty list, so the callback still gets an answer.
            if (k2.g(new e40(client, hub, productType, suspended), 30000L,
                    new AsyncTaskRunnable(1, client, hub, false), client.h(), client.f()) == null) {
                ApiResponse result = client.k();
                client.recordResult(
                        9,
                        result,
                        UpdateStatus.MISSING_RESULT_FROM_EXECUTE_ASYNC);
                hub.startRun(
                        result,
                        ImmutableList.EMPTY_LIST);
            }
        } catch (Throwable t) {
            DiagnosticLog.log("BILLING",
                    "Play billing: purchases not asked (" + t.getClass().getSimpleName() + ")");
            callback.onItems(5, new ArrayList<>());
        }
    }


    public static ArrayList parsePurchases(List items) {
        ArrayList result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            Purchase3 purchase = (Purchase3) iterator.next();
            try {
                ArrayList ids = new ArrayList<>();
                JSONObject payload = purchase.jsonObject;
                // An array under productIds takes precedence; a payload with both keys ignores
                // productId.
                if (payload.has("productIds")) {
                    JSONArray jsonArray = payload.optJSONArray("productIds");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ids.add(jsonArray.optString(i));
                        }
                    }
                } else if (payload.has("productId")) {
                    ids.add(payload.optString("productId"));
                }
                // Entries with zero or several ids, or with an id outside the accepted four, are
                // skipped.
                if (ids.size() == 1) {
                    String productId = (String) ids.get(0);
                    if ("dashforge_plus".equals(productId)
                            || "dashforge_pro".equals(productId)
                            || "dashforge_pro_upgrade".equals(productId)
                            || "dashforge_track".equals(productId)) {
                        // 1 = purchased, 2 = pending (raw state 4)
                        int state = payload.optInt("purchaseState", 1) != 4 ? 1 : 2;
                        if (state == 1 || state == 2) {
                            String orderId = payload.optString("orderId");
                            if (TextUtils.isEmpty(orderId)) {
                                orderId = null;
                            }
                            // The token comes from "token", or from "purchaseToken" when "token"
                            // is absent.
                            String token =
                                    payload.optString("token", payload.optString("purchaseToken"));
                            String validOrderId = TextUtils.isEmpty(orderId) ? null : orderId;
                            // Only raw state 4 is pending; a missing purchaseState or any other
                            // value, such as 0, counts as purchased.
                            boolean pending = state == 2;
                            // acknowledged defaults to true when missing, while autoRenewing and
                            // suspended default to false and purchaseTime to 0.
                            Purchase purchaseItem = new Purchase(
                                    productId,
                                    token,
                                    validOrderId,
                                    pending,
                                    payload.optBoolean("acknowledged", true),
                                    payload.optBoolean("autoRenewing"),
                                    payload.optBoolean("suspended"),
                                    payload.optLong("purchaseTime"));
                            result.add(purchaseItem);
                        }
                    }
                }
            } catch (Throwable t) {
                // An unreadable entry is logged and skipped, so the rest of the list is still
                // parsed.
                DiagnosticLog.log("BILLING",
                        "Play billing: purchase unreadable (" + t.getClass().getSimpleName() + ")");
            }
        }
        return result;
    }

    /**
     * Null or any unlisted code gives 5; for example 7 gives 6, 1 gives 3, 0 stays 0, -2 and 3
     * give 1, and -3, -1, 2 and 12 all give 2.
     */
    public static int mapResultCode(ApiResponse result) {
        if (result == null) {
            return 5;
        }
        switch (result.responseCode) {
            case 7:
                return 6;
            case -3:
            case -1:
            case 2:
            case 12:
                return 2;
            case -2:
            case 3:
                return 1;
            case 0:
                return 0;
            case 1:
                return 3;
            default:
                return 5;
        }
    }
}
