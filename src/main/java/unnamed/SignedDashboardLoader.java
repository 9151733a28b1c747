/*
 * Reads a dashboard file from a stream source on the running thread, imports it and posts the
 * outcome to a handler. Signed data goes through importSignedDashboard. For unsigned data, the
 * verify flag chooses between a plain import and reporting it as not signed. Failures are turned
 * into a title string and a summary. The stream is closed in every case, and exactly one
 * ImportWorker is posted with the import result, the not-signed flag and the texts.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public final class SignedDashboardLoader implements Runnable {
    public final StreamSource source;
    public final Context context;
    public final String path;
    public final boolean verify;
    public final Handler handler;
    public final Toast toast;
    public final Activity activity;
    public final Runnable onDone;


    public SignedDashboardLoader(StreamSource source, Context context, String path, boolean verify, Handler handler,
                          Toast toast, Activity activity, Runnable onDone) {
        this.source = source;
        this.context = context;
        this.path = path;
        this.verify = verify;
        this.handler = handler;
        this.toast = toast;
        this.activity = activity;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        GraphUpdateCallback imported = null;
        boolean notSigned = false;
        Context ctx = this.context;
        String ok = null;
        String summary = null;
        InputStream in = null;
        try {
            in = source.openStream();
            // A null stream is thrown as an IOException so it ends in the generic catch below with
            // a formatted message.
            if (in == null) throw new IOException(TuneUtil.getStringOrFallback(ctx, 964));
            // Reading is capped at 5337432 bytes by readLimited.
            byte[] data = DashStore.readLimited(ctx, in, 5337432L);
            // A null result is what marks the data as unsigned. In that case the raw bytes decide
            // the next branch.
            byte[] payload = LocationState.verifySignedPayload(data);
            if (payload != null) {
                imported = DashStore.importSignedDashboard(ctx, payload, data, this.path);
            } else if (!this.verify) {
                // unsigned file and no fallback import requested
                imported = null;
                // With verify false, unsigned data is not imported at all, and only the not-signed
                // flag reports it.
                notSigned = true;
            } else {
                // With verify true, unsigned data falls back to the plain import under the given
                // path.
                imported = DashStore.importDashboard(ctx, this.path, data);
            }
        } catch (SignedPayloadException e) {
            // A signed file that fails its check is logged and reported with fixed strings rather
            // than the exception text.
            DiagnosticLog.log("DASH", "a signed dashboard failed its check: " + e.getMessage());
            ok = TuneUtil.getStringOrFallback(ctx, 956);
            summary = TuneUtil.getStringOrFallback(ctx, 958);
        } catch (ImportException e) {
            // An ImportException's own message becomes the summary.
            ok = TuneUtil.getStringOrFallback(ctx, 956);
            summary = e.getMessage();
        } catch (Throwable t) {
            ok = TuneUtil.getStringOrFallback(ctx, 956);
            String why = t.getMessage();
            // A null or empty message adds nothing. Otherwise it is wrapped, so "disk full"
            // becomes " (disk full)" before formatting.
            if (why == null || why.isEmpty()) why = "";
            else why = " (" + why + ")";
            summary = TuneUtil.formatText(ctx, 965, why);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
        // ok and summary are non-null only after a failure, and imported stays null then. The
        // handler delivers them to ImportWorker on its thread.
        this.handler.post(new ImportWorker(this, notSigned, imported, ok, summary));
    }

}
