/*
 * Builds one scrolling settings screen, and rebuildViews draws all of its content. rebuildViews
 * clears the layout and redraws it from the stored licence token and from the activity's public
 * fields (purchase state, offers, device list, status texts and busy flags). onCreate draws once,
 * then starts a background account fetch when a token exists. When Play is installed, it also
 * posts offer and entitlement requests through BillingHelper.runOnMain, and TrackCallbacks and
 * TrackListCallback objects built with different mode numbers receive the results. Buttons hand
 * their work to TrackClickListener, ActionClickListener4 and ClickHandler instances keyed by small
 * integers, and while the screen is resumed, listener is the screen registered with PlayBilling.
 */
package cc.mibevo.dashforge;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import unnamed.BackgroundTask;
import unnamed.BillingHelper;
import unnamed.BackgroundTask7;
import unnamed.ClickHandler;
import unnamed.DashPrefs;
import unnamed.TrackListCallback;
import unnamed.ForgeBaseActivity;
import unnamed.ActionClickListener4;
import unnamed.LicenseToken;
import unnamed.LinkedDevice;
import unnamed.DashForgeUtils;
import unnamed.ExportResult;
import unnamed.PlayBilling;
import unnamed.ProductOffer;
import unnamed.Purchase;
import unnamed.Purchase2;
import unnamed.RunnableClickListener;
import unnamed.TuneUtil;
import unnamed.SyncUtil;
import unnamed.TrackActionRunnable;
import unnamed.TrackCallbacks;
import unnamed.TrackClickListener;
import unnamed.SubscriptionManager;

// DashForge Track settings: licence status, map source, Play subscription,
// linked devices and cloud sync.
public class TrackActivity extends ForgeBaseActivity {

    // -1 until Play reports; 0 means offers and purchases can be shown.
    public int purchaseState = -1;
    /**
     * The Play purchase that drives the manage button in the locked branch and plan switching in
     * the unlocked branch; null hides both, and a pending purchase suppresses the switch offer.
     */
    public Purchase subscription;
    // Subscription offers from Play, searched by findPlan.
    public List<ProductOffer> plans;

    // Status line shown under the last-sync line.
    public String message;
    // The cloud storage used and allowed, as the last sync reported it.
    public String usageText;
    // True while a token redemption is running.
    public boolean busy;

    // Last fetched device list; null until it arrives.
    public List<LinkedDevice> tracks;
    // Shown in place of the device list when it could not be loaded.
    public String statusText;

    /**
     * Parent of every view rebuildViews adds; it is assigned in onCreate before the first rebuild,
     * so addHeader and rebuildViews must not run earlier.
     */
    public LinearLayout contentLayout;

    // True while a cloud sync runs; disables its button.
    public boolean syncPending;

    // When set, onResume rebuilds the views once; plan buttons stay disabled meanwhile.
    public boolean refreshPending;

    /**
     * Registered with PlayBilling on resume; onPause clears PlayBilling.screen only while it still
     * points at this instance, so a screen registered later is left in place.
     */
    public final TrackCallbacks listener = new TrackCallbacks(this, 1);

