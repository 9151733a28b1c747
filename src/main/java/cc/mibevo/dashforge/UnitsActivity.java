/*
 * Lets the user choose between the imperial and metric unit for each setting. refreshUnitRows
 * rebuilds listContainer from UnitConverter.unitList, taking categories in UNIT_ORDER. Each
 * category gets a header with two buttons bound to it, then one row per setting with its two unit
 * buttons. The current choice is highlighted from UnitConverter.isMetric. Two buttons above the
 * list pass modes 0 and 1 to UnitModeClickListener, and three factory methods size and color the
 * tab, header and row buttons.
 */
package cc.mibevo.dashforge;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ForgeBaseActivity;
import unnamed.LocaleManager;
import unnamed.UnitDef;
import unnamed.TuneUtil;
import unnamed.UnitConverter;
import unnamed.UnitModeClickListener;
import unnamed.UnitsClickListener;
import unnamed.UnitsClickListener2;

/**
 * Settings → Units. A section per unit category, each setting with a choice between its imperial
 * and metric unit.
 */
public class UnitsActivity extends ForgeBaseActivity {

	/** Order in which the unit categories are listed. */
    public static final int[] UNIT_ORDER = {1, 2, 0, 4, 3, 5, 6, 7};

    /**
     * Receives the category headers and setting rows; refreshUnitRows clears it first, so repeated
     * calls redraw without duplicates.
     */
    public LinearLayout listContainer;

	@Override public final void onCreate(Bundle b) {
		super.onCreate(b);
		ViewGroup root = createScrollContent();

		TextView blurb = new TextView(this);
        blurb.setText(TuneUtil.getStringOrFallback(this, 140));
        blurb.setTextColor(0xFF9AA0A6);
        blurb.setTextSize(13);
        blurb.setPadding(0, 0, 0, dp(10));
        root.addView(blurb);

        LinearLayout allRow = new LinearLayout(this);
        allRow.setOrientation(LinearLayout.HORIZONTAL);
        // The two top buttons each take half the row, because createTabButton gives them width 0
        // and weight 1.
        Button allImp = createTabButton(TuneUtil.getStringOrFallback(this, 141));
        allImp.setOnClickListener(new UnitModeClickListener(this, 0));
        Button allMet = createTabButton(TuneUtil.getStringOrFallback(this, 143));
        allMet.setOnClickListener(new UnitModeClickListener(this, 1));
        allRow.addView(allImp);
        allRow.addView(allMet);
        root.addView(allRow);

		listContainer = new LinearLayout(this);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		listContainer.setPadding(0, dp(8), 0, 0);
		root.addView(listContainer);

        refreshUnitRows();
    }

