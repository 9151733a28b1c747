/*
 * Handles every tap on the setup screen through one listener class, with the action code chosen at
 * construction deciding what the tap does. Most codes call straight into SetupActivity to connect,
 * pick files, start verification, send a support email or finish. The rest change its state
 * (selectedStep, detailsShown, needsHelp, needsRefresh) and then call render so the screen
 * reflects it. Several codes share a behaviour, and any code without its own case falls to
 * useOwnIni.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.FolderActivity;
import cc.mibevo.dashforge.SetupActivity;

public final class SetupClickListener implements View.OnClickListener {

	/**
	 * Fixed per button; codes 1, 4 and 6 connect with true and 9 with false, while 2, 8, 15, 17
	 * and 26 all send the support email.
	 */
	public final int action;
	public final SetupActivity setupActivity;
	
	public SetupClickListener(SetupActivity setupActivity, int action) {
		this.action = action;
		this.setupActivity = setupActivity;
	}
	
	@Override
	public final void onClick(View view) {
        switch (action) {
        	// needsRefresh is set before the folder activity opens; case 16 does the same with its
        	// own log text.
        	case 20: {
        		String[] titles = SetupActivity.STEP_TITLES;
        		setupActivity.logEvent("tap: search another folder");
        		setupActivity.needsRefresh = true;
        		FolderActivity.launch(setupActivity, "search");
        		return;
        	}
        	case 19: {
        		String[] titles = SetupActivity.STEP_TITLES;
        		setupActivity.logEvent("tap: Look again");
        		setupActivity.requestScan(true);
        		setupActivity.render();
        		return;
        	}
        	case 0: {
        		SetupActivity.connectWithPermissionCheck(setupActivity);
        		return;
        	}
        	case 11: {
        		PermissionHelper.ensureBluetooth(setupActivity);
        		return;
        	}
        	case 10: {
        		// Details only toggle while runner is null; a tap during a run does nothing.
        		if (setupActivity.runner == null) {
        			boolean shown;
        			if (!setupActivity.detailsShown) {
        				shown = true;
        			} else {
        				shown = false;
        			}

        			setupActivity.detailsShown = shown;
        			StringBuilder text = new StringBuilder("tap: Details ");
        			String state;
        			if (setupActivity.detailsShown) {
        				state = "open";
        			} else {
        				state = "closed";
        			}

        			setupActivity.logEvent(text.append(state).toString());
        			setupActivity.render();
        			if (setupActivity.detailsShown) {
        				// Only an opening tap posts Callback code 11 to the scroller, so it runs
        				// on a later pass of the UI thread, after this handler and render have
        				// finished.
        				setupActivity.scroller.post(new TaskRunner2(11, this));
        				return;
        			}
        		}

        		return;
        	}
        	case 9: {
        		String[] titles = SetupActivity.STEP_TITLES;
        		setupActivity.connect(false);
        		return;
        	}
        	case 8: {
        		SetupActivity.sendSupportEmail(setupActivity);
        		return;
        	}
        	case 7: {
        		setupActivity.showDeviceList = true;
        		setupActivity.render();
        		return;
        	}
        	case 6: {
        		String[] titles = SetupActivity.STEP_TITLES;
        		setupActivity.connect(true);
        		return;
        	}
        	case 5: {
        		setupActivity.finish();
        		return;
        	}
        	case 4: {
        		String[] titles = SetupActivity.STEP_TITLES;
        		setupActivity.connect(true);
        		return;
        	}
        	case 3: {
        		// -1 leaves no step selected; case 12 does the same.
        		setupActivity.selectedStep = -1;
        		setupActivity.render();
        		return;
        	}
        	case 2: {
        		SetupActivity.sendSupportEmail(setupActivity);
        		return;
        	}
        	case 1: {
        		String[] titles = SetupActivity.STEP_TITLES;
        		setupActivity.connect(true);
        		return;
        	}
        	case 12: {
        		setupActivity.selectedStep = -1;
        		setupActivity.render();
        		return;
        	}
        	case 13: {
        		SetupActivity.pickFiles(setupActivity);
        		return;
        	}
        	case 14: {
        		SetupActivity.pickFiles(setupActivity);
        		return;
        	}
        	case 15: {
        		SetupActivity.sendSupportEmail(setupActivity);
        		return;
        	}
        	case 16: {
        		String[] titles = SetupActivity.STEP_TITLES;
        		setupActivity.logEvent("tap: pick a folder to search");
        		setupActivity.needsRefresh = true;
        		FolderActivity.launch(setupActivity, "search");
        		return;
        	}
        	case 17: {
        		SetupActivity.sendSupportEmail(setupActivity);
        		return;
        	}
        	case 18: {
        		// Asks for storage read access; the answer reaches the activity's permission
        		// callback under request code 5703.
        		setupActivity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 5703);
        		return;
        	}
        	case 21: {
        		SetupActivity.startVerifyIfIdle(setupActivity);
        		return;
        	}
        	case 22: {
        		SetupActivity.startVerifyIfIdle(setupActivity);
        		return;
        	}
        	case 23: {
        		SetupActivity.pickFiles(setupActivity);
        		return;
        	}
        	case 24: {
        		SetupActivity.startVerifyIfIdle(setupActivity);
        		return;
        	}
        	case 25: {
        		// Selects step 1 and renders before opening the file picker.
        		setupActivity.selectedStep = 1;
                setupActivity.render();
                SetupActivity.pickFiles(setupActivity);
                return;
        	}
        	case 26: {
        		SetupActivity.sendSupportEmail(setupActivity);
        		return;
        	}
        	case 27: {
        		setupActivity.finish();
        		return;
        	}
        	case 28: {
        		// Same toggle as case 10, without the log line or the scroll.
        		if (setupActivity.runner == null) {
        			boolean shown;
        			if (!setupActivity.detailsShown) {
        				shown = true;
        			} else {
        				shown = false;
        			}

        			setupActivity.detailsShown = shown;
        			setupActivity.render();
        			return;
        		}

        		return;
        	}
        	default: {
        		// Any code without its own case, including negatives and codes above 28, calls
        		// useOwnIni.
        		SetupActivity.useOwnIni(setupActivity);
        		return;
        	}
        }
	}
	
}
