/*
 * Builds a settings screen for the HUD feature as one scrolling column of views, regenerating it
 * from saved preferences each time it is shown. rebuildUi clears the container made in onCreate
 * and re-adds every section in a fixed order: role, device kind, then network and pairing only for
 * roles 1 and 2, then the hideNavMenuBar, hudCoach, hudAutoStart and hud toggles, and finally
 * brightness. Each option button or checkbox gets a listener object holding this activity plus an
 * index or code that says which choice it stands for. rebuildUi runs again after a permission
 * result and on restart, so the screen follows changes made while it was hidden.
 */
package cc.mibevo.dashforge;

import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import unnamed.BrightnessSeekListener;
import unnamed.ClickHandler;
import unnamed.DashPrefs;
import unnamed.FileUtil2;
import unnamed.ForgeBaseActivity;
import unnamed.HudBrightnessClickListener;
import unnamed.HudClickListener;
import unnamed.HudPairing;
import unnamed.HudToggleListener;
import unnamed.PermissionHelper;
import unnamed.ToggleClickListener;
import unnamed.TuneUtil;
import unnamed.Utils;

public class HudActivity extends ForgeBaseActivity {

    public static final int NONE = 0;

    /**
     * Column that every helper below appends to; it is only set in onCreate, so rebuildUi,
     * addHeader, addNote and addBrightnessSlider must not run before that.
     */
    public LinearLayout container;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container has to exist before rebuildUi, which starts by clearing it.
        container = createScrollContent();
        rebuildUi();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is passed to PermissionHelper, but only request code 4102 with a handled
        // result is logged, using the current local-network state.
        boolean handled = PermissionHelper.onPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == 4102 && handled) {
            Utils.logAppendTwo(new StringBuilder("local network access "),
                    PermissionHelper.hasLocalNetwork(this) ? "allowed" : "denied", " (HUD screen)", "HUD");
        }
        // Rebuilt whatever the outcome, so the local-network warning and grant button appear or
        // vanish to match the new permission state.
        rebuildUi();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Rebuilding on restart picks up preference or permission changes made while another
        // screen was in front.
        rebuildUi();
    }

    public final void rebuildUi() {
        // Clearing first keeps rebuilding repeatable; without it each call would append a second
        // copy of every section.
        container.removeAllViews();

        addHeader(TuneUtil.getStringOrFallback(this, 2413));
        addNote(TuneUtil.getStringOrFallback(this, 2414));
        // Stored role 0, 1 or 2 indexes labels_role and picks the marked button; 0 is the default
        // when nothing is saved.
        int role = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("role", 0);
        String nNone = TuneUtil.getStringOrFallback(this, 2415);
        String nProduce = TuneUtil.getStringOrFallback(this, 2416);
        String nConsume = TuneUtil.getStringOrFallback(this, 2417);
        String[] labels_role = new String[]{nNone, nProduce, nConsume};

        boolean isUnlocked = InstallIds.isUnlocked(this, DashFeature.HUD);
        for (int i = 0; i < 3; i++) {
            // Without the HUD unlock only choice 0 stays open; choices 1 and 2 get a prefix, are
            // dimmed to 45% alpha, and pass locked = true to their listener, which still receives
            // clicks.
            boolean locked = !isUnlocked && i != 0;
            String lbl = locked ? ("\uD83D\uDD12 " + labels_role[i]) : labels_role[i];
            // The saved role is marked as selected even when its button is locked.
            boolean active = (role == i);
            Button btn = makeOptionButton(lbl, active, new ToggleClickListener(this, locked, i));
            if (locked) {
                btn.setAlpha(0.45f);
            }
            container.addView(btn);
        }
        // A saved role other than 0 can remain after the unlock is lost; an extra note is then
        // shown under the role buttons.
        if (!isUnlocked && role != 0) {
            addNote(TuneUtil.getStringOrFallback(this, 2418));
        }

        addHeader(TuneUtil.getStringOrFallback(this, 2419));
        addNote(TuneUtil.getStringOrFallback(this, 2420));
        int deviceKind = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("deviceKind", 0);
        // The automatic choice's label embeds whichever of string 2422 or 2423
        // FileUtil2.isHeadUnit picks, the same ids used by the two explicit choices, so it names
        // the kind that auto would resolve to.
        String strHeadUnit = FileUtil2.isHeadUnit(this)
                ? TuneUtil.getStringOrFallback(this, 2422)
                : TuneUtil.getStringOrFallback(this, 2423);
        String strKindAuto = TuneUtil.formatText(this, 2421, strHeadUnit);
        String strKindHeadUnit = TuneUtil.getStringOrFallback(this, 2422);
        String strKindPhone = TuneUtil.getStringOrFallback(this, 2423);
        String[] labels_kind = new String[]{strKindAuto, strKindHeadUnit, strKindPhone};

        for (int i = 0; i < 3; i++) {
            // The third argument of HudClickListener separates the groups that share it: 1 here
            // for device kind, 2 for the start screen and 0 for the flip row.
            Button btn = makeOptionButton(labels_kind[i], deviceKind == i,
                    new HudClickListener(this, i, 1));
            container.addView(btn);
        }

        // Network and pairing sections exist only for roles 1 and 2; role 0 goes straight to the
        // display options.
        if (role == 1 || role == 2) {
            addHeader(TuneUtil.getStringOrFallback(this, 2424));
            addNote(TuneUtil.getStringOrFallback(this, 2425));
            if (!PermissionHelper.hasLocalNetwork(this)) {
                TextView warn = new TextView(this);
                warn.setTextColor(0xFFE8C65A);
                warn.setTextSize(14);
                warn.setText(TuneUtil.getStringOrFallback(this, 1344));
                warn.setPadding(0, dp(4), 0, dp(4));
                container.addView(warn);
                Button grantBtn = new Button(this);
                // Chooses the grant button's text: string 2437 when
                // PermissionHelper.localNetGranted is already set and the system would show no
                // rationale for ACCESS_LOCAL_NETWORK, otherwise 2438.
                boolean isCancel = !PermissionHelper.hasLocalNetwork(this)
                        && PermissionHelper.localNetGranted
                        && !shouldShowRequestPermissionRationale("android.permission.ACCESS_LOCAL_NETWORK");
                int happyBtn = isCancel
                        ? 2437
                        : 2438;
                grantBtn.setText(TuneUtil.getStringOrFallback(this, happyBtn));
                grantBtn.setAllCaps(false);
                // HudBrightnessClickListener serves six buttons here, told apart by code: 0 and 1
                // the brightness modes, 2 reset, 3 forget, 4 this grant button, 5 the overlay
                // button.
                grantBtn.setOnClickListener(new HudBrightnessClickListener(this, 4));
                container.addView(grantBtn);
            }

            TextView ipView = new TextView(this);
            ipView.setTextColor(0xFF54D081);
            ipView.setTextSize(14);
            // Collects IPv4 addresses of interfaces that are up and not loopback, in enumeration
            // order, listing an address seen on two interfaces only once.
            java.util.List ips = new ArrayList();
            try {
                Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
                while (true) {
                    // getNetworkInterfaces can return null when the device has no interfaces,
                    // which ends the scan like an exhausted enumeration.
                    if (ifaces == null || !ifaces.hasMoreElements()) {
                        break;
                    }
                    NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                    try {
                        if (!iface.isUp()) {
                            continue;
                        }
                        if (iface.isLoopback()) {
                            continue;
                        }
                    } catch (Throwable ignored) {
                        // A failure while querying one interface skips only that interface; a
                        // failure anywhere else falls to the outer catch, keeping the addresses
                        // already gathered.
                        continue;
                    }
                    Enumeration addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        Object ia = addrs.nextElement();
                        InetAddress addr = (InetAddress) ia;
                        if (addr.isLoopbackAddress()) {
                            continue;
                        }
                        // IPv6 addresses are dropped, so a device with only IPv6 ends with an
                        // empty list and uses the Wi-Fi fallback below.
                        if (!(addr instanceof Inet4Address)) {
                            continue;
                        }
                        String host = addr.getHostAddress();
                        if (!ips.contains(host)) {
                            ips.add(host);
                        }
                    }
                }
            } catch (Throwable ignored) { }
            boolean none = ips.isEmpty();
            if (none) {
                // Fall back to the Wi-Fi connection's IPv4 address, stored as a little-endian int
                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    int wi = (wm == null) ? 0 : wm.getConnectionInfo().getIpAddress();
                    if (wi != 0) {
                        // Lowest byte first: wi = 0x0201A8C0 gives 192.168.1.2. A zero value, a
                        // null WifiManager or any exception adds nothing.
                        ips.add((wi & 0xFF) + "." + ((wi >> 8) & 0xFF) + "."
                                + ((wi >> 16) & 0xFF) + "." + ((wi >> 24) & 0xFF));
                    }
                } catch (Throwable ignored) { }
            }
            String ipStr;
            if (ips.isEmpty()) {
                ipStr = TuneUtil.getStringOrFallback(this, 2440);
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ips.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append((String) ips.get(i));
                }
                ipStr = sb.toString();
            }
            ipView.setText(TuneUtil.formatText(this, 2439, ipStr));
            ipView.setPadding(0, dp(4), 0, dp(4));
            container.addView(ipView);

            addHeader(TuneUtil.getStringOrFallback(this, 2426));
            // Role 1 displays this device's own code with a reset button; role 2 either shows the
            // saved pairing or offers a field to enter one.
            if (role == 1) {
                addNote(TuneUtil.getStringOrFallback(this, 2427));
                TextView codeView = new TextView(this);
                String code = HudPairing.getSourceCode(this);
                // Show a 12-character code in groups of four
                if (code.length() == 12) {
                    // For example ABCDEFGHIJKL becomes ABCD-EFGH-IJKL; a code of any other length
                    // is shown unchanged.
                    code = code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8);
                }
                codeView.setText(code);
                codeView.setTextColor(0xFFE8EAED);
                codeView.setTextSize(24);
                codeView.setTypeface(Typeface.MONOSPACE);
                // Selectable so the code can be copied as well as read off the screen.
                codeView.setTextIsSelectable(true);
                codeView.setPadding(0, dp(4), 0, dp(4));
                container.addView(codeView);
                Button resetBtn = new Button(this);
                resetBtn.setText(TuneUtil.getStringOrFallback(this, 2428));
                resetBtn.setAllCaps(false);
                resetBtn.setOnClickListener(new HudBrightnessClickListener(this, 2));
                container.addView(resetBtn);
            } else {
                String saved = HudPairing.getPairCode(this);
                // An empty saved code leads to the entry field; a saved one is shown only from
                // index 8 on, e.g. the last four characters of a 12-character code, with a forget
                // button.
                if (!saved.isEmpty()) {
                    TextView paired = new TextView(this);
                    paired.setText(TuneUtil.formatText(this, 2435,
                            saved.substring(8)));
                    paired.setTextColor(0xFF54D081);
                    paired.setTextSize(14);
                    paired.setPadding(0, dp(4), 0, dp(4));
                    container.addView(paired);
                    Button forgetBtn = new Button(this);
                    forgetBtn.setText(TuneUtil.getStringOrFallback(this, 2436));
                    forgetBtn.setAllCaps(false);
                    forgetBtn.setOnClickListener(new HudBrightnessClickListener(this, 3));
                    container.addView(forgetBtn);
                } else {
                    addNote(TuneUtil.getStringOrFallback(this, 2431));
                    EditText codeEdit = new EditText(this);
                    codeEdit.setHint("XXXX-XXXX-XXXX");
                    codeEdit.setInputType(528385);
                    codeEdit.setSingleLine(true);
                    codeEdit.setTextColor(0xFFE8EAED);
                    codeEdit.setHintTextColor(0xFF6B7178);
                    container.addView(codeEdit);
                    Button pairBtn = new Button(this);
                    pairBtn.setText(TuneUtil.getStringOrFallback(this, 2432));
                    pairBtn.setAllCaps(false);
                    // The edit field itself is handed to ClickHandler along with code 6, tying
                    // this button to the text typed above it.
                    pairBtn.setOnClickListener(new ClickHandler(6, this, codeEdit));
                    container.addView(pairBtn);
                }
            }
        }

        addHeader(TuneUtil.getStringOrFallback(this, 2441));
        addNote(TuneUtil.getStringOrFallback(this, 2442));
        CheckBox cbHideBars = new CheckBox(this);
        cbHideBars.setText(TuneUtil.getStringOrFallback(this, 2443));
        cbHideBars.setTextColor(0xFFB0B6BE);
        // hideNavMenuBar defaults to false while hudCoach below defaults to true, so an unset
        // preference shows this box unchecked and the coach box checked.
        cbHideBars.setChecked(getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hideNavMenuBar", false));
        // HudToggleListener codes follow the checkbox order: 0 this box, 1 coach, 2 auto-start, 3
        // the hud flip box.
        cbHideBars.setOnCheckedChangeListener(new HudToggleListener(this, 0));
        container.addView(cbHideBars);

        addHeader(TuneUtil.getStringOrFallback(this, 2444));
        CheckBox cbCoach = new CheckBox(this);
        cbCoach.setText(TuneUtil.getStringOrFallback(this, 2445));
        cbCoach.setTextColor(0xFFB0B6BE);
        cbCoach.setChecked(getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hudCoach", true));
        cbCoach.setOnCheckedChangeListener(new HudToggleListener(this, 1));
        container.addView(cbCoach);
        addNote(TuneUtil.getStringOrFallback(this, 2446));

        addHeader(TuneUtil.getStringOrFallback(this, 2447));
        addNote(TuneUtil.getStringOrFallback(this, 2448));
        CheckBox cbAutoStart = new CheckBox(this);
        cbAutoStart.setText(TuneUtil.getStringOrFallback(this, 2449));
        cbAutoStart.setTextColor(0xFFB0B6BE);
        cbAutoStart.setChecked(getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hudAutoStart", false));
        cbAutoStart.setOnCheckedChangeListener(new HudToggleListener(this, 2));
        container.addView(cbAutoStart);
        // The overlay button appears only when auto-start is saved as on and overlay permission is
        // missing; if canDrawOverlays throws, canOverlay stays true and no button is added.
        if (getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hudAutoStart", false)) {
            boolean canOverlay = true;
            try {
                canOverlay = Settings.canDrawOverlays(this);
            } catch (Throwable ignored) { }
            if (!canOverlay) {
                Button overlayBtn = new Button(this);
                overlayBtn.setText(TuneUtil.getStringOrFallback(this, 2450));
                overlayBtn.setAllCaps(false);
                overlayBtn.setOnClickListener(new HudBrightnessClickListener(this, 5));
                container.addView(overlayBtn);
            }
        }
        // Reads the saved preference, not the checkbox, so the start-screen choices reflect what
        // was stored when the screen was built; there are two choices, defaulting to 0.
        if (getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hudAutoStart", false)) {
            addNote(TuneUtil.getStringOrFallback(this, 2452));
            int selStart = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("hudStartScreen", 0);
            String strPicker = TuneUtil.getStringOrFallback(this, 2453);
            String strPunch = TuneUtil.getStringOrFallback(this, 2454);
            String[] startLabels = new String[]{strPicker, strPunch};
            for (int i = 0; i < 2; i++) {
                Button sBtn = makeOptionButton(startLabels[i], selStart == i,
                        new HudClickListener(this, i, 2));
                container.addView(sBtn);
            }
        }

        addHeader(TuneUtil.getStringOrFallback(this, 2455));
        CheckBox cbFlipGrid = new CheckBox(this);
        cbFlipGrid.setText(TuneUtil.getStringOrFallback(this, 2456));
        cbFlipGrid.setTextColor(0xFFB0B6BE);
        cbFlipGrid.setChecked(getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hud", false));
        cbFlipGrid.setOnCheckedChangeListener(new HudToggleListener(this, 3));
        container.addView(cbFlipGrid);

        // The three flip choices are shown only while the hud preference is on.
        if (getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hud", false)) {
            addNote(TuneUtil.getStringOrFallback(this, 2457));
            int selFlip = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("hudFlip", 0);
            String strAutoFlip = TuneUtil.getStringOrFallback(this, 2458);
            String strFlipOn = TuneUtil.getStringOrFallback(this, 2459);
            String strFlipOff = TuneUtil.getStringOrFallback(this, 2460);
            String[] flipLabels = new String[]{strAutoFlip, strFlipOn, strFlipOff};
            LinearLayout segmentRow = new LinearLayout(this);
            segmentRow.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 3; i++) {
                Button fBtn = makeOptionButton(flipLabels[i], selFlip == i,
                        new HudClickListener(this, i, 0));
                // Width 0 with weight 1 in a horizontal row gives each of the three buttons an
                // equal third of the row whatever its label length.
                fBtn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
                segmentRow.addView(fBtn);
            }
            container.addView(segmentRow);
        }

        addHeader(TuneUtil.getStringOrFallback(this, 2461));
        addNote(TuneUtil.getStringOrFallback(this, 2462));
        int brightMode = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("brightMode", 0);
        Button autoBtn = makeOptionButton(
                TuneUtil.getStringOrFallback(this, 2463),
                brightMode == 0,
                new HudBrightnessClickListener(this, 0));
        container.addView(autoBtn);
        Button manualBtn = makeOptionButton(
                TuneUtil.getStringOrFallback(this, 2464),
                brightMode == 1,
                new HudBrightnessClickListener(this, 1));
        container.addView(manualBtn);
        // Only manual mode (1) shows the day and night sliders, read through DashPrefs with
        // defaults 100 and 25.
        if (brightMode == 1) {
            String strDaylight = TuneUtil.getStringOrFallback(this, 2465);
            int dayBright = DashPrefs.dashPrefs(this).getInt("brightDay", 100);
            addBrightnessSlider(dayBright, strDaylight, false);
            String strNight = TuneUtil.getStringOrFallback(this, 2466);
            int nightBright = DashPrefs.dashPrefs(this).getInt("brightNight", 25);
            addBrightnessSlider(nightBright, strNight, true);
        }

    }

    /**
     * Adds a caption "label: value%" and a SeekBar running 0 to 100 that starts at value; the
     * listener receives the caption view, the base label and isNight, which separates the day
     * slider from the night one.
     */
    public final void addBrightnessSlider(int value, String label, final boolean isNight) {
        final TextView valueLabel = new TextView(this);
        valueLabel.setTextColor(0xFFE8EAED);
        valueLabel.setTextSize(14);
        valueLabel.setText(label + ": " + value + "%");
        valueLabel.setPadding(0, dp(8), 0, 0);
        container.addView(valueLabel);
        SeekBar slider = new SeekBar(this);
        slider.setMax(100);
        slider.setProgress(value);
        slider.setOnSeekBarChangeListener(new BrightnessSeekListener(this, valueLabel, label, isNight));
        container.addView(slider);
    }

    /**
     * Draws a radio-style choice: selection only changes the leading glyph and the text color,
     * never the enabled state, so every option keeps receiving clicks; text is left-aligned and
     * not upper-cased.
     */
    public final Button makeOptionButton(String text, boolean selected, View.OnClickListener listener) {
        Button btn = new Button(this);
        String prefix = selected ? "\u25CF  " : "\u25CB  ";
        btn.setText(prefix + text);
        btn.setAllCaps(false);
        btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        btn.setTextColor(selected ? 0xFF54D081 : 0xFFE8EAED);
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Section title: 13 sp with 16 dp above, which separates sections visually.
     */
    public final void addHeader(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFF9AA0A6);
        tv.setTextSize(13);
        tv.setPadding(0, dp(16), 0, dp(4));
        container.addView(tv);
    }

    /**
     * Explanatory text: 12 sp with 6 dp below and no top padding, so it sits tight under its
     * header.
     */
    public final void addNote(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFF6B7178);
        tv.setTextSize(12);
        tv.setPadding(0, 0, 0, dp(6));
        container.addView(tv);
    }
}
