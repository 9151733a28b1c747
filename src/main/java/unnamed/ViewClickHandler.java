/*
 * Routes clicks on a TuneStatusPanel2 control to a screen or dialog of that panel's activity.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

/**
 * Click handler for TuneStatusPanel2 controls. actionId picks the action, and any id other than 0, 1 or 2
 * shows the restart dialog.
 */
public final class ViewClickHandler implements View.OnClickListener 
{
    public final TuneStatusPanel2 owner;
    public final int actionId;
  public ViewClickHandler(TuneStatusPanel2 owner,int actionId){this.actionId=actionId;this.owner=owner;}
  @Override
  public final void onClick(View v){switch(this.actionId){
      case 2:
    // Opens the auto-tune screen directly, with no checks.
    this.owner.activity.startActivity(new Intent(this.owner.activity,VeAutoTuneActivity.class));return;
      case 0:
          // Open the table viewer when a matching ECU record loads;
          // otherwise fall back to the auto-tune prompt
           DashActivity dashActivity = this.owner.activity;
                            TuneStatusPanel sig = null;
                            try {
                            	// The descriptor for the signature stored in prefs is used to load
                            	// a matching record; any Throwable leaves sig null, so a failed
                            	// load is handled like no match.
                            	sig =  TornRespace.loadMatchingRecord(
                                        dashActivity,   SignatureVerifier.findDescriptor(
                                                        dashActivity,
                                                        TuneUtil.getSignatureFromPrefs(dashActivity)));
                            } catch (Throwable ignored){}
                            if (sig != null) {
                                dashActivity.startActivity(
                                new Intent(dashActivity,
                                        TableViewerActivity
                                                .class));
                            } else {
                                dashActivity.autoTune.showTuneChoiceDialog(dashActivity, null);
                            }return;
                    
            case 1:
            	// Hands the click to the panel's own action dialog.
            	this.owner.showActionDialog();return;
                
                        default:
                        	
        				UpdateManager.showRestartDialog(this.owner.activity);return;
  }}
}
