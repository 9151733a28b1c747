package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Imports dashboards from URIs into local storage. */
public abstract class ImportHelper {
    /** Runs imports one at a time off the UI thread. */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /** Shows {@code title}/{@code message} and runs runWhenDismissed after the dialog is dismissed (or at once, with a Toast, when the activity can't show a dialog). */
    public static void showMessage(Activity activity, String title, String message, Runnable runWhenDismissed) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            Toast.makeText(activity.getApplicationContext(), title, Toast.LENGTH_LONG).show();
            if (runWhenDismissed != null) runWhenDismissed.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                .setOnDismissListener(new DismissRunnableListener(1, runWhenDismissed))
                .create()
                .show();
    }

    /** Imports the dashboard behind {@code opener} on the background executor, showing a pending Toast meanwhile. */
    public static void runImport(Activity activity, StreamSource opener, String displayName, Runnable runWhenDone) {
        // Without the import feature and without an unlock, offer the feature and stop.
        boolean verifyMode = InstallIds.hasFeature(activity, DashFeature.DASH_IMPORT);
        if (!verifyMode && !InstallIds.isUnlocked(activity)) {
            InstallIds.offerFeature(activity, DashFeature.DASH_IMPORT, null);
            if (runWhenDone != null) runWhenDone.run();
            return;
        }
        Context context = activity.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Toast pendingToast = Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 963), Toast.LENGTH_SHORT);
        pendingToast.show();
        backgroundExecutor.execute(new SignedDashboardLoader(opener, context, displayName, verifyMode, mainHandler, pendingToast, activity, runWhenDone));
    }

    /** Imports a dashboard provided as {@code uri}. Files already in this app's own storage are refused. When {@code askPerFile} is true the user confirms the import first. */
    public static void importUri(Activity activity, Uri uri, boolean askPerFile, Runnable runWhenDone) {
        if (uri == null) {
            String invalid = TuneUtil.getStringOrFallback(activity, 955);
            Toast.makeText(activity.getApplicationContext(), invalid, Toast.LENGTH_LONG).show();
            if (runWhenDone != null) runWhenDone.run();
            return;
        }
        if (isOwnedUri(activity, uri)) {
            showMessage(activity,
                    TuneUtil.getStringOrFallback(activity, 956),
                    TuneUtil.getStringOrFallback(activity, 957),
                    runWhenDone);
            return;
        }

        String signedName = FileScanHelper.getDisplayName(activity, uri);
        StreamSource opener = new TaggedCallback(10, activity, uri);

        if (!askPerFile) {
            runImport(activity, opener, signedName, runWhenDone);
            return;
        }

        // No dialog on a finishing activity; still run the continuation.
        if (activity.isFinishing()) {
            if (runWhenDone != null) runWhenDone.run();
            return;
        }
        // Shared by the positive button's listener and the dismiss listener.
        final boolean[] proceeded = {false};
        new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, 959))
                .setMessage(TuneUtil.formatText(activity, 960,
                        signedName != null ? signedName : TuneUtil.getStringOrFallback(activity, 961)))
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 962),
                        new DialogClickHandler3(proceeded, activity, (TaggedCallback) opener, signedName, runWhenDone))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                .setOnDismissListener(new DismissListener(proceeded, runWhenDone, 0))
                .show();
    }

    /** True when {@code uri} already lives in this app's own storage: a content:// URI of one of our providers or a file path under our package dirs. A null URI, a file URI without a path, or a path that can't be resolved counts as owned. */
    public static boolean isOwnedUri(Context ctx, Uri uri) {
        if (uri == null) return true;
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null || authority.startsWith(ctx.getPackageName())) return true;
            try {
                ProviderInfo provider = ctx.getPackageManager().resolveContentProvider(authority, 0);
                if (provider != null && ctx.getPackageName().equals(provider.packageName)) return true;
            } catch (Throwable ignored) {}
        } else if ("file".equals(scheme)) {
            String rawPath = uri.getPath();
            if (rawPath == null) return true;
            try {
                String path = new File(rawPath).getCanonicalPath();
                ArrayList<File> ownRoots = new ArrayList<>();
                ownRoots.add(new File(ctx.getApplicationInfo().dataDir));
                File ownDocuments = ctx.getExternalFilesDir(null);
                if (ownDocuments != null && ownDocuments.getParentFile() != null) {
                    ownRoots.add(ownDocuments.getParentFile()); // Android/data/<package>
                }
                File ownObb = ctx.getObbDir();
                if (ownObb != null) ownRoots.add(ownObb); // Android/obb/<package>
                for (File root : ownRoots) {
                    String rootPath = root.getCanonicalPath();
                    if (path.equals(rootPath) || path.startsWith(rootPath + File.separator)) return true;
                }
            } catch (Throwable ignored) {
                return true;
            }
        }
        return false;
    }

}
