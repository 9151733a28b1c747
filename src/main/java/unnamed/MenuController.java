/*
 * Builds and drives a settings panel that slides over the activity's root layout and shows one
 * level of a menu tree at a time. showPanel creates the widgets once, then showLevel asks
 * primaryModel for a level's items and renders them as tile rows, with banner buttons above them
 * and a breadcrumb trail in the nav bar. levelStack and titleStack hold the path back to the root,
 * and goBack pops them. A rebuild asked for while a finger is down is only recorded, in
 * pendingRebuild or pendingReason, and dispatchPending runs it after the finger lifts.
 * launchActivity copies the navigation state into the static saved* fields before it starts a
 * child activity.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.mibevo.dashforge.DashActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Manages the tree-based settings menu panel.
 */
public final class MenuController {
    public final DashActivity activity;
    public final Handler handler;
    /**
     * Supplies the item list for every level that showLevel renders. Both models are built with
     * this controller as their second argument.
     */
    public final MenuBuilder primaryModel;
    public final MenuBuilder secondaryModel;

    // Menu tree navigation
    public final ArrayList<Integer> levelStack = new ArrayList<>();
    /**
     * Holds one title per level pushed onto levelStack and feeds the breadcrumb trail. goBack pops
     * it only when it is non-empty, so the two stacks are popped together but not forced to the
     * same length.
     */
    public final ArrayList<String> titleStack = new ArrayList<>();
    /**
     * The level now shown. Values of 1000 and up are treated as firmware levels: showLevel records
     * firmwareKey for them and launchActivity saves the firmware name with them.
     */
    public int level = 0;

    // Menu widgets (lazy-created)
    public SwipeFrameLayout menuPanel;
    /**
     * Stays null until showPanel builds the widgets; showLevel does nothing while it is null.
     */
    public LinearLayout itemContainer;
    public LinearLayout breadcrumbBar;
    public ScrollView scroller;
    public LinearLayout navBar;     // back · breadcrumb · reset
    public View divider;            // hairline under the nav bar
    /**
     * Set by onLayoutChanged and cleared by dispatchPending, which gives it precedence over
     * pendingReason.
     */
    public boolean pendingRebuild;  // a rebuild is waiting for the finger to lift
    /**
     * Written at the end of every showLevel. While it is null, the first onLayoutChanged always
     * goes on to rebuild.
     */
    public Boolean lastLandscape;   // orientation when last laid out (see onLayoutChanged)
    public int lastWidth;           // panel width when last laid out

    // Firmware the open firmware level was built for (onFirmwareChanged).
    public String firmwareKey;

    // Menu state saved when launching a child activity.
    public static int savedLevel = -1;
    /**
     * Static, so the snapshot outlives this controller. launchActivity stores copies, so later
     * pushes and pops on levelStack and titleStack leave it unchanged.
     */
    public static ArrayList<Integer> savedBackStack;
    public static ArrayList<String> savedTitleStack;
    public static int savedScrollY;
    public static String savedFirmwareName;

    /** Tag on the tile rows built by showLevel. */
    public static final Object lock = new Object();

