package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;

/* The fields are shared by the several roles this class plays; each method casts them to what it needs. */
public final class TuneStatusPanel implements StatusListener, ScopedProviderDelegate {

    public Object expectedId;
    public Object host;
    public Object root;
    public Object container;
    public Object rows;
    public Object ignoredViews;
    public Object toast;

    public TuneStatusPanel() {
        host = "ecu";
        root = "";
        container = "";
        rows = "";
        ignoredViews = "";
        toast = new ArrayList<>();
    }

    /**
     * True only when stateId equals expectedId, version equals host, and at least one non-null
     * fault code is among the collected offsets. A null stateId or null faultCodes gives false.
     */
    public boolean matchesTarget(String stateId, String version, List<Integer> faultCodes) {
        if (stateId == null || !stateId.equals((String) expectedId)) return false;
        if (faultCodes == null || !((String) host).equals(version)) return false;
        for (Integer code : faultCodes)
            if (code != null && collectCodes().contains(code)) return true;
        return false;
    }

    /** As a re-space record: whether it is this profile's and tune's and touches any of pages. */
    public boolean covers(String profile, String tuneKey, List<Integer> pages) { return matchesTarget(profile, tuneKey, pages); }

    public int dpToPx(float value) { return TuneUtil.dpToPixels(((DashActivity) host).getResources(), value); }

    /**
     * The LinkedHashSet drops duplicate offsets and keeps them in first-seen order.
     */
    public LinkedHashSet<Integer> collectCodes() {
        LinkedHashSet<Integer> codes = new LinkedHashSet<>();
        for (SegmentState entry : (ArrayList<SegmentState>) toast) codes.add(entry.offset);
        return codes;
    }

    @Override
    public void debug(String message) {
        ((ProgressDialog) host).setMessage(message);
    }

    @Override
    public void error(String message) {
        Activity activity = (Activity) root;
        // A finishing or destroyed activity gets no dialog, because its window is going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = (ProgressDialog) host;
        // A failed dismiss is swallowed so the info dialog is still shown.
        try { dialog.dismiss(); } catch (Throwable ignored) {}
        LapStorage.showInfoDialog(activity, TuneUtil.getStringOrFallback(activity, 1476), TuneUtil.formatText(activity, 1477, message), false);
    }

    /* Builds (or rebuilds) the tile row from the saved rules. */
    public void rebuildRows() {
        DashActivity activity = (DashActivity) host;
        FrameLayout root = (FrameLayout) this.root;
        if (root == null) return;

        ArrayList<LinkSettings> rules = DashForgeUtils.loadNotifyRules(activity);
        // Give every rule without an id a unique one, and save the rules if any changed.
        boolean healed = false;
        for (LinkSettings rule : rules) {
            if (rule.id == null || rule.id.length() == 0) {
                // The id is hex nanoTime followed by the hex counter, e.g. nanoTime 6699 and
                // counter 5 give "1a2b5". The counter moves on for each rule, so two rules fixed
                // in the same nanosecond still differ.
                rule.id = Long.toHexString(System.nanoTime()) + Integer.toHexString(DashForgeUtils.spareCounter++);
                healed = true;
            }
        }
        // Saving only when an id was added keeps the new ids for the next rebuild without
        // rewriting unchanged rules.
        if (healed) DashForgeUtils.saveNotifyRules(activity, rules);

        ArrayList<ViewState> rows = new ArrayList<>(rules.size());

        LinearLayout container = (LinearLayout) this.container;
        // Remove every child except the tile row and the retained views.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (child == container) continue;
            if (((ArrayList<View>) ignoredViews).contains(child)) continue;
            root.removeViewAt(i);
        }

        if (container != null) container.removeAllViews();

        // Every rule gets a ViewState, so rows lines up with rules. Disabled rules and mode 1 get
        // no tile.
        for (LinkSettings rule : rules) {
            ViewState row = new ViewState(rule);
            rows.add(row);
            row.playback = activity.channel(rule.label);
            if (!rule.enabled || rule.mode == 1) continue;

            TextView view = new TextView(activity);
            view.setText(rule.value);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            // Only mode 2 tiles are visible. Tiles with other modes are built but left GONE.
            view.setVisibility(rule.mode == 2 ? View.VISIBLE : View.GONE);
            view.setTextSize(14f);
            view.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
            view.setLayoutParams(params);
            if (container != null) container.addView(view);
            row.label = view;
        }
        // The field is swapped only after the loop, so colours are applied to the new tiles.
        this.rows = rows;
        applyRowColors(activity.reloader.isNight());
    }

    /* Re-tints the tiles for day or night without rebuilding them. */
    public void applyRowColors(boolean night) {
        DashActivity activity = (DashActivity) host;
        ThemeColors theme = activity.themeColors;
        if (theme == null) theme = ThemeColors.load(activity);

        int fill = night ? theme.tileBgNight : theme.tileBgDay;
        int textColor = night ? theme.tileValNight : theme.tileValDay;

        ArrayList<ViewState> rows = (ArrayList<ViewState>) this.rows;
        for (ViewState row : rows) {
            TextView label = row.label;
            LinkSettings rule = row.owner;
            if (label == null) continue;
            // color is read as an ARGB colour.
            int stroke = (int) rule.color;

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(dpToPx(12f));

            // Mode 2 uses the theme fill with the rule colour as a 2dp border. Other tiles are
            // filled with the rule colour, and their text is dark or light by its luminance.
            if (rule.mode == 2) {
                drawable.setColor(fill);
                drawable.setStroke(dpToPx(2), stroke);
                label.setTextColor(textColor);
            } else {
                drawable.setColor(stroke);
                label.setTextColor(DashPrefs.pickByLuminance(stroke, 0xFF101010, 0xFFF5F5F5));
            }
            label.setBackground(drawable);
        }
    }

    @Override
    public Object get() {
        // Each call builds a new session with two new MultiTask instances.
        return new TuneSession((Context) ((ValueSupplier) host).get(), (BackendCache) ((ValueSupplier) root).get(),
                (Dispatcher) ((ValueSupplier) container).get(), (CrankingSettingsHolder) ((CrankingSettingsHolder) rows).get(),
                (Executor) ((ValueSupplier) ignoredViews).get(), (Dispatcher) ((ValueSupplier) expectedId).get(),
                new MultiTask(22), new MultiTask(20),
                (Dispatcher) ((ValueSupplier) toast).get());
    }

    /* Shows a short toast, cancelling the previous one. */
    public void showToast(CharSequence message) {
        Toast old = (Toast) toast;
        if (old != null) old.cancel(); // don't queue up a backlog
        Toast fresh = Toast.makeText((DashActivity) host, message, Toast.LENGTH_SHORT);
        // Kept so the next call can cancel it.
        toast = fresh;
        fresh.show();
    }

    @Override
    public void onResult(OfflineResult offline) {
        Activity activity = (Activity) root;
        // Same guard as in error, so a closing activity imports nothing.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = (ProgressDialog) host;
        try { dialog.dismiss(); } catch (Throwable ignored) {}
        LapStorage.importTuneFile(activity, (SettingsProfile) container, (String) expectedId, (String) rows, (ParsedRecord) ignoredViews, offline, "live", (Runnable) toast);
    }

    public TuneStatusPanel(int i) {}
}
