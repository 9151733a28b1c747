package cc.mibevo.dashforge;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ClickHandler;
import unnamed.ForgeBaseActivity;
import unnamed.TuneUtil;

/**
 * Menu → Credits. One row per source whose data the app shows, each opening its page when tapped.
 */
public class CreditsActivity extends ForgeBaseActivity {

    /** Name and page of each credited source: the map data and tiles behind the map views. */
    public static final String[][] CREDITS = {
            {"\u00a9 OpenStreetMap contributors", "https://www.openstreetmap.org/copyright"},
            {"\u00a9 OpenMapTiles", "https://openmaptiles.org/"},
            {"Powered by Geoapify", "https://www.geoapify.com/"},
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TuneUtil.getStringOrFallback(this, 2283));
        LinearLayout root = createScrollContent();
        for (String[] credit : CREDITS) {
            TextView name = addText(root, credit[0], 16.0f, 0xFFE8EAED);
            TextView link = addText(root, credit[1], 13.0f, 0xFF8AB4F8);
            link.setPadding(0, 0, 0, dp(12.0f));
            ClickHandler open = new ClickHandler(2, this, credit[1]);
            name.setOnClickListener(open);
            link.setOnClickListener(open);
        }
    }
}
