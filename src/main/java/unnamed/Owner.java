package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The shared state of the navigation search sheet that NavMenuClickListener opens: its activity,
 * dialog, main-thread handler, voice guidance, the gesture listener that leads back to the
 * NavActivity, and the search waiting to run. Every listener of the sheet receives it.
 * The VE auto-tune screen keeps its cell editor's state in the same slots: its activity, the
 * table being edited, the tables it came from and the view that shows them.
 */
public final class Owner {
    public Object activity;
    public Object dialog;
    public Object handler;
    public Object voice;
    public Object gesture;
    public Object pendingSearch;
    public Object table;
    public Object tables;
    public Object view;
    public Object delegate;

    public int dp(float value) {
        return TuneUtil.dpToPixels(((Activity) activity).getResources(), value);
    }

    public Button makeButton(String label, View.OnClickListener listener) {
        Button button = new Button((Activity) activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    /** The results column starts with what an empty search shows. */
    public void addContent(LinearLayout results) {
        showEmptySearch(results);
    }

    /** One search result, {lat, lon, label}, as a row; a tap opens it. */
    public void addPlaceRow(LinearLayout results, String[] place) {
        results.addView(makeButton(place[2], new SaveLocationClickListener(this,
                Double.parseDouble(place[0]), Double.parseDouble(place[1]), place[2])));
    }

    /** Lists the recent destinations; a tap opens one. */
    public void showEmptySearch(LinearLayout results) {
        Activity a = (Activity) activity;
        results.removeAllViews();
        ArrayList<String[]> recents = DashPrefs.getRecents(a);
        for (String[] recent : recents) {
            try {
                results.addView(makeButton(recent[2], new SaveLocationClickListener(this,
                        Double.parseDouble(recent[0]), Double.parseDouble(recent[1]), recent[2])));
            } catch (NumberFormatException ignored) {
                // an entry whose coordinates don't parse is left out
            }
        }
    }
}
