/*
 * Gear calibration screen: it shows live RPM and speed, their ratio, the stored gear that ratio
 * matches and per-gear ratio rows, and lets the user change the gear count and act on each gear.
 * On resume with the ECU connected, it looks up tune settings either for a gear-method layout
 * (sourceMode 1) or for VSS ratios (sourceMode 2), checks that all of them sit in one table, and
 * asks RamHold to open that table's byte span with a ProfileCallback. GPS updates and a
 * PeriodicTask feed GearCalDataListener, and the live fields are turned into text by updateDisplay
 * and updateReadout. onPause stops the timer, the pending handler work and the location updates
 * that onResume started.
 */
package cc.mibevo.dashforge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import unnamed.CheckedChangeHandler;
import unnamed.DashPrefs;
import unnamed.EcuConnection;
import unnamed.ForgeBaseActivity;
import unnamed.FreshValue;
import unnamed.GearCalClickListener;
import unnamed.GearCalDataListener;
import unnamed.GearStepClickListener;
import unnamed.ConfigValues;
import unnamed.PacketField;
import unnamed.PeriodicTask;
import unnamed.PermissionHelper;
import unnamed.ProfileCallback;
import unnamed.RamHold;
import unnamed.TableSetting;
import unnamed.TuneUtil;
import unnamed.UnitConverter;

public class GearCalActivity extends ForgeBaseActivity {
    /**
     * Setting names probed when "gear_method" exists; they go into a HashMap, so their order here
     * has no effect.
     */
    public static final String[] gearPrefKeys = new String[] { "wheeldia1", "fdratio1", "vss_opt0_1", "gear_method", "gear_no", "gear1ratio", "gear2ratio", "gear3ratio", "gear4ratio", "gear5ratio", "gear6ratio" };
    /**
     * Setting names probed when only "vssMode" exists.
     */
    public static final String[] vssPrefKeys = new String[] { "vssMode", "vssPulsesPerKm", "vssRatio1", "vssRatio2", "vssRatio3", "vssRatio4", "vssRatio5", "vssRatio6" };
    public final Handler handler = new Handler();
    /**
     * updateReadout reads slots 1 to 6; index 0 is not read here.
     */
    public final double[] gearRatios = new double[7];
    /**
     * Fallback speed source; currentSpeed uses it only while isFresh() holds.
     */
    public final FreshValue gpsSpeed = new FreshValue();
    /**
     * Started in onResume and stopped in onPause, so its listener only fires while the screen is
     * in front.
     */
    public final PeriodicTask refreshTimer = new PeriodicTask(250L, 1000L, new GearCalDataListener(this));
    /**
     * NaN in rpm, vehicleSpeed and gearRatio means no reading yet, and the display code prints
     * placeholders for it.
     */
    public double rpm = Double.NaN;
    public double vehicleSpeed = Double.NaN;
    public double gearRatio = Double.NaN;
    /**
     * 1 means gear-method settings, 2 VSS settings, 3 no usable settings, and 0 not probed yet, in
     * which case the readout shows only its header.
     */
    public int sourceMode = 0;
    /**
     * 2 marks probing as done so onResume does not repeat it; 1 also skips probing, and 1 and 3
     * each select their own readout message.
     */
    public int state = 0;
    public String rpmLabel = "?";
    public String distanceLabel = "?";
    public String vssLabel = "?";
    /**
     * A value of -1 in these counters means not read yet.
     */
    public int vssPulses = -1;
    public int sampleCount = -1;
    public int samplesSeen = 0;
    public double vssSpeed = Double.NaN;
    public double vssDistance = Double.NaN;
    /**
     * updateReadout treats 0 and 1 as distinct match results and any other value as neutral.
     */
    public int gearMatchState = -1;
    public int detectedGear = 0;
    public LinearLayout gearListLayout;
    public TextView statusView;
    public TextView gearCountView;
    public TextView hintView;
    public TextView readoutView;
    public CheckBox overrideCheck;
    public TextView warningView;