    /** Find a Button descendant by its visible label (cleaned). */
    public static Button findButtonByLabel(ViewGroup root, String wanted) {
        // Searches depth-first in child order and returns the first match, so a label that appears
        // twice resolves to the earlier button.
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c instanceof Button) {
                CharSequence cd = c.getContentDescription();
                // The content description comes first because showLevel overwrites a tile's text
                // with a spanned icon, name and hint but keeps the plain row label as its content
                // description.
                CharSequence t = cd != null ? cd : ((Button) c).getText();
                if (SyncUtil.cleanName(t.toString()).equals(wanted)) return (Button) c;
            } else if (c instanceof ViewGroup) {
                Button hit = findButtonByLabel((ViewGroup) c, wanted);
                if (hit != null) return hit;
            }
        }
        // Null means no button under root carries the wanted label.
        return null;
    }

    /**
     * The handler is used only by dispatchPending, to post deferred rebuilds.
     */
    public MenuController(DashActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.primaryModel = new MenuBuilder(activity, this);
        this.secondaryModel = new MenuBuilder(activity, this);
    }

    public void goBack() {
        // Root of the tree: going back closes the panel
        if (levelStack.isEmpty()) { hidePanel(); return; }
        // Pops the level we came from and shows it. Its title is dropped, so the breadcrumb loses
        // its last crumb.
        int parent = levelStack.remove(levelStack.size() - 1);
        if (!titleStack.isEmpty()) titleStack.remove(titleStack.size() - 1);
        showLevel(parent);
    }

    /** Slide the panel out to the left and hide it. */
    public void hidePanel() {
        // Does nothing if the panel was never built or is already hidden, so repeated calls start
        // no second animation.
        if (menuPanel == null || menuPanel.getVisibility() != View.VISIBLE) return;
        final DashActivity a = activity;
        int slideOut = a.getResources().getDisplayMetrics().widthPixels;
        // Slides out by the full screen width. The end action resets the translation so the next
        // showPanel starts from the normal position. ViewPropertyAnimator runs end actions only
        // when an animation ends normally, so the cancel in showPanel keeps this from hiding a
        // panel that was reopened mid-slide.
        menuPanel.animate().translationX(-slideOut).setDuration(200).withEndAction((Runnable) () -> {
            if (menuPanel != null) {
                menuPanel.setVisibility(View.GONE);
                menuPanel.setTranslationX(0);
            }
        }).start();
    }

    public int dp(float v) {
        return TuneUtil.dpToPixels(activity.getResources(), v);
    }

    /** The firmware the loaded tuning belongs to, already name-like. */
    public String currentFirmwareName() {
        // A null base name becomes the empty string. That lets onFirmwareChanged compare keys
        // without null checks, while a null firmwareKey still means no key has been recorded yet.
        String name = SignatureVerifier.getBaseName(activity, TuneUtil.getSignatureFromPrefs(activity));
        return name != null ? name : "";
    }

    public boolean isPanelVisible() {
        return menuPanel != null && menuPanel.getVisibility() == View.VISIBLE;
    }

    /** Whether the link is read-only. */
    public boolean isReadOnly() {
        return activity.logWriter.running;
    }

    /** Style a menu row Button (transparent, 64dp tall). */
    public Button createButton(String text, View.OnClickListener listener) {
        // Gives a plain full-width row 64dp tall with a transparent background. showLevel later
        // restyles any button that lands in a tile row and gives it new weighted layout params.
        Button b = new Button(activity);
        b.setText(text);
        b.setAllCaps(false);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setBackgroundColor(0);
        b.setTextColor(0xFFE8EAED);
        b.setTextSize(20);
        b.setPadding(dp(16), 0, dp(16), 0);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
        lp.bottomMargin = dp(2);
        b.setLayoutParams(lp);
        return b;
    }

    /** A short toast over the dashboard, for the menu's own notes. */
    public void showToast(String text) {
        android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Create a style-matched section/footnote label. */
    public TextView createLabel(String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(0xFF8A9099);
        t.setTextSize(12.5f);
        t.setPadding(dp(4), dp(4), dp(4), dp(8));
        // Full width and wrap-content height, so a label spans the column between tile rows.
        t.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    /**
     * A rotation or width change reflows the window and with it the panel:
     * put the bars back in the right order and rebuild the open level.
     */
    public void onLayoutChanged() {
        // Only a visible panel is reflowed. A hidden one is laid out fresh by the next showPanel.
        if (!isPanelVisible()) return;
        final DashActivity a = activity;
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        boolean landscape = DashPrefs.isPortrait(a);
        // Same orientation and width as the last layout: nothing to rebuild.
        if (lastLandscape != null && lastLandscape.booleanValue() == landscape
                && lastWidth == dm.widthPixels) {
            // Same orientation flag and same pixel width as the last showLevel, so the current
            // tiles still fit.
            DiagnosticLog.log("MENU", "layout change, same orientation ("
                    + dm.widthPixels + "×" + dm.heightPixels + "): level " + level + " kept as it is");
            return;
        }
        // A rebuild now would pull the rows out from under a finger that is
        // down: hold it until the finger lifts.
        if (a.touching) {
            // Only a flag is kept. dispatchPending re-enters this method once the finger lifts, so
            // the checks run again against the layout at that time.
            pendingRebuild = true;
            return;
        }
        // The bars are reordered first, so the rebuild that follows renders into the column order
        // for the new orientation.
        reattachPanel();
        rebuildLevel("orientation or width changed");
    }

    /**
     * Open the settings panel at the root level.
     */
    public void open() {
        final DashActivity a = activity;
        // On a locked device only a toast is shown and the panel keeps its state.
        if (ForgeBaseActivity.isDeviceLocked(a)) {
            Utils.showToast(a, 0x862, a, 0);
            return;
        }
        // Clearing both stacks makes level 0 the root: back then closes the panel and the
        // breadcrumb shows only the root crumb.
        levelStack.clear();
        titleStack.clear();
        showPanel(0, true);
    }

    /** Start a child activity from the panel, saving the menu state so it
     *  can reopen where it was. */
    public void launchActivity(Intent intent) {
        // Records everything needed to rebuild the same place: level, copies of both stacks and
        // the scroll offset.
        savedLevel = level;
        savedBackStack = new ArrayList<>(levelStack);
        savedTitleStack = new ArrayList<>(titleStack);
        // The scroller does not exist until the panel has been shown once, so 0 is saved in that
        // case.
        savedScrollY = scroller != null ? scroller.getScrollY() : 0;
        // Saved only for firmware levels (1000 and up); other levels store null.
        savedFirmwareName = level >= 1000 ? currentFirmwareName() : null;
        // Hide at once instead of sliding: the activity covers the panel anyway.
        if (menuPanel != null) {
            // Stops any slide in progress, then hides at once and resets the translation so a
            // later show starts from the normal position.
            menuPanel.animate().cancel();
            menuPanel.setVisibility(View.GONE);
            menuPanel.setTranslationX(0);
        }
        activity.startActivity(intent);
    }

    /** Fill a row to its column count with invisible cells, so the tiles of
     *  a short row keep the width of a full one. */
    public void padWithSpacers(LinearLayout row, int filled, int columns) {
        // Adds one invisible weighted cell per missing tile. Example: with 3 columns and 1 tile,
        // two spacers of weight 1 are added, so the tile keeps a third of the width. Nothing is
        // added when filled is already at or above columns.
        for (; filled < columns; filled++) {
            View spacer = new View(activity);
            spacer.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    0, -1, 1f);
            // Uses the same right margin as the tiles, so spacers and tiles share space the same
            // way.
            sp.rightMargin = dp(10);
            row.addView(spacer, sp);
        }
    }

    /** Re-add the nav bar + divider + scroller in the order that fits the
     *  current orientation. */
    public void reattachPanel() {
        // Returns quietly until showPanel has created the bars.
        if (navBar == null || scroller == null) return;
        // The nav bar's parent is the vertical content column that also holds the divider and the
        // scroller.
        LinearLayout col = (LinearLayout) navBar.getParent();
        boolean landscape = DashPrefs.isPortrait(activity);
        // All three children are detached first so they can be re-added in a new order without
        // being added twice.
        col.removeAllViews();
        if (landscape) {
            col.addView(scroller);   // weight 1 takes the remaining room
            col.addView(divider);
            col.addView(navBar);
        } else {
            col.addView(navBar);
            col.addView(divider);
            col.addView(scroller);
        }
    }

    /**
     * Renders level newLevel into itemContainer in two passes. The first adds a view per visible
     * item, and the second regroups consecutive buttons into tile rows. Banners are then inserted
     * at index 0, so the last one inserted ends up on top. The breadcrumb comes next, and the
     * orientation and width are recorded last for onLayoutChanged.
     */
    public void showLevel(int newLevel) {
        if (itemContainer == null) return;
        level = newLevel;
        // Firmware levels remember which firmware they were built for.
        if (level >= 1000) {
            firmwareKey = currentFirmwareName();
        }

        ArrayList<MenuItem> items = primaryModel.buildMenu(level);

        itemContainer.removeAllViews();

        for (MenuItem mi : items) {
            // A hidden item gets no view at all, so it neither takes a tile slot nor ends a run of
            // tiles.
            if (mi.hidden) continue;          // hidden row, not rendered
            View v;
            // Type 3 items become plain labels. Every other type becomes a button, and the second
            // pass turns each button into a tile.
            if (mi.type != 3) {
                v = createButton(mi.label, new ActionClickListener(5, mi));
                if (mi.locked) {   // locked rows are dimmed
                    ((Button) v).setTextColor(0xFF6E757D);
                    v.setAlpha(0.6f);
                }
                // The MenuItem goes on the button's tag, so code holding the view can get back to
                // its item.
                v.setTag(mi);
            } else {
                v = createLabel(mi.label);
            }
            itemContainer.addView(v);
        }
        // Lay consecutive buttons out as tiles, 2 to 4 per row depending on
        // the width; non-button items end the run.
        ViewGroup pg = itemContainer;
        // The children are copied out and the container emptied, because a view can be added to a
        // tile row only after it is detached from itemContainer.
        int n = pg.getChildCount();
        if (n > 0) {
            ArrayList<View> kids = new ArrayList<>();
            for (int i = 0; i < n; i++) kids.add(pg.getChildAt(i));
            pg.removeAllViews();
            DisplayMetrics cm = activity.getResources().getDisplayMetrics();
            // The width in dp divided by 230, clamped to 2 to 4. Example: 1080px at density 2.625
            // is about 411dp, giving 1.78, truncated to 1 and raised to 2. 1920px at density 2 is
            // 960dp, giving 4.17, truncated to 4.
            int cols = Math.max(2, Math.min(4, (int) ((cm.widthPixels / cm.density) / 230f)));
            boolean topLevel = this.level == 0;
            LinearLayout row = null;
            int inRow = 0;
            for (View kid : kids) {
                // A label ends the current run. The partly filled row is padded, and the label
                // goes into the container between tile rows.
                if (!(kid instanceof Button)) {
                    if (row != null) {
                        padWithSpacers(row, inRow, cols);
                        inRow = 0;
                        row = null;
                    }
                    itemContainer.addView(kid);
                    continue;
                }
                if (row == null) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setBaselineAligned(false);
                    // Weight sum equals the column count, and every tile and spacer weighs 1, so
                    // each cell gets 1/cols of the row.
                    row.setWeightSum(cols);
                    row.setTag(lock); // marks a tile row
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                    rp.bottomMargin = dp(10);
                    itemContainer.addView(row, rp);
                }
                Button b = (Button) kid;
                CharSequence cdTxt = b.getText();
                String label = (cdTxt == null ? "" : cdTxt.toString().trim());
                // The whole trimmed label is kept as the content description before it is split.
                // findButtonByLabel matches against it.
                b.setContentDescription(label);
                // Row text is "Name: value" or "Name — value".
                DashActivity a = activity;
                String val = null;
                int c = label.indexOf(": ");
                // Only the first ": " counts, and only when it falls in the first 40 characters
                // and is not at the start. Example: "Units: metric" gives name "Units" and value
                // "metric".
                if (c > 0 && c < 40) {
                    String t = label.substring(0, c);
                    val = label.substring(c + 2);
                    label = t;
                } else {
                    int d = label.indexOf(" — ");
                    // Used only when no ": " split was taken. The separator is three characters
                    // long, so the value starts at d + 3.
                    if (d > 0 && d < 40) {
                        String t = label.substring(0, d);
                        val = label.substring(d + 3);
                        label = t;
                    }
                }
                // Rows that open a sub-page end in an arrow marker.
                boolean itemRow = label.endsWith("▸") || label.endsWith("◂");
                String name = TuneUtil.stripMarkers(label);
                String icon = null;
                // A leading symbol followed by a space is taken as the tile's icon.
                if (name.length() > 1 && !Character.isLetterOrDigit(name.codePointAt(0))
                        && name.indexOf(' ') > 0 && name.indexOf(' ') <= 3) {
                    icon = name.substring(0, name.indexOf(' '));
                    name = name.substring(name.indexOf(' ') + 1).trim();
                }
                // Otherwise look the icon up by name, first in the localized
                // table, then in the raw one.
                if (icon == null) {
                    // The localized table is tried first, with the marker-free name lower-cased in
                    // the app locale. If that table is missing, the raw table is used for the same
                    // lookup.
                    String metaLeft = TuneUtil.getStringOrFallback(a, 0x8FA);
                    icon = MenuBuilder.lookupParam(metaLeft != null ? metaLeft
                            : TuneUtil.getRawText(a, 0x8FA),
                            TuneUtil.stripMarkers(name).toLowerCase(LocaleManager.currentLocale));
                    // A second try against the raw table, with a US lower-casing of the name, for
                    // locales whose case rules change the key.
                    if (icon == null) icon = MenuBuilder.lookupParam(
                            TuneUtil.getRawText(a, 0x8FA), name.toLowerCase(Locale.US));
                }
                // No value in the label: use the known hint for this name, if any.
                if (val == null) {
                    // Compares the name, case-insensitively, with the first 13 pairs: the first id
                    // of each pair is the name and the second is the hint. The first match wins,
                    // so idPairs must hold at least 13 entries.
                    int[][] pairs = MenuBuilder.idPairs;
                    for (int i = 0; i < 13; i++) {
                        int[] p = pairs[i];
                        if (TuneUtil.stripMarkers(TuneUtil.getStringOrFallback(a, p[0]))
                                .equalsIgnoreCase(name)) {
                            val = TuneUtil.getStringOrFallback(a, p[1]); break;
                        }
                    }
                }
                // Sub-page rows without a hint get the generic "opens a page" one.
                if (val == null && itemRow)
                    val = TuneUtil.getStringOrFallback(a, 0x8F9);
                // Name and value are bidi-wrapped separately, so a right-to-left value cannot
                // reorder the name next to it.
                String[] parts = {icon, TuneUtil.wrapBidi(name, name), val == null ? null : TuneUtil.wrapBidi(val, val)};
                // One label, three sizes: large icon, bold name, small hint.
                int taA = b.getCurrentTextColor();   // dim-aware: this span must not brighten it
                SpannableStringBuilder sb = new SpannableStringBuilder();
                if (parts[0] != null) {
                    int s = sb.length();
                    // In RTL locales a right-to-left mark keeps the icon on
                    // the same side as a right-to-left name.
                    String icn = parts[0];
                    // The mark is added only when both the locale is right-to-left and the name
                    // holds right-to-left characters.
                    if (LocaleManager.rtl
                            && TuneUtil.hasRtlChars(parts[1]))
                        icn = "\u200f" + icn;
                    sb.append(icn).append('\n');
                    // The icon and its newline are drawn at 1.5 times the tile text size, so the
                    // icon sits on its own line above the name.
                    sb.setSpan(new RelativeSizeSpan(1.5f),
                            s, sb.length(), 0);
                }
                int ns = sb.length();
                sb.append(parts[1]);
                sb.setSpan(new StyleSpan(Typeface.BOLD),
                        ns, sb.length(), 0);
                // An empty value adds no line, so the tile is not left with a trailing blank line.
                if (parts[2] != null && !parts[2].isEmpty()) {
                    sb.append('\n');
                    int vs = sb.length();
                    sb.append(parts[2]);
                    // The hint runs at 0.72 times the text size, under the bold name.
                    sb.setSpan(new RelativeSizeSpan(0.72f), vs, sb.length(), 0);
                    // The hint is darker on a dimmed tile.
                    sb.setSpan(new ForegroundColorSpan(
                            taA == 0xFF6E757D ? 0xFF5A6068 : 0xFFA4ABB4),
                            vs, sb.length(), 0);
                }
                b.setText(sb);
                // Root-level tiles are larger and taller (19 and 124dp) than sub-level tiles (17
                // and 96dp).
                b.setTextSize(topLevel ? 19 : 17);
                b.setGravity(Gravity.START | Gravity.TOP);
                b.setPadding(dp(16), dp(14), dp(12), dp(14));
                // Both calls are needed: setMinHeight sets the TextView minimum and
                // setMinimumHeight sets the View minimum, and the larger of the two wins at
                // measure time.
                b.setMinHeight(dp(topLevel ? 124 : 96));
                b.setMinimumHeight(dp(topLevel ? 124 : 96));
                b.setLineSpacing(dp(2), 1f);
                // Tile chrome: a rounded fill with a thin rim, brighter when pressed.
                GradientDrawable pressed =
                        new GradientDrawable();
                // The pressed fill is more opaque than the resting one, with a brighter rim.
                pressed.setColor(0x992A3140);
                pressed.setCornerRadius(dp(14));
                pressed.setStroke(Math.max(1, dp(1)), 0x55FFFFFF);
                // Separate instances: a shared mutable drawable would alias all states.
                GradientDrawable rest2 =
                        new GradientDrawable();
                rest2.setColor(0x661B2027);
                rest2.setCornerRadius(dp(14));
                rest2.setStroke(Math.max(1, dp(1)), 0x2EFFFFFF);
                StateListDrawable tile =
                        new StateListDrawable();
                // StateListDrawable uses the first state set that matches. Pressed therefore beats
                // focused, and the empty set, added last, is the fallback; adding it first would
                // hide the other two.
                tile.addState(new int[] { android.R.attr.state_pressed }, pressed);
                // Keyboard focus: a 2dp accent ring, so a D-pad user sees where they are.
                GradientDrawable focused =
                        new GradientDrawable();
                focused.setColor(0x992A3140);
                focused.setCornerRadius(dp(14));
                focused.setStroke(dp(2), 0xFF8AB4F8);
                tile.addState(new int[] { android.R.attr.state_focused }, focused);
                tile.addState(new int[] {}, rest2);
                b.setBackground(tile);

                // Zero width with weight 1 splits the row evenly. The right margin matches the
                // spacers.
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        0, -1, 1f);
                bp.rightMargin = dp(10);
                row.addView(b, bp);
                inRow++;
                // A full row is closed, so the next button opens a new one.
                if (inRow == cols) { inRow = 0; row = null; }
            }
            // The last run of tiles may be short, and spacers keep its tiles the same width as
            // those in full rows.
            if (row != null) padWithSpacers(row, inRow, cols);
        }

        // Quick-tune revert or a signature mismatch: one button on top.
        boolean tqActive = CacheState.isQuickTuneActive() && CacheState.qtSignature != null;
        // A signature mismatch is checked only when no quick tune is active, so at most one of the
        // two labels is chosen.
        boolean mismatch = !tqActive && CacheState.signatureMismatch(activity);
        if (tqActive || mismatch) {
            Button revert = createButton(TuneUtil.getStringOrFallback(activity,
                    mismatch ? 0x863 : 0x864),
                    new PanelClickListener(this, 0));
            ThemeColors palette = activity.themeColors;
            // Falls back to a palette built from the context when the activity holds none.
            if (palette == null) {
                palette = ThemeColors.load(activity);
            }
            revert.setBackgroundColor(activity.reloader.isNight() ? palette.warnNight : palette.warnDay);
            // Each banner is inserted at index 0, so from the top down the order is burn, buffered
            // changes, then revert.
            itemContainer.addView(revert, 0);
        }

        // The menu mirror of the buffered-changes banner.
        if (DashPrefs.hasTuneChanges(activity)) {
            int tn = DashPrefs.getTuneDirtyN(activity);
            Button banner = createButton(TuneUtil.formatPlural(activity, 0x865, tn, tn),
                    new PanelClickListener(this, 1));
            banner.setBackgroundColor(0xFFB71C1C);
            itemContainer.addView(banner, 0);
        }

        // Burn-to-flash: shown while the loaded database has pages that the
        // current burn epoch has not covered.
        LabeledValue resolved = EcuConnection.isConnected() && !TuneController2.isActive()
                ? SignatureVerifier.resolveDescriptor(activity,
                        TuneUtil.getSignatureForDisplay(activity))
                : null;
        EcuConfig burnDb = resolved != null ? resolved.database : null;
        int burnPages;
        if (burnDb != null) {
            String profile = burnDb.profileName;
            // burnedPages is keyed by profile name, with the empty string standing in for a null
            // name. Each entry is read as {epoch as Long, set of burned pages}.
            Object[] burned = (Object[]) BurnHelper.burnedByKey.get(profile == null ? "" : profile);
            // Pages count as covered only when the entry exists, belongs to the current burn epoch
            // and contains every pending page. Otherwise the whole pending count is shown.
            if (burned == null || ((Long) burned[0]).longValue() != BurnHelper.lastBurnMillis
                    || !((Set) burned[1]).containsAll(BurnHelper.pendingPagesFor(profile))) {
                burnPages = BurnHelper.pendingPagesFor(burnDb.profileName).size();
            } else {
                burnPages = 0;
            }
        } else {
            burnPages = 0;
        }
        if (burnPages > 0) {
            String head = TuneUtil.formatPlural(activity, 0x866, burnPages, burnPages);
            Button burn = createButton(head,
                    new ClickHandler(3, this, burnDb));
            burn.setBackgroundColor(0xFFB71C1C);
            itemContainer.addView(burn, 0);
        }

        // Breadcrumb trail: root first, the current level last.
        DashActivity a = activity;
        // Null until showPanel creates the bar, in which case the trail is skipped.
        LinearLayout tr = (itemContainer != null)
                ? breadcrumbBar : null;
        if (tr != null) {
            tr.removeAllViews();

            ArrayList<String> trail = titleStack;
            int parts = trail.size();
            // Builds one crumb more than there are titles: crumb 0 is the root label and crumb i
            // shows titleStack[i - 1]. Example: titles [Tuning, Fuel] give "root ▸ Tuning ▸ Fuel".
            // Fuel is the current level, bold and white; the two before it are blue and clickable.
            for (int i = 0; i <= parts; i++) {
                TextView crumb = new TextView(a);
                String txt = (i == 0) ? TuneUtil.getStringOrFallback(a, 0x85E)
                        : trail.get(i - 1);
                // A left-to-right mark isolates each crumb's direction.
                crumb.setText("\u200e" + txt + (i < parts ? "  ▸  " : ""));
                crumb.setTextSize(i == parts ? 20 : 16);
                crumb.setTextColor(i == parts ? 0xFFFFFFFF : 0xFF8AB4F8);
                if (i == parts)
                    crumb.setTypeface(Typeface.DEFAULT_BOLD);
                else {
                    // Every crumb up the trail is a clickable jump.
                    crumb.setOnClickListener(new ClickHandler2(this, i, 1));
                    crumb.setBackground(ForgeBaseActivity.buildButtonBackground(a, 0));   // ripple: tappable name
                }
                crumb.setSingleLine(true);
                crumb.setGravity(Gravity.CENTER_VERTICAL);
                crumb.setMinHeight(dp(48));
                crumb.setPadding(dp(4), 0, dp(4), 0);
                tr.addView(crumb);
            }
            // Reset the trail's scroll position once it is laid out.
            View bar = (View) tr.getParent();
            // Posted so it runs after the new crumbs are laid out; a scroll before layout would
            // have no width to scroll.
            bar.post(() -> ((HorizontalScrollView) bar)
                    .fullScroll(View.FOCUS_LEFT));
        }
        // Recorded after every render, so onLayoutChanged compares against the most recent layout.
        lastLandscape = DashPrefs.isPortrait(activity);
        lastWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** A row was tapped: rebuild the open level. */
    public void onRowTapped() {
        rebuildLevel("row tapped");
    }

    public void rebuildLevel(String reason) {
        // Hidden panels are skipped; the next showPanel renders fresh anyway.
        if (!isPanelVisible()) return;
        // A rebuild during a live touch tears the rows out from under the
        // finger. Defer until the finger lifts.
        if (activity.touching) {
            // Only the latest reason is kept; a second deferred rebuild replaces the first.
            pendingReason = reason;
            return;
        }
        // The scroll offset is kept across the rebuild, so the user stays at the same spot in the
        // list.
        int y = scroller.getScrollY();
        DiagnosticLog.log("MENU", "rebuilt level " + level + " (" + reason + "), scroll " + y);
        showLevel(level);
        scroller.scrollTo(0, y);
        // The immediate scrollTo may be clamped because the new rows are not measured yet. The
        // posted one repeats it after layout.
        scroller.post(() -> scroller.scrollTo(0, y));
    }

    /**
     * Reconcile the open menu with the firmware now linked. A firmware level
     * belongs to one firmware only, so when another firmware is linked the
     * menu falls back to the Tuning level; otherwise the level is rebuilt.
     */
    public void onFirmwareChanged() {
        String key = currentFirmwareName();
        // No switch is reported the first time a key is recorded, because firmwareKey is null
        // then.
        boolean switched = firmwareKey != null && !firmwareKey.equals(key);
        firmwareKey = key;
        if (level >= 1000 && switched) {
            DiagnosticLog.log("MENU", "another firmware linked: firmware menu level "
                    + level + " → Tuning");
            // Replaces the path with root then Tuning, so back from level 4 returns to the root.
            level = 4;
            levelStack.clear();
            levelStack.add(0);
            titleStack.clear();
            String tune = TuneUtil.stripMarkers(TuneUtil.getStringOrFallback(activity, 0x86F));
            titleStack.add(TuneUtil.wrapBidi(tune, tune));
            // With a hidden panel only the state is moved, and the next showing renders level 4.
            if (isPanelVisible()) showLevel(4);
            return;
        }
        // The same firmware or a non-firmware level just rebuilds, which does nothing while the
        // panel is hidden.
        rebuildLevel("firmware detected");
    }

    /**
     * nav is the level to show. The widgets are built on the first call only, and every call after
     * that reuses them.
     */
    public void showPanel(int nav, boolean animate) {
        if (menuPanel == null) {
            // A horizontal swipe anywhere on the panel closes it; the panel
            // tracks the touch start and the swipe state itself.
            final float[] touchStart = new float[2];
            // One-element arrays act as mutable cells shared with the swipe layout, which updates
            // them during a gesture.
            final boolean[] bailed = {false}, sent = {false};
            final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
            menuPanel = new SwipeFrameLayout(this, activity, touchStart, bailed, sent, slop);
            menuPanel.setBackgroundColor(0xB315181C);
            // Clickable so taps on empty panel areas are consumed instead of reaching views
            // underneath.
            menuPanel.setClickable(true);
            // Starts hidden. The end of this method makes it visible after the first level has
            // rendered.
            menuPanel.setVisibility(View.GONE);

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);

            // The nav bar and divider are fields so reattachPanel can reorder
            // them when the orientation changes.
            LinearLayout topBar = new LinearLayout(activity);
            topBar.setOrientation(LinearLayout.HORIZONTAL);
            topBar.setGravity(Gravity.CENTER_VERTICAL);
            topBar.setPadding(dp(8), dp(8), dp(8), dp(8));

            Button backButton = new Button(activity);
            backButton.setText(TuneUtil.getStringOrFallback(activity, 0x85F));
            backButton.setAllCaps(false);
            backButton.setTextColor(0xFFE8EAED);
            backButton.setBackground(ForgeBaseActivity.buildButtonBackground(activity, 0x22FFFFFF));
            backButton.setTextSize(18);
            backButton.setPadding(dp(18), 0, dp(18), 0);
            backButton.setOnClickListener(v -> {
                // At the root the back button closes the panel; otherwise it pops one level.
                if (levelStack.isEmpty()) hidePanel();
                else goBack();
            });
            topBar.addView(backButton, new LinearLayout.LayoutParams(-2, dp(56)));

            // Breadcrumb trail; the bar scrolls so a deep trail does not push
            // the buttons off-screen.
            HorizontalScrollView crump = new HorizontalScrollView(activity);
            crump.setHorizontalScrollBarEnabled(false);
            breadcrumbBar = new LinearLayout(activity);
            breadcrumbBar.setOrientation(LinearLayout.HORIZONTAL);
            breadcrumbBar.setGravity(Gravity.CENTER_VERTICAL);
            breadcrumbBar.setPadding(dp(14), 0, dp(8), 0);
            crump.addView(breadcrumbBar);
            // Weight 1 gives the breadcrumb all the room between the back and reset buttons.
            topBar.addView(crump, new LinearLayout.LayoutParams(0, -2, 1f));

            Button resetBtn = new Button(activity);
            resetBtn.setText(TuneUtil.getStringOrFallback(activity, 0x860));
            resetBtn.setAllCaps(false);
            resetBtn.setTextColor(0xFFE8EAED);
            resetBtn.setBackground(ForgeBaseActivity.buildButtonBackground(activity, 0x22FFFFFF));
            resetBtn.setTextSize(16);
            resetBtn.setContentDescription(TuneUtil.getStringOrFallback(activity, 0x861));
            resetBtn.setPadding(dp(16), 0, dp(16), 0);
            resetBtn.setOnClickListener(new PanelClickListener(this, 3));
            topBar.addView(resetBtn, new LinearLayout.LayoutParams(-2, dp(56)));
            navBar = topBar;
            content.addView(topBar);

            {   // nav bar / list separator
                divider = new View(activity);
                divider.setBackgroundColor(0x22FFFFFF);
                // At least one pixel tall, even where 1dp rounds to zero.
                content.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));
            }

            // Scrollable item container with padding
            scroller = new ScrollView(activity);
            // Zero height with weight 1 lets the list take whatever the nav bar and divider leave.
            scroller.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));

            itemContainer = new LinearLayout(activity);
            itemContainer.setOrientation(LinearLayout.VERTICAL);
            itemContainer.setPadding(dp(8), dp(6), dp(8), dp(28));
            scroller.addView(itemContainer);
            content.addView(scroller);

            menuPanel.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Insert BEFORE the lap panel so it doesn't cover it
            int insertIdx = activity.lapPanel.container != null
                    ? activity.rootLayout.indexOfChild(activity.lapPanel.container) : -1;
            // Inserting at the lap panel's index puts the menu below it in drawing order, so the
            // lap panel stays on top.
            if (insertIdx >= 0) {
                activity.rootLayout.addView(menuPanel, insertIdx);
            } else {
                activity.rootLayout.addView(menuPanel);
            }
        }

        menuPanel.animate().cancel();   // a back-slide still in flight must NOT hide us
        // Orders the bars before rendering, because the orientation may have changed while the
        // panel was hidden.
        reattachPanel();   // bars + scroller in the order for this orientation
        showLevel(nav);
        // Every show starts at the top of the list.
        scroller.scrollTo(0, 0);

        // Read before the panel is made visible, so a panel that was already showing is not slid
        // in again.
        boolean wasHidden = !isPanelVisible();
        menuPanel.setVisibility(View.VISIBLE);
        if (animate && wasHidden) {
            // Slide in from the left, the reverse of the swipe that closes it.
            int slidePx = activity.getResources().getDisplayMetrics().widthPixels;
            menuPanel.setTranslationX(-slidePx);
            menuPanel.animate().translationX(0f).setDuration(220).start();
        } else {
            // Clears any offset left over from a slide that was cancelled mid-way.
            menuPanel.setTranslationX(0f);
        }
    }

    /** The finger lifted: run whichever rebuild was deferred while it was
     *  down. A deferred layout change takes precedence over a deferred
     *  rebuild. */
    public String pendingReason;
    /**
     * Work is posted to the handler instead of run inline, so it happens after the current touch
     * handling returns.
     */
    public void dispatchPending() {
        if (pendingRebuild) {
            pendingRebuild = false;
            pendingReason = null;
            // onLayoutChanged rebuilds the open level by itself, so the pending reason is dropped
            // and no second rebuild is posted. If its own checks find the layout unchanged,
            // nothing is rebuilt at all.
            handler.post(this::onLayoutChanged);
        } else if (pendingReason != null) {
            String why = pendingReason;
            pendingReason = null;
            // The reason is copied into a local and cleared first, so a new deferral that arrives
            // before the posted rebuild runs is not lost.
            handler.post(() -> rebuildLevel(why + ", after the touch"));
        }
    }

}
