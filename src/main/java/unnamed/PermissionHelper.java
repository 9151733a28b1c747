/*
 * Static helpers for runtime permissions, location updates and a few platform calls, plus message
 * formatting. Permission requests share flags: requestPending is set before asking and cleared on
 * failure or in onPermissionResult, results set btGranted and localNetGranted, and the ensure
 * methods read those flags to choose between asking again and opening the app's settings. The has
 * checks treat a permission as held when the device or the app's target is below the relevant API
 * level. format and safeToString build text that survives an argument whose toString throws an
 * Exception.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.android.billingclient.api.ProxyBillingActivity;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PermissionHelper implements ActivityHelper {
    public static final RotatingLog log = new RotatingLog("cel", "cel.log", 0x40000L);
    public static final EncoderDispatch lock = new EncoderDispatch(2);
    public static volatile double[] values;
    public static volatile long timestamp;
    public static volatile double[] beaconRates;
    public static volatile String lastRequest;
    public static volatile int count;
    public static volatile boolean ready;
    public static volatile int status = -1;
    public static boolean requestPending;
    public static boolean btGranted;
    public static boolean localNetGranted;
    public static boolean localNetRequested;
    public static InAppUpdateHelper manager;
    public static ValueHolder registry;

    /**
     * statusCode 11 gives 4 and statusCodes 1 to 3 give 3. Otherwise the result is 2 only when
     * state is 2 and a pendingIntent is present, and 1 in every other case.
     */
    public static int connectionType(ConnectionInfo info) {
        switch (info.statusCode) {
            case 11: {
                return 4;
            }
            case 1: 
            case 2: 
            case 3: {
                return 3;
            }
        }
        PendingIntent pendingIntent = info.pendingIntent;
        return info.state == 2 ? (pendingIntent != null ? 2 : 1) : 1;
    }

    /**
     * Reads the text at "inc/" plus filename and parses it into numbers. Returns null when
     * readText gives null or parseNumbers does; otherwise returns one double per list element, and
     * each element must be a Number.
     */
    public static double[] readIncludeList(Context context, String filename) {
        String text = FirmwareLoader.readText(context, "inc/".concat(filename));
        List values = text != null ? JsonParser.parseNumbers(text) : null;
        if (values == null) {
            return null;
        }
        double[] result = new double[values.size()];
        int i = 0;
        while (i < result.length) {
            result[i] = ((Number) values.get(i)).doubleValue();
            ++i;
        }
        return result;
    }

    /**
     * requestPending is cleared first, so canShowPrompt is no longer held back by it. A result
     * counts as answered only when both arrays are non-empty; for code 4101 or 4102, a first
     * result other than 0 (granted) sets btGranted or localNetGranted, which the ensure methods
     * later read.
     */
    public static boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        requestPending = false;
        boolean answered = permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0;
        if (answered && requestCode == 4101 && grantResults[0] != 0) {
            btGranted = true;
        }
        if (answered && requestCode == 4102 && grantResults[0] != 0) {
            localNetGranted = true;
        }
        return answered;
    }

    public static void requestBluetooth(Activity activity) {
        if (PermissionHelper.hasBluetooth(activity)) {
            return;
        }
        requestPending = true;
        try {
            activity.requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 4101);
        }
        catch (Throwable t) {
            requestPending = false;
            Utils.logWithError("can't ask for Nearby devices: ", "BT", t);
        }
    }

    /**
     * When an earlier result set btGranted and the system no longer asks for a rationale, this
     * treats the permission as permanently denied and opens the app's settings; otherwise it
     * requests again.
     */
    public static void ensureBluetooth(Activity activity) {
        if (PermissionHelper.hasBluetooth(activity)) {
            return;
        }
        boolean permanentlyDenied = !PermissionHelper.hasBluetooth(activity) && btGranted && !activity.shouldShowRequestPermissionRationale("android.permission.BLUETOOTH_CONNECT");
        if (permanentlyDenied) {
            DiagnosticLog.log("BT", "Nearby devices blocked — opening the app's settings");
            PermissionHelper.openAppSettings(activity);
            return;
        }
        PermissionHelper.requestBluetooth(activity);
    }

    /**
     * localNetRequested is never cleared in this class, so after this call canShowPrompt returns
     * false.
     */
    public static void requestLocalNetwork(Activity activity) {
        if (PermissionHelper.hasLocalNetwork(activity)) {
            return;
        }
        localNetRequested = true;
        requestPending = true;
        try {
            activity.requestPermissions(new String[]{"android.permission.ACCESS_LOCAL_NETWORK"}, 4102);
        }
        catch (Throwable t) {
            requestPending = false;
            Utils.logWithError("can't ask for local network access: ", "HUD", t);
        }
    }

    public static void ensureLocalNetwork(Activity activity) {
        if (PermissionHelper.hasLocalNetwork(activity)) {
            return;
        }
        boolean permanentlyDenied = !PermissionHelper.hasLocalNetwork(activity) && localNetGranted && !activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_LOCAL_NETWORK");
        if (permanentlyDenied) {
            DiagnosticLog.log("HUD", "local network access blocked — opening the app's settings");
            PermissionHelper.openAppSettings(activity);
            return;
        }
        PermissionHelper.requestLocalNetwork(activity);
    }

    public static boolean hasBluetooth(Context context) {
        // Below API 31 on the device, or when the app targets below 31, the permission counts as
        // held without a check; checkSelfPermission returns 0 for a granted permission.
        if (Build.VERSION.SDK_INT < 31 || !PermissionHelper.targetsAtLeast(context, 31)) {
            return true;
        }
        return PermissionHelper.isGranted(context, "android.permission.BLUETOOTH_CONNECT");
    }

    public static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == 0;
    }

    public static boolean canShowPrompt(Activity activity) {
        return !PermissionHelper.hasLocalNetwork(activity) && !localNetRequested && !requestPending;
    }

    public static boolean hasLocalNetwork(Context context) {
        // Same rule as hasBluetooth, with level 37 for local network access.
        if (Build.VERSION.SDK_INT < 37 || !PermissionHelper.targetsAtLeast(context, 37)) {
            return true;
        }
        return PermissionHelper.isGranted(context, "android.permission.ACCESS_LOCAL_NETWORK");
    }

    public static boolean hasCoarseLocationOnly(Context context) {
        return !PermissionHelper.isGranted(context, "android.permission.ACCESS_FINE_LOCATION") && PermissionHelper.isGranted(context, "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Synchronized so two threads can't both create the instance; the application context is used
     * when there is one, so the cached object is not built from a short-lived activity.
     */
    public static synchronized InAppUpdateHelper getInstance(Context anyContext) {
        if (manager == null) {
            Context app = anyContext.getApplicationContext();
            manager = LapStorage.getDataStore(app != null ? app : anyContext);
        }
        return manager;
    }

    public static void openAppSettings(Activity activity) {
        try {
            activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null)));
        }
        catch (Throwable t) {
            Utils.logWithError("can't open the app's settings: ", "PERM", t);
        }
    }

    public static void registerBackCallback(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            BackCallbacks.register(activity.getOnBackInvokedDispatcher(), new BackCallback(activity));
        }
    }

    /**
     * The padding is captured before the listener is installed, so the listener gets the view's
     * starting padding; requestApplyInsets asks for an insets pass at once instead of waiting for
     * the next change.
     */
    public static void applyInsetPadding(View view, boolean bottomOnly) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener(new InsetsListener(bottomOnly, left, top, right, bottom));
        view.requestApplyInsets();
    }

    /**
     * The registration path depends on the device's API level: 33 and up, 26 to 32, and older. On
     * older levels the receiver is registered with the billing broadcast permission, so only
     * senders holding that permission can deliver to it.
     */
    public static void registerBillingReceiver(ProxyBillingActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            BillingReceiverRegistry.registerExportedReceiver(activity, receiver, filter);
        } else if (Build.VERSION.SDK_INT >= 26) {
            BillingReceiverRegistry.registerPrivateReceiver(activity, receiver, filter);
        } else {
            activity.registerReceiver(receiver, filter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST", null);
        }
    }

    /**
     * Works like the request methods above but for any permissions and code; requestPending is
     * cleared again if the call throws.
     */
    public static void requestPermissionsSafe(Activity activity, String[] permissions, int requestCode) {
        requestPending = true;
        try {
            activity.requestPermissions(permissions, requestCode);
        }
        catch (Throwable t) {
            requestPending = false;
            Utils.logWithError("can't ask: ", "PERM", t);
        }
    }

    /**
     * Return codes: 1 without fine location or on SecurityException; 0 when GPS updates were
     * requested and the provider is on; 3 when they were requested but the provider is off; 2 when
     * there is no manager, no "gps" provider or any other failure.
     */
    public static int startLocationUpdates(Context context, AbstractLocationListener listener, long minTimeMs) {
        if (!PermissionHelper.isGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {
            return 1;
        }
        try {
            LocationManager manager = (LocationManager)context.getSystemService("location");
            if (manager != null && manager.getAllProviders().contains("gps")) {
                manager.requestLocationUpdates("gps", minTimeMs, 0.0f, listener);
                if (manager.isProviderEnabled("gps")) {
                    return 0;
                }
                return 3;
            }
        }
        catch (SecurityException e) {
            return 1;
        }
        catch (Throwable t) {
        }
        return 2;
    }

    public static void stopLocationUpdates(Context context, AbstractLocationListener listener) {
        try {
            LocationManager manager = (LocationManager)context.getSystemService("location");
            if (manager != null) {
                manager.removeUpdates(listener);
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Any failure reading the application info counts as not targeting that level, which makes the
     * has checks above return true.
     */
    public static boolean targetsAtLeast(Context context, int sdk) {
        try {
            return context.getApplicationInfo().targetSdkVersion >= sdk;
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Escapes bytes in C style: named escapes for the listed control characters, quotes and
     * backslash; printable ASCII 32 to 126 unchanged; and anything else as a backslash plus three
     * octal digits.
     */
    public static String escapeBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length);
        int i = 0;
        while (i < bytes.length) {
            switch (bytes[i]) {
                case 7: {
                    builder.append("\\a");
                    break;
                }
                case 8: {
                    builder.append("\\b");
                    break;
                }
                case 9: {
                    builder.append("\\t");
                    break;
                }
                case 10: {
                    builder.append("\\n");
                    break;
                }
                case 11: {
                    builder.append("\\v");
                    break;
                }
                case 12: {
                    builder.append("\\f");
                    break;
                }
                case 13: {
                    builder.append("\\r");
                    break;
                }
                case 34: {
                    builder.append("\\\"");
                    break;
                }
                case 39: {
                    builder.append("\\'");
                    break;
                }
                case 92: {
                    builder.append("\\\\");
                    break;
                }
                default: {
                    if (bytes[i] >= 32 && bytes[i] <= 126) {
                        builder.append((char)bytes[i]);
                        break;
                    }
                    // non-printable bytes become three-digit octal escapes
                    builder.append('\\');
                    // Bytes are signed, but the masks keep only the low eight bits: 27 becomes
                    // \033 and -1 becomes \377.
                    builder.append((char)(48 + (bytes[i] >>> 6 & 3)));
                    builder.append((char)(48 + (bytes[i] >>> 3 & 7)));
                    builder.append((char)(48 + (bytes[i] & 7)));
                }
            }
            ++i;
        }
        return builder.toString();
    }

    /**
     * Fills each %s in turn with the next argument. Arguments left over once the placeholders run
     * out are appended in brackets, so format("a %s b", 1, 2) gives "a 1 b [2]", and placeholders
     * with no argument stay as a literal %s.
     */
    public static String format(String template, Object ... args) {
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(PermissionHelper.safeToString(args[i]));
            templateStart = placeholderStart + 2;
            ++i;
        }
        builder.append(template, templateStart, template.length());
        if (i < args.length) {
            String connector = " [";
            while (i < args.length) {
                builder.append(connector);
                builder.append(PermissionHelper.safeToString(args[i]));
                connector = ", ";
                ++i;
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Null gives "null". If toString throws an Exception, a warning is logged with the class name
     * and identity hash, and that text is returned in angle brackets along with the exception's
     * class name.
     */
    public static String safeToString(Object o) {
        if (o == null) {
            return "null";
        }
        try {
            return o.toString();
        }
        catch (Exception e) {
            String objectToString = o.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(o));
            Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(objectToString), e);
            return "<" + objectToString + " threw " + e.getClass().getName() + ">";
        }
    }
}