    /**
     * Adds i to the stored gear count and clamps the result to 1..8, so 8 + 1 stores 8 and 1 - 1
     * stores 1, then rebuilds the rows and refreshes the text.
     */
    public static void adjustGearCount(GearCalActivity gearCalActivity, int i) {
        int gearCount = DashPrefs.getGearCount(gearCalActivity) + i;
        int gearCount2 = 1;
        SharedPreferences.Editor edit = gearCalActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit();
        if (gearCount >= 1) {
            gearCount2 = 8;
            if (gearCount <= 8) {
                gearCount2 = gearCount;
            }
        }
        edit.putInt("gearCount", gearCount2).apply();
        gearCalActivity.rebuildGearRows();
        gearCalActivity.updateDisplay();
    }

    /**
     * bArr holds table bytes starting at table offset i, so the field is read at byteOffset - i;
     * with offset 40, i 32 and a 2-byte size the buffer must be at least 10 long. The default d is
     * returned for a null setting, a field running past the buffer or a non-static scale.
     */
    public static double readDoubleParam(TableSetting tableSetting, byte[] bArr, int i, double d) {
        if (tableSetting != null) {
            PacketField packetField = tableSetting.setting;
            int i2 = packetField.byteOffset - i;
            if (tableSetting.byteSize() + i2 <= bArr.length && packetField.isStaticScale()) {
                return packetField.decode(ConfigValues.readPackedValue(bArr, packetField.byteOffset - i, packetField.encoding));
            }
        }
        return d;
    }

    /**
     * Same bounds check as readDoubleParam but without the scale test; the raw packed value is
     * shifted right by bitShift and masked, and -1 means absent or out of range.
     */
    public static int readIntParam(TableSetting tableSetting, byte[] bArr, int i) {
        if (tableSetting != null) {
            PacketField packetField = tableSetting.setting;
            int i2 = packetField.byteOffset - i;
            if (tableSetting.byteSize() + i2 <= bArr.length) {
                return (int) ((ConfigValues.readPackedValue(bArr, packetField.byteOffset - i, packetField.encoding) >> packetField.bitShift) & packetField.mask());
            }
        }
        return -1;
    }

    /**
     * Each label is found through the "g"+i tag set in rebuildGearRows; a ratio of zero or less
     * gets the unset text, otherwise the ratio times defaultMaxSpeed for the current unit system
     * is shown with the speedUnit label.
     */
    public final void updateGearLabels() {
        int gearCount = DashPrefs.getGearCount(this);
        for (int i = 1; i <= gearCount; i++) {
            TextView textView = (TextView) this.gearListLayout.findViewWithTag("g" + i);
            if (textView != null) {
                float gearRatio = DashPrefs.getGearRatio(this, i);
                if (gearRatio <= 0.0f) {
                    textView.setText(TuneUtil.formatText(this, 1159, Integer.valueOf(i)));
                } else {
                    double defaultMaxSpeed = DashPrefs.defaultMaxSpeed(UnitConverter.isMetric(this, "readout.speed"));
                    double d = gearRatio;
                    textView.setText(TuneUtil.formatText(this, 1160, Integer.valueOf(i), Double.valueOf(d * defaultMaxSpeed), speedUnit()));
                }
            }
        }
    }

