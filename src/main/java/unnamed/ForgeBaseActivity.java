/*
 * Base activity shared by the app's screens, providing common lifecycle steps and helpers that
 * build views and dialogs in code. onCreate runs setup in a fixed order and finishes the activity
 * when a feature required by getExtraConfig isn't installed. onResume starts the FloatingBadge
 * tick loop and reapplies brightness; onPause hides the badge. setContentView wraps any view under
 * a title bar unless it contains the toolbar from attachToolbar, so attachToolbar must be called
 * before setContentView. The toolbar reference is cleared after each setContentView call.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LogChannelsActivity;
import cc.mibevo.dashforge.PerfActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ForgeBaseActivity extends Activity {
    public SplitActionRow toolbar;
    public TextView titleView;
    public TextView headerView;
    /**
     * Bound to this activity. onResume starts its tick loop and onPause hides it.
     */
    public final FloatingBadge refreshTask = new FloatingBadge(this);
    public static final int NO_FLAG = 0;

    /**
     * The cancel button only closes the dialog. The action button runs onAction through a
     * DialogRunListener with code 3.
     */
    public static void showConfirmDialog(Activity activity, String title, String message, String cancel,
                                  String action, Runnable onAction) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancel, null)
                .setPositiveButton(action, new DialogRunListener(3, onAction)).show();
    }

    /**
     * A missing keyguard service or any thrown error is reported as not locked.
     */
    public static boolean isDeviceLocked(Context context) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService("keyguard");
            if (km != null && km.isKeyguardLocked()) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    public static StateListDrawable buildButtonBackground(Context context, int color) {
        float radius = TuneUtil.dpToPixelsFloat(context.getResources(), 6.0f);
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(radius);
        // A colour whose alpha byte is zero is fully transparent, so it can't be blended.
        // Translucent white overlays are used instead: 0x33 alpha (about 20%) when pressed and
        // 0x1A (about 10%) when focused.
        if ((color >>> 24) == 0) {
            pressed.setColor(0x33FFFFFF);
        } else {
            // An opaque colour is blended with white (-1) at factor 0.18 for the pressed look.
            pressed.setColor(DashPrefs.blendColor(color, -1, 0.18f));
        }
        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(radius);
        if ((color >>> 24) == 0) {
            focused.setColor(0x1AFFFFFF);
        } else {
            focused.setColor(color);
        }
        // The focus ring is 2dp wide and uses the same colour value as addButton's text.
        focused.setStroke(TuneUtil.dpToPixels(context.getResources(), 2.0f), -7686920);
        // A StateListDrawable uses the first state that matches. Pressed is therefore added before
        // focused, and the empty state set goes last as the fallback.
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        sd.addState(new int[0], new ColorDrawable(color));
        return sd;
    }

    /**
     * Sets both the View minimum and the TextView minimum, since both limits apply when measuring.
     * Together they keep the button at least 48dp square.
     */
    public static void enforceMinTouchSize(Button button) {
        int dp48 = TuneUtil.dpToPixels(button.getResources(), 48.0f);
        button.setMinimumHeight(dp48);
        button.setMinimumWidth(dp48);
        button.setMinHeight(dp48);
        button.setMinWidth(dp48);
    }

    public final Button addButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13.0f);
        // Colour 0 gives a transparent button that shows only the white pressed and focused
        // overlays.
        button.setBackground(buildButtonBackground(this, 0));
        button.setTextColor(-7686920);
        button.setPadding(dp(10.0f), 0, dp(10.0f), 0);
        enforceMinTouchSize(button);
        button.setOnClickListener(listener);
        return button;
    }

    public final TextView addTitleView(LinearLayout container) {
        TextView title = new TextView(this);
        title.setTextColor(-11218815);
        title.setTextSize(20.0f);
        title.setPadding(0, dp(4.0f), 0, dp(6.0f));
        container.addView(title);
        return title;
    }

    public final int dp(float whole) {
        return TuneUtil.dpToPixels(getResources(), whole);
    }

    public final TextView addText(LinearLayout container, String text, float textSizeSp, int textColor) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(textColor);
        tv.setTextSize(textSizeSp);
        tv.setPadding(0, dp(4.0f), 0, dp(4.0f));
        container.addView(tv);
        return tv;
    }

    public final Button addFullButton(LinearLayout container, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setMinHeight(dp(48.0f));
        button.setMinimumHeight(dp(48.0f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, -2);
        lp.topMargin = dp(8.0f);
        button.setLayoutParams(lp);
        container.addView(button);
        return button;
    }

    /**
     * Returns the trimmed value of the first profile whose key matches and whose value is not
     * blank. The fallback is returned when no profile matches or the profile list is null.
     */
    public final String lookupSetting(String key, String fallback) {
        String signature = TuneUtil.getSignatureFromPrefs(this);
        List profiles = WarmupTableSource.load(this, signature);
        if (profiles != null) {
            for (Profile p : (List<Profile>) profiles) {
                if (key.equals(p.key) && p.value != null && !p.value.trim().isEmpty()) {
                    return p.value.trim();
                }
            }
        }
        return fallback;
    }

    public final void showConfirmWithCancel(String title, String message, String action, Runnable onAction) {
        showConfirmDialog(this, title, message,
                TuneUtil.getStringOrFallback(this, 11), action, onAction);
    }

    public final void confirmReset(Runnable onReset) {
        boolean active = TuneController2.isActive();
        // An active tune controller selects strings 598 and 600; otherwise 599 and 601 are used.
        int titleRes = active ? 598 : 599;
        int bodyRes = active ? 600 : 601;
        showConfirmDialog(this,
                TuneUtil.getStringOrFallback(this, titleRes),
                TuneUtil.getStringOrFallback(this, bodyRes),
                TuneUtil.getStringOrFallback(this, 602),
                TuneUtil.getStringOrFallback(this, 603),
                onReset);
    }

    public void showToast(String message) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public final void showLongToast(String message) {
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The stored toolbar is what the next setContentView call looks for inside the new view.
     * headerView points at its label.
     */
    public final SplitActionRow attachToolbar(String title) {
        SplitActionRow SplitActionRow = new SplitActionRow(this, title);
        this.headerView = SplitActionRow.labelView;
        this.toolbar = SplitActionRow;
        return SplitActionRow;
    }

    /**
     * Shows a searchable dialog of the channels visible for the saved "lastSignature", sorted and
     * counted in the title. TaskRunner3 fills the list and is also handed to the search field's
     * watcher. The chosen result goes to callback.
     */
    public final void showPicker(String title, ResultCallback5 callback) {
        SharedPreferences prefs = getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        String signature = prefs.getString("lastSignature", null);
        ArrayList all = new ArrayList(
                ChannelRegistry.getVisibleChannels(this, signature));
        Collections.sort(all, new EntryComparator(13));

        EditText search = new EditText(this);
        search.setHint(TuneUtil.getStringOrFallback(this, 596));
        search.setSingleLine(true);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(1);
        ScrollView listScroll = new ScrollView(this);
        listScroll.setLayoutParams(new LinearLayout.LayoutParams(
                -1, dp(340.0f)));
        listScroll.addView(list);

        LinearLayout pickerLayout = new LinearLayout(this);
        pickerLayout.setOrientation(1);
        pickerLayout.setPadding(dp(12.0f), dp(4.0f), dp(12.0f), dp(4.0f));
        pickerLayout.addView(search);
        pickerLayout.addView(listScroll);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(TuneUtil.formatText(this, 597, title, all.size()))
                .setView(pickerLayout)
                .setNegativeButton(TuneUtil.getStringOrFallback(this, 11), null)
                .create();

        TaskRunner3 builder = new TaskRunner3(
                this, list, all, search, dialog, callback);
        search.addTextChangedListener(new TaggedTextWatcher(2, builder));
        // Running the builder once fills the list before the dialog appears.
        builder.run();
        dialog.show();
    }

    /**
     * The check is by type. onCreate uses it to register the back callback only on the log channel
     * screen.
     */
    public boolean isLogChannels() {
        return this instanceof LogChannelsActivity;
    }

    /**
     * Subclasses override this to require a feature. Null means none is required.
     */
    public DashFeature getExtraConfig() {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // HUD brightness applies only on PerfActivity with the "hud" preference set.
        ThemeColors.applyBrightness(this, ThemeColors.isNightMode(this),
                this instanceof PerfActivity && DashPrefs.dashPrefs(this).getBoolean("hud", false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging, install IDs, locale and rotation are set up before the feature check.
        DiagnosticLog.init(getApplicationContext());
        InstallIds.ensureInstalled(this);
        LocaleManager.applySavedLocale(this);
        DashPrefs.applyRotation(this);
        DashFeature extra = getExtraConfig();
        if (extra != null && !InstallIds.isInstalled(this, extra)) {
            // finish() does not return from onCreate, so the log channel check below still runs.
            InstallIds.install(this, extra, null);
            finish();
        }
        if (this.isLogChannels()) {
            PermissionHelper.registerBackCallback(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FloatingBadge refreshTask = this.refreshTask;
        // The running flag stops a second tick from being posted when the loop is already active.
        if (!refreshTask.visible) {
            refreshTask.visible = true;
            refreshTask.handler.post(refreshTask.hideTask);
        }
        boolean hud = this instanceof PerfActivity &&
                getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hud", false);
        ThemeColors.applyBrightness(this, ThemeColors.isNightMode(this), hud);
        if (EcuConnection.isConnected()) {
            // The disclaimer call runs on every resume while the ECU is connected.
            AtomicHelper.showTuningDisclaimer(this, TuneUtil.getSignatureForDisplay(this));
        }
    }

    @Override
    public void onPause() {
        // The badge is hidden before the superclass pause runs.
        this.refreshTask.hide();
        super.onPause();
    }

    @Override
    public final void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    // A view that contains the attached toolbar is shown as is; any other view is wrapped under a title bar.
    @Override
    public final void setContentView(View view) {
        // Walks up from the toolbar through its parents. Reaching the given view means the toolbar
        // is inside it. Reaching the top without meeting the view clears the toolbar so the view
        // gets wrapped.
        View view2 = view;
        if (this.toolbar != null) {
            View current = this.toolbar;
            while (true) {
                if (current == null) {
                    this.toolbar = null;
                    break;
                } else if (current == view2) {
                    break;
                } else if (current.getParent() instanceof View) {
                    current = (View) current.getParent();
                } else {
                    current = null;
                }
            }
        }
        if (this.toolbar != null) {
            // The toolbar is cleared here too, so it applies to this call only.
            this.toolbar = null;
            super.setContentView(view2);
            PermissionHelper.applyInsetPadding(view2, true);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);
        // -16777216 is opaque black.
        root.setBackgroundColor(-16777216);
        final SplitActionRow SplitActionRow = new SplitActionRow(this, this.getTitle());
        this.titleView = SplitActionRow.labelView;
        // The title bar is fixed at 56dp. The content gets height 0 with weight 1, so it fills the
        // rest of the screen.
        root.addView(SplitActionRow, new LinearLayout.LayoutParams(-1, this.dp(56.0f)));
        root.addView(view2, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        super.setContentView(root);
        PermissionHelper.applyInsetPadding(root, true);
    }

    public final LinearLayout createScrollContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(-16777216);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(1);
        int padding = this.dp(16.0f);
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content);
        // The scroll view is new, so the toolbar walk can never reach it. It therefore always ends
        // up wrapped under a fresh title bar.
        setContentView(scroll);
        return content;
    }

    public void addNote(LinearLayout container, String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(-6643546);
        tv.setTextSize(14.0f);
        tv.setPadding(0, 0, 0, this.dp(14.0f));
        container.addView(tv);
    }
}