    /**
     * Turns a token's status and period end into one line. The status is capitalised and
     * underscores become spaces, so "past_due" becomes "Past due"; an empty status gives an empty
     * label, and a null status would throw on isEmpty. Tester tokens return a fixed string before
     * any date is looked at.
     */
    public static String describeTrack(ForgeBaseActivity activity, LicenseToken token) {
        String status = token.status;
        long expiresAt = token.periodEnd;
        String label;
        if (status.isEmpty()) {
            label = "";
        } else {
            // "on_hold" -> "On hold"
            label = Character.toUpperCase(status.charAt(0)) + status.substring(1).replace('_', ' ');
        }
        if ("tester".equals(token.source)) {
            return TuneUtil.getStringOrFallback(activity, 2314);
        }
        // Without a positive period end there is no date to show, so only the label is returned;
        // for example, status "active" with periodEnd 0 yields "Active".
        if (expiresAt <= 0L) {
            return label;
        }
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expiresAt));
        // A cancelled token uses its own format string, so the same date reads differently than
        // for any other status; both formats receive the label first and the date second.
        if ("cancelled".equals(status)) {
            return TuneUtil.formatText(activity, 2315, label, date);
        }
        return TuneUtil.formatText(activity, 2316, label, date);
    }

    /**
     * Starts a thread named "track-unlink" that runs BackgroundTask with the device id, and the
     * result goes to a TrackCallbacks in mode 0 bound to this activity. The application context is
     * passed when available, and the activity otherwise.
     */
    public static void unlinkDevice(TrackActivity activity, String deviceId) {
        TrackCallbacks callback = new TrackCallbacks(activity, 0);
        LicenseToken cached = SubscriptionManager.cachedToken;
        Context appContext = activity.getApplicationContext();
        Context context = appContext != null ? appContext : activity;
        new Thread(new BackgroundTask(4, deviceId, context, callback, false), "track-unlink").start();
    }

    /**
     * createScrollContent must precede rebuildViews because rebuildViews writes into
     * contentLayout. When Play is not installed, the method returns right after the optional
     * account refresh, so the offer query, the entitlement query and the final posted
     * TrackActionRunnable are all skipped.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentLayout = createScrollContent();
        rebuildViews();
        // Fetch the live account/device state off the main thread.
        if (SubscriptionManager.hasToken(this)) refreshTrackBackground();
        if (!PlayBilling.isPlayInstalled(this)) return;
        TrackCallbacks planCallback = new TrackCallbacks(this, 2);
        if (!PlayBilling.isPlayInstalled(this)) {
            planCallback.onResult(1, new ArrayList<>());
        } else {
            Context appContext = getApplicationContext() != null ? getApplicationContext() : this;
            // The offer query's results reach planCallback (TrackCallbacks mode 2); the request is
            // posted through BillingHelper.runOnMain rather than run inline.
            ExportResult request = new ExportResult(0, 4, appContext, planCallback);
            BillingHelper.runOnMain(new BackgroundTask7(19, request, appContext, false));
        }
        if (PlayBilling.isPlayInstalled(this)) {
            // Entitlement results go to a TrackListCallback holding this activity, separate from
            // the offer callback.
            TrackListCallback entitlementCallback = new TrackListCallback(1, this);
            BillingHelper.runOnMain(new BackgroundTask7(21, this, entitlementCallback, false));
        }
        BillingHelper.runOnMain(new TrackActionRunnable(this, 0));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The flag is cleared before rebuilding, so each request causes one rebuild; after it, the
        // plan buttons, which read refreshPending, are enabled again.
        if (refreshPending) {
            refreshPending = false;
            rebuildViews();
        }
        PlayBilling.setScreen(listener);
    }

    @Override
    public final void onPause() {
        if (PlayBilling.screen == listener) PlayBilling.screen = null;
        super.onPause();
    }

    /**
     * Section title: small blue text with 16dp of padding above and 4dp below, appended to the end
     * of contentLayout.
     */
    public final void addHeader(String text) {
        TextView h = new TextView(this);
        h.setText(text);
        h.setTextColor(0xFF6EA0FF);
        h.setTextSize(12);
        h.setPadding(0, dp(16), 0, dp(4));
        contentLayout.addView(h);
    }

    /**
     * Row button with width 0 and weight 1, so buttons in one horizontal row split its width
     * evenly. Selected buttons get a green fill with dark text, and the others a dark fill with
     * grey text; a click runs action through RunnableClickListener.
     */
    public final Button createButton(String text, boolean selected, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setPadding(dp(10), dp(2), dp(10), dp(2));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setTextColor(selected ? 0xFF0A0C0E : 0xFF9AA0A6);
        button.setBackground(buildButtonBackground(this, selected ? 0xFF3DDC84 : 0xFF20262E));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.rightMargin = dp(6);
        button.setLayoutParams(params);
        button.setOnClickListener(new RunnableClickListener(1, action));
        return button;
    }

    public final void rebuildViews() {
        // Every call starts from an empty layout, so rebuilding after any field change never
        // duplicates views; screen state therefore has to live in fields or storage, not in views.
        contentLayout.removeAllViews();
        LicenseToken token = SubscriptionManager.loadToken(this);
        // A stored token with a non-null token string unlocks the screen; everything below
        // branches on this flag and, for the purchase block, also on token.ended.
        boolean unlocked = token.token != null;

        addNote(contentLayout, TuneUtil.getStringOrFallback(this, 2302));
        addHeader(TuneUtil.getStringOrFallback(this, 2303));
        addText(contentLayout,
                unlocked
                        ? TuneUtil.formatText(this, 2304,
                                token.label.isEmpty() ? TuneUtil.getStringOrFallback(this, 2305) : token.label)
                        : TuneUtil.getStringOrFallback(this, 2306),
                18,
                unlocked ? 0xFF54D081 : 0xFFE8EAED);

        if (unlocked) {
            addText(contentLayout, describeTrack(this, token), 14, 0xFFCED4DA);
        }

        // token.note must be non-null here, since isEmpty is called on it.
        String note = token.note;
        if (!note.isEmpty()) {
            // A note containing "mibevo" is replaced by a fixed localised string. Any other
            // note is shown as stored.
            String display = note.contains("mibevo") ? TuneUtil.getStringOrFallback(this, 2640) : note;
            addText(contentLayout, display, 14, 0xFFE8C65A);
        }

        // Map source: DashForge Track or the alternative provider.
        addHeader(TuneUtil.getStringOrFallback(this, 2307));
        LinearLayout engines = new LinearLayout(this);
        engines.setOrientation(LinearLayout.HORIZONTAL);
        // Exactly one of the two source buttons is drawn selected. The hint below appears for the
        // Track source only while locked, and for the other source only while its stored key is
        // empty.
        boolean onTrackMaps = DashForgeUtils.isTrackMapSource(this);
        engines.addView(createButton("DashForge Track", onTrackMaps, new TrackActionRunnable(this, 1)));
        engines.addView(createButton(TuneUtil.getStringOrFallback(this, 2308), !onTrackMaps,
                new TrackActionRunnable(this, 2)));
        contentLayout.addView(engines);
        if (onTrackMaps && !unlocked) {
            addText(contentLayout, TuneUtil.getStringOrFallback(this, 2309), 13, 0xFF9AA0A6);
        } else if (!onTrackMaps && DashPrefs.getGeoapifyKey(this).isEmpty()) {
            addText(contentLayout, TuneUtil.getStringOrFallback(this, 2310), 13, 0xFF9AA0A6);
        }

        boolean playInstalled = PlayBilling.isPlayInstalled(this);
        // The purchase block appears when no token is stored or the stored one has ended, and only
        // with Play installed. Its branches are checked in this order: an already active Track id;
        // purchaseState below 0 (disabled loading button); then 2; then 1; then any other non-zero
        // value. Only at 0 does it show the manage button for an active entitlement, or else the
        // two plan buttons.
        if ((!unlocked || token.ended) && playInstalled) {
            addHeader(TuneUtil.getStringOrFallback(this, 2625));
            addNote(contentLayout, TuneUtil.getStringOrFallback(this, 2628));
            if (PlayBilling.collectActiveIds(this).contains("dashforge_track")) {
                addText(contentLayout,
                        TuneUtil.getStringOrFallback(this, 2638),
                        14,
                        0xFFE8C65A);
            } else if (purchaseState < 0) {
                // Loading indicator until the Play connection resolves.
                addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 152)).setEnabled(false);
            } else if (purchaseState == 2) {
                addText(contentLayout, TuneUtil.getStringOrFallback(this, 153), 14, 0xFF9AA0A6);
            } else if (purchaseState == 1) {
                addText(contentLayout, TuneUtil.getStringOrFallback(this, 154), 14, 0xFF9AA0A6);
            } else if (purchaseState != 0) {
                addText(contentLayout, TuneUtil.formatText(this, 163,
                        TuneUtil.getStringOrFallback(this, 165)), 14, 0xFF9AA0A6);
            } else if (subscription != null
                    && PlayBilling.hasActiveEntitlement("dashforge_track", Collections.singletonList(subscription))) {
                View manage = addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 180));
                manage.setOnClickListener(new TrackClickListener(this, 10));
                addText(contentLayout, TuneUtil.getStringOrFallback(this, 181), 13, 0xFF9AA0A6);
            } else {
                // Each plan button is skipped when its offer is missing or has no price, so with
                // no offers loaded nothing appears between the note and the button below.
                addPlanButton(findPlan("yearly"), 2626, null);
                addPlanButton(findPlan("monthly"), 2627, null);
            }
            // This button is added after whichever branch above was taken.
            View pre = addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 155));
            pre.setOnClickListener(new TrackClickListener(this, 0));
        }

        // Token entry, shown while no token is stored.
        if (!unlocked) {
            addHeader(TuneUtil.getStringOrFallback(this, 2317));

            final EditText tokenBox = new EditText(this);
            tokenBox.setHint(TuneUtil.getStringOrFallback(this, 2318));
            // Capital letters without suggestions keep the keyboard from altering typed codes.
            tokenBox.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            tokenBox.setSingleLine(true);
            tokenBox.setTextColor(0xFFE8EAED);
            tokenBox.setHintTextColor(0xFF6B7178);
            contentLayout.addView(tokenBox);

            // Starts hidden and empty, and is handed to the click listener together with the input
            // box.
            final TextView result = addText(contentLayout, "", 14, 0xFFE8C65A);
            result.setVisibility(View.GONE);

            // While busy, the button shows the in-progress label and is disabled, so a second
            // redemption cannot start until busy is cleared and the screen is rebuilt.
            View unlock = addFullButton(contentLayout,
                    TuneUtil.getStringOrFallback(this, busy ? 2319 : 2320));
            unlock.setEnabled(!busy);
            unlock.setOnClickListener(new ActionClickListener4(this, tokenBox, result, 4));
        } else {
            // Play-sourced licences get their own subscription block even when a token is present.
            if (playInstalled && "play".equals(token.source)) {
                addHeader(TuneUtil.getStringOrFallback(this, 2625));
                if (subscription != null && subscription.pending) {
                    addText(contentLayout, TuneUtil.getStringOrFallback(this, 2635), 14, 0xFFE8C65A);
                }
                addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 2629))
                        .setOnClickListener(new TrackClickListener(this, 1));
                // Offer the other plan as a switch from the current purchase.
                if (subscription != null && !subscription.pending && purchaseState == 0) {
                    // A switch is offered only for a known plan code: monthly offers yearly, and
                    // yearly offers monthly, with the current purchase passed along as switchFrom.
                    // Any other plan code shows nothing here.
                    boolean yearly = "yearly".equals(token.plan);
                    boolean monthly = "monthly".equals(token.plan);
                    if (yearly || monthly) {
                        addNote(contentLayout, TuneUtil.getStringOrFallback(this, 2628));
                        if (monthly) {
                            addPlanButton(findPlan("yearly"), 2631, subscription);
                        } else {
                            addPlanButton(findPlan("monthly"), 2632, subscription);
                        }
                        addText(contentLayout, TuneUtil.getStringOrFallback(this, 2633), 13, 0xFF9AA0A6);
                    }
                }
                // Scans the stored purchase records for a Track code. A record qualifies when its
                // kind is "track" and its secret is non-null and normalises; if
                // PlayBilling.allowedIds is non-null, the record's hash must also be in that set,
                // while a null set filters nothing. The loop does not stop at a match, so the last
                // qualifying record wins.
                ArrayList<Purchase2> records = PlayBilling.snapshot(this);
                int count = records.size();
                String trackToken = null;
                for (int index = 0; index < count; index++) {
                    Purchase2 record = records.get(index);
                    if ("track".equals(record.kind) && record.secret != null
                            && PlayBilling.normalizeCode(record.secret) != null) {
                        HashSet activeIds = PlayBilling.allowedIds;
                        if (activeIds != null && !activeIds.contains(record.hash)) {
                            continue;
                        }
                        trackToken = record.secret;
                    }
                }
                // The code line is made selectable so the user can copy it.
                if (trackToken != null) {
                    addText(contentLayout, TuneUtil.formatText(this, 2634, trackToken), 14, 0xFFCED4DA)
                            .setTextIsSelectable(true);
                }
            }

            // Linked devices, fetched in the background.
            addHeader(TuneUtil.getStringOrFallback(this, 2325));
            // Until a device list arrives, statusText is shown in amber when set; otherwise a
            // default line is shown in grey.
            if (tracks == null) {
                String why = statusText == null ? TuneUtil.getStringOrFallback(this, 2326) : statusText;
                addText(contentLayout,
                        why,
                        14,
                        statusText != null ? 0xFFE8C65A : 0xFF9AA0A6);
            } else {
                for (LinkedDevice d : tracks) {
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    row.setPadding(0, dp(4), 0, dp(4));

                    TextView line = new TextView(this);
                    // Each row reads the label, then an optional suffix for this device, then
                    // formatTripDate's text, which may be empty.
                    line.setText(d.label + (d.thisDevice ? TuneUtil.getStringOrFallback(this, 2327) : "")
                            + formatTripDate(d));
                    line.setTextColor(0xFFE8EAED);
                    line.setTextSize(15);
                    line.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    row.addView(line);

                    // The current device gets no unlink button; other rows pass their LinkedDevice
                    // to a ClickHandler in mode 17.
                    if (!d.thisDevice) {
                        Button unlink = new Button(this);
                        unlink.setText(TuneUtil.getStringOrFallback(this, 2328));
                        unlink.setAllCaps(false);
                        unlink.setTextColor(0xFF8AB4F8);
                        unlink.setBackground(buildButtonBackground(this, Color.TRANSPARENT));
                        enforceMinTouchSize(unlink);
                        unlink.setOnClickListener(new ClickHandler(17, this, d));
                        row.addView(unlink);
                    }
                    contentLayout.addView(row);
                }
            }

            View pair = addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 2331));
            pair.setOnClickListener(new TrackClickListener(this, 3));

            View pairQr = addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 2333));
            pairQr.setOnClickListener(new TrackClickListener(this, 4));
        }

        if (unlocked) {
            addHeader(TuneUtil.getStringOrFallback(this, 2639));
            // While syncPending is set, the button shows the alternate label and is disabled, so a
            // second sync cannot be started from here.
            View sync = addFullButton(contentLayout,
                    TuneUtil.getStringOrFallback(this, syncPending ? 2642 : 2641));
            sync.setEnabled(!syncPending);
            sync.setOnClickListener(new TrackClickListener(this, 2));

        }

        // Last-attempt diagnostic line and sync actions.
        if (unlocked) {
            addHeader(TuneUtil.getStringOrFallback(this, 2337));
            addNote(contentLayout, TuneUtil.getStringOrFallback(this, 2338));

            // The last line and the timestamp are read through different preference accessors:
            // "dashforge" directly, and lastSyncWall through DashPrefs.dashPrefs.
            String lastLine = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("lastSyncLine", "");
            long lastWall = DashPrefs.dashPrefs(this).getLong("lastSyncWall", 0L);
            String diag;
            // A running sync takes precedence over the stored timestamp, and a timestamp of 0 or
            // less counts as never synced. Otherwise the date-time and the stored last line are
            // both formatted into one line.
            if (SyncUtil.syncRunning) {
                diag = TuneUtil.getStringOrFallback(this, 2339);
            } else if (lastWall <= 0) {
                diag = TuneUtil.getStringOrFallback(this, 2340);
            } else {
                diag = TuneUtil.formatText(
                        this,
                        2341,
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                                .format(new Date(lastWall)),
                        lastLine);
            }
            addText(contentLayout, diag, 14, 0xFFCED4DA);
            // message is optional and appears only when non-null.
            if (message != null) addText(contentLayout, message, 14, 0xFF9AA0A6);

            View push = addFullButton(contentLayout,
                    SyncUtil.syncRunning
                            ? TuneUtil.getStringOrFallback(this, 2339)
                            : TuneUtil.getStringOrFallback(this, 2342));
            push.setEnabled(!SyncUtil.syncRunning);
            push.setOnClickListener(new TrackClickListener(this, 5));
            // The toggle's label embeds one of two strings, chosen by the cloudSync preference,
            // which counts as on when it was never set.
            addFullButton(contentLayout, TuneUtil.formatText(this, 2345,
                    TuneUtil.getStringOrFallback(this,
                            getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("cloudSync", true) ? 2299 : 2300)))
                 .setOnClickListener(new TrackClickListener(this, 6));
            addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 2346))
                    .setOnClickListener(new TrackClickListener(this, 7));
            addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 2347))
                    .setOnClickListener(new TrackClickListener(this, 8));
            addFullButton(contentLayout, TuneUtil.getStringOrFallback(this, 2348))
                    .setOnClickListener(new TrackClickListener(this, 9));
        }
        addHeader(TuneUtil.getStringOrFallback(this, 2311));
        // Support contact for licences that came neither from Play nor from testing.
        if (unlocked && !"play".equals(token.source)
                && !"tester".equals(token.source)) {
            // The contact note is added only for unlocked licences whose source is neither Play
            // nor testing.
            String supportMail = "support@vendor.example";
            addNote(contentLayout, TuneUtil.formatText(this,
                    2636, supportMail));
        }
        // Added unconditionally, so it closes the screen in every state.
        addNote(contentLayout, TuneUtil.getStringOrFallback(this, 2313));
    }

    // --- Play Billing subscriptions (Track only) ---------------------------------

    // Offer for the given plan code, or null if none is loaded.
    public final ProductOffer findPlan(String code) {
        // Reads plans once into a local; before offers arrive plans is null and the result is
        // null. Only offers for the "dashforge_track" product count, and the first one whose plan
        // matches is returned.
        List<ProductOffer> plans = this.plans;
        if (plans != null) {
            for (ProductOffer p : plans) {
                if ("dashforge_track".equals(p.productId) && code.equals(p.plan)) return p;
            }
        }
        return null;
    }

    // One button per offer; switchFrom is the current purchase when switching plans.
    public final void addPlanButton(ProductOffer p, int labelRes, Purchase switchFrom) {
        // A missing offer, a null price or an empty price adds nothing.
        if (p == null || p.price == null || p.price.isEmpty()) return;
        View b = addFullButton(contentLayout, TuneUtil.formatText(this, labelRes, p.price));
        // Disabled while a rebuild is pending; the rebuild in onResume enables it.
        b.setEnabled(!refreshPending);
        // The click listener in mode 3 receives the offer and switchFrom; switchFrom is null for a
        // new purchase.
        b.setOnClickListener(new ActionClickListener4(this, p, switchFrom, 3));
    }

    // Last-seen date, or the link date when the device was never seen.
    public final String formatTripDate(LinkedDevice d) {
        // For example, lastSeen 0 with a positive linkedAt formats the link date; when both are 0
        // or less, the result is "" and the row shows no date.
        long when = d.lastSeen > 0 ? d.lastSeen : d.linkedAt;
        if (when <= 0) return "";
        return TuneUtil.formatText(this, 2324,
                DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(when)));
    }

    /**
     * Loads the token through the application context when available and starts a "track-me"
     * thread that runs BackgroundTask with that token string; results go to TrackCallbacks mode 3.
     * onCreate calls this only when SubscriptionManager.hasToken is true.
     */
    public final void refreshTrackBackground() {
        Context context = this;
        TrackCallbacks callback = new TrackCallbacks(this, 3);
        LicenseToken cached = SubscriptionManager.cachedToken;
        Context appContext = getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        String token = SubscriptionManager.loadToken(context).token;
        new Thread(new BackgroundTask(context, token, callback, 3), "track-me").start();
    }
}