    public final void updateDisplay() {
        boolean z;
        if (this.statusView == null) {
            return;
        }
        // NaN becomes -1; only rounded values 1..15 count as in range, so 3.4 gives 3 and 16.2 is
        // out of range.
        int round = Double.isNaN(this.gearRatio) ? -1 : (int) Math.round(this.gearRatio);
        boolean z2 = true;
        if (round < 1 || round > 15) {
            z = false;
        } else {
            z = true;
        }
        // The banner is hidden while disconnected; otherwise it shows one of three variants:
        // rounded ratio in range, ratio present but out of range, or no ratio.
        if (!EcuConnection.isConnected()) {
            this.warningView.setVisibility(View.GONE);
        } else if (z) {
            this.warningView.setVisibility(View.VISIBLE);
            this.warningView.setBackgroundColor(-15518433);
            this.warningView.setTextColor(-8336444);
            this.warningView.setText(TuneUtil.formatText(this, 1165, Integer.valueOf(round)));
        } else if (!Double.isNaN(this.gearRatio)) {
            this.warningView.setVisibility(View.VISIBLE);
            this.warningView.setBackgroundColor(-13424881);
            this.warningView.setTextColor(-1522086);
            this.warningView.setText(TuneUtil.getStringOrFallback(this, 1166));
        } else {
            this.warningView.setVisibility(View.VISIBLE);
            this.warningView.setBackgroundColor(-13424881);
            this.warningView.setTextColor(-1522086);
            this.warningView.setText(TuneUtil.getStringOrFallback(this, 1167));
        }
        // z2 is true only when connected and the rounded ratio is in range; it selects which gear
        // line is appended below.
        if (!EcuConnection.isConnected() || !z) {
            z2 = false;
        }
        updateReadout();
        double currentSpeed = currentSpeed();
        int gearCount = DashPrefs.getGearCount(this);
        float[] fArr = new float[gearCount + 1];
        for (int i = 1; i <= gearCount; i++) {
            fArr[i] = DashPrefs.getGearRatio(this, i);
        }
        // Gear match is shown as a dash for -1, N for 0 and the gear number otherwise.
        int matchGearIndex = DashPrefs.matchGearIndex(this.rpm, currentSpeed, gearCount, fArr);
        StringBuilder sb = new StringBuilder();
        if (!EcuConnection.isConnected()) {
            sb.append(TuneUtil.getStringOrFallback(this, 1168));
        } else {
            Locale locale = Locale.US;
            Object[] objArr = new Object[1];
            objArr[0] = Double.isNaN(this.rpm) ? "—" : Long.valueOf(Math.round(this.rpm));
            sb.append(String.format(locale, "RPM: %s\n", objArr));
        }
        double d = this.vehicleSpeed;
        String str = "—";
        // Speed source label follows currentSpeed: VSS at 0.3 or more, else GPS if fresh, else a
        // dash.
        String str2 = (Double.isNaN(d) || this.vehicleSpeed < 0.3d) ? this.gpsSpeed.isFresh() ? "GPS" : str : "VSS";
        if (Double.isNaN(currentSpeed)) {
            sb.append(TuneUtil.getStringOrFallback(this, 1169));
        } else {
            sb.append(TuneUtil.formatText(this, 1170, UnitConverter.formatValue(this, "readout.speed", currentSpeed, 1), str2));
        }
        double safeRatio = DashPrefs.safeRatio(this.rpm, currentSpeed);
        if (Double.isNaN(safeRatio)) {
            sb.append(TuneUtil.getStringOrFallback(this, 1171));
        } else {
            double defaultMaxSpeed = DashPrefs.defaultMaxSpeed(UnitConverter.isMetric(this, "readout.speed"));
            sb.append(TuneUtil.formatText(this, 1172, Double.valueOf(defaultMaxSpeed * safeRatio), speedUnit()));
        }
        if (z2) {
            String valueOf = matchGearIndex == -1 ? "–" : matchGearIndex > 0 ? String.valueOf(matchGearIndex) : "N";
            sb.append(TuneUtil.formatText(this, 1173, Integer.valueOf(round), valueOf));
        } else {
            String valueOf2 = matchGearIndex == -1 ? "–" : matchGearIndex > 0 ? String.valueOf(matchGearIndex) : "N";
            sb.append(TuneUtil.formatText(this, 1174, valueOf2));
            // The extra hint is appended only while the override checkbox preference is off.
            if (!getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("gearOverride", false)) {
                sb.append(TuneUtil.getStringOrFallback(this, 1175));
            }
        }
        this.statusView.setText(sb.toString());
        // Dim text while disconnected or without RPM.
        this.statusView.setTextColor((!EcuConnection.isConnected() || Double.isNaN(this.rpm)) ? -6643546 : -11218815);
    }

