/*
 * Lets the user compare the ECU's VSS speed with GPS speed and adjust the VSS scale factor.
 * onCreate closes the screen unless isVssAvailable passes, then starts mCal from the stored
 * VehicleParams value, or from saved instance state when there is one. While resumed, mCal is
 * mirrored into ChannelRegistry2.speedScale, and a periodic task plus a GPS tracker, both using
 * VssCalListener, drive updateReadout. onPause stops both sources and restores the stored vssCal,
 * so a trial scale applies only while the screen is in the foreground.
 */
package cc.mibevo.dashforge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import unnamed.ActionClickListener2;
import unnamed.ChannelRegistry2;
import unnamed.DashPrefs;
import unnamed.LabeledValue;
import unnamed.SignatureVerifier;
import unnamed.EcuConnection;
import unnamed.ForgeBaseActivity;
import unnamed.FreshValue;
import unnamed.PeriodicTask;
import unnamed.PermissionHelper;
import unnamed.TimedFrame;
import unnamed.SyncUtil;
import unnamed.TuneUtil;
import unnamed.UnitConverter;
import unnamed.VehicleParams;
import unnamed.VssCalListener;

/**
 * Vehicle Speed Sensor calibration helper.
 *
 * Shows live VSS (ECU) and GPS speed side by side and adjusts the
 * speed scale applied to the ECU's VSS reading.
 */
public class VssCalActivity extends ForgeBaseActivity
{
	/**
	 * The trial scale, saved under "cal" so it survives activity recreation.
	 */
	public double mCal=1.0;
	public double vssSpeed=Double.NaN;
	public final FreshValue gpsTracker=new FreshValue();
	public final PeriodicTask refreshTimer=new PeriodicTask(250L, 1000L, new VssCalListener(this));
	public VehicleParams calibrator;
	public TextView speedView,infoView;

	public static final int NONE=0;

	/**
	 * A reply from the last 3000 ms decides from the "vss" channel value. Without one, and with no
	 * live signature, the database of the last known signature decides, falling back to the
	 * "lastFwNativeMs3" preference (default true). With a live signature the firmware type checks
	 * decide.
	 */
	public static boolean isVssAvailable(Activity a)
	{
		TimedFrame v = EcuConnection.lastReply(3000L);
		if(v!=null)
		{
			return !Double.isNaN(ChannelRegistry2.getValue("vss",v.data,false));
		}
		if(!EcuConnection.hasLiveSignature()){
			SharedPreferences p=DashPrefs.dashPrefs(a);
			LabeledValue ds=null;
			String sig=p.getString("lastSignature",null);
			if(sig!=null&&!sig.trim().isEmpty())ds=SignatureVerifier.resolveDescriptor(a,sig);
			if(ds!=null&&ds.database!=null){
				if(ds.database.isMs1Dialect())return false;
				// For big-endian profiles that are not user-prefixed, VSS counts as available
				// unless the profile name starts with "MS2".
				if(!ds.database.isLittleEndian()&&!SyncUtil.isUserPrefixed(ds.database.profileName))return !ds.database.profileName.startsWith("MS2");
				return true;
			}
			return a.getSharedPreferences("dashforge",Context.MODE_PRIVATE).getBoolean("lastFwNativeMs3",true);
		}
		if(TuneUtil.isTypeTwo())return false;
		if(TuneUtil.isTypeOne()&&!TuneUtil.hasFlag)return false;
		return true;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(!isVssAvailable(this)){
			Toast.makeText(this,TuneUtil.getStringOrFallback(this,1209),Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		calibrator =new VehicleParams();
		calibrator.load(this);
		mCal= calibrator.vssCal;
		// A restored trial value takes precedence over the stored calibration.
		if(savedInstanceState!=null&&savedInstanceState.containsKey("cal"))
			mCal=savedInstanceState.getDouble("cal");

		LinearLayout layout=createScrollContent();

		addNote(layout,TuneUtil.getStringOrFallback(this,1210));
		speedView=addTitleView(layout);

		addFullButton(layout,TuneUtil.getStringOrFallback(this,1211))
		.setOnClickListener(new ActionClickListener2(this,0));
		addFullButton(layout,TuneUtil.getStringOrFallback(this,1212))
		.setOnClickListener(new ActionClickListener2(this,1));
		addFullButton(layout,TuneUtil.getStringOrFallback(this,1213))
		.setOnClickListener(new ActionClickListener2(this,2));
		addFullButton(layout,TuneUtil.getStringOrFallback(this,1215))
		.setOnClickListener(new ActionClickListener2(this,3));

		infoView=new TextView(this);
		infoView.setTextColor(-6643546);
		infoView.setTextSize(14.0F);
		infoView.setPadding(NONE,dp(12.0F),NONE,NONE);
		layout.addView(infoView);

		updateReadout();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// Applies the trial scale while visible, because onPause puts the stored value back.
		ChannelRegistry2.speedScale=mCal;
		gpsTracker.listener=new VssCalListener(this);
		gpsTracker.source=this;
		PermissionHelper.startLocationUpdates(this,gpsTracker.expiry,500L);
		refreshTimer.start();
	}

	@Override
	public final void onPause()
	{
		refreshTimer.stop();
		gpsTracker.listener=null;
		ForgeBaseActivity source=gpsTracker.source;
		// Location updates are stopped through the same source and expiry that onResume used to
		// start them.
		if(source!=null)PermissionHelper.stopLocationUpdates(source,gpsTracker.expiry);
		ChannelRegistry2.speedScale= calibrator.vssCal;
		super.onPause();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putDouble("cal",mCal);
	}

	public final void updateReadout()
	{
		if(speedView==null)return;
		StringBuilder sb=new StringBuilder();
		if(!EcuConnection.isConnected()){
			sb.append(TuneUtil.getStringOrFallback(this,1224));
		}else if(Double.isNaN(vssSpeed)){
			sb.append(TuneUtil.getStringOrFallback(this,1225));
		}else{
			// For example, vssSpeed 50 with mCal 1.1 shows a speed of 55.0 and "×1.100".
			sb.append(String.format(Locale.US, "VSS: %s   \u00d7%.3f\n",UnitConverter.formatValue(this,"readout.speed",vssSpeed*mCal,1),mCal));
		}
		if(gpsTracker.isFresh()){
			sb.append(("GPS: ")).append(UnitConverter.formatValue(this,"readout.speed",gpsTracker.value,1));
		}else{
			sb.append(TuneUtil.getStringOrFallback(this,1226));
		}
		speedView.setText(sb.toString());
		// The highlight colour is used only when connected with a valid VSS reading.
		speedView.setTextColor((EcuConnection.isConnected()&&!Double.isNaN(vssSpeed))? -11218815 : -6643546);
	}

	public final void setCalibration(double cal)
	{
		// Reject implausible values
		if(cal<0.02||cal>100.0||Double.isNaN(cal))return;
		// The bounds are inclusive, and the explicit NaN test is needed because comparisons with
		// NaN are false. For example, 0.01 is ignored and mCal stays unchanged.
		mCal=cal;
		ChannelRegistry2.speedScale=cal;
		updateReadout();
	}

}
