/*
 * Runs one of several small jobs, chosen by taskType, whose inputs sit in the generic payload,
 * contextOrData and intValue fields. What those fields mean depends on the type, and run casts
 * them unchecked, so each constructor call must pair the type with matching field types. The jobs
 * are: start a cloud restore thread; report a failed intent-sender launch; forward a dialog click;
 * keep a Bluetooth GPS link alive; deliver a location fix; import received files with size and
 * kind checks; pass on a telemetry event; check a settings entry; summarize files; and step or
 * continue a tune. The constructors differ only in argument order and in whether the type is
 * fixed.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.OpenableColumns;

import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.FileInActivity;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.StartsActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public final class BackgroundTask4 implements Runnable {
    /**
     * Selects the branch in run; 0 through 9 are handled explicitly and any other value falls to
     * the default branch.
     */
    public final int taskType;
    /**
     * Main object of the job, such as an activity, listener, controller, address or location,
     * depending on taskType.
     */
    public final Object payload;
    /**
     * Numeric argument: request code, button, GPS session token, index, count or step, depending
     * on taskType.
     */
    public final int intValue;
    /**
     * Secondary object, such as a context, dialog, exception, URI list, file array or follow-up
     * runnable, depending on taskType.
     */
    public final Object contextOrData;


    /**
     * Builds the cloud restore job (type 0): version v of the item, restored for the activity.
     */
    public BackgroundTask4(Activity activity, Object item, int v, int taskType) {
        // The type comes from the argument, so this constructor can also build other layouts whose
        // payload is an activity.
        this.taskType = taskType;
        this.payload = activity;
        this.contextOrData = item;
        this.intValue = v;
    }

    /**
     * Fixes type 4: a location fix that is delivered only if session v is still current.
     */
    public BackgroundTask4(int v, Context context, Location location) {
        this.taskType = 4;
        this.intValue = v;
        this.contextOrData = context;
        this.payload = location;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Context context;
        switch (this.taskType) {
            case 0: {
                CloudFilesActivity activity = (CloudFilesActivity) this.payload;
                // The activity is marked loading before the worker starts; the worker receives
                // this task, which carries the activity, the item and the version.
                activity.loading = true;
                context = activity.getApplicationContext();
                new Thread(new TaskRunnable2(6, this, context, false), "cloud-restore").start();
                return;
            }
            case 1: {
                ((ResultLauncherHolder) this.payload).dispatchResult(this.intValue, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.contextOrData));
                return;
            }
            case 2: {
                ((DialogInterface.OnClickListener) ((DialogButtonListener) this.payload).payload1).onClick((DialogInterface) this.contextOrData, this.intValue);
                return;
            }
            case 3: {
                Context context2 = (Context) this.contextOrData;
                String address = (String) this.payload;
                // Session token; every check against it stops this loop once a different session
                // becomes current.
                int session = this.intValue;

                // Reconnect loop: retries with a doubling delay (capped at 30 s) while the session stays current.
                try {
                    long backoff = 2000L;
                    while (GpsStreamReader.isCurrentSession(session)) {
                        BluetoothSocket transientSocket = null;
                        try {
                            // A missing Bluetooth permission ends the loop after posting a status
                            // string, rather than retrying.
                            if (!PermissionHelper.hasBluetooth(context2)) {
                                GpsStreamReader.lastSentence = TuneUtil.getStringOrFallback(context2, 2603);
                                return;
                            }
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            if (adapter == null || !adapter.isEnabled()) {
                                // An adapter that is off is thrown so it takes the same catch path
                                // as a failed connect: status update, cleanup, backoff wait and
                                // retry.
                                throw new IOException("Bluetooth is off");
                            }
                            BluetoothDevice device = adapter.getRemoteDevice(address);
                            GpsStreamReader.lastSentence = TuneUtil.getStringOrFallback(context2, 2604);
                            transientSocket = device.createRfcommSocketToServiceRecord(GpsStreamReader.serialPortUuid);
                            // The socket is published under the class lock, and only if the
                            // session is still current. If it is not, the return still passes
                            // through finally, which closes the socket.
                            synchronized (GpsStreamReader.class) {
                                if (!GpsStreamReader.isCurrentSession(session)) {
                                    return;
                                }
                                GpsStreamReader.socket = transientSocket;
                            }
                            transientSocket.connect();
                            GpsStreamReader.lastSentence = TuneUtil.getStringOrFallback(context2, 2605);
                            DiagnosticLog.log("EXTGPS", "connected");
                            // After a good connect the delay resets, so the next drop retries
                            // after 2 s instead of the grown delay.
                            backoff = 2000L;
                            // Reads until the stream ends or throws; either way the finally below
                            // tears the link down before the next attempt.
                            GpsStreamReader.readNmea(context2, transientSocket, session);
                        } catch (Throwable t) {
                            // Errors from a session that has already ended are not reported, so
                            // they cannot overwrite a newer session's status.
                            if (GpsStreamReader.isCurrentSession(session)) {
                                GpsStreamReader.lastSentence = TuneUtil.formatText(context2, 2606, t.getClass().getSimpleName());
                                DiagnosticLog.log("EXTGPS", "link: " + t.getMessage());
                            }
                        } finally {
                            if (transientSocket != null) {
                                try {
                                    transientSocket.close();
                                } catch (Throwable th) {
                                }
                            }
                            synchronized (GpsStreamReader.class) {
                                // The shared socket is cleared only if it is still this attempt's
                                // socket; a socket set by a newer session stays.
                                if (GpsStreamReader.socket == transientSocket) {
                                    GpsStreamReader.socket = null;
                                }
                            }
                            // Speed is zeroed on every disconnect, so readers do not keep seeing
                            // the last value while the link is down.
                            GpsStreamReader.speed = 0.0d;
                        }
                        if (!GpsStreamReader.isCurrentSession(session)) {
                            break;
                        }
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e) {
                            // An interrupt during the wait ends the loop instead of retrying.
                            break;
                        }
                        // The delay doubles up to the cap: 2000, 4000, 8000, 16000, then 32000
                        // becomes 30000 and stays there.
                        backoff = Math.min(30000L, backoff * 2L);
                    }
                } finally {
                    synchronized (GpsStreamReader.class) {
                        // readerThread is cleared only when it is this thread and the session is
                        // still current, so a newer session's thread stays registered.
                        if (GpsStreamReader.isCurrentSession(session) && GpsStreamReader.readerThread == Thread.currentThread()) {
                            GpsStreamReader.readerThread = null;
                        }
                    }
                }
                return;
            }
            case 4: {
                // A fix from an outdated session is dropped without being delivered.
                if (GpsStreamReader.isCurrentSession(this.intValue)) {
                    LocationState.onLocation((Context) this.contextOrData, (Location) this.payload);
                    return;
                }
                return;
            }
            case 5: {
                FileInActivity activity = (FileInActivity) this.payload;
                ArrayList<FileAttachment> accepted = new ArrayList<>();
                ArrayList<String> skipped_duplicates = new ArrayList<>();
                ArrayList<String> skipped_too_large = new ArrayList<>();
                ArrayList<String> skipped_unknown = new ArrayList<>();
                long totalBytes = 0;
                for (Uri uri : (ArrayList<Uri>) this.contextOrData) {
                    String title = FileScanHelper.getDisplayName(activity, uri);
                    if (title == null || title.isEmpty()) {
                        title = "file";
                    }
                    // URIs that point at the app's own data are refused and listed with the
                    // duplicates.
                    if (ImportHelper.isOwnedUri(activity, uri)) {
                        skipped_duplicates.add(title);
                        DiagnosticLog.log("FILES", "refused a URI to the app's own data");
                    } else {
                        // -1 means the size is unknown; a failed or empty query leaves it that
                        // way.
                        long size = -1;
                        Cursor cursor = null;
                        try {
                            cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
                            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                                size = cursor.getLong(0);
                            }
                        } catch (Throwable th3) {
                        } finally {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Throwable th5) {
                                }
                            }
                        }
                        // The limits are 32 MiB per file and 48 MiB in total, and an unknown size
                        // counts as 0 here. For example, with 40 MiB already accepted, a 10 MiB
                        // file gives 50 MiB, which is over 48, so it is skipped.
                        if (size > 33554432L || Math.max(0L, size) + totalBytes > 50331648L) {
                            skipped_too_large.add(title);
                        } else {
                            // The read is bounded by the smaller of 32 MiB and the remaining total
                            // budget, so a file of unknown size cannot exceed either limit. With
                            // 20 MiB accepted the cap is 28 MiB, and a DataException from the
                            // bounded read counts as too large.
                            long cap = Math.min(33554432L, 50331648L - totalBytes);
                            byte[] bytes;
                            try {
                                bytes = FileInActivity.readBounded(activity, uri, cap);
                            } catch (DataException e) {
                                skipped_too_large.add(title);
                                continue;
                            } catch (Throwable th7) {
                                // Other read failures are also listed with the duplicates, which
                                // serves as the general refused list.
                                skipped_duplicates.add(title);
                                DiagnosticLog.log("FILES", "couldn't read a received file: " + th7);
                                continue;
                            }
                            totalBytes += bytes.length;
                            FileAttachment attachment = new FileAttachment();
                            attachment.uri = uri;
                            attachment.title = title;
                            attachment.data = bytes;
                            // ZIP local file header signature "PK\3\4"
                            boolean zip = bytes.length >= 4 && bytes[0] == 0x50 && bytes[1] == 0x4B && bytes[2] == 0x03 && bytes[3] == 0x04;
                            // The .msdash extension takes priority over content, then a ZIP
                            // header. Data over 4 MiB gets kind -1 and is reported as too large.
                            // Anything else goes to content detection.
                            if (title.toLowerCase(Locale.US).endsWith(".msdash")) {
                                attachment.kind = 101;
                            } else if (zip) {
                                attachment.kind = 4;
                            } else if (attachment.data.length > 4194304L) {
                                attachment.kind = -1;
                            } else {
                                attachment.kind = ByteText.detectKind(attachment.data);
                                if (attachment.kind == 0) {
                                    try {
                                        // ISO-8859-1 maps each byte to one char, so any bytes
                                        // decode. If the parse fails or yields no pages, the kind
                                        // stays 0 (unknown).
                                        if (!OfflineResult.parse(new String(attachment.data, "ISO-8859-1"), false).pages.isEmpty()) {
                                            attachment.kind = 100;
                                        }
                                    } catch (Throwable th6) {
                                    }
                                }
                            }
                            if (attachment.kind == -1) {
                                skipped_too_large.add(title);
                            } else if (attachment.kind == 0) {
                                skipped_unknown.add(title);
                            } else {
                                accepted.add(attachment);
                            }
                        }
                    }
                }
                // A positive intValue adds a formatted note with that count and the number 20 to
                // the too-large list.
                if (this.intValue > 0) {
                    skipped_too_large.add(TuneUtil.formatText(activity, 1578, Integer.valueOf(this.intValue), Integer.valueOf(20)));
                }
                // The four result lists are handed to a UI-thread task, because this job can run
                // off the main thread.
                activity.runOnUiThread(new BackgroundTask2(this, accepted, skipped_duplicates, skipped_too_large, skipped_unknown, 4));
                return;
            }
            case 6: {
                ((TelemetryListener) this.contextOrData).onEvent(this.intValue, (String) this.payload);
                return;
            }
            case 7: {
                SettingsViewerActivity activity2 = (SettingsViewerActivity) this.payload;
                // If no raw value is stored at the index, a message is shown and the follow-up
                // task does not run.
                if (activity2.rawValues.get(this.intValue) == null) {
                    activity2.showMessage(TuneUtil.getStringOrFallback(activity2, 3588));
                    return;
                } else {
                    ((TaskRunner2) this.contextOrData).run();
                    return;
                }
            }
            case 8: {
                StartsActivity activity3 = ((StartsClickListener) this.payload).activity;
                // Summarizes the file array with intValue and a fixed 100, then posts the
                // summaries to the UI thread.
                String[] summaries = StartsActivity.summarizeFiles(activity3, (File[]) this.contextOrData, this.intValue, 100);
                activity3.runOnUiThread(new DispatchTask2(15, this, summaries));
                return;
            }
            case 9: {
                TuneController controller = (TuneController) this.payload;
                Runnable onTunesChanged = (Runnable) this.contextOrData;
                // The controller steps to the entry one before intValue.
                controller.stepTo(this.intValue - 1, onTunesChanged);
                return;
            }
            default: {
                VeAutoTuneActivity activity4 = (VeAutoTuneActivity) this.contextOrData;
                // The default branch starts the auto-tune task at intValue + 1 with the payload as
                // its callback.
                TuneController.runTask(activity4, (EventCallback) this.payload, this.intValue + 1);
                return;
            }
        }
    }


    /**
     * General form: the caller chooses the type, and the argument order only tells this overload
     * apart from the others.
     */
    public BackgroundTask4(Object payload, int intValue, Object contextOrData, int taskType) {
        this.taskType = taskType;
        this.payload = payload;
        this.intValue = intValue;
        this.contextOrData = contextOrData;
    }



    /**
     * Same fields as the form above, with the object arguments before the int.
     */
    public BackgroundTask4(Object payload, Object contextOrData, int intValue, int taskType) {
        this.taskType = taskType;
        this.payload = payload;
        this.contextOrData = contextOrData;
        this.intValue = intValue;
    }


    /**
     * Form used when the secondary object is a Context.
     */
    public BackgroundTask4(int intValue, int taskType, Context context, Object payload) {
        this.taskType = taskType;
        this.contextOrData = context;
        this.payload = payload;
        this.intValue = intValue;
    }


    /**
     * Fixes type 6: a telemetry event code and text for the listener.
     */
    public BackgroundTask4(TelemetryListener telemetryListener, int i, String str) {
        this.taskType = 6;
        this.contextOrData = telemetryListener;
        this.intValue = i;
        this.payload = str;
    }

}
