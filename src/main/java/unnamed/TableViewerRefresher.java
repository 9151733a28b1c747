/*
 * Runs one of four actions on a TableViewerActivity, chosen by the action number. Action 0 does
 * the default back handling, and 1 rebuilds the table buttons and the status line. Action 2 closes
 * the screen when it was opened automatically and its table scroll is visible. Any other value
 * starts burning the selected rows unless tuning is already pending. The rebuild reads tableSpecs
 * and then tableDefs, and shows only entries whose formula is enabled and whose condition does not
 * evaluate to false.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.mibevo.dashforge.TableViewerActivity;

import java.util.ArrayList;

public final class TableViewerRefresher implements Runnable {
    public final int action;
    public final TableViewerActivity activity;

    public TableViewerRefresher(TableViewerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }


    @Override
    public final void run() {
        int action = this.action;
        TableViewerActivity activity = this.activity;
        switch (action) {
            case 0:
                TableViewerActivity.callSuperOnBackPressed(activity);
                break;
            case 1:
                // Clearing first lets the rebuild run repeatedly without duplicating buttons.
                activity.tableContainer.removeAllViews();
                int enabledCount = 0;
                for (int i = 0; i < activity.tableSpecs.size(); i++) {
                    LinkedRule tableSpec = (LinkedRule) activity.tableSpecs.get(i);
                    // Only an explicit Boolean.FALSE hides an entry; null or any other result from
                    // evaluate keeps it shown.
                    if (activity.isFormulaEnabled(tableSpec.enabled) && !Boolean.FALSE.equals(ValueCache.evaluate(activity.projectName, tableSpec.visibility))) {
                        enabledCount++;
                        Button button = new Button(activity);
                        button.setText(tableSpec.title);
                        button.setAllCaps(false);
                        button.setTextSize(15.0f);
                        button.setTextColor(-1512723);
                        button.setBackgroundColor(-14999514);
                        button.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
                        button.setMinHeight(activity.dp(48));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.setMargins(0, activity.dp(3), 0, activity.dp(3));
                        button.setLayoutParams(params);
                        // The click handler carries the spec itself, so each button acts on its
                        // own table.
                        button.setOnClickListener(new ClickHandler(15, activity, tableSpec));
                        activity.tableContainer.addView(button);
                    }
                }
                int disabledCount = 0;
                // tableDefs entries are listed after the specs, under one info header that appears
                // only if at least one of them is shown.
                if (activity.tableDefs != null && !activity.tableDefs.isEmpty()) {
                    boolean headerAdded = false;
                    for (int idx = 0; idx < activity.tableDefs.size(); idx++) {
                        Profile tableDef = (Profile) activity.tableDefs.get(idx);
                        if (activity.isFormulaEnabled(tableDef.formula) && !Boolean.FALSE.equals(ValueCache.evaluate(activity.projectName, tableDef.condition))) {
                            if (!headerAdded) {
                                TextView info = new TextView(activity);
                                info.setText(TuneUtil.getStringOrFallback(activity, 3614));
                                info.setTextColor(0xFF9AA0A6);
                                info.setTextSize(13f);
                                info.setPadding(activity.dp(4), activity.dp(16), activity.dp(4), activity.dp(4));
                                activity.tableContainer.addView(info);
                                headerAdded = true;
                            }
                            // disabledCount counts the tableDefs buttons actually added.
                            disabledCount++;
                            Button button = new Button(activity);
                            button.setText(tableDef.label);
                            button.setAllCaps(false);
                            button.setTextSize(15f);
                            button.setTextColor(-1512723);
                            button.setBackgroundColor(-14999514);
                            button.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
                            button.setMinHeight(activity.dp(48));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                            params.setMargins(0, activity.dp(3), 0, activity.dp(3));
                            button.setLayoutParams(params);
                            button.setOnClickListener(new ClickHandler(16, activity, tableDef));
                            activity.tableContainer.addView(button);
                        }
                    }
                }

                String extra = "";
                // The extra text appears only when such buttons exist; otherwise it stays empty.
                if (disabledCount > 0) {
                    extra = TuneUtil.formatText(activity, 3616, disabledCount);
                }

                // When the connection is not ready, a single fixed string replaces the counts. For
                // example, 4 specs and 2 defs shown give formatText(3615, 4, formatText(3616, 2)).
                String status = EcuConnection.isReady()
                        ? TuneUtil.formatText(activity, 3615, enabledCount, extra)
                        : TuneUtil.getStringOrFallback(activity, 3617);
                activity.statusText.setText(status);
                break;
            case 2:
                // Otherwise this action does nothing.
                if (activity.autoOpened && activity.tableScroll.getVisibility() == View.VISIBLE) {
                    activity.finish();
                }
                break;
            default:
                activity = this.activity;
                // The pending flag is set before the burn starts, so a repeated trigger is ignored
                // until the flag is cleared.
                if (!activity.isTuningPending()) {
                    activity.isTuningPending = true;
                    EcuConfig ecuProfile = activity.ecuProfile;
                    // A copy of the selected indices is passed, so later selection changes do not
                    // alter the list handed to the burn.
                    ArrayList items = new ArrayList(activity.selectedRowIndices);

                    // The CallbackHub is built with kind 15 and this runnable, and goes to
                    // burnPages as its callback.
                    CallbackHub callback = new CallbackHub(15, this);
                    BurnHelper.burnPages(activity, ecuProfile, items, activity.statusText, TuneMode.TUNE, callback);
                }
                break;
        }
    }
}
