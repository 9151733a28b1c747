/*
 * Takes files sent or shared to the app and imports them off the main thread. onCreate gathers
 * unique content URIs from the intent, keeps at most 20 of them, and shows a non-cancelable
 * progress dialog. It then hands the list and the count left out to BackgroundTask4 on a "file-in"
 * thread. startImport splits the read attachments by kind and passes the groups to ImportWorker on
 * a second thread. onDestroy closes the dialog.
 */
package cc.mibevo.dashforge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.BackgroundTask4;
import unnamed.DataException;
import unnamed.DatabaseMapper;
import unnamed.DiagnosticLog;
import unnamed.FileAttachment;
import unnamed.ImportWorker;
import unnamed.TuneUtil;

/**
 * Receives files shared with or opened in the app and hands them to
 * background threads for import.
 */
public class FileInActivity extends Activity {
	public static final int SENTINEL;

	static {
		SENTINEL = 0;
	}

	/** Reads the whole stream, failing once more than {@code limit} bytes have been read. */
	public static byte[] readBounded(FileInActivity activity, Uri uri, long limit) throws IOException {
		// A null stream is reported through DatabaseMapper.throwIOException; the return after it
		// only ends the method.
		InputStream in = activity.getContentResolver().openInputStream(uri);
		if (in == null) {
			DatabaseMapper.throwIOException("can't be opened");
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[16 * 1024];
			int n;
			// The size check runs after each 16 KiB chunk, so up to one extra chunk can be
			// buffered before failing. For example, with a limit of 20000 the second read brings
			// the total to 32768 and throws. The finally block closes the stream on both normal
			// return and throw.
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
				if (bos.size() > limit) throw new DataException("too big");
			}
			return bos.toByteArray();
		}
		finally {
			in.close();
		}
	}

	public AlertDialog progressDialog;

	/** A recreated instance just closes. */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			finish();
			return;
		}
		DiagnosticLog.init(this.getApplicationContext());

		Intent intent = this.getIntent();
		// URIs come from four sources in order: the data URI, a single EXTRA_STREAM, an
		// EXTRA_STREAM list, and ClipData items. Each is added only if not already present, so the
		// first occurrence keeps its place.
		ArrayList list = new ArrayList();
		if(intent != null) {
			if(intent.getData() != null) {
				list.add(intent.getData());
			}

			// Both extra reads are wrapped so that a malformed or differently typed extra skips
			// that source instead of ending the import.
			try {
				Parcelable single = intent.getParcelableExtra("android.intent.extra.STREAM");
				if(single instanceof Uri && !list.contains(single)) {
					list.add(((Uri)single));
				}
			}
			catch(Throwable ignored) {
			}

			try {
				ArrayList multiple = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
				if(multiple != null) {
					int i;
					for(i = 0; i < multiple.size(); i = i + 1) {
						Object obj = multiple.get(i);
						if(obj instanceof Uri && !list.contains(obj)) {
							list.add(((Uri)obj));
						}
					}
				}
			}
			catch(Throwable ignored) {
			}

			ClipData clipData = intent.getClipData();
			if(clipData != null) {
				int index;
				for(index = 0; index < clipData.getItemCount(); index = index + 1) {
					Uri uri = clipData.getItemAt(index).getUri();
					if(uri != null && !list.contains(uri)) {
						list.add(uri);
					}
				}
			}
		}

		if(list.isEmpty()) {
			Toast.makeText(this, TuneUtil.getStringOrFallback(this, 1576), Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}

		List sublist;
		// For example, 25 URIs give a 20-item copy and skipped = 5, which the worker receives.
		if(list.size() > 20) {
			sublist = new ArrayList(list.subList(0, 20));
		}
		else {
			sublist = ((List)list);
		}

		int skipped = list.size() - sublist.size();
		String host = this.targetName();
		DiagnosticLog.log("FILES", "received " + list.size() + " file(s) from " + host + " (" + this.getIntent().getAction() + ")");
		// The dialog cannot be cancelled, so it stays until onDestroy dismisses it.
		this.progressDialog = new AlertDialog.Builder(this).setMessage(TuneUtil.formatPlural(this, 1577, sublist.size(), new Object[] {Integer.valueOf(sublist.size())})).setCancelable(false).show();
		new Thread(new BackgroundTask4(this, sublist, skipped, 5), "file-in").start();
	}

	@Override
	public final void onDestroy() {
		if(this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			}
			catch(Throwable ignored) {
			}
		}
		super.onDestroy();
	}

	/**
	 * Attachments of kind 101 and 100 go to separate tune lists and all others are kept. The
	 * kind-100 list is emptied when the install lacks the tune-import feature, and skipTunes tells
	 * the worker this happened.
	 */
	public static void startImport(final FileInActivity ctx, ArrayList files) {
		ArrayList keep = new ArrayList();
		ArrayList tunes = new ArrayList();
		ArrayList deferredTunes = new ArrayList();
		Iterator it = files.iterator();
		while (it.hasNext()) {
			FileAttachment f = (FileAttachment)it.next();
			(f.kind == 101 ? tunes : (f.kind == 100 ? deferredTunes : keep)).add(f);
		}

		boolean skipTunes = !deferredTunes.isEmpty() && !InstallIds.hasFeature(ctx, DashFeature.TUNE_IMPORT);
		if(skipTunes) deferredTunes.clear();
		final ArrayList finalDeferred = deferredTunes;
		final ArrayList finalKeep = keep;
		final boolean finalSkipTunes = skipTunes;
		final ArrayList finalTunes = tunes;

		Thread worker = new Thread(new ImportWorker(ctx, finalKeep, finalDeferred, finalSkipTunes, finalTunes), "file-in-keep");
		worker.start();
	}

	/**
	 * Joins names with ", " and returns an empty string for an empty list.
	 */
	public static String joinNames(ArrayList names) {
		StringBuilder sb = new StringBuilder();
		Iterator it = names.iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			if(sb.length() > 0) sb.append(", ");
			sb.append(name);
		}
		return sb.toString();
	}

	/** Name of the app that sent us the files (best effort). */
	public final String targetName() {
		try {
			Uri referrer = this.getReferrer();
			String pkg = referrer != null && "android-app".equals(referrer.getScheme()) ? referrer.getHost() : null;
			if(pkg != null && !pkg.equals(this.getPackageName())) {
				try {
					return String.valueOf(this.getPackageManager().getApplicationLabel(this.getPackageManager().getApplicationInfo(pkg, 0)));
				}
				catch(Throwable ignored) {
					return pkg;
				}
			}
		}
		catch(Throwable ignored) {
		}
		return TuneUtil.getStringOrFallback(this, 1579);
	}
}
