package cc.mibevo.dashforge;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import unnamed.AtomicHelper;
import unnamed.CalcCard;
import unnamed.CalcRowFactory;
import unnamed.CalcStep;
import unnamed.CalcsToggleListener;
import unnamed.ChannelRegistry;
import unnamed.ChannelRegistry2;
import unnamed.DataChannel;
import unnamed.ForgeBaseActivity;
import unnamed.ItemSpec;
import unnamed.PeriodicTask;
import unnamed.SpecGroup;
import unnamed.TuneUtil;
import unnamed.ValueCache;

/**
 * Calculators: each card rebuilds a value the ECU computes (injector pulse width, spark advance)
 * step by step from its realtime channels and tune values, and shows whether the running total
 * matches the value the ECU reports. Frames arrive through CalcRowFactory; tapping the status
 * line freezes the shown frame, tapping a card selects it.
 */
public class CalcsActivity extends ForgeBaseActivity {
    public static int cardStyle;
    public final PeriodicTask refreshTimer = new PeriodicTask(250L, 1000L, new CalcRowFactory(this));
    public final ArrayList<SpecGroup> groups = buildGroups();
    public final ArrayList<CalcCard> cards = new ArrayList<>();
    public boolean hideInactive;
    public boolean showSelectedOnly;
    public SpecGroup selectedCalc;
    public boolean frozen;
    public byte[] lastData;
    public long lastDataTime;
    public Map channels;
    public TextView statusView;
    public Button hideButton;
    public Button selectedButton;

    /** The catalogue: one SpecGroup a card, its items in the order the ECU applies them. */
    public static ArrayList<SpecGroup> buildGroups() {
        ArrayList<SpecGroup> list = new ArrayList<>();
        SpecGroup fuel = new SpecGroup(1352, 1353, "ms");
        fuel.visible = true;
        fuel.addItems(item(CalcStep.BASE, 1354, 1.0, 2, "ms", "reqFuel", "req_fuel"),
                item(CalcStep.MUL_RATIO, 1355, 0.01, -1, "%", "veCurr1", "veCurr", "VE1"),
                item(CalcStep.MUL_RATIO, 1357, 0.01, -1, "%", "map", "MAP"),
                item(CalcStep.MUL_RATIO, 1358, 0.01, -1, "%", "gammaEnrich", "gammaE"),
                item(CalcStep.SUBTOTAL, 1359, 1.0, -1, "ms"),
                item(CalcStep.ADD_FUEL, 1360, 1.0, 2, "ms", "accelEnrich"),
                item(CalcStep.ADD_FUEL, 1361, 1.0, 2, "ms", "injOpen", "injDeadTime"),
                item(CalcStep.FLAG, 1362, 1.0, -1, "", "DFCOOn", "engine_state_overrun"),
                item(CalcStep.VALUE, 1363, 1.0, 2, "ms", "pulseWidth1", "pulseWidth"));
        list.add(fuel);
        SpecGroup spark = new SpecGroup(1364, 1365, "\u00b0");
        spark.visible = true;
        spark.addItems(item(CalcStep.BASE, 1366, 1.0, 1, "\u00b0", "base_advance", "advance1"),
                item(CalcStep.ADD, 1367, 1.0, 1, "\u00b0", "cold_adv_deg"),
                item(CalcStep.SUB, 1368, 1.0, 1, "\u00b0", "knockRetard", "knockCor"),
                item(CalcStep.SUB, 1369, 1.0, 1, "\u00b0", "launch_retard"),
                item(CalcStep.SUB, 1370, 1.0, 1, "\u00b0", "nitrous_retard"),
                item(CalcStep.VALUE, 1371, 1.0, 1, "\u00b0", "advance"));
        list.add(spark);
        return list;
    }

