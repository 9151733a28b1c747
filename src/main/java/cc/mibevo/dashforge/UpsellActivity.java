/*
 * Builds a scrollable upsell and license screen for one locked DashFeature, or for the whole app
 * when no feature is passed, and rebuilds every row from scratch whenever billing, pro status or
 * update state changes. onCreate reads the feature, lays out the container, draws the rows once,
 * then asks for a pricing refresh and starts a purchase query and restore through PlayBilling when
 * Play is present. onResume registers three UpsellCallback2 holders in static slots and onPause
 * releases them, so outside code can reach the live screen. rebuild reads purchaseStatus, offers
 * and pendingRefresh, and addProductButton turns each product into an owned line, a
 * granted-product button or a priced buy button.
 */
package cc.mibevo.dashforge;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ActionClickListener3;
import unnamed.ActionLongClickListener;
import unnamed.BackgroundTask7;
import unnamed.BillingHelper;
import unnamed.CacheState;
import unnamed.MessageListener;
import unnamed.ClickHandler;
import unnamed.DialogButtonListener;
import unnamed.DiagnosticLog;
import unnamed.Entitlement;
import unnamed.Flags;
import unnamed.ForgeBaseActivity;
import unnamed.LicenseToken;
import unnamed.PlayBilling;
import unnamed.PlusUpgrade;
import unnamed.ProductOffer;
import unnamed.Purchase2;
import unnamed.ExportResult;
import unnamed.ReceiverUtils;
import unnamed.SubscriptionManager;
import unnamed.TimedItem;
import unnamed.TuneUtil;
import unnamed.UpdateManager;
import unnamed.UpsellCallback2;

public class UpsellActivity extends ForgeBaseActivity {

    /**
     * Constant set to 0 in the static block below; nothing else in this class reads it.
     */
    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    /**
     * Feature named by the "feature" extra, or null when the extra is missing or names no enum
     * constant; it picks the heading, the blurb and which purchase sections apply.
     */
    public DashFeature feature;
    /**
     * Vertical column inside the ScrollView; every add* helper appends to it, and rebuild empties
     * it first.
     */
    public LinearLayout container;
    // pro status code seen by the last rebuild; onResume rebuilds when it changes
    public int lastBuildState = -1;
    /**
     * Copy of CacheState.signalPending taken by the last rebuild; onResume compares it to spot
     * changes, and it also picks the label and enabled state of the status-1 button.
     */
    public boolean featureFlag;
    /**
     * Copy of UpdateManager.isDownloaded() taken by the last rebuild; when true, a button is
     * placed at the top of the list.
     */
    public boolean debugEnabled;

    /**
     * Placed in CacheState.activeHost while the screen is resumed.
     */
    public final UpsellCallback2 feedListener = new UpsellCallback2(this);

    // status of the Play offers / purchase flow; the buy section is drawn from it
    public int purchaseStatus = PURCHASE_NONE;
    /**
     * Store offers matched by product id and plan in addProductButton; while null, no priced buy
     * button can appear.
     */
    public List offers;
    // set elsewhere to ask for a rebuild on the next resume; also disables the buy buttons
    public boolean pendingRefresh;
    /**
     * Handed to PlayBilling.setScreen in onResume and cleared in onPause.
     */
    public final UpsellCallback2 billingListener = new UpsellCallback2(this);
    /**
     * Placed in PlusUpgrade.upsellHolder while the screen is resumed.
     */
    public final UpsellCallback2 pricingListener = new UpsellCallback2(this);
    // products that already got a button in the current rebuild
    public final HashSet shownKeys = new HashSet();