    /**
     * The header is followed by one branch in priority order: disconnected, state 1, state 3, then
     * sourceMode 3, 1 and 2; sourceMode 0 leaves the header alone.
     */
    public final void updateReadout() {
        if (this.readoutView == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(TuneUtil.getStringOrFallback(this, 1132));
        int color;
        if (!EcuConnection.isConnected()) {
            sb.append(TuneUtil.getStringOrFallback(this, 1133));
            color = -6643546;
        } else if (this.state == 1) {
            sb.append(TuneUtil.getStringOrFallback(this, 1134));
            color = -1512723;
        } else if (this.state == 3) {
            sb.append(TuneUtil.getStringOrFallback(this, 1135));
            color = -1522086;
        } else if (this.sourceMode == 3) {
            sb.append(TuneUtil.isTypeOne() ? TuneUtil.getStringOrFallback(this, 1136) : TuneUtil.getStringOrFallback(this, 1137));
            color = -1512723;
        } else if (this.sourceMode == 1) {
            sb.append(TuneUtil.formatText(this, 1138, this.rpmLabel, Integer.valueOf(this.detectedGear)));
            sb.append('\n');
            // Speed above 0.3 and distance above 0.2 count as measured; anything smaller prints
            // the placeholder text.
            boolean hasSpeed = this.vssSpeed > 0.3d;
            boolean hasDistance = this.vssDistance > 0.2d;
            boolean hasPulses = this.vssPulses > 0;
            if (this.gearMatchState == 1) {
                sb.append(TuneUtil.formatText(this, 1139,
                        hasSpeed ? String.format(Locale.US, "%.2f", Double.valueOf(this.vssSpeed)) : TuneUtil.getStringOrFallback(this, 1140),
                        hasDistance ? String.format(Locale.US, "%.3f m", Double.valueOf(this.vssDistance)) : TuneUtil.getStringOrFallback(this, 1140),
                        hasPulses ? this.distanceLabel : TuneUtil.getStringOrFallback(this, 1141)));
                sb.append(TuneUtil.getStringOrFallback(this, 1142));
                // Lists gears 1..detectedGear clamped to 1..6, so detectedGear 0 still lists gear
                // 1 and 9 lists six.
                for (int gear = 1; gear <= Math.max(1, Math.min(6, this.detectedGear)); gear++) {
                    sb.append(String.format(Locale.US, "  %d) %.2f", Integer.valueOf(gear), Double.valueOf(this.gearRatios[gear])));
                }
                sb.append('\n');
            }
            if (this.gearMatchState == 0) {
                sb.append(TuneUtil.getStringOrFallback(this, 1143));
                color = -1522086;
            } else if (this.gearMatchState != 1 || (hasSpeed && hasDistance && hasPulses)) {
                sb.append(TuneUtil.getStringOrFallback(this, 1145));
                color = -1512723;
            } else {
                sb.append(TuneUtil.getStringOrFallback(this, 1144));
                color = -1522086;
            }
            appendGearRatios(sb);
        } else if (this.sourceMode == 2) {
            sb.append(TuneUtil.formatText(this, 1146, this.vssLabel));
            // The sample count line appears only once sampleCount reaches 2.
            if (this.sampleCount >= 2) {
                sb.append(TuneUtil.formatText(this, 1147, Integer.valueOf(this.samplesSeen)));
            }
            sb.append(TuneUtil.getStringOrFallback(this, 1148));
            int filledRatios = 0;
            // Counts positive ratio slots; zero filled slots leads to the last message below.
            for (int gear = 1; gear <= 6; gear++) {
                sb.append(String.format(Locale.US, "  %d) %.1f", Integer.valueOf(gear), Double.valueOf(this.gearRatios[gear])));
                if (this.gearRatios[gear] > 0.0d) {
                    filledRatios++;
                }
            }
            sb.append('\n');
            // Messages in priority order: no samples, samples expected but none seen, some ratios
            // filled, none filled.
            if (this.sampleCount == 0) {
                sb.append(TuneUtil.getStringOrFallback(this, 1149));
                color = -1522086;
            } else if (this.sampleCount >= 2 && this.samplesSeen == 0) {
                sb.append(TuneUtil.getStringOrFallback(this, 1150));
                color = -1522086;
            } else if (filledRatios != 0) {
                sb.append(TuneUtil.getStringOrFallback(this, 1145));
                color = -1512723;
            } else {
                sb.append(TuneUtil.getStringOrFallback(this, 1151));
                color = -1522086;
            }
            appendGearRatios(sb);
        } else {
            color = -1512723;
        }
        this.readoutView.setText(sb.toString());
        this.readoutView.setTextColor(color);
    }

    /**
     * VSS speed below 0.3 is not used; for example vehicleSpeed 0.1 with a fresh GPS value of 12.0
     * returns 12.0, and with stale GPS it returns NaN.
     */
    public final double currentSpeed() {
        if (!Double.isNaN(this.vehicleSpeed) && this.vehicleSpeed >= 0.3d) {
            return this.vehicleSpeed;
        }
        if (this.gpsSpeed.isFresh()) {
            return this.gpsSpeed.value;
        }
        return Double.NaN;
    }

    public final String speedUnit() {
        return UnitConverter.isMetric(this, "readout.speed") ? "100 km/h" : "60 mph";
    }

    /**
     * Wrap-content button with an 8dp left margin, padded and raised to the minimum touch size for
     * the compact count and gear rows.
     */
    public final Button createGearButton(String str) {
        Button button = new Button(this);
        button.setText(str);
        button.setAllCaps(false);
        button.setTextSize(14.0f);
        button.setPadding(dp(12.0f), 0, dp(12.0f), 0);
        enforceMinTouchSize(button);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.leftMargin = dp(8.0f);
        button.setLayoutParams(layoutParams);
        return button;
    }

    /**
     * Views are built top to bottom; rebuildGearRows and updateDisplay run last because they need
     * gearListLayout, gearCountView, statusView and warningView to exist.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout content = createScrollContent();
        addNote(content, TuneUtil.getStringOrFallback(this, 1127));
        this.warningView = new TextView(this);
        this.warningView.setTextSize(14.0f);
        this.warningView.setPadding(dp(10.0f), dp(8.0f), dp(10.0f), dp(8.0f));
        this.warningView.setVisibility(View.GONE);
        content.addView(this.warningView);
        this.readoutView = new TextView(this);
        this.readoutView.setTextSize(14.0f);
        this.readoutView.setTextColor(-1512723);
        this.readoutView.setBackgroundColor(-15328478);
        this.readoutView.setPadding(dp(10.0f), dp(8.0f), dp(10.0f), dp(8.0f));
        LinearLayout.LayoutParams readoutParams = new LinearLayout.LayoutParams(-1, -2);
        readoutParams.topMargin = dp(8.0f);
        readoutParams.bottomMargin = dp(8.0f);
        this.readoutView.setLayoutParams(readoutParams);
        content.addView(this.readoutView);
        this.overrideCheck = new CheckBox(this);
        this.overrideCheck.setText(TuneUtil.getStringOrFallback(this, 1128));
        this.overrideCheck.setTextColor(-1512723);
        this.overrideCheck.setTextSize(16.0f);
        // The checkbox starts from the stored "gearOverride" value; the same preference decides
        // whether updateDisplay adds its hint.
        this.overrideCheck.setChecked(getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("gearOverride", false));
        this.overrideCheck.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        content.addView(this.overrideCheck);
        this.statusView = addTitleView(content);
        LinearLayout countRow = new LinearLayout(this);
        countRow.setOrientation(0);
        countRow.setGravity(16);
        LinearLayout.LayoutParams countRowParams = new LinearLayout.LayoutParams(-1, -2);
        countRowParams.topMargin = dp(6.0f);
        countRow.setLayoutParams(countRowParams);
        TextView countLabel = new TextView(this);
        countLabel.setText(TuneUtil.getStringOrFallback(this, 1129));
        countLabel.setTextColor(-1512723);
        countLabel.setTextSize(16.0f);
        countRow.addView(countLabel);
        Button minusButton = createGearButton("\u2212");
        minusButton.setContentDescription(TuneUtil.getStringOrFallback(this, 1130));
        countRow.addView(minusButton);
        this.gearCountView = new TextView(this);
        this.gearCountView.setTextColor(-11218815);
        this.gearCountView.setTextSize(18.0f);
        this.gearCountView.setPadding(dp(10.0f), 0, dp(10.0f), 0);
        this.gearCountView.setGravity(17);
        countRow.addView(this.gearCountView);
        Button plusButton = createGearButton("+");
        plusButton.setContentDescription(TuneUtil.getStringOrFallback(this, 1131));
        countRow.addView(plusButton);
        // The minus button gets mode 0 and the plus button mode 1.
        minusButton.setOnClickListener(new GearStepClickListener(this, 0));
        plusButton.setOnClickListener(new GearStepClickListener(this, 1));
        content.addView(countRow);
        this.gearListLayout = new LinearLayout(this);
        this.gearListLayout.setOrientation(1);
        content.addView(this.gearListLayout);
        this.hintView = new TextView(this);
        this.hintView.setTextColor(-6643546);
        this.hintView.setTextSize(14.0f);
        this.hintView.setPadding(0, dp(12.0f), 0, 0);
        content.addView(this.hintView);
        rebuildGearRows();
        updateDisplay();
    }

    @Override
    public final void onResume() {
        HashMap hashMap;
        super.onResume();
        // The listener is reattached because onPause clears it.
        this.gpsSpeed.listener = new GearCalDataListener(this);
        this.gpsSpeed.source = this;
        PermissionHelper.startLocationUpdates(this, this.gpsSpeed.expiry, 500L);
        this.refreshTimer.start();
        // Settings are probed only when connected and state is neither 1 nor 2; otherwise the
        // readout is just refreshed.
        if (EcuConnection.isConnected() && this.state != 1) {
            if (this.state != 2) {
                HashMap hashMap2 = new HashMap();
                TableSetting forSetting = TableSetting.forSetting(this, "gear_method");
                int i2 = 0;
                // "gear_method" wins over "vssMode"; with neither present the screen is marked
                // unsupported and probing is not retried.
                if (forSetting != null) {
                    this.sourceMode = 1;
                    String[] strArr = gearPrefKeys;
                    int length = strArr.length;
                    while (i2 < length) {
                        String str = strArr[i2];
                        // Settings that are missing are stored as null and skipped when the span
                        // is computed.
                        hashMap2.put(str, TableSetting.forSetting(this, str));
                        i2++;
                    }
                    hashMap = hashMap2;
                } else if (TableSetting.forSetting(this, "vssMode") == null) {
                    this.sourceMode = 3;
                    this.state = 2;
                    updateReadout();
                    return;
                } else {
                    this.sourceMode = 2;
                    String[] strArr2 = vssPrefKeys;
                    int length2 = strArr2.length;
                    while (i2 < length2) {
                        String str2 = strArr2[i2];
                        hashMap2.put(str2, TableSetting.forSetting(this, str2));
                        i2++;
                    }
                    hashMap = hashMap2;
                }
                // All settings must come from one table; find the byte span they cover.
                int i3 = -1;
                int i4 = Integer.MAX_VALUE;
                int i5 = -1;
                for (TableSetting tableSetting : (Collection<TableSetting>) hashMap.values()) {
                    if (tableSetting != null) {
                        PacketField packetField = tableSetting.setting;
                        int i6 = tableSetting.index;
                        if (i3 < 0) {
                            i3 = i6;
                        }
                        if (i6 == i3) {
                            i4 = Math.min(i4, packetField.byteOffset);
                            int i7 = packetField.byteOffset + (tableSetting.elementCount() * tableSetting.byteSize());
                            if (i7 > i5) {
                                i5 = i7;
                            }
                        } else {
                            this.sourceMode = 3;
                            this.state = 2;
                            updateReadout();
                            return;
                        }
                    }
                }
                // No non-null setting, or an empty span, is treated as unsupported.
                if (i3 < 0 || i5 <= i4) {
                    this.sourceMode = 3;
                    this.state = 2;
                    updateReadout();
                    return;
                }
                // Supplies the table handle; the earlier i3 check guarantees a non-null entry, so
                // tableSetting2 is set.
                TableSetting tableSetting2 = null;
                Iterator it = hashMap.values().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    TableSetting tableSetting3 = (TableSetting) it.next();
                    if (tableSetting3 != null) {
                        tableSetting2 = tableSetting3;
                        break;
                    }
                }
                // The callback receives the settings map, the table index and the byte span; this
                // path returns without refreshing the readout itself.
                RamHold.askBeforeOpen(this, tableSetting2.table, new ProfileCallback(this, hashMap, i3, i4, i5), null, tableSetting2.setting.unusedInt);
                return;
            }
        }
        updateReadout();
    }

    @Override
    public final void onPause() {
        this.refreshTimer.stop();
        // Dropping queued handler work stops posted updates from running while paused.
        this.handler.removeCallbacksAndMessages(null);
        this.gpsSpeed.listener = null;
        // Location updates are stopped through the source stored in onResume.
        if (this.gpsSpeed.source != null) {
            PermissionHelper.stopLocationUpdates(this.gpsSpeed.source, this.gpsSpeed.expiry);
        }
        super.onPause();
    }

    /**
     * Row i's label is tagged "g"+i for updateGearLabels, and its three buttons pass gear i with
     * modes 1, 2 and 0 to GearCalClickListener.
     */
    public final void rebuildGearRows() {
        this.gearListLayout.removeAllViews();
        int gearCount = DashPrefs.getGearCount(this);
        this.gearCountView.setText(String.valueOf(gearCount));
        for (int i = 1; i <= gearCount; i++) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(0);
            linearLayout.setGravity(16);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.topMargin = dp(6.0f);
            linearLayout.setLayoutParams(layoutParams);
            TextView textView = new TextView(this);
            textView.setTag("g" + i);
            textView.setTextColor(-3617582);
            textView.setTextSize(15.0f);
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
            linearLayout.addView(textView);
            Button createGearButton = createGearButton(TuneUtil.getStringOrFallback(this, 1154));
            createGearButton.setOnClickListener(new GearCalClickListener(this, i, 1));
            linearLayout.addView(createGearButton);
            Button createGearButton2 = createGearButton(TuneUtil.getStringOrFallback(this, 1155));
            createGearButton2.setOnClickListener(new GearCalClickListener(this, i, 2));
            linearLayout.addView(createGearButton2);
            Button createGearButton3 = createGearButton(TuneUtil.getStringOrFallback(this, 1156));
            createGearButton3.setOnClickListener(new GearCalClickListener(this, i, 0));
            linearLayout.addView(createGearButton3);
            this.gearListLayout.addView(linearLayout);
        }
        updateGearLabels();
    }

