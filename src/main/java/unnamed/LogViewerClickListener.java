/*
 * Handles the log viewer's toolbar clicks, with the action fixed at construction. Case 0
 * auto-fills panels with channels found through the alias lists. Case 1 opens a four-item menu and
 * case 2 a per-panel menu. Cases 3 to 10 move, reset or zoom the chart. Any other value cycles the
 * playback speed. Every case acts on the activity's logStore, chartView, panelSelections and
 * playback fields. Case 0 works on a copy of the panel lists and passes it to savePanels.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.LogViewerActivity;

import java.util.ArrayList;
import java.util.List;

public final class LogViewerClickListener implements View.OnClickListener {

    /**
     * Values 0 to 10 select a case; any other value changes the playback speed.
     */
    public final int action;
    public final LogViewerActivity activity;

    public LogViewerClickListener(LogViewerActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        int action = this.action;
        LogViewerActivity activity = this.activity;
        switch (action) {
            // channels matched by the alias lists: the first two in one group, the rest in another
            case 0: {
                final LogViewerActivity lv = activity;
                String[][] ALIAS = LogViewerActivity.columnAliases;
                if (lv.logStore == null || lv.chartView == null) return;
                ArrayList names = lv.logStore.getSeriesNames();
                IndexedKeyCollection cols = new IndexedKeyCollection(names, lv.logStore);
                ArrayList<String> trl = new ArrayList<String>();
                ArrayList<String> best = new ArrayList<String>();
                // Alias rows 0 to 3 are tried in order. findContainedName gives null when no alias
                // in a row matches a channel, and that row is skipped. If only rows 0 and 3 match,
                // each group gets one channel.
                for (int a = 0; a < 4; a++) {
                    String col = FileScanHelper.findContainedName(cols, ALIAS[a]);
                    if (col == null) continue;
                    ((a < 2) ? trl : best).add(col);
                }
                if (trl.isEmpty() && best.isEmpty()) {
                    Toast.makeText(lv, TuneUtil.getStringOrFallback(lv, 1793), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Edits a copy of panelSelections; the change takes effect only through
                // savePanels.
                ArrayList panels = FileScanHelper.copyListOfLists(lv.panelSelections);
                // With one panel (or none) the list is replaced by a single merged panel, and no
                // selection mask is passed.
                if (panels.size() <= 1) {
                    // single panel: both groups share it
                    ArrayList<String> merged = new ArrayList<String>(trl);
                    merged.addAll(best);
                    panels.clear();
                    panels.add(merged);
                    lv.savePanels(panels, null, false);
                } else if (!trl.isEmpty() && !best.isEmpty()) {
                    // one group per panel, on the first two panels
                    panels.set(0, trl);
                    panels.set(1, best);
                    lv.savePanels(panels, LogViewerActivity.createSelectionMask(panels.size(), 0, 1), false);
                } else {
                    // Only one group matched, so it goes on panel 0 and only that panel is marked.
                    panels.set(0, trl.isEmpty() ? best : trl);
                    lv.savePanels(panels, LogViewerActivity.createSelectionMask(panels.size(), 0), false);
                }
                break;
            }
            case 1: {
                final LogViewerActivity lv = activity;
                if (lv.logStore == null) return;
                // The four entries are handled by LogViewerMenuClickListener variant 0; the
                // negative button only closes the menu.
                AlertDialog.Builder eb = new AlertDialog.Builder(lv)
                        .setTitle(TuneUtil.getStringOrFallback(lv, 1796))
                        .setItems(new String[]{
                                TuneUtil.getStringOrFallback(lv, 1797),
                                TuneUtil.getStringOrFallback(lv, 1798),
                                TuneUtil.getStringOrFallback(lv, 1799),
                                TuneUtil.getStringOrFallback(lv, 1829)
                        }, new LogViewerMenuClickListener(lv, 0));
                eb.setNegativeButton(TuneUtil.getStringOrFallback(lv, 11), null);
                eb.show();
                break;
            }
            // panel menu
            case 2: {
                final LogViewerActivity lv = activity;
                if (lv.logStore == null) return;
                // With a single panel there is nothing to choose between, so its editor opens
                // directly.
                if (lv.panelSelections.size() <= 1) {
                    lv.editPanelChoices(0);
                    return;
                }
                // one entry per panel listing its channels, then the extra actions
                final int n = lv.panelSelections.size();
                ArrayList<String> items = new ArrayList<String>();
                for (int p = 0; p < n; p++) {
                    List<String> sel = (List<String>) lv.panelSelections.get(p);
                    String names;
                    if (sel.isEmpty()) {
                        names = TuneUtil.getStringOrFallback(lv, 1824);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (String k : sel) {
                            if (sb.length() > 0) sb.append(", ");
                            sb.append(TraceGraphView.localizeLabel(lv, k, (String) lv.logStore.preamble));
                        }
                        names = sb.toString();
                    }
                    // Panels are numbered from 1 in the label. An empty panel shows string 1824
                    // instead of channel names.
                    items.add(TuneUtil.formatText(lv, 1823, p + 1, names));
                }
                // Extra entries follow the panels, and their positions are passed to
                // LogViewerClickListener2 so it can map a tap, with -1 for an entry left out. With
                // n = 2 these are ind0 = 2, idxAll = 3 and idxLast = 4. With n = 4, ind0 = -1,
                // idxAll = 4 and idxLast = 5. Since n is at least 2 here, idxAll is always set.
                int ind0 = n < 4 ? items.size() : -1;
                if (ind0 >= 0) items.add(TuneUtil.getStringOrFallback(lv, 1825));
                int idxAll = n > 1 ? items.size() : -1;
                if (idxAll >= 0) items.add(TuneUtil.formatText(lv, 1826, n));
                int idxLast = items.size();
                items.add(TuneUtil.getStringOrFallback(lv, 1827));
                new AlertDialog.Builder(lv)
                        .setTitle(TuneUtil.getStringOrFallback(lv, 1822))
                        .setItems((CharSequence[]) items.toArray(new String[items.size()]),
                                new LogViewerClickListener2(lv, n, ind0, idxAll, idxLast))
                        .setNegativeButton(TuneUtil.getStringOrFallback(lv, 1821), null)
                        .show();
                break;
            }
            // reset the view to the whole log
            case 3: {
                final LogViewerActivity lv = activity;
                if (lv.chartView != null) {
                    // The fling is stopped first so that it cannot move the view after the reset.
                    // The view then spans 0 to maxSpan, and NaN clears the cursor.
                    lv.chartView.cancelFling();
                    lv.chartView.viewMin = 0f;
                    lv.chartView.viewMax = lv.chartView.maxSpan;
                    lv.chartView.cursorX = Float.NaN;
                    lv.chartView.invalidate();
                }
                break;
            }
            // jump to start
            case 4: {
                final LogViewerActivity lv = activity;
                // Cases 4, 5, 7 and 8 call cancelLoading before moving, the same call case 6 uses
                // to stop playback.
                lv.cancelLoading();
                if (lv.chartView != null) lv.chartView.setCursor(0f);
                break;
            }
            // step back
            case 5: {
                final LogViewerActivity lv = activity;
                lv.cancelLoading();
                if (lv.chartView != null) lv.chartView.setCursor(lv.chartView.currentCursor() + -5.0F);
                break;
            }
            // play / stop; playback restarts from the beginning when at the end
            case 6: {
                final LogViewerActivity lv = activity;
                if (lv.playing) {
                    lv.cancelLoading();
                } else if (lv.chartView != null) {
                    // A cursor within 0.01 of maxSpan counts as at the end, so playback starts
                    // again from 0 instead of stopping at once.
                    if (lv.chartView.currentCursor() >= lv.chartView.maxSpan - 0.01F) lv.chartView.setCursor(0f);
                    lv.playing = true;
                    // playStart is taken from the uptime clock, then playRunnable is posted to the
                    // activity's handler.
                    lv.playStart = SystemClock.uptimeMillis();
                    TextView playButton = lv.playButton;
                    if (playButton != null) playButton.setText(TuneUtil.getStringOrFallback(lv, 1790));
                    lv.handler.post(lv.playRunnable);
                }
                break;
            }
            // step forward
            case 7: {
                final LogViewerActivity lv = activity;
                lv.cancelLoading();
                if (lv.chartView != null) lv.chartView.setCursor(lv.chartView.currentCursor() + 5.0F);
                break;
            }
            // jump to end
            case 8: {
                final LogViewerActivity lv = activity;
                lv.cancelLoading();
                if (lv.chartView != null) lv.chartView.setCursor(lv.chartView.maxSpan);
                break;
            }
            case 9: {
                final LogViewerActivity lv = activity;
                // Cases 9 and 10 call the same zoom with reciprocal factors, 0.5 and 2.0.
                if (lv.chartView != null) lv.chartView.zoomAt(0.5F);
                break;
            }
            case 10: {
                final LogViewerActivity lv = activity;
                if (lv.chartView != null) lv.chartView.zoomAt(2.0F);
                break;
            }
            // playback speed cycles 1x, 2x, 4x, 8x
            default: {
                final LogViewerActivity lv = activity;
                float speed = lv.playSpeed;
                // Doubles the speed: 1 to 2 to 4 to 8, then any value of 8 or more resets to 1.
                // The label shows the integer part followed by "x".
                lv.playSpeed = speed >= 8.0F ? 1.0F : speed * 2.0F;
                TextView speedLabel = lv.speedLabel;
                if (speedLabel != null) speedLabel.setText((int) lv.playSpeed + "x");
                break;
            }
        }
    }

}