    /** Rebuilds the list: per category that has settings, a header with its two unit buttons, then
     *  one row per setting with its [imperial] [metric] choices. */
    public final void refreshUnitRows() {
        listContainer.removeAllViews();
        // Example: if unitList holds settings only of types 3 and 5, just two sections are drawn,
        // 3 first because it comes earlier in UNIT_ORDER. A type missing from UNIT_ORDER never
        // appears.
        for (int cat : UNIT_ORDER) {
            boolean seen = false;
            // This scan makes sure a category with no settings gets no header at all.
            for (UnitDef s : (ArrayList<UnitDef>) UnitConverter.unitList) if (s.unitType == cat) { seen = true; break; }
            if (!seen) continue;

            final LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(0, dp(16), 0, dp(4));
            TextView h = new TextView(this);
            String headerLabel;
            switch (cat) {
                case 0: headerLabel = TuneUtil.getStringOrFallback(this, 881); break;
                case 1: headerLabel = TuneUtil.getStringOrFallback(this, 882); break;
                case 2: headerLabel = TuneUtil.getStringOrFallback(this, 883); break;
                case 3: headerLabel = TuneUtil.getStringOrFallback(this, 884); break;
                case 4: headerLabel = TuneUtil.getStringOrFallback(this, 885); break;
                case 5: headerLabel = TuneUtil.getStringOrFallback(this, 886); break;
                case 6: headerLabel = TuneUtil.getStringOrFallback(this, 887); break;
                case 7: headerLabel = TuneUtil.getStringOrFallback(this, 888); break;
                // UNIT_ORDER only holds 0 to 7, so the default only keeps headerLabel assigned.
                default: headerLabel = ""; break;
            }
            // Header text is upper-cased with the app's current locale, and a null label gives an
            // empty header.
            h.setText((headerLabel != null ? headerLabel.toUpperCase(LocaleManager.currentLocale) : ""));
            h.setTextColor(0xFF6EA0FF);
            h.setTextSize(12);
            h.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            header.addView(h);
            TextView hl = new TextView(this);
            hl.setText(TuneUtil.getStringOrFallback(this, 145));
            hl.setTextColor(0xFF9AA0A6); hl.setTextSize(12);
            hl.setPadding(0, 0, dp(6), 0);
			header.addView(hl);
			// The header buttons show the category's imperial and metric labels and pass the
			// category with 0 or 1 to UnitsClickListener.
			Button hi = createSmallButton(UnitConverter.unitLabel(cat, false));
			hi.setOnClickListener(new UnitsClickListener(this, cat, 0));
			Button hm = createSmallButton(UnitConverter.unitLabel(cat, true));
			hm.setOnClickListener(new UnitsClickListener(this, cat, 1));
			header.addView(hi);
			header.addView(hm);
			listContainer.addView(header);

            for (final UnitDef s : (ArrayList<UnitDef>) UnitConverter.unitList) {
                if (s.unitType != cat) continue;
                LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(6), 0, dp(6));

                TextView label = new TextView(this);
                label.setText(TuneUtil.getStringOrFallback(this, s.nameRes));
                label.setTextColor(0xFFE8EAED);
                label.setTextSize(15);
                label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				row.addView(label);

                // The choice is read per setting key, so settings in one category can differ.
                // Exactly one of the two buttons is drawn as selected.
                boolean metric = UnitConverter.isMetric(this, s.key);
                // Boost has its own pair of unit labels.
                boolean boost = "gauge.boost".equals(s.key);
                Button imp = createValueButton(boost ? "inHg/psi" : UnitConverter.unitLabel(s.unitType, false), !metric);
                Button mk = createValueButton(boost ? "bar" : UnitConverter.unitLabel(s.unitType, true), metric);
                // UnitsClickListener2 gets the setting itself plus 0 for the imperial button or 1
                // for the metric one.
                imp.setOnClickListener(new UnitsClickListener2(this, s, 0));
                mk.setOnClickListener(new UnitsClickListener2(this, s, 1));
                row.addView(imp);
                row.addView(mk);
                listContainer.addView(row);
            }
        }
    }

    /** Compact unit button; {@code selected} marks the current unit. ≥48dp touch. */
    public final Button createValueButton(String txt, boolean selected) {
        Button b = new Button(this);
        b.setText(txt);
        b.setAllCaps(false);
        b.setTextSize(14);
        // The TextView and View minimums are tracked separately, so both are set; buttons are at
        // least 74dp wide and 48dp tall.
        b.setMinWidth(dp(74)); b.setMinimumWidth(dp(74));
        b.setPadding(dp(8), dp(2), dp(8), dp(2));
        b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48));
        // A selected button has dark text on green, and an unselected one has grey text on a dark
        // fill.
        b.setTextColor(selected ? 0xFF0A0C0E : 0xFF9AA0A6);
        b.setBackground(buildButtonBackground(this, selected ? 0xFF3DDC84 : 0xFF20262E));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.leftMargin = dp(6);
        b.setLayoutParams(p);
        return b;
    }

    public final Button createTabButton(String txt) {
        Button b = new Button(this);
        b.setText(txt);
        b.setAllCaps(false);
        b.setTextSize(15);
        // Width 0 with weight 1 makes tab buttons split the row equally, with a 6dp gap on the
        // right of each.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        p.rightMargin = dp(6);
        b.setLayoutParams(p);
        return b;
    }

    public final Button createSmallButton(String txt) {
        Button b = new Button(this);
        b.setText(txt);
        b.setAllCaps(false);
        b.setTextSize(12);
        b.setPadding(dp(10), 0, dp(10), 0);
        // Header buttons get the shared minimum touch size despite their small 12sp text and zero
        // vertical padding.
        enforceMinTouchSize(b);
        b.setTextColor(0xFF8AB4F8);
        // buildButtonBackground gets color 0 here, unlike the filled colors createValueButton
        // passes.
        b.setBackground(buildButtonBackground(this, 0));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.leftMargin = dp(2);
        b.setLayoutParams(p);
        return b;
    }
}