    /**
     * Unset ratios are skipped. sourceMode 2 prints 3600 / ratio, so 40 gives 90.0. sourceMode 1
     * prints ratio × π × vssDistance / (vssSpeed × 60) only when speed and distance are measured,
     * so 0.5, 2 and 1 give 0.05. Other modes add nothing.
     */
    public final void appendGearRatios(StringBuilder sb) {
        int gearCount = DashPrefs.getGearCount(this);
        StringBuilder sb2 = new StringBuilder();
        for (int i = 1; i <= gearCount; i++) {
            float gearRatio = DashPrefs.getGearRatio(this, i);
            if (!(gearRatio <= 0.0f)) {
                if (this.sourceMode == 2) {
                    sb2.append(String.format(Locale.US, "  %d) %.1f", Integer.valueOf(i), Double.valueOf(3600.0d / ((double) gearRatio))));
                } else if (this.sourceMode == 1 && this.vssSpeed > 0.3d && this.vssDistance > 0.2d) {
                    double d = (((double) gearRatio) * 3.141592653589793d * this.vssDistance) / (this.vssSpeed * 60.0d);
                    sb2.append(String.format(Locale.US, "  %d) %.2f", Integer.valueOf(i), Double.valueOf(d)));
                }
            }
        }
        // The heading is added only when at least one gear line was written.
        if (sb2.length() != 0) {
            sb.append(TuneUtil.getStringOrFallback(this, this.sourceMode == 2 ? 1152 : 1153));
            sb.append(sb2);
        }
    }
}