    /**
     * purchaseStatus starts at -1, so the first rebuild shows a disabled waiting button rather
     * than buy buttons until the status is set to NONE.
     */
    private static final int PURCHASE_NONE = -1, PURCHASE_WORKING = 1;
    public static final int NONE = 0, DONE = 2;

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            final String f = getIntent().getStringExtra("feature");
            // valueOf throws for an unknown name, which the catch turns into a null feature, so
            // the general screen is shown.
            if (f != null) feature = DashFeature.valueOf(f);
        } catch (Throwable t) { feature = null; }
        setTitle(feature != null
                ? "\uD83D\uDD12 " + InstallIds.displayName(this, feature)
                : TuneUtil.getStringOrFallback(this, 12));
        final ScrollView scroll = new ScrollView(this);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // Padding values are in dp; dp() converts them to pixels for this display.
        container.setPadding(dp(16f), dp(12f), dp(16f), dp(24f));
        scroll.addView(container);
        setContentView(scroll);
        // Draws the rows before any billing data arrives, so the buy section starts in its waiting
        // state.
        rebuild();
        PlusUpgrade.requestRefresh(this, false);
        if (PlayBilling.isPlayInstalled(this)) {
            // query the current purchases in the background
            final UpsellCallback2 restoreCallback = new UpsellCallback2(this);
            if (!PlayBilling.isPlayInstalled(this)) {
                restoreCallback.onResult(1, new ArrayList<>());
            } else {
                // The application context, when present, outlives this activity, so the background
                // query does not keep the screen alive.
                final Context bCtx = getApplicationContext() != null ? getApplicationContext() : this;
                final ExportResult query = new ExportResult(0, 4, bCtx, restoreCallback);
                BillingHelper.runOnMain(new BackgroundTask7(19, query, bCtx, false));
            }
            if (PlayBilling.isPlayInstalled(this)) {
                PlayBilling.ensureRegistered();
                // the first open without any entitlement restores purchases once, quietly
                final boolean restoreQuietly;
                // The check and the set of autoRestored happen under one lock and are saved
                // together, so the quiet restore runs at most once even if two screens open at the
                // same time.
                synchronized (PlayBilling.class) {
                    PlayBilling.load(this);
                    restoreQuietly = !PlayBilling.autoRestored
                            && ((ArrayList) InstallIds.loadEntitlements(this)).isEmpty();
                    if (restoreQuietly) {
                        PlayBilling.autoRestored = true;
                        PlayBilling.save(this);
                    }
                }
                // Sets the check time 900000 ms (15 minutes) past the current elapsed-realtime
                // clock, which keeps counting through deep sleep.
                PlayBilling.lastCheckTime = SystemClock.elapsedRealtime() + 900000L;
                PlayBilling.restore(1, 0, this, null);
                if (restoreQuietly)
                    DiagnosticLog.log("BILLING", "Play: Unlock / codes opened with no codes: restoring quietly");
            }
        }
    }

    // release the holders claimed in onResume, only if they still point at this screen
    @Override public final void onPause() {
        // Each slot is cleared only if it still holds this screen's listener, so a newer screen
        // that claimed the slot keeps it.
        if (CacheState.activeHost == feedListener) CacheState.activeHost = null;
        if (PlusUpgrade.upsellHolder == pricingListener) PlusUpgrade.upsellHolder = null;
        if (PlayBilling.screen == billingListener) PlayBilling.screen = null;
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        CacheState.activeHost = feedListener;
        PlusUpgrade.upsellHolder = pricingListener;
        // A rebuild here updates the copied state fields, so the check below usually matches and a
        // second rebuild is skipped.
        if (pendingRefresh) {
            pendingRefresh = false;
            rebuild();
        }
        PlayBilling.setScreen(billingListener);
        // rebuild only when something the rows depend on has changed
        if (lastBuildState == CacheState.proStatusCode(this) &&
                featureFlag == CacheState.signalPending && debugEnabled == UpdateManager.isDownloaded()) {
            return;
        }
        rebuild();
    }

    /**
     * Returns the view so callers can attach listeners, as the entitlement rows do for long press.
     */
    public final TextView addBodyText(String text) {
        final TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(0xFFE8EAED);
        v.setTextSize(15f);
        v.setPadding(0, 0, 0, dp(8f));
        container.addView(v);
        return v;
    }

    /**
     * Removes every view and redraws the whole screen in a fixed order: heading and blurb, Play
     * purchase section, track section, status rows, action buttons, entitlement list, purchased
     * codes and version lines. It first copies the state that onResume compares, so that the next
     * resume can tell whether anything has changed.
     */
    public final void rebuild() {
        container.removeAllViews();
        // shownKeys must be reset on each rebuild, or a granted product would lose its button
        // after the first redraw.
        shownKeys.clear();
        lastBuildState = CacheState.proStatusCode(this);
        featureFlag = CacheState.signalPending;
        debugEnabled = UpdateManager.isDownloaded();
        if (debugEnabled) {
            container.addView(addButton2(TuneUtil.getStringOrFallback(this, 3763), new ActionClickListener3(this, 3)));
        }
        if (feature != null) {
            // An unlocked feature gets a short confirmation instead of the pitch and blurb.
            if (InstallIds.isUnlocked(this, feature)) {
                addHeading(TuneUtil.formatText(this, 13, InstallIds.displayName(this, feature)));
                addBodyText(TuneUtil.getStringOrFallback(this, 14));
            } else {
                // The second argument is the plus label for plus features, otherwise the feature's
                // own tier label.
                addHeading(TuneUtil.formatText(this, 15, InstallIds.displayName(this, feature),
                        InstallIds.plusFeatures.contains(feature)
                                ? TuneUtil.getStringOrFallback(this, 107)
                                : tierLabel(feature.tier)));
                final String blurb;
                switch (feature) {
                    case TUNING:
                        blurb = TuneUtil.getStringOrFallback(this, 112);
                        break;
                    case QUICK_TUNE:
                        blurb = TuneUtil.getStringOrFallback(this, 115);
                        break;
                    case OUTPUT_TESTS:
                        blurb = TuneUtil.getStringOrFallback(this, 116);
                        break;
                    case OFFLINE_TUNING:
                        blurb = TuneUtil.getStringOrFallback(this, 36);
                        break;
                    case DASH_IMPORT:
                        blurb = TuneUtil.getStringOrFallback(this, 174);
                        break;
                    case HUD:
                        blurb = TuneUtil.getStringOrFallback(this, 38);
                        break;
                    case NAVIGATION:
                        blurb = TuneUtil.getStringOrFallback(this, 39);
                        break;
                    case DASH_MAP:
                        blurb = TuneUtil.getStringOrFallback(this, 40);
                        break;
                    case VE_AUTOTUNE:
                        blurb = TuneUtil.getStringOrFallback(this, 41);
                        break;
                    case PERF_METER:
                        blurb = TuneUtil.getStringOrFallback(this, 42);
                        break;
                    case LAP_TIMER:
                        blurb = TuneUtil.getStringOrFallback(this, 43);
                        break;
                    case TUNE_IMPORT:
                        blurb = TuneUtil.getStringOrFallback(this, 44);
                        break;
                    default:
                        blurb = TuneUtil.getStringOrFallback(this, 46);
                        break;
                }
                addBodyText(blurb);
                // Plus and track notes can both appear when a feature belongs to both groups.
                if (InstallIds.plusFeatures.contains(feature)) {
                    addBodyText(TuneUtil.formatText(this, 111, tierLabel(FeatureTier.ONE_TIME)));
                }
                if (InstallIds.trackFeatures.contains(feature)) {
                    addBodyText(TuneUtil.formatText(this, 45,
                            TuneUtil.getStringOrFallback(this, 59)));
                }
            }
        } else {
            addHeading(TuneUtil.getStringOrFallback(this, 12));
            addBodyText(TuneUtil.formatText(this, 108,
                    TuneUtil.getStringOrFallback(this, 107),
                    tierLabel(FeatureTier.ONE_TIME),
                    TuneUtil.getStringOrFallback(this, 59)));
        }
        // Google Play purchase section
        if (PlayBilling.isPlayInstalled(this)) {
            // A null feature makes both plus and track count as relevant below.
            final DashFeature pricedFeature = feature; // null when opened without a feature
            final boolean plusNow = InstallIds.hasPlus(this);
            final boolean codesNow = InstallIds.proEntitlement(this) != null;
            final boolean plusRelevant = pricedFeature == null || InstallIds.plusFeatures.contains(pricedFeature);
            final boolean trackRelevant = pricedFeature == null || InstallIds.trackFeatures.contains(pricedFeature);
            final boolean trackNow = SubscriptionManager.hasToken(this) &&
                    !SubscriptionManager.loadToken(this).ended;
            // offered plans: 1 plus, 2 pro, 4 pro upgrade, 8 track
            final int plans =
                    ((!plusNow && !codesNow && plusRelevant) ? 1 : 0) |
                            (!plusNow ? (codesNow ? 4 : 2) : 0) |
                            ((trackRelevant && !trackNow) ? 8 : 0);

            // product ids this device already owns
            final HashSet owned = PlayBilling.collectActiveIds(this);
            // While the status is still negative, a disabled waiting button stands in for the buy
            // buttons, but only if one of the three one-time plans (bits 1, 2, 4) applies.
            if (purchaseStatus < 0 && (plans & 7) != 0) {
                final Button working =
                        addButton2(TuneUtil.getStringOrFallback(this, 152), null);
                working.setEnabled(false);
                container.addView(working);
            } else if (purchaseStatus == DONE) {
                addSmallText(TuneUtil.getStringOrFallback(this, 153));
            } else if (purchaseStatus == PURCHASE_WORKING) {
                addSmallText(TuneUtil.getStringOrFallback(this, 154));
            } else if (purchaseStatus >= 0 && purchaseStatus != NONE) {
                addSmallText(TuneUtil.formatText(this, 163,
                        TuneUtil.getStringOrFallback(this, 165)));
            } else {
                // Reached with status 0, or with a negative status when no one-time plan applies,
                // in which case no button is added.
                boolean shown;
                shown = false;
                // addProductButton is called before the || so every plan gets its row even after
                // shown is true.
                if ((plans & 1) != 0)
                    shown = addProductButton("dashforge_plus", "buy",
                            146, owned) ||
                            shown;
                if ((plans & 2) != 0)
                    shown = addProductButton("dashforge_pro", "buy",
                            147, owned) ||
                            shown;
                // The upgrade's own note is shown only when its row could be drawn.
                if ((plans & 4) != 0)
                    if (addProductButton("dashforge_pro_upgrade", "buy",
                            148, owned)) {
                        addSmallText(TuneUtil.getStringOrFallback(this, 149));
                        shown = true;
                    }
                // one note for the whole group above
                if (shown) addSmallText(TuneUtil.getStringOrFallback(this, 150));
            }
        }
        // track subscription section
        if (feature == null || InstallIds.trackFeatures.contains(feature)) {
            final boolean gsAvailable = PlayBilling.isPlayInstalled(this);
            addHeading(TuneUtil.getStringOrFallback(this, 59));
            final LicenseToken ec = SubscriptionManager.loadToken(this);
            final String ecToken = ec.token, ecEmail = ec.label;
            // A missing or ended token shows the buy options and a button for ActionClickListener3
            // action 1; a live token shows its owner instead.
            if (ecToken == null || ec.ended) {
                if (gsAvailable) {
                    addBodyText(TuneUtil.getStringOrFallback(this, 2628));
                    // Reads the owned ids again, so this section can render even when the Play
                    // section above did not.
                    HashSet ownedNow = PlayBilling.collectActiveIds(this);
                    if (ownedNow.contains("dashforge_track")) {
                        addBodyText(TuneUtil.getStringOrFallback(this, 2638));
                    } else if (purchaseStatus == NONE) {
                        // Yearly and monthly share one product id; if that product is already
                        // granted, shownKeys lets only the yearly call add the button.
                        addProductButton("dashforge_track", "yearly",
                                2626, ownedNow);
                        addProductButton("dashforge_track", "monthly",
                                2627, ownedNow);
                    } else if (purchaseStatus < 0 && InstallIds.hasPlus(this)) {
                        final Button trackWorking =
                                addButton2(
                                        TuneUtil.getStringOrFallback(this, 152), null);
                        trackWorking.setEnabled(false);
                        container.addView(trackWorking);
                    }
                }
                container.addView(addButton2(TuneUtil.getStringOrFallback(this, 177),
                        new ActionClickListener3(this, 1)));
            } else {
                // An empty label is swapped for a fallback string.
                addBodyText(TuneUtil.formatText(this, 2304,
                        (ecEmail.isEmpty() ? TuneUtil.getStringOrFallback(this, 2305) : ecEmail)));
                final String trackLine = TrackActivity.describeTrack(this, ec);
                if (!trackLine.isEmpty()) addSmallText(trackLine);
                // Only tokens whose source is "play" get this button, and only when Play is
                // installed.
                if (gsAvailable && "play".equals(ec.source)) {
                    container.addView(addButton2(TuneUtil.getStringOrFallback(this, 2629),
                            new ActionClickListener3(this, 0)));
                }
            }
            container.addView(addButton2(TuneUtil.getStringOrFallback(this, 151),
                    new ActionClickListener3(this, 2)));
        }
        if (PlayBilling.isPlayInstalled(this)) {
            container.addView(addButton2(TuneUtil.getStringOrFallback(this, 155),
                    new ActionClickListener3(this, 4)));
        }
        // Status code 1 gets a button that is disabled and relabelled while signalPending was set
        // at rebuild time; other non-zero codes show the trial notice when there is one.
        if (lastBuildState == 1) {
            final Button forging = addButton2(TuneUtil.getStringOrFallback(this,
                    featureFlag ? 89 : 87), null);
            forging.setEnabled(!featureFlag);
            forging.setOnClickListener(new ClickHandler(20, this, forging));
            container.addView(forging);
            addSmallText(TuneUtil.getStringOrFallback(this, 88));
        } else if (lastBuildState != 0) {
            final String line = CacheState.trialNotice(this, lastBuildState);
            if (line != null) addBodyText(line);
        }
        container.addView(addButton2(TuneUtil.getStringOrFallback(this, 17),
                new ActionClickListener3(this, 5)));
        container.addView(addButton2(TuneUtil.getStringOrFallback(this, 168),
                new ActionClickListener3(this, 6)));

        // one line per entitlement; long press opens its actions
        addHeading(TuneUtil.getStringOrFallback(this, 19));
        final ArrayList entitlements = (ArrayList) InstallIds.loadEntitlements(this);
        if (entitlements.isEmpty()) {
            addBodyText(TuneUtil.getStringOrFallback(this, 20));
        }
        for (final Object item : entitlements) {
            final Entitlement entitlement = (Entitlement) item;
            // isDuplicate is given the whole list, so repeated entitlements are drawn once.
            if (InstallIds.isDuplicate(entitlement, entitlements)) continue;
            final String covers;
            // An entitlement covering as many features as the enum has constants is shown as
            // covering everything; an empty feature set falls back to a separate string.
            if (entitlement.features.size() == DashFeature.values().length)
                covers = TuneUtil.getStringOrFallback(this, 22);
            else {
                final StringBuilder cb = new StringBuilder();
                for (final DashFeature f : (Set<DashFeature>) entitlement.features) {
                    if (cb.length() > 0) cb.append(", ");
                    cb.append(InstallIds.displayName(this, f));
                }
                covers = cb.length() == 0 ? TuneUtil.getStringOrFallback(this, 47) : cb.toString();
            }
            // Tier order: tester plan, then trial, then plus, then the one-time label.
            final String tier = "tester".equals(entitlement.planType) ? TuneUtil.getStringOrFallback(this, 21)
                    : !entitlement.isTrial() ? (entitlement.isPlus() ? TuneUtil.getStringOrFallback(this,
                    107) : tierLabel(FeatureTier.ONE_TIME)) : TuneUtil.getStringOrFallback(this, 106);
            // Trials and empty SKUs show no SKU; a "pro_" prefix is dropped when more follows, so
            // "pro_abc" shows as "abc" and "pro_" stays as is.
            final String sku = entitlement.sku.isEmpty() || entitlement.isTrial() ?
                    "" :
                    TuneUtil.formatText(this, 23,
                            entitlement.sku != null && entitlement.sku.startsWith("pro_") && entitlement.sku.length() > 4 ?
                                    entitlement.sku.substring(4) :
                                    entitlement.sku);
            final String expiry =
                    entitlement.isExpired() ? "" : TuneUtil.formatText(this, 24, DateFormat.getDateFormat(this).format(new Date(entitlement.remainingMillis)));
            final String autoRenewNote = entitlement.autoRenewing
                    ? TuneUtil.getStringOrFallback(this, 26) : (InstallIds.isInGoodStanding(entitlement)
                    ? ""
                    : TuneUtil.getStringOrFallback(this, 25));
            final TextView grantLine = addBodyText(TuneUtil.formatText(this, 27,
                    tier, sku, covers, expiry, autoRenewNote));
            // Long press opens action 1 for this exact entitlement.
            grantLine.setOnLongClickListener(new ActionLongClickListener(this, entitlement, 1));
        }
        if (!entitlements.isEmpty()) addSmallText(TuneUtil.getStringOrFallback(this, 28));

        // purchased pro codes, one line per code; "pro" wins over "plus" for the same code
        final ArrayList<String[]> ownedLines = new ArrayList<>();
        // Keeps purchases with status 2 whose secret normalizes to a pro code and, when allowedIds
        // is set, whose hash is in that set; a null set lets every hash through.
        for (final Object item : PlayBilling.snapshot(this)) {
            final Purchase2 bought = (Purchase2) item;
            final int pg = bought.status;
            final String pid = bought.secret;
            if (pg != 2 || pid == null) continue;
            if (PlusUpgrade.normalizeProCode(pid) == null) continue;
            final String pto = bought.hash;
            final HashSet orderActive = PlayBilling.allowedIds;
            if (orderActive != null && !orderActive.contains(pto)) continue;
            boolean seatFound = false;
            // Merges purchases that share a code; a pro purchase upgrades the line to "pro" and a
            // plus one never downgrades it, so plus then pro for one code gives a single "pro"
            // line.
            for (final String[] known : ownedLines)
                if (known[0].equals(pid)) {
                    if (bought.isPro()) known[1] = "pro";
                    seatFound = true;
                }
            if (!seatFound)
                ownedLines.add(new String[]{pid,
                        bought.isPro() ? "pro"
                                : "plus"});

        }
        for (final String[] order : ownedLines) {
            final TextView orderLine = addBodyText(TuneUtil.formatText(this, 166,
                    "pro".equals(order[1])
                            ? tierLabel(FeatureTier.ONE_TIME)
                            : TuneUtil.getStringOrFallback(this, 107), order[0]));
            // Codes are selectable for copying, with auto-linking off and, from API 26, the text
            // classifier off, so the code is not turned into a link.
            orderLine.setAutoLinkMask(0);
            orderLine.setLinksClickable(false);
            orderLine.setTextIsSelectable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ReceiverUtils.disableTextClassifier(orderLine);
        }
        if (!ownedLines.isEmpty()) {
            addSmallText(TuneUtil.getStringOrFallback(this, 167));
        }

        addSmallText(TuneUtil.formatText(this, 29, InstallIds.describe(this)));
        final String waveVer = Flags.version();
        addSmallText(TuneUtil.formatText(this, 30,
                waveVer == null ? TuneUtil.getStringOrFallback(this, 31) : waveVer));
    }

    /**
     * Builds a full-width button but does not add it; callers add it themselves, and some disable
     * it first.
     */
    public final Button addButton2(String label, View.OnClickListener click) {
        final Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(click);
        final LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6f);
        b.setLayoutParams(lp);
        return b;
    }

    // adds the row for one product: an owned line, a single button for an already granted
    // product, or a buy button with the store price; false when nothing could be shown
    public final boolean addProductButton(final String sku, final String plan, final int resId,
                                          final HashSet seatSkus) {
        // Order matters: ownership beats a granted product, which beats a store offer.
        if (seatSkus.contains(sku)) {
            addBodyText(TuneUtil.formatText(this, 159, PlayBilling.labelFor(this, sku)));
            return true;
        }
        if (PlayBilling.hasActiveEntitlement(sku, PlayBilling.screenEvents)) {
            // HashSet.add returns false on a repeat, so a second call for the same product in one
            // rebuild reports success without a second button.
            if (!shownKeys.add(sku)) return true;
            final int titleRes = "dashforge_plus".equals(sku) ? 178
                    : "dashforge_track".equals(sku) ? 180 : 179;
            container.addView(addButton2(TuneUtil.getStringOrFallback(this, titleRes),
                    new ClickHandler(19, this, sku)));
            addSmallText(TuneUtil.getStringOrFallback(this, 181));
            return true;
        }
        ProductOffer offer = null;
        // Takes the first offer whose product id and plan both match.
        if (offers != null) for (final Object item : offers) {
            final ProductOffer o = (ProductOffer) item;
            if (o.productId.equals(sku) && plan.equals(o.plan)) {
                offer = o;
                break;
            }
        }
        // No offer, or one with no price text, yields false so the caller can skip the shared
        // note.
        if (offer == null || offer.price == null || offer.price.isEmpty()) return false;

        final View p = addButton2(TuneUtil.formatText(this, resId, offer.price),
                new ClickHandler(18, this, offer));
        // Buy buttons stay disabled while a refresh is pending.
        p.setEnabled(!pendingRefresh);
        container.addView(p);
        return true;
    }

    // shows the items in a dialog, each with its date when one is set
    public final void showItemChooser(List items, MessageListener callback) {
        // Labels keep the list's order; items with a time of zero or less show only their label.
        final String[] labels = new String[items.size()];
        final java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
        for (int idx = 0; idx < items.size(); idx++) {
            final TimedItem item = (TimedItem) items.get(idx);
            String label = item.label;
            if (item.time > 0L) {
                label = TuneUtil.formatText(this, 171, label, dateFormat.format(new Date(item.time)));
            }
            labels[idx] = label;
        }
        new AlertDialog.Builder(this).setTitle(TuneUtil.getStringOrFallback(this, 170))
                .setItems(labels, new DialogButtonListener(this, callback, items, 22))
                .setNegativeButton(TuneUtil.getStringOrFallback(this, 11), null).show();
    }

    // small selectable text, so its content can be copied
    public final void addSmallText(String text) {
        final TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(0xFF9AA0A6);
        v.setTextSize(13f);
        v.setPadding(0, dp(2f), 0, dp(2f));
        v.setTextIsSelectable(true);
        container.addView(v);
    }

    /**
     * FREE and ONE_TIME use localized strings; every other tier shows its own label field.
     */
    public final String tierLabel(FeatureTier tier) {
        switch (tier) {
            case FREE:
                return TuneUtil.getStringOrFallback(this, 57);
            case ONE_TIME:
                return TuneUtil.getStringOrFallback(this, 58);
            default:
                return tier.label;
        }
    }

    /**
     * Headings get extra top padding to separate the sections of the rebuilt list.
     */
    public final void addHeading(String text) {
        final TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(0xFFFFC107);
        v.setTextSize(18f);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setPadding(0, dp(14f), 0, dp(6f));
        container.addView(v);
    }
}
