package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.VeAnalyzeActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;
import cc.mibevo.dashforge.VssCalActivity;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog click listener shared by several screens. {@link #action} selects
 * which handler runs; {@link #target} is the owning object and
 * {@link #payload} carries the per-case data.
 *
 *  0 — back up the current table, then write {@link #payload} to the ECU.
 *  1 — read the chosen history entry and ask for confirmation before writing it.
 *  2 — make {@link #payload} the active tune session.
 *  3 — apply {@link #payload} through the active tune session.
 *  4 — run {@link #payload} and refresh the activity.
 *  5 — store {@link #payload}'s values in the vehicle profile and mark it set.
 *  default — parse the entered number and pass it to {@link VssCalActivity}.
 */
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
	public final int action;
	public final Object target;
	public final Object payload;

	public DialogClickHandler2(int action, Object target, Object payload) { this.action = action; this.target = target; this.payload = payload; }

	@Override public final void onClick(DialogInterface d, int which) {
		switch(action) {
			default:
				// Parse or cast failures are swallowed and leave the calibration unchanged.
				// Surrounding spaces are trimmed, so " 1.02 " gives 1.02.
				try { final VssCalActivity a=(VssCalActivity)target; final double t=Double.parseDouble(((EditText)payload).getText().toString().trim()); a.setCalibration(t); } catch(Throwable ignored) {}
				break;
			case 5: {
				MultiCallback3 pair = (MultiCallback3)target;
				VehicleParams p = (VehicleParams)pair.target;
				CalibrationResult result = (CalibrationResult)payload;
				p.cdA=result.cdA;
				p.crr=result.crr;
				// The profile is saved before dyno_profileSet is raised, so the flag follows
				// stored values.
				Activity act = (Activity)pair.extra; p.save(act);
				DashPrefs.dashPrefs(act).edit().putBoolean("dyno_profileSet",true).apply();
				Toast.makeText(act, TuneUtil.string(act,1240), Toast.LENGTH_SHORT).show();
				break; }
			case 4: {((Runnable)payload).run(); VeAutoTuneActivity tt=(VeAutoTuneActivity)target; tt.refreshUi(); break;}
			case 3: {
				final VeAutoTuneActivity tt = (VeAutoTuneActivity) target;
				tt.showStatus(TuneUtil.string(tt,456));
				tt.refreshUi();
				tt.session.applyCells((ArrayList)payload,null,new CallbackHub(25,this));
				break; }
			case 2: {TuneController sb=(TuneController)payload; final Profile s=(Profile)sb.profile; TuneController.setActive((VeAutoTuneActivity)target,s); ((VeAutoTuneActivity)target).session=sb; ((VeAutoTuneActivity)target).restoreSession(); break;}
			case 1: {
				final VeAnalyzeActivity a=(VeAnalyzeActivity)target;
				// which is the tapped row and indexes straight into the entry list.
				final LogEntry4 e=((ArrayList<LogEntry4>)payload).get(which); final File f=e.file;
				// Small inline read, capped at 2048 bytes; an incomplete read yields no data.
				byte[] data;
				try {
					// Only the first 2048 bytes of a larger file are read. A zero-length or
					// missing file gives no data.
					int cap = (int)Math.min(f.length(), 2048L);
					if(cap <= 0) data = null;
					else {
						data = new byte[cap];
						FileInputStream is = null;
						try {
							is = new FileInputStream(f);
							int off=0;
							// read may return fewer bytes than asked, so it loops until the cap is
							// reached or the stream ends.
							while(off<cap) {
								int read = is.read(data, off, cap-off);
								if(read<=0) break;
								off += read;
							}
							if(off < cap) data = null;
						} finally { try{if(is!=null)is.close();}catch(Throwable ignored){} }
					}
				} catch(Throwable e2) { data = null; }
				// Without data no confirmation is shown.
				if(data==null) { a.showToast(TuneUtil.string(a,3170)); break; }
				String ts=e.isBase? TuneUtil.formatText(a, 566, new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(new Date(e.timestamp))) : new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(new Date(e.timestamp));
				new AlertDialog.Builder(a)
						.setTitle(TuneUtil.formatText(a, 3171, ts))
						.setMessage(TuneUtil.string(a,3172))
						.setPositiveButton(TuneUtil.string(a,3123),new DialogClickHandler2(0,this,data))
						.setNegativeButton(TuneUtil.string(a,11),null).show();
				break; }
			case 0: {
				// Case 0 requires target to be a DialogClickHandler2 whose own target is the
				// VeAnalyzeActivity.
				final VeAnalyzeActivity a = (VeAnalyzeActivity) ((DialogClickHandler2)target).target;
				final byte[] payloadData = ((byte[])payload);
				long ts=System.currentTimeMillis();
				// The current table is backed up first. If saving the backup fails, the ECU write
				// is skipped and an error is shown.
				File backupPath = TuneUtils.saveBackup(a, a.primaryTable.setting.name, a.buildTableBytes(a.tableValues), ts);
				if(backupPath==null){a.statusView.setTextColor(0xFFFF7A72);a.statusView.setText(TuneUtil.string(a,3162));}
				else a.writeTableToEcu(TuneUtil.string(a,3173), payloadData);
				break; }
		}
	}
}