    public static ItemSpec item(CalcStep step, int kind, double multiplier, int decimals, String suffix, String... aliases) {
        ItemSpec spec = new ItemSpec(step, kind, aliases);
        spec.multiplier = multiplier;
        spec.decimals = decimals;
        spec.suffix = suffix;
        return spec;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(TuneUtil.getStringOrFallback(this, 1345));
        this.hideInactive = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("calcs.hideInactive", false);
        LinearLayout content = createScrollContent();
        addNote(content, TuneUtil.getStringOrFallback(this, 1346));
        this.statusView = addText(content, "", 14.0f, -6643546);
        this.statusView.setOnClickListener(v -> {
            this.frozen = !this.frozen;
            refreshFrozenState();
        });
        LinearLayout toggles = new LinearLayout(this);
        this.hideButton = addButton(TuneUtil.getStringOrFallback(this, 1350), new CalcsToggleListener(this, 0));
        this.selectedButton = addButton(TuneUtil.getStringOrFallback(this, 1351), new CalcsToggleListener(this, 1));
        toggles.addView(this.hideButton);
        toggles.addView(this.selectedButton);
        content.addView(toggles);
        for (SpecGroup group : this.groups) {
            CalcCard card = new CalcCard(this, group);
            card.container.setOnClickListener(v -> {
                this.selectedCalc = this.selectedCalc == group ? null : group;
                this.showSelectedOnly &= this.selectedCalc != null;
                applyFilters();
                updateToggles();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(12.0f);
            content.addView(card.container, params);
            this.cards.add(card);
        }
        renderValues();
        updateToggles();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.channels = ChannelRegistry.getChannelMap(this, TuneUtil.getSignatureKey(this));
        this.refreshTimer.start();
    }

    @Override
    public void onPause() {
        this.refreshTimer.stop();
        super.onPause();
    }

    /** Reads the item's first alias that gives a value: a realtime channel (the ECU's table, then
     * the built-in gauges), else a value of the loaded tune. */
    public double read(ItemSpec spec, DataChannel[] found) {
        for (String alias : spec.aliases) {
            DataChannel ch = this.channels == null ? null : (DataChannel) this.channels.get(alias);
            double v = ch == null || this.lastData == null ? Double.NaN : ChannelRegistry.evaluateChannel(ch, this.lastData, false);
            if (Double.isNaN(v) && this.lastData != null) v = ChannelRegistry2.getValue(alias, this.lastData, false);
            ValueCache tune = ValueCache.activeFor(TuneUtil.signature);
            if (Double.isNaN(v) && tune != null && this.lastData != null) v = tune.getDouble(alias);
            if (!Double.isNaN(v)) {
                found[0] = ch;
                return v * spec.multiplier;
            }
        }
        return Double.NaN;
    }

    public static String format(double v, int decimals, String unit) {
        if (Double.isNaN(v)) return "\u2014";
        return AtomicHelper.appendUnit(String.format(Locale.US, "%." + Math.max(0, decimals) + "f", v), unit == null ? "" : unit);
    }

    /** Runs every card's steps over the last frame and shows each row, the total and the check. */
    public void renderValues() {
        for (int c = 0; c < this.cards.size(); c++) {
            CalcCard card = this.cards.get(c);
            SpecGroup group = this.groups.get(c);
            String unit = group.labels.length > 0 ? group.labels[0] : "";
            int totalDecimals = Math.max(0, ((ItemSpec) group.items.get(0)).decimals);
            double total = Double.NaN, computed = Double.NaN, reported = Double.NaN;
            boolean seenValue = false;
            for (int i = 0; i < group.items.size(); i++) {
                ItemSpec spec = (ItemSpec) group.items.get(i);
                TextView[] views = (TextView[]) card.rowViews.get(i);
                DataChannel[] found = new DataChannel[1];
                double v = spec.registry == CalcStep.SUBTOTAL ? total : read(spec, found);
                boolean active = !Double.isNaN(v);
                switch (spec.registry) {
                    case BASE: total = v; break;
                    case VALUE:
                        if (!seenValue) { computed = total; reported = v; seenValue = true; }
                        total = v;
                        break;
                    case SUBTOTAL: break;
                    case FIXED: if (active) total = v; break;
                    case ADD: case ADD_FUEL: case PART: if (active) total += v; active &= v != 0; break;
                    case SUB: if (active) total -= v; active &= v != 0; break;
                    case MUL: case MUL_RATIO: if (active) total *= v; active &= v != 1; break;
                    case ADD_PCT: if (active) total += total * v / 100.0; active &= v != 0; break;
                    case FLAG: if (active && v != 0) total = 0; active &= v != 0; break;
                    default: break;
                }
                int decimals = spec.decimals >= 0 ? spec.decimals
                        : found[0] != null ? AtomicHelper.decimalPlaces(spec.multiplier, spec.registry, found[0]) : totalDecimals;
                double shown = found[0] != null ? AtomicHelper.scaleForType(v, spec.registry, found[0])
                        : spec.registry == CalcStep.MUL_RATIO ? v * 100.0 : v;
                String symbol = AtomicHelper.operatorSymbol(spec.registry, v);
                // The symbol carries the sign of the add and subtract steps, so their value shows unsigned.
                if (symbol.equals("+") || symbol.equals("\u2212")) shown = Math.abs(shown);
                views[0].setText(symbol);
                views[0].setTextColor(-16121);
                views[1].setTextColor(active ? -1512723 : -9735816);
                views[2].setTextColor(active ? -1512723 : -9735816);
                views[2].setText(spec.registry == CalcStep.FLAG ? (Double.isNaN(v) ? "\u2014" : TuneUtil.getStringOrFallback(this, v != 0 ? 1372 : 1373))
                        : format(shown, decimals, spec.suffix));
                ((LinearLayout) card.rowLayouts.get(i)).setTag(active || spec.registry == CalcStep.SUBTOTAL || spec.registry == CalcStep.VALUE);
            }
            if (!seenValue) computed = total;
            boolean known = !Double.isNaN(computed) && !Double.isNaN(reported);
            boolean matches = known && Math.abs(computed - reported) <= Math.max(0.02 * Math.abs(reported), Math.pow(10, -totalDecimals));
            int color = !known ? -6643546 : matches ? -11751600 : -1092784;
            group.enabled = !Double.isNaN(computed);
            card.valueView.setText(format(computed, totalDecimals, unit));
            card.valueView.setTextColor(group.visible ? color : -1512723);
            if (card.extraViews != null) {
                card.extraViews[0].setText(!known ? "=" : matches ? "\u2713" : "\u2260");
                card.extraViews[0].setTextColor(color);
                card.extraViews[1].setTextColor(-1512723);
                card.extraViews[2].setText(format(computed, totalDecimals, unit));
                card.extraViews[2].setTextColor(color);
            }
        }
        applyFilters();
        refreshFrozenState();
    }

    /** Shows whether the values are live, frozen (and how old the held frame is) or absent. */
    public void refreshFrozenState() {
        if (this.statusView == null) return;
        if (this.frozen && this.lastData != null) {
            long age = Math.max(0L, (System.currentTimeMillis() - this.lastDataTime) / 1000L);
            this.statusView.setText(TuneUtil.formatText(this, 1349, String.valueOf(age)));
        } else {
            this.statusView.setText(TuneUtil.getStringOrFallback(this, this.lastData == null ? 1347 : 1348));
        }
    }

    /** Hides hidden and, when asked, inactive rows and calcs, and the unselected cards. */
    public void applyFilters() {
        boolean hide = this.hideInactive && this.lastData != null;
        for (int c = 0; c < this.cards.size(); c++) {
            CalcCard card = this.cards.get(c);
            SpecGroup group = this.groups.get(c);
            boolean shown = (!this.showSelectedOnly || group == this.selectedCalc) && (!hide || group.enabled);
            card.container.setVisibility(shown ? 0 : 8);
            ((GradientDrawable) card.container.getBackground()).setStroke(dp(2.0f), group == this.selectedCalc ? -16121 : 0);
            for (int i = 0; i < card.rowLayouts.size(); i++) {
                LinearLayout row = (LinearLayout) card.rowLayouts.get(i);
                boolean active = !Boolean.FALSE.equals(row.getTag());
                row.setVisibility(((ItemSpec) group.items.get(i)).hidden || (hide && !active) ? 8 : 0);
            }
        }
    }

    public void updateToggles() {
        this.hideButton.setTextColor(this.hideInactive ? -16121 : -7686920);
        this.selectedButton.setTextColor(this.showSelectedOnly ? -16121 : -7686920);
        this.selectedButton.setAlpha(this.selectedCalc != null || this.showSelectedOnly ? 1.0f : 0.4f);
    }
}
