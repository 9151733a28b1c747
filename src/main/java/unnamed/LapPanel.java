package unnamed;

import android.view.View;

import java.util.ArrayList;

/**
 * The lap timer's panel on the dashboard: its view in the root layout (null while the panel isn't
 * shown) and the lap times it lists. When the link stalls the dash blanks it with reset and clears
 * the times.
 */
public final class LapPanel {
    public View container;
    public final ArrayList timer = new ArrayList();

    public void reset() {
        if (container != null) container.setVisibility(View.GONE);
    }
}
