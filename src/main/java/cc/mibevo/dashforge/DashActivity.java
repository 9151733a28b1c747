/*
 * Shows a full-screen car dashboard that draws a chosen layout and keeps it fed with live ECU
 * frames. The activity is the DataSink for the shared EcuLink, whose link manager connects over
 * USB or Bluetooth. onMessage handles connection text, onText shows failures, and onData runs each
 * frame through readouts, engine and fault banners, user status rules, warnings, logging and
 * recording, then HUD forwarding. Much of the state lives in shared statics and the EcuLink
 * singleton, so this instance claims them in onCreate and releases each in teardown only while it
 * still owns it. onResume picks the HUD sender or receiver by role, and onPause and onDestroy undo
 * what onResume and onCreate started.
 */
package cc.mibevo.dashforge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import unnamed.ActionClickListener;
import unnamed.ActivityTouchListener;
import unnamed.AlertMessage;
import unnamed.AtomicHelper;
import unnamed.AutoTuneController;
import unnamed.BackgroundTask8;
import unnamed.BackupManager;
import unnamed.BaseService;
import unnamed.UtilityBroadcastReceiver;
import unnamed.BurnHelper;
import unnamed.CacheState;
import unnamed.CallbackHub;
import unnamed.CaptureRecorder;
import unnamed.ChannelRegistry;
import unnamed.ChannelRegistry2;
import unnamed.ChannelState;
import unnamed.ChartView;
import unnamed.CrankingSettingsHolder;
import unnamed.DashActionTask;
import unnamed.DashActivityCallbacks;
import unnamed.DashClickListener;
import unnamed.DashEntry;
import unnamed.DashForgeUtils;
import unnamed.DashHudListener;
import unnamed.DashPrefs;
import unnamed.DashReadoutUpdater;
import unnamed.DashStore;
import unnamed.DashTask;
import unnamed.DataChannel;
import unnamed.DataSink;
import unnamed.DeviceEventReceiver;
import unnamed.FileUtil2;
import unnamed.DiagnosticLog;
import unnamed.DialogActionListener;
import unnamed.DialogClickListener2;
import unnamed.DialogRunListener;
import unnamed.DismissFlagClearer;
import unnamed.DismissHandler;
import unnamed.DynoRecorder;
import unnamed.EcuConfig;
import unnamed.EcuConnection;
import unnamed.EcuLink;
import unnamed.EcuLinkManager;
import unnamed.Entitlement;
import unnamed.FaultCodes;
import unnamed.FileScanHelper;
import unnamed.Flags;
import unnamed.FloatingBadge;
import unnamed.GForceSensor;
import unnamed.GaugeReading;
import unnamed.GpsSpeedReader;
import unnamed.HudReceiver;
import unnamed.ReportingService;
import unnamed.LapStorage;
import unnamed.LapPanel;
import unnamed.LapTimer2;
import unnamed.LevelCheckView;
import unnamed.MultiCallback;
import unnamed.LinkProtocolProbe;
import unnamed.LinkSettings;
import unnamed.LocaleManager;
import unnamed.LogWriter;
import unnamed.MediaLayout;
import unnamed.MemoryBlockReader;
import unnamed.MenuController;
import unnamed.Ms1Link;
import unnamed.NavMapController;
import unnamed.OnboardUpgradeTask;
import unnamed.OutsideTemperature;
import unnamed.PermissionHelper;
import unnamed.PlayBilling;
import unnamed.PlusUpgrade;
import unnamed.PropertyCaptureTask;
import unnamed.RamHold;
import unnamed.ReceiverUtils;
import unnamed.Reloader;
import unnamed.Dashboard;
import unnamed.ScrollRunnable;
import unnamed.SensorCheckTask;
import unnamed.SetupPromptListener;
import unnamed.SignatureVerifier;
import unnamed.SubscriptionManager;
import unnamed.SupportBundle;
import unnamed.SyncUtil;
import unnamed.TaskDispatcher;
import unnamed.TaskRunnable;
import unnamed.TaskRunnable3;
import unnamed.ThemeColors;
import unnamed.TimingState;
import unnamed.TouchHelper;
import unnamed.TplElement;
import unnamed.TripFuelTracker;
import unnamed.TuneController;
import unnamed.TuneController2;
import unnamed.TuneLongClick;
import unnamed.TuneStatusPanel;
import unnamed.TuneStatusPanel2;
import unnamed.TuneStore;
import unnamed.TuneTransfer;
import unnamed.TuneUtil;
import unnamed.TuneUtils;
import unnamed.UpdateInfo;
import unnamed.UpdateManager;
import unnamed.UsbDeviceInfo2;
import unnamed.Utils;
import unnamed.ValueCache;
import unnamed.VehicleParams;
import unnamed.VerifyRecords;
import unnamed.ViewClickHandler;
import unnamed.ViewState;
import unnamed.WarningOverlay;
import unnamed.WarningRule;
import unnamed.WarningSound;
import unnamed.WarningState;

/**
 * Everything visible is rebuilt from these fields. The lifecycle methods create, refresh and
 * release the views, receivers, handler tasks and role-dependent transports that the DataSink
 * callbacks use.
 */
public class DashActivity extends Activity implements DataSink {
    /**
     * Guard shared by the whole process, so the home-folder thread in onResume starts once per
     * process rather than once per activity instance.
     */
    public static boolean homeFolderChecked;
    /**
     * Held weakly so a destroyed dashboard can be collected. It is read through current(), which
     * also hides an instance that is finishing, and teardown clears it only while it still refers
     * to this instance.
     */
    public static WeakReference currentInstance;
    /**
     * Shared by the process, so the incompatible-dashboard toast in loadDash appears at most once,
     * even across recreated activities.
     */
    public static boolean dashFallbackNoticed;
    /**
     * Shared latch set by maybeOpenSetup and maybePromptTune. Once it is true, maybePromptTune
     * returns at once and onResume stops scheduling setupPromptTask.
     */
    public static boolean setupPrompted;
    /**
     * Earliest elapsedRealtime at which onData may run the cranking-settings check. Every
     * Connected status zeroes it.
     */
    public long crankCheckNotBefore;
    /**
     * Set when the cranking-settings read is issued. While it is true, onData skips the whole
     * check block.
     */
    public boolean crankSettingsRequested;
    /**
     * While true, the next onData hides the statusPanel waiting text and clears the flag. onResume
     * leaves lastDataAt untouched while the flag is set.
     */
    public boolean awaitingFirstData;
    public boolean resumed;
    public boolean pendingReload;
    /**
     * Signature that maybeOpenSetup parks while the activity is not resumed. onResume takes it,
     * clears the field and posts a DashTask with it 600 ms later.
     */
    public String pendingSetupSignature;
    public TextView statusText;
    public boolean promptShown;
    public Button logButton;
    public boolean checkEnabled;
    public Button connectButton;
    /**
     * Makes the unregistering half of teardown run only once. The trip-fuel flush and the
     * finishing cleanup still run on every call.
     */
    public boolean tornDown;
    /**
     * Callbacks object handed to CaptureRecorder in onCreate. teardown clears the recorder's
     * reference only when it is still this exact object, so callbacks installed by a newer
     * instance are kept.
     */
    public DashActivityCallbacks captureCallbacks;
    public Button menuButton;
    public TextView prevArrow;
    public TextView nextArrow;
    public TextView versionLabel;
    public FrameLayout rootLayout;
    public FrameLayout dashContainer;
    public ThemeColors themeColors;
    public LinearLayout topBar;
    public LinearLayout topPanel;
    /**
     * Lazy name-to-DataChannel map filled by channel(). It is set to null when the signature
     * changes or the theme is applied, so the next lookup rebuilds it.
     */
    public Map channels;
    public boolean hudAutoStart;
    public boolean hudAutoStarted;
    /**
     * Together with orientation, the last configuration size seen. onConfigurationChanged reloads
     * the dashboard only when one of the three differs.
     */
    public int screenWidthDp;
    public TouchHelper touchHelper;
    public int screenHeightDp;
    /**
     * When set, a granted nearby-devices result (request 4101) posts connect action 6. Any 4101
     * result that PermissionHelper handled clears the flag, whether or not permission was granted.
     */
    public boolean connectAfterPermission;
    /**
     * Snapshot of the hideNavMenuBar preference taken by buildTopBar. onResume rebuilds the bar
     * when the stored preference no longer matches it.
     */
    public boolean hideNavButton;
    public boolean gForceRegistered;
    /**
     * The loaded dashboard renderer. It is null before loadDash and after both candidate layouts
     * fail, so nearly every user checks for null.
     */
    public Dashboard dashView;
    public boolean tuneLibraryPrompted;
    public boolean setupFilesRequested;
    /**
     * On role 2 this is null until the sender's signature is settled. onData sets it to an empty
     * string after 5 s of frames without one, and that value counts as settled, so the banners and
     * frame logging then run. onResume resets it to null.
     */
    public String hudSignature;
    public int frameCount;
    public boolean started;
    /**
     * elapsedRealtime of the first role-2 frame seen while hudSignature is null. Zero means no
     * frame has been seen yet, and onResume sets it back to zero.
     */
    public long hudFirstFrameAt;
    public ChannelState coachState;
    /**
     * Whether the top bar was hidden at the latest ACTION_DOWN. handleTouch copies the older value
     * into barHiddenAtPreviousDown before recording the new one.
     */
    public boolean barHiddenAtDown;
    public long coachStateAt;
    public boolean barHiddenAtPreviousDown;
    public ChartView coachView;
    /**
     * Reset on every ACTION_DOWN. Once something sets it during a gesture, handleTouch swallows
     * the rest of that gesture and clears the flag on UP or CANCEL.
     */
    public boolean consumeTouch;
    /**
     * True from ACTION_DOWN until UP or CANCEL. dispatchTouchEvent maintains it even when
     * handleTouch throws.
     */
    public boolean touching;
    public boolean storagePermissionAsked;
    public Button navButton;
    public Button exitButton;
    public Button lapButton;
    /**
     * Whether buildTopBar created a lap button. onResume rebuilds the bar when lapButtonEnabled()
     * no longer agrees with this.
     */
    public boolean lapButtonShown;
    /**
     * crankCheckAt is when the cranking check last ran, with zero meaning never. crankCheckStart
     * is when the MS1 wait began. Both are zeroed on every Connected status.
     */
    public long crankCheckAt;
    public long crankCheckStart;
    /**
     * Id of the dashboard last loaded, kept with the DashStore.cacheVersion seen at that time.
     * dashChanged compares both with the current values.
     */
    public String loadedDash = "";
    public int loadedDashVersion = -1;
    public int orientation = 0;
    /**
     * Main-looper handler that carries the delayed tasks here. teardown and onPause remove the
     * ones this activity owns.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The shared link object, which outlives any single activity. Ownership is tracked through
     * link.activity, and onCreate sets it to this instance.
     */
    public final EcuLink link = EcuLink.getInstance();
    public final DashHudListener hudListener = new DashHudListener(this);
    public final LogWriter logWriter = link.datalog;
    public final EcuLinkManager linkManager = new EcuLinkManager(this, handler, link, new DashActivityCallbacks(this));
    public final WarningState warnings = new WarningState();
    public final TuneController2 tuneController = new TuneController2(this);
    public final Reloader reloader = new Reloader(this, handler);
    public final WarningOverlay warningOverlay = new WarningOverlay(this, handler, warnings);
    public final TuneStatusPanel2 hudOverlay = new TuneStatusPanel2(this);
    public final AutoTuneController autoTune = new AutoTuneController(new DashActivityCallbacks(this));
    public final TuneStatusPanel statusPanel;
    public final LapPanel lapPanel = new LapPanel();
    /**
     * elapsedRealtime of the last data frame; zero until one arrives.
     */
    public long lastDataAt;
    /**
     * Cache key for the connect button: link state times 2, plus 1 for a bottom bar. -1 forces the
     * next updateConnectButton to rewrite the text and size.
     */
    public int connectButtonState;
    public final MenuController menu;
    public final GpsSpeedReader gps;
    public final DashReadoutUpdater readouts;
    public String signature;
    public boolean metric;
    public final DashActionTask hideBarTask;
    /**
     * Trip-fuel figures that role 2 shows in place of the local tracker. They stay NaN until
     * something assigns them.
     */
    public double hudTripRate;
    public double hudTripAverage;
    public double hudTripUsed;
    public double hudTripRange;
    public final DashActionTask setupFilesTask;
    public final DashActionTask roleTask;
    public final FloatingBadge badge;
    public final DashActionTask lapListener;
    public final DashActionTask setupPromptTask;
    /**
     * EcuConnection.generation value seen at the last cranking check. It starts at -1, so the
     * first comparison always counts as a new link.
     */
    public int crankCheckGeneration;
    public final DashActionTask refreshTask;
    public final DashActionTask tickTask;
    /** Tries of the local-network prompt while another request was showing; the tick allows 19. */
    public int localNetworkRetries;
    /** Set once refreshTask was posted for the running lap timer; action 11 clears it when it stops. */
    public boolean autoStartHandled;
    /** Set once the tick saw that nearby Wi-Fi access is missing and dimmed the nav button. */
    public boolean nearbyPermissionPending;
    /** Set once the saved switches were looked up for this link; losing the link clears it. */
    public boolean navRegistered;
    /** Whether the head unit's ECU, sent with its signature, is an MS1. */
    public boolean wasLogging;

    /**
     * Fields that need this are created here in declaration order. The statusPanel starts with
     * empty row and retained-view lists, so onData can iterate them before rebuildRows() fills them.
     */
    public DashActivity() {
        TuneStatusPanel panel = new TuneStatusPanel(0);
        panel.rows = new ArrayList<>();
        panel.ignoredViews = new ArrayList<>();
        panel.host = this;
        statusPanel = panel;
        lastDataAt = 0L;
        connectButtonState = -1;
        menu = new MenuController(this, handler);
        gps = new GpsSpeedReader(this);
        readouts = new DashReadoutUpdater(this);
        signature = "";
        metric = false;
        // Each DashActionTask carries a numeric action code. The same instance is reused for every
        // post, so handler.removeCallbacks can cancel exactly that task.
        hideBarTask = new DashActionTask(this, 14);
        hudTripRate = Double.NaN;
        hudTripAverage = Double.NaN;
        hudTripUsed = Double.NaN;
        hudTripRange = Double.NaN;
        setupFilesTask = new DashActionTask(this, 2);
        roleTask = new DashActionTask(this, 3);
        badge = new FloatingBadge(this);
        lapListener = new DashActionTask(this, 5);
        setupPromptTask = new DashActionTask(this, 8);
        crankCheckGeneration = -1;
        refreshTask = new DashActionTask(this, 11);
        tickTask = new DashActionTask(this, 12);
    }

    /**
     * Returns the live dashboard or null. A reference that was never set, one that was collected,
     * and an activity that is finishing all give null.
     */
    public static DashActivity current() {
        Reference reference = currentInstance;
        DashActivity activity;
        if (reference != null) {
            activity = (DashActivity) reference.get();
        } else {
            activity = null;
        }
        if (activity != null && !activity.isFinishing()) {
            return activity;
        }
        return null;
    }

    /**
     * Fades a hint in to half opacity over 180 ms, or out to zero over 220 ms. A null view is
     * ignored.
     */
    public static void fadeHint(TextView textView, boolean show) {
        if (textView != null) {
            if (show) {
                // The view is made VISIBLE before the fade-in starts; otherwise a GONE view would
                // animate unseen.
                textView.setVisibility(View.VISIBLE);
                textView.animate().alpha(0.5f).setDuration(180L).start();
                return;
            }
            // The TaskRunnable3 end action runs only once the 220 ms fade-out completes.
            textView.animate().alpha(0.0f).setDuration(220L).withEndAction(new TaskRunnable3(12, textView)).start();
        }
    }

    /**
     * Only LinearLayout children carry a weight. Params are set again only when the weight
     * actually changes, which avoids a needless layout request.
     */
    public static void setWeight(View view, float f) {
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (layoutParams.weight != f) {
                layoutParams.weight = f;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Moves the active slot by step within slots 0 to 2 and slides the new dashboard in. Role 2
     * never switches. Example: from slot 1 with step -1 the target is slot 0; if slot 0 has no
     * label, a toast appears and nothing changes.
     */
    public static void switchDash(DashActivity dashActivity, int step) {
        if (InstallIds.role(dashActivity) != 2) {
            int slot = DashPrefs.dashSide + step;
            // Targets below 0 or above 2 are ignored silently, with no toast.
            if (slot >= 0 && slot <= 2) {
                String label = DashPrefs.resolveDash(dashActivity, slot);
                int i = 0;
                if (label == null) {
                    Toast.makeText(dashActivity, step > 0 ? TuneUtil.text(dashActivity, 641) : TuneUtil.text(dashActivity, 642), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The slot is committed before reloadDash, because loadDash reads DashPrefs.slot
                // to choose the layout.
                DashPrefs.dashSide = slot;
                dashActivity.reloadDash();
                if (dashActivity.dashView != null) {
                    View container = dashActivity.dashContainer;
                    if (container != null && container.getWidth() > 0) {
                        Dashboard dash = dashActivity.dashView;
                        View[] views = {dash, dash.overlayView()};
                        for (int j = 0; j < 2; j++) {
                            View view = views[j];
                            // Both the renderer and its overlay start one container width off to
                            // the side and animate back to 0. Example: width 1080 with step 1
                            // starts them at +1080 px, so the new dash enters from the right.
                            view.setTranslationX(dashActivity.dashContainer.getWidth() * step);
                            view.animate().translationX(0.0f).setDuration(220L)
                                    .setInterpolator(new DecelerateInterpolator()).start();
                        }
                    }
                }
                // Builds the dot indicator. Slot 1 always appears, slots 0 and 2 only when
                // labelled, and the active slot gets the filled dot. Example: only slot 1 labelled
                // and active gives one filled dot and a space, followed by the dashboard name.
                String str = "";
                for (; i < 3; i++) {
                    if (i == 1 || DashPrefs.resolveDash(dashActivity, i) != null) {
                        str = Utils.appendTwoTo(new StringBuilder().append(str), i == slot ? "\u25cf" : "\u25cb", " ");
                    }
                }
                dashActivity.statusPanel.showToast(Utils.newBuilderPair(str, " ").append(dashActivity.dashName()).toString());
            }
        }
    }

    /**
     * Only role 1 sends. It stores a start-screen choice together with the active dash id and
     * passes both to the HUD sender. Example: a saved start screen of 0 with no stored HUD dash
     * gives 1; a stored HUD dash that differs from the active one gives 0.
     */
    public static void sendDashToHud(DashActivity dashActivity) {
        if (InstallIds.role(dashActivity) != 1) {
            return;
        }
        String str = DashPrefs.resolveHudDash(dashActivity);
        String string = DashPrefs.dashPrefs(dashActivity).getString("hudDash", "");
        int startScreen;
        if (dashActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("hudStartScreen", 0) == 0
                && (string.isEmpty() || str.equals(string))) {
            startScreen = 1;
        } else {
            startScreen = 0;
        }
        DashPrefs.setHudStartScreen(dashActivity, startScreen);
        DashPrefs.setHudDash(dashActivity, str);
        ReportingService sender = dashActivity.link.hudSender;
        // Without a sender the choice is still persisted and the toast still shown.
        if (sender != null) {
            sender.sendStatus(startScreen, str);
        }
        Toast.makeText(dashActivity, startScreen == 1 ? TuneUtil.text(dashActivity, 643) : TuneUtil.format(dashActivity, 645, dashActivity.dashName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when it takes charge of the signature (parked, postponed, or SetupActivity
     * started) and false when no setup is due. A signature qualifies when it lacks a verified
     * definition, has not been skipped, differs from the trimmed str2, and any definition it maps
     * to is neither bundled nor already known.
     */
    public static boolean maybeOpenSetup(DashActivity activity, String str, String str2) {
        if (str != null && !str.isEmpty() && !activity.isFinishing() && !activity.isDestroyed()
                && InstallIds.role(activity) != 2 && !TuneController2.isBusy()) {
            String definition = SignatureVerifier.getBaseName(activity, str);
            if ((definition == null || !VerifyRecords.isVerified(activity, str)) && !DashPrefs.hasSetupNote(activity, str)
                    && (str2 == null || !str.equals(str2.trim()))
                    && (definition == null || SyncUtil.isUserPrefixed(definition) && !VerifyRecords.listRecordSignatures(activity).containsKey(definition))) {
                // When not resumed, the signature waits in pendingSetupSignature and onResume
                // posts it later.
                if (!activity.resumed) {
                    activity.pendingSetupSignature = str;
                    return true;
                }
                // A reading under 4 s old with speed above 8 km/h (speedMs above about 2.2 m/s)
                // postpones the prompt. A DashTask retries 3 s later, and a NaN speed never
                // postpones.
                GpsSpeedReader gpsSpeedReader = activity.gps;
                // while driving the setup screen waits
                if (SystemClock.elapsedRealtime() - gpsSpeedReader.lastSpeedTime < 4000L && !Double.isNaN(gpsSpeedReader.lastSpeed)
                        && gpsSpeedReader.lastSpeed * 3.6 > 8.0) {
                    activity.handler.postDelayed(new DashTask(activity, str, 1), 3000L);
                    return true;
                }
                // The static latch is set before SetupActivity starts, so maybePromptTune stays
                // quiet afterwards.
                DashPrefs.addSetupNote(activity, str);
                setupPrompted = true;
                DiagnosticLog.log("SETUP",
                        Utils.newBuilderTriple("first sighting of ", str, " (").append(definition == null ? "no definition" : "not verified")
                        .append(") \u2014 opening setup").toString());
                // 603979776 is FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP, so an existing
                // SetupActivity in the task is brought forward rather than stacked.
                activity.startActivity(new Intent(activity, SetupActivity.class).addFlags(603979776));
                return true;
            }
        }
        return false;
    }

    /**
     * Shows at most one dialog per process about a signature that lacks a verified definition. It
     * runs only when resumed, not on role 2, with a link present, no TuneController2 work busy,
     * and either a known firmware release or VerifyRecords not yet loaded. A signature with a
     * definition on rusEFI is skipped.
     */
    public static void maybePromptTune(DashActivity dashActivity) {
        if (!setupPrompted && !dashActivity.isFinishing() && !dashActivity.isDestroyed() && dashActivity.resumed
                && InstallIds.role(dashActivity) != 2 && EcuConnection.hasLink()
                && !TuneController2.isBusy() && (TuneUtil.pendingName != null || !VerifyRecords.awaitingEcu)) {
            String sig = TuneUtil.getSignatureFromPrefs(dashActivity);
            if (sig != null && !sig.isEmpty()) {
                String definition = SignatureVerifier.getBaseName(dashActivity, sig);
                if ((definition == null || !VerifyRecords.isVerified(dashActivity, sig)) && (definition == null || !TuneUtil.isRusEfi())) {
                    boolean sameRelease = true;
                    // The latch is set before the texts and dialog are built, so an exception
                    // below still counts as prompted.
                    setupPrompted = true;
                    String title;
                    String button;
                    String message;
                    // Picks title, button and message. With no definition, texts 667 to 669
                    // include the signature. A released record whose firmware release equals the
                    // saved .release file gets 670 to 672 and leaves sameRelease true. Every other
                    // case gets 673 and 674, with a message that depends on whether the signature
                    // can be downloaded.
                    choose: {
                        if (definition == null) {
                            title = TuneUtil.format(dashActivity, 667, sig);
                            button = TuneUtil.text(dashActivity, 668);
                            message = TuneUtil.format(dashActivity, 669, sig);
                        } else {
                            if (VerifyRecords.buildStatus(dashActivity, sig).hasSecondary && TuneUtil.pendingName != null) {
                                String release = TuneUtil.pendingName;
                                String saved;
                                if (FileScanHelper.hasKeptVerification(dashActivity, definition)) {
                                    try {
                                        // The saved release is the trimmed UTF-8 text of
                                        // <definition>.release in the definitions folder. Any read
                                        // error counts as no saved release.
                                        saved = new String(FileUtil2.readFileBytes(new File(FileScanHelper.getKeptVerifyDir(dashActivity),
                                                definition.concat(".release"))), "UTF-8").trim();
                                    } catch (Throwable e) {
                                        saved = null;
                                    }
                                } else {
                                    saved = null;
                                }
                                // release is known to be non-null here, so a missing or unreadable
                                // file simply fails the comparison.
                                if (release.equals(saved)) {
                                    title = TuneUtil.text(dashActivity, 670);
                                    button = TuneUtil.text(dashActivity, 671);
                                    message = TuneUtil.text(dashActivity, 672);
                                    break choose;
                                }
                            }
                            if (SignatureVerifier.isSignatureListed(dashActivity, sig)) {
                                title = TuneUtil.text(dashActivity, 673);
                                button = TuneUtil.text(dashActivity, 674);
                                message = TuneUtil.format(dashActivity, 675, sig);
                            } else {
                                title = TuneUtil.text(dashActivity, 673);
                                button = TuneUtil.text(dashActivity, 674);
                                message = TuneUtil.text(dashActivity, 676);
                            }
                        }
                        sameRelease = false;
                    }
                    new AlertDialog.Builder(dashActivity).setTitle(title).setMessage(message)
                            .setPositiveButton(button, new SetupPromptListener(dashActivity, sameRelease))
                            .setNegativeButton(TuneUtil.text(dashActivity, 606), null).show();
                }
            }
        }
    }

    /**
     * Static bridge for helpers that must reach Activity.onBackPressed directly, without this
     * class's confirm-exit override.
     */
    public static void superBack(DashActivity dashActivity) {
        dashActivity.callSuperBack();
    }

    /**
     * Renders the readouts again from the frame the updater kept last. It then copies the
     * connection state into the controller's linked flag, invalidating the dashboard only when
     * that flag flips, and finally lets the controller refresh.
     */
    public static void refreshLinkState(DashActivity dashActivity) {
        DashReadoutUpdater updater = dashActivity.readouts;
        updater.updateReadout(updater.lastData, updater.dataReceived, updater.lastMpg, updater.lastFuel);
        TuneController2 controller = dashActivity.tuneController;
        boolean connected = EcuConnection.isConnected();
        if (connected != controller.linked) {
            controller.linked = connected;
            View view = ((DashActivity) controller.host).dashView;
            if (view != null) {
                view.invalidate();
            }
        }
        controller.updateBadge();
    }

    public final int dp(float f) {
        return TuneUtil.dpToPixels(getResources(), f);
    }

    /**
     * Opens NavActivity only when the HUD feature is unlocked; otherwise it only logs the reason.
     * 536870912 is FLAG_ACTIVITY_SINGLE_TOP. A failing startActivity is swallowed without a log
     * line.
     */
    public final void openNav(String str) {
        if (!InstallIds.isUnlocked(this, DashFeature.HUD)) {
            DiagnosticLog.log("HUD", "to Nav (" + str + "): HUD isn't unlocked");
            return;
        }
        try {
            startActivity(new Intent(this, NavActivity.class).addFlags(536870912));
            DiagnosticLog.log("HUD", "to the Nav screen (" + str + ")");
        } catch (Throwable unused) {
        }
    }

    /**
     * Needs the lapDashBtn preference plus either an unlocked lap timer or a timer already
     * running. A running timer therefore keeps its button even when the feature is locked.
     */
    public final boolean lapButtonEnabled() {
        return DashPrefs.dashPrefs(this).getBoolean("lapDashBtn", false) && (InstallIds.isUnlocked(this, DashFeature.LAP_TIMER) || LapTimer2.instance.isActive());
    }

    /**
     * The bottom bar uses a compact symbol and the top bar a localized word. Both change with
     * whether the timer is running.
     */
    public final String lapButtonText() {
        boolean running = LapTimer2.instance.isActive();
        if (DashPrefs.barAtBottom(this)) {
            if (running) {
                return "\u23f9";
            }
            return "\u23f1";
        }
        return TuneUtil.text(this, running ? 618 : 617);
    }

    /**
     * Same pattern as lapButtonText: a symbol on a bottom bar, localized text on top, each
     * switching on whether logging is active.
     */
    public final String logButtonText() {
        boolean bottom = DashPrefs.barAtBottom(this);
        int id;
        if (logWriter.running) {
            if (bottom) {
                return "\u25a0";
            }
            id = 616;
        } else {
            if (bottom) {
                return "\u25cf";
            }
            id = 615;
        }
        return TuneUtil.text(this, id);
    }

    /**
     * Role 2 uses the HUD feature and other roles use navigation. The canOffer check is skipped
     * only when z is true on a role other than 2; if the check fails, nothing happens. Otherwise
     * unlockThen runs action 4 once the feature is unlocked.
     */
    public final void openNavFeature(boolean z) {
        boolean z2 = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("role", 0) == 2;
        DashFeature dashFeature = DashFeature.NAVIGATION;
        if (z2) {
            dashFeature = DashFeature.HUD;
        }
        if ((!z || z2) && !InstallIds.canOffer(this, dashFeature)) {
            return;
        }
        InstallIds.unlockThen(this, dashFeature, new DashActionTask(this, 4));
    }

    /**
     * Replaces the bar in place. It records the old index, visibility, layout params and status
     * text and colour, builds a new bar, and puts all of these back. Preference changes such as
     * the lap button or a hidden nav button then appear without losing the status. An index of -1
     * appends at the end.
     */
    public final void rebuildTopBar() {
        ViewGroup group = topPanel;
        if (group != null) {
            LinearLayout bar = topBar;
            if (bar != null) {
                int index = group.indexOfChild(bar);
                int visibility = topBar.getVisibility();
                ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
                CharSequence text = statusText != null ? statusText.getText() : null;
                int color = statusText != null ? statusText.getCurrentTextColor() : 0;
                topPanel.removeView(topBar);
                // buildTopBar reassigns statusText, logButton and every other button field, which
                // is why the old text and colour are read first.
                LinearLayout rebuilt = topBar = buildTopBar();
                if (layoutParams != null) {
                    rebuilt.setLayoutParams(layoutParams);
                }
                topPanel.addView(topBar, index < 0 ? topPanel.getChildCount() : index);
                topBar.setVisibility(visibility);
                if (text != null) {
                    statusText.setText(text);
                    statusText.setTextColor(color);
                }
                if (logButton != null) {
                    logButton.setText(logButtonText());
                }
                // Applies gravity, badge offset, weights and the connect button state to the new
                // views.
                applyBarPosition();
            }
        }
    }

    /**
     * Removes the current renderer and its overlay and loads the active dashboard again. It then
     * repeats the setup that depends on the renderer: coach visibility, GPS (not on role 2), bar
     * insets, theme, bar position, level view, screen transform and system UI. Before onCreate has
     * made the container, it does nothing.
     */
    public final void reloadDash() {
        ViewGroup group = dashContainer;
        if (group == null) {
            return;
        }
        if (dashView != null) {
            group.removeView(dashView.overlayView());
            dashContainer.removeView(dashView);
        }
        loadDash(dashContainer);
        updateCoach();
        if (InstallIds.role(this) != 2) {
            gps.requestLocationAccess();
        }
        View view = topBar;
        // The new renderer starts with its own barShown and insets, so the current bar visibility
        // is applied to it.
        setTopBarShown(view != null && view.getVisibility() == 0);
        applyTheme();
        applyBarPosition();
        reloader.updateLevel();
        DashActivity host = reloader.activity;
        FrameLayout container = host.dashContainer;
        if (container != null) {
            DashPrefs.applyHudMirror(container, host);
        }
        ThemeColors.applyBrightness(host, reloader.isNight(), DashPrefs.dashPrefs(host).getBoolean("hud", false));
        DashPrefs.hideSystemUi(this);
    }

    /**
     * Stores the text on the shared link, with null stored as empty, so a recreated activity can
     * show it again in onCreate. The text is then coloured by the error flag and the connect
     * button is refreshed.
     */
    public final void setStatus(String str, boolean error) {
        link.connectedStatus = str == null ? "" : str;
        statusText.setText(str);
        statusText.setTextColor(error ? -1754827 : -12723068);
        updateConnectButton();
    }

    /**
     * Shows the bar and restarts a 5 s auto-hide. Removing hideBarTask first means repeated calls
     * extend the timer instead of queueing several hides. Arrow and version hints fade in only
     * while the menu is closed.
     */
    public final void showTopBar() {
        if (topBar != null) {
            handler.removeCallbacks(hideBarTask);
            topBar.setVisibility(View.VISIBLE);
            if (!menu.isPanelVisible()) {
                fadeHint(prevArrow, true);
                fadeHint(nextArrow, true);
                fadeHint(versionLabel, true);
            }
            setTopBarShown(true);
            handler.postDelayed(hideBarTask, 5000L);
        }
    }

    /**
     * On role 2, with hudCoach on and a coach state under 5 s old, the coach chart is shown and
     * the dashboard is hidden. Visibility is changed only when it differs. Example: a state stored
     * 6 s ago is dropped, so the chart goes GONE and the dashboard becomes VISIBLE again.
     */
    public final void updateCoach() {
        if (this.coachView != null) {
            ChannelState channelState = this.coachState;
            int i = 0;
            if (channelState != null && SystemClock.elapsedRealtime() - this.coachStateAt > 5000L) {
                this.coachState = null;
            }
            boolean z = this.coachState != null && InstallIds.role(this) == 2 && getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hudCoach", true);
            if (z) {
                this.coachView.data = this.coachState;
                this.coachView.invalidate();
            }
            int i2 = z ? 0 : 8;
            if (this.coachView.getVisibility() != i2) {
                this.coachView.setVisibility(i2);
            }
            if (this.dashView != null) {
                if (z) {
                    // The dashboard uses INVISIBLE (4) rather than GONE, so it keeps its measured
                    // size while the chart is shown.
                    i = 4;
                }
                if (this.dashView.getVisibility() != i) {
                    this.dashView.setVisibility(i);
                }
                if (this.dashView.overlayView().getVisibility() != i) {
                    this.dashView.overlayView().setVisibility(i);
                }
            }
        }
    }

    /**
     * Builds two parallel lists, one of device descriptors and one of labels, so the dialog's item
     * index maps straight to a UsbDeviceInfo2. USB devices come first, labelled with a hex
     * VID:PID; for example vendor 4660 and product 22136 format as 1234:5678.
     */
    public final void pickDevice() {
        ArrayList arrayList = new ArrayList<>();
        ArrayList arrayList2 = new ArrayList<>();
        UsbManager usbManager = linkManager.usbManager;
        BluetoothAdapter bluetooth = linkManager.btAdapter;
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                UsbDeviceInfo2 info = new UsbDeviceInfo2();
                info.permissionGranted = true;
                info.device = device;
                String ids = String.format(Locale.US, "%04X:%04X", Integer.valueOf(device.getVendorId()),
                        Integer.valueOf(device.getProductId()));
                arrayList.add(info);
                // Vendor id 1027 gets label format 681 and every other vendor format 682; the
                // entry itself is the same.
                arrayList2.add(device.getVendorId() == 1027 ? TuneUtil.format(this, 681, device.getDeviceName(), ids)
                        : TuneUtil.format(this, 682, device.getDeviceName(), ids));
            }
        }
        // Without Bluetooth permission, one needsPermission entry stands in for all paired
        // devices, so picking it can lead to the permission request.
        if (bluetooth != null && !PermissionHelper.hasBluetooth(this)) {
            UsbDeviceInfo2 info = new UsbDeviceInfo2();
            info.open = true;
            arrayList.add(info);
            arrayList2.add(TuneUtil.text(this, 683));
        } else if (bluetooth != null) {
            Set<BluetoothDevice> set = null;
            // getBondedDevices can throw, for example a SecurityException. A failure leaves the
            // list without Bluetooth entries.
            try {
                set = bluetooth.getBondedDevices();
            } catch (Throwable unused) {
            }
            if (set != null) {
                for (BluetoothDevice device : set) {
                    UsbDeviceInfo2 info = new UsbDeviceInfo2();
                    info.manufacturer = device.getAddress();
                    info.productName = device.getName();
                    arrayList.add(info);
                    arrayList2.add(TuneUtil.format(this, 684, device.getName(), device.getAddress()));
                }
            }
        }
        // With nothing to pick, a long toast appears instead of an empty dialog.
        if (arrayList.isEmpty()) {
            Utils.showToast(this, 685, this, 1);
            return;
        }
        new AlertDialog.Builder(this).setTitle(TuneUtil.text(this, 680))
                .setItems((CharSequence[]) arrayList2.toArray(new String[0]), new DialogClickListener2(7, this, arrayList))
                .setNegativeButton(TuneUtil.text(this, 11), null).show();
    }

    /** A tap shows the top bar, or hides it at once while it shows. */
    public static void toggleHud(DashActivity a) {
        if (a.topBar != null && a.topBar.getVisibility() == 0) {
            a.handler.removeCallbacks(a.hideBarTask);
            a.hideBarTask.run();
        } else {
            a.showTopBar();
        }
    }

    /**
     * Keeps the renderer's showAllTunes in step with the bar, invalidating only on change, and
     * recomputes the insets. When the bar is shown, action 13 is posted on the bar's own queue,
     * behind its pending layout.
     */
    public final void setTopBarShown(boolean shown) {
        Dashboard dash = this.dashView;
        if (dash != null) {
            if (shown != dash.showAllTunes) {
                dash.showAllTunes = shown;
                dash.invalidate();
            }
            updateInsets(shown);
            if (shown) {
                View view = topBar;
                if (view != null) {
                    view.post(new DashActionTask(this, 13));
                }
            }
        }
    }

    /**
     * Releases what this instance hooked up. The first call does the one-time unregistering
     * guarded by tornDown. Every call flushes trip fuel, and with finishing true it also closes
     * the link, both HUD transports and the datalog. Shared statics are cleared only while they
     * still refer to this instance, so a newer dashboard that registered first keeps its hooks.
     */
    public final void teardown(boolean finishing) {
        if (!tornDown) {
            tornDown = true;
            handler.removeCallbacks(setupPromptTask);
            handler.removeCallbacks(hideBarTask);
            linkManager.handler.removeCallbacks(linkManager.reconnectTask);
            handler.removeCallbacks(tickTask);
            warningOverlay.handler.removeCallbacks(warningOverlay.blinkTask);
            warningOverlay.sound.stop();
            MultiCallback callback = linkManager.pollTask;
            if (TuneUtils.controller == callback) {
                TuneUtils.controller = null;
            }
            // current() already returns null for a finishing activity, so the weak reference is
            // also compared directly.
            if (current() != this) {
                Reference reference = currentInstance;
                if (reference != null && reference.get() == this) {
                    currentInstance = null;
                }
            } else {
                currentInstance = null;
            }
            CaptureRecorder recorder = CaptureRecorder.INSTANCE;
            DashActivityCallbacks callbacks = captureCallbacks;
            if (callbacks != null && recorder.callbacks == callbacks) {
                recorder.callbacks = null;
            }
            autoTune.stopped = true;
            // Whether link.activity is this decides if the HUD receiver is stopped here. A
            // receiver started by a newer owner keeps running.
            boolean owner = link.dashboard == this;
            if (owner) {
                link.dashboard = null;
                link.listener = null;
            }
            if (owner) {
                HudReceiver receiver = link.hudReceiver;
                if (receiver != null) {
                    receiver.stop();
                    link.hudReceiver = null;
                }
            }
            // unregisterReceiver throws when the receiver is not registered. Each call is wrapped
            // on its own so one failure does not skip the others.
            try {
                linkManager.dashActivity.unregisterReceiver(linkManager.retryTask);
            } catch (Throwable unused) {
            }
            Context context = reloader.activity;
            try {
                context.unregisterReceiver(reloader.powerReceiver);
            } catch (Throwable unused) {
            }
            try {
                context.unregisterReceiver(reloader.batteryReceiver);
            } catch (Throwable unused) {
            }
            try {
                reloader.activity.getContentResolver().unregisterContentObserver(reloader.carModeObserver);
            } catch (Throwable unused) {
            }
        }
        // This runs on every call, outside the tornDown guard.
        try {
            TripFuelTracker.getInstance(this).saveTrips(finishing);
        } catch (Throwable unused) {
        }
        if (finishing) {
            link.stopLink();
            ReportingService sender = link.hudSender;
            if (sender != null) {
                sender.stop();
                link.hudSender = null;
            }
            HudReceiver receiver = link.hudReceiver;
            if (receiver != null) {
                receiver.stop();
                link.hudReceiver = null;
            }
            link.datalog.stop();
            int state = BaseService.NONE;
        }
    }

    /**
     * Stops an active log and shows its rows, bytes and gaps in a long toast. Otherwise it starts
     * a log under external files/logs named from the signature. On API 29 and below without write
     * permission, it asks once with request 91, and onRequestPermissionsResult calls this again
     * while logging is still off.
     */
    public final void toggleLog() {
        if (this.logWriter.running) {
            long rows = this.logWriter.rowCount;
            long bytes = this.logWriter.writerThread == null ? 0L : this.logWriter.writerThread.byteCount;
            int gaps = (int) this.logWriter.droppedRows;
            this.logWriter.stop();
            logButton.setText(logButtonText());
            Toast.makeText(this, TuneUtil.format(this, 663, Long.valueOf(rows), Long.valueOf(bytes), Integer.valueOf(gaps)), Toast.LENGTH_LONG).show();
            return;
        }
        if (Build.VERSION.SDK_INT <= 29 && !this.storagePermissionAsked && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            this.storagePermissionAsked = true;
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 91);
        } else if (this.logWriter.start(this, new File(getExternalFilesDir(null), "logs"), this.signature)) {
            logButton.setText(logButtonText());
            Toast.makeText(this, TuneUtil.format(this, 664, LogWriter.currentLogName), Toast.LENGTH_SHORT).show();
        } else {
            Utils.showToast(this, 665, this, 0);
        }
    }

    /**
     * setText is called only when the text differs, which avoids relayouts on frequent calls.
     */
    public final void updateLapButton() {
        if (lapButton != null) {
            String str = lapButtonText();
            if (!str.contentEquals(lapButton.getText())) {
                lapButton.setText(str);
            }
        }
    }

    /**
     * Hides the button's wrapper on role 2. Otherwise it packs link state and bar position into
     * one key, so text and size change only when either input does. Example: state 1 with a bottom
     * bar gives key 3, and a later call with the same inputs does nothing. State 2 and state 1
     * have their own texts; any other state uses text 611.
     */
    public final void updateConnectButton() {
        if (this.connectButton != null) {
            boolean hud = InstallIds.role(this) == 2;
            View parent = (View) this.connectButton.getParent();
            if (parent != null) {
                parent.setVisibility(hud ? 8 : 0);
            }
            if (!hud) {
                int state = this.linkManager.linkStatus();
                boolean bottom = DashPrefs.barAtBottom(this);
                int key = (state * 2) + (bottom ? 1 : 0);
                if (key != this.connectButtonState) {
                    this.connectButtonState = key;
                    this.connectButton.setText(state == 2 ? TuneUtil.text(this, 613) : TuneUtil.text(this, state == 1 ? 612 : 611));
                    this.connectButton.setTextSize(bottom ? 12.0f : 14.0f);
                }
            }
        }
    }

    /**
     * A status starting with "Connected:" triggers the per-connection reset: resolve the
     * signature, remember the device's protocol, clear retries, queue follow-up actions, persist
     * the signature, restart the log if needed, and reset the cranking check and menu. Every
     * status, connected or not, is then logged and shown as a non-error.
     */
    @Override
    public final void onMessage(String str) {
        if (str != null && str.startsWith("Connected:")) {
            String sig = TuneUtil.signature;
            boolean firstSignature = true;
            // The known signature is used first; otherwise one is derived from the text after the
            // first colon. A colon at index 0 yields no signature, so the reset is skipped.
            if (sig == null || sig.length() == 0) {
                int indexOf = str.indexOf(58);
                if (indexOf > 0) {
                    sig = str.substring(indexOf + 1).trim();
                }
            }
            if (sig != null && sig.length() > 0) {
                EcuLinkManager manager = linkManager;
                EcuLink managerLink = manager.linkState;
                LinkProtocolProbe probe = manager.linkHelper;
                DashActivity probeActivity = probe.activity;
                EcuLink probeLink = probe.state;
                String key = probeLink.deviceKey;
                // Stores the protocol under linkProto:<key> as std for protocol 0 and ms1 for
                // anything else, logging only when it changes. It then clears that key's probe
                // counters and the pending probe.
                if (key != null) {
                    String saved = DashPrefs.dashPrefs(probeActivity).getString("linkProto:".concat(key), null);
                    String proto = probeLink.protocolMode == 0 ? "std" : "ms1";
                    if (!proto.equals(saved)) {
                        DashPrefs.setLinkProto(probeActivity, key, proto);
                        Utils.logAppend(new StringBuilder().append(LinkProtocolProbe.shortName(key)).append(": remembered as "),
                                proto.equals("ms1") ? "MS1" : "standard", "LINK");
                    }
                    probe.standardFailures.remove(key);
                    probe.ms1Failures.remove(key);
                    if (proto.equals("ms1")) {
                        LinkProtocolProbe.ms1TriedDevices.remove(key);
                    }
                    probe.ms1Candidate = null;
                    probe.skipKey = null;
                }
                // A successful connection resets the manager's retry count and retry time.
                manager.linkAttempts = 0;
                manager.linkStartTime = 0L;
                // A pending USB device is opened now and the pending slot is cleared.
                UsbDevice pending = managerLink.usbDevice;
                if (pending != null) {
                    manager.connectUsb(pending);
                    managerLink.usbDevice = null;
                }
                // Actions 9 and 10 run 300 ms and 1 s after the connection.
                this.handler.postDelayed(new DashActionTask(this, 9), 300L);
                this.handler.postDelayed(new DashActionTask(this, 10), 1000L);
                // lastSignature is read before the new signature is saved, so the verify task
                // below receives the previous value.
                String lastSignature = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("lastSignature", null);
                boolean same = sig.equals(this.signature);
                String previous = this.signature;
                // firstSignature stays true only when this activity held no signature before this
                // connection.
                if (previous != null && !previous.isEmpty()) {
                    firstSignature = false;
                }
                this.signature = sig;
                getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putString("lastSignature", sig).apply();
                // A new signature invalidates the channel map and the status rules built for the
                // old one.
                if (!same) {
                    this.channels = null;
                    this.statusPanel.rebuildRows();
                }
                // Restarts an active datalog so its file carries the new signature. This happens
                // only when the activity had no signature before.
                if (!same && firstSignature) {
                    LogWriter writer = this.logWriter;
                    if (writer.running) {
                        writer.stop();
                        if (this.logWriter.start(this, new File(getExternalFilesDir(null), "logs"), this.signature)) {
                            DiagnosticLog.log("DASH", "datalog restarted for the ECU's signature (" + sig + ")");
                        }
                        this.logButton.setText(logButtonText());
                    }
                }
                boolean nativeMs3 = TuneUtil.isNativeMs3();
                getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("lastFwNativeMs3", nativeMs3).apply();
                String family = FileScanHelper.currentFamilyKey();
                // The saved family defaults to ms3, so a first run whose family is ms3 does not
                // restart auto-tune.
                if (!family.equals(DashPrefs.dashPrefs(this).getString("lastStartsFamily", "ms3"))) {
                    getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putString("lastStartsFamily", family).apply();
                    this.autoTune.loadHistoryThen(null);
                }
                // Zeroing these lets the next eligible frame run the cranking check at once.
                this.crankCheckAt = 0L;
                this.crankCheckStart = 0L;
                this.crankCheckNotBefore = 0L;
                this.menu.onFirmwareChanged();
                VerifyRecords.runWhenReady(new TaskRunnable(7, this, sig, lastSignature, false));
            }
        }
        DiagnosticLog.log("LINK", "status: " + str);
        setStatus(str, false);
    }

    /**
     * bs is the raw frame and z the metric flag passed to every channel read. Timestamps, the
     * auto-tune restart check, link health, the cranking check, per-family cache refreshes and
     * background checks run on every frame. Only a frame that link.accept() takes goes on to
     * readouts, banners, fault text, status rules, recording, logging, warnings, dyno and HUD
     * forwarding.
     */
    @Override
    public final void onData(byte[] bs, boolean z) {
        this.link.lastFrameMillis = SystemClock.elapsedRealtime();
        lastDataAt = this.link.lastFrameMillis;
        // The waiting text is hidden once, on the first frame after the flag was set.
        if (awaitingFirstData) {
            awaitingFirstData = false;
            View waiting = (TextView) statusPanel.expectedId;
            if (waiting != null) {
                waiting.setVisibility(View.GONE);
            }
        }
        AutoTuneController tuner = autoTune;
        DashActivity tunerActivity = tuner.activity;
        // Detects an ECU restart after an unburned auto-tune change: an uptime lower than the
        // stored dirty uptime counts as a reboot. Frames shorter than 2 bytes are skipped, the
        // check runs at most once a second, and three such readings in a row are needed to clear
        // the dirty state.
        if (TuneUtil.isNativeMs3() && bs.length >= 2) {
            tuner.uptime = TuneUtils.readUnsignedBigEndianShort(0, bs);
            long now = SystemClock.elapsedRealtime();
            if (now - tuner.checkedAt >= 1000L) {
                tuner.checkedAt = now;
                int dirtySecs = DashPrefs.dashPrefs(tunerActivity).getInt("tuneDirtySecs", -1);
                if (DashPrefs.dashPrefs(tunerActivity).getBoolean("tuneDirty", false) && dirtySecs >= 0) {
                    // A stored uptime above 62000 s with a current uptime below 3600 s is treated
                    // as wrapped, not as a restart. Example: stored 63000 with uptime 120 is
                    // wrapped; stored 500 with uptime 120 counts toward a restart.
                    boolean wrapped = dirtySecs > 62000 && tuner.uptime < 3600;
                    if (tuner.uptime < dirtySecs && !wrapped) {
                        // Example: uptimes 100, 105 and 110 against a stored 900, on checks a
                        // second apart, reach 3 and revert. Any reading at 900 or above in between
                        // sets restarts back to 0.
                        if (++tuner.restarts >= 3) {
                            tuner.restarts = 0;
                            DiagnosticLog.log("AT",
                                    "the ECU restarted since the unburned auto-tune change (uptime " + tuner.uptime + " s, was "
                                    + dirtySecs + " s) \u2014 RAM reloaded from flash");
                            DashPrefs.setTuneDirty(tunerActivity, false);
                            DashPrefs.setTuneDirtyN(tunerActivity, 0);
                            DashPrefs.setTuneDirtyStamp(tunerActivity, -1, 0L);
                            // Burn state for the config of the stored signature is forgotten
                            // before the callbacks hear of the revert.
                            EcuConfig config = SignatureVerifier.resolveDescriptor(tunerActivity, TuneUtil.getSignatureFromPrefs(tunerActivity)).database;
                            if (config != null) {
                                BurnHelper.forgetProfile(config.profileName);
                            }
                            tuner.host.clearStatus();
                        }
                    } else {
                        tuner.restarts = 0;
                    }
                } else {
                    tuner.restarts = 0;
                }
            }
        }
        this.link.frameSeen = true;
        EcuLinkManager manager = linkManager;
        // Any frame proves the link alive, so the failure count and stall flag are cleared.
        if (manager.noDataCycles != 0 || manager.diagnosticShown) {
            manager.noDataCycles = 0;
            manager.diagnosticShown = false;
        }
        metric = z;
        Set grants = InstallIds.grants;
        Flags.update(this);
        // Each break skips the cranking check for this frame only. The check runs on
        // non-native-MS3 ECUs while connected, not capturing, with no RAM hold active, and not
        // after the read has been requested.
        crankCheck: {
            if (!crankSettingsRequested && !TuneUtil.isNativeMs3() && EcuConnection.isConnected() && !CaptureRecorder.INSTANCE.capturing
                    && RamHold.currentHeldPage() < 0) {
                long now = SystemClock.elapsedRealtime();
                if (now >= crankCheckNotBefore) {
                    // The first eligible frame starts the MS1 wait.
                    if (crankCheckAt == 0L && crankCheckStart == 0L) {
                        crankCheckStart = now;
                    }
                    AtomicInteger generation = EcuConnection.generation;
                    boolean newLink = crankCheckGeneration != generation.get();
                    boolean firstCheck = crankCheckAt == 0L;
                    if (TuneUtil.isMs1()) {
                        // MS1 waits until no setting is pending and 4 s have passed since
                        // crankCheckStart.
                        if (Ms1Link.pendingPage >= 0 || now - crankCheckStart < 4000L) {
                            break crankCheck;
                        }
                        double rpm = ChannelRegistry2.getValue("rpm", bs, z);
                        // MS1 then proceeds only when rpm is below 1 or above 700, on the first
                        // check or a new link. NaN and values from 1 to 700 skip. Example: rpm 300
                        // skips; rpm 0 on the first check goes on.
                        if (!(rpm < 1.0) && !(rpm > 700.0) || !firstCheck && !newLink) {
                            break crankCheck;
                        }
                    } else if (!firstCheck && !newLink && now - crankCheckAt < 60000L) {
                        break crankCheck;
                    }
                    // With no holder for this ECU only the time is recorded, so the next try waits
                    // for the usual interval.
                    CrankingSettingsHolder holder = CrankingSettingsHolder.resolveCrankingSettings(this);
                    if (holder == null) {
                        crankCheckAt = now;
                    } else {
                        crankCheckAt = now;
                        crankCheckGeneration = generation.get();
                        // Set before the asynchronous read is issued, so later frames cannot start
                        // a second read.
                        crankSettingsRequested = true;
                        DashActivityCallbacks callbacks = new DashActivityCallbacks(this);
                        IdentityHashMap map = new IdentityHashMap<>();
                        CrankingSettingsHolder.fillTable(holder.selectTable(0), map,
                                new CrankingSettingsHolder(8, holder, callbacks, map, false), false);
                    }
                }
            }
        }
        // On rusEFI the refresh flag drops cached pages on every frame where it reads 1. The log
        // line and the clearing of ValueCache.current happen only on the rising edge, which
        // refreshFlagSeen tracks.
        if (TuneUtil.isEfi()) {
            if (TuneUtil.isRusEfi()) {
                Handler readerHandler = MemoryBlockReader.handler;
                DataChannel refreshFlag = (DataChannel) ChannelRegistry.getChannelMap(this, TuneUtil.signature).get("triggerPageRefreshFlag");
                boolean refresh = refreshFlag != null && ChannelRegistry.evaluateChannel(refreshFlag, bs, false) == 1.0;
                if (refresh) {
                    MemoryBlockReader.dropPages();
                    if (!MemoryBlockReader.refreshFlagSeen) {
                        DiagnosticLog.log("PAGEIO", "rusEFI says its settings changed: cached pages dropped");
                        ValueCache.current = null;
                    }
                }
                MemoryBlockReader.refreshFlagSeen = refresh;
            }
            ChannelRegistry2.loadValues(this, TuneUtil.signature);
            ValueCache.loadTable(this, TuneUtil.signature, null);
        } else {
            // Generic and MS1 ECUs refresh channels; only MS1 updates the value cache and runs the
            // map-sensor check.
            if (TuneUtil.isGeneric() || TuneUtil.isMs1()) {
                ChannelRegistry2.loadValues(this, TuneUtil.signature);
            }
            if (TuneUtil.isMs1()) {
                ValueCache.loadTable(this, TuneUtil.signature, null);
                String str = TuneUtil.signature;
                // Runs the MS1 map-sensor check on its own thread at most once per signature. It
                // needs a ready connection, no check already running and the back-off time passed.
                // The signature and running flag are set first, so later frames skip.
                if (str != null && !str.isEmpty() && TuneUtil.isMs1() && !str.equals(PermissionHelper.lastRequest)
                        && !PermissionHelper.ready && SystemClock.elapsedRealtime() >= PermissionHelper.timestamp) {
                    EcuConnection connection = EcuConnection.current;
                    if (connection != null && connection.isReady()) {
                        PermissionHelper.ready = true;
                        PermissionHelper.lastRequest = str;
                        PermissionHelper.status = -1;
                        Context applicationContext = getApplicationContext();
                        SensorCheckTask task = new SensorCheckTask(applicationContext, str, connection, 0);
                        new Thread(task, "ms1-mapsensor").start();
                    }
                }
            }
        }
        // Same once-per-signature pattern for the MS3 oil-route check, using its own CacheState
        // guard fields.
        if (TuneUtil.isMs3()) {
            String str = TuneUtil.signature;
            if (str != null && !str.isEmpty() && TuneUtil.isMs3() && !str.equals(CacheState.lastSignature)
                    && !CacheState.flagReady && SystemClock.elapsedRealtime() >= CacheState.lastRefreshMs) {
                EcuConnection connection = EcuConnection.current;
                if (connection != null && connection.isReady()) {
                    CacheState.flagReady = true;
                    CacheState.lastSignature = str;
                    Context applicationContext = getApplicationContext();
                    SensorCheckTask task = new SensorCheckTask(applicationContext, str, connection, 1);
                    new Thread(task, "ms3-oilroute").start();
                }
            }
        }
        // Frames the link rejects stop here, so none of the display or recording work below runs
        // for them.
        if (this.link.isPlausibleFrame(bs, z)) {
            boolean hud = InstallIds.role(this) == 2;
            if (!hud) {
                double rpm = ChannelRegistry2.getValue("rpm", bs, z);
                // The daily backup is considered at most every 5 s. It needs a new day in this
                // process, a signature, either clockTrusted() false or no backup recorded today,
                // an idle ready connection, rpm unknown or at most 1300, no active tune, the tune
                // file not open, and no RAM hold.
                if (!BackupManager.running) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - BackupManager.checkedAt >= 5000L) {
                        BackupManager.checkedAt = now;
                        if (!BackupManager.today().equals(BackupManager.lastDay) && !TuneUtil.signature.isEmpty()
                                && (!SyncUtil.clockTrusted()
                                || !BackupManager.today().equals(getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("lastDailyBackup", "")))
                                && (!TuneController2.isBusy() && EcuConnection.current != null) && EcuConnection.current.isReady()
                                && (Double.isNaN(rpm) || rpm <= 1300.0)
                                && TuneController.active == null && !LapStorage.hasValidSwitchForCar(this, TuneController.tuneFile(this))
                                && RamHold.currentHeldPage() < 0) {
                            // lastDay and running are set before the backup starts, so later
                            // frames do not start another. The name is daily- followed by a
                            // yyyy-MM-dd_HHmmss stamp.
                            BackupManager.lastDay = BackupManager.today();
                            BackupManager.running = true;
                            Locale locale = Locale.US;
                            String stamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", locale).format(new Date());
                            DiagnosticLog.log("TUNE", "daily auto-backup starting");
                            TuneTransfer.upload(this, Utils.concatStrings("daily-", stamp), false, null, new DashHudListener(this, stamp));
                        }
                    }
                }
            }
            // The local tracker is fed fuel flow only off role 2. Role 2 shows the hud* figures
            // instead.
            TripFuelTracker tracker = TripFuelTracker.getInstance(this);
            if (!hud) {
                tracker.onFuelFlow(ChannelRegistry2.getValue("fuelflow", bs, z), SystemClock.uptimeMillis());
            }
            double rate = hud ? hudTripRate : tracker.recentEconomy();
            double average;
            if (hud) {
                average = this.hudTripAverage;
            } else {
                average = tracker.tripMpg(tracker.activeTrip);
            }
            double used = hud ? hudTripUsed : tracker.remainingFuel();
            double range = hud ? hudTripRange : tracker.bestRange();
            DashReadoutUpdater updater = readouts;
            // average and range are set on the updater before update() so that call sees them.
            updater.lastMpgAvg = average;
            updater.lastRange = range;
            updater.updateReadout(bs, z, rate, used);
            // On role 2, if no signature arrives within 5 s of the first frame, the signature
            // becomes empty, which counts as settled and enables the work below.
            if (hudSignature == null && InstallIds.role(this) == 2) {
                long now = SystemClock.elapsedRealtime();
                long firstFrame = this.hudFirstFrameAt;
                if (firstFrame == 0L) {
                    this.hudFirstFrameAt = now;
                } else if (now - firstFrame > 5000L) {
                    hudSignature = "";
                    DiagnosticLog.log("HUD", "the head unit sends no ECU signature (an older version) \u2014 decoding as MS3");
                }
            }
            // The engine banner and fault text run off role 2, or on role 2 once the HUD signature
            // is settled.
            if (hudSignature != null || InstallIds.role(this) != 2) {
                TuneStatusPanel2 panel = this.hudOverlay;
                if (TuneUtil.isRusEfi()) {
                    panel.bannerView.setVisibility(View.GONE);
                } else if (!TuneUtil.isEfi() && !TuneUtil.isMs1() && !TuneUtil.isGeneric()) {
                    // This path reads the engine bits from frame byte 11 (0 for shorter frames). A
                    // timed notice takes precedence until bannerTimestamp passes.
                    if (panel.bannerCache != null && SystemClock.elapsedRealtime() < panel.bannerTimestamp) {
                        panel.bannerView.setText(panel.bannerCache);
                        panel.bannerView.setTextColor(-16777216);
                        panel.bannerView.setBackgroundColor(-16121);
                        panel.bannerView.setVisibility(View.VISIBLE);
                    } else {
                        double rpm = ChannelRegistry2.getValue("rpm", bs, z);
                        double afr = ChannelRegistry2.getValue("afr1", bs, z);
                        int engine;
                        if (bs.length > 11) {
                            engine = bs[11] & 0xff;
                        } else {
                            engine = 0;
                        }
                        // Bit 2 wins over everything, then engine off, then bit 4, then bit 8;
                        // otherwise the banner hides. Example: byte 0x09 with rpm 900 has bit 1
                        // set and bit 8 set, so the warmup text shows.
                        boolean running = (engine & 1) != 0;
                        boolean afterStart = (engine & 4) != 0;
                        boolean warmup = (engine & 8) != 0;
                        if ((engine & 2) != 0) {
                            panel.showState(bs, z, afr, TuneUtil.text(panel.activity, 845), -11922412);
                        } else if (!running && rpm <= 50.0) {
                            // A NaN rpm makes rpm <= 50 false, so on this path an unknown rpm
                            // never shows engine off.
                            panel.showEngineOff(bs, z);
                        } else if (afterStart) {
                            panel.showState(bs, z, afr, TuneUtil.text(panel.activity, 846), -11912688);
                        } else if (warmup) {
                            panel.showState(bs, z, afr, TuneUtil.text(panel.activity, 848), -15718854);
                        } else {
                            panel.bannerView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Other families read the engine bitfield by name. A negative result means the
                    // field is not available, and the banner hides.
                    int engine = ChannelRegistry2.readRawByte("engine", bs);
                    if (engine < 0) {
                        panel.bannerView.setVisibility(View.GONE);
                    } else {
                        double afr = ChannelRegistry2.getValue("afr1", bs, z);
                        boolean afterStart = (engine & 4) != 0;
                        boolean warmup = (engine & 8) != 0;
                        if ((engine & 2) != 0) {
                            panel.showState(bs, z, afr, TuneUtil.text(panel.activity, 845), -11922412);
                        } else if ((engine & 1) == 0 && !(ChannelRegistry2.getValue("rpm", bs, z) > 50.0)) {
                            // Here a NaN rpm makes the test true, so engine off shows when bit 1
                            // is clear and rpm is unknown.
                            panel.showEngineOff(bs, z);
                        } else if (afterStart) {
                            int ase = ChannelRegistry2.readRawByte("ASECurr", bs);
                            DashActivity panelActivity = panel.activity;
                            String label;
                            // A positive ASECurr value fills the formatted text 847; zero or a
                            // negative value uses plain text 846.
                            if (ase > 0) {
                                label = TuneUtil.format(panelActivity, 847, ase);
                            } else {
                                label = TuneUtil.text(panelActivity, 846);
                            }
                            panel.showState(bs, z, afr, label, -11912688);
                        } else if (warmup) {
                            panel.showState(bs, z, afr, TuneUtil.text(panel.activity, 848), -15718854);
                        } else {
                            panel.bannerView.setVisibility(View.GONE);
                        }
                    }
                }
                TuneStatusPanel2 celPanel = this.hudOverlay;
                DashActivity celActivity = celPanel.activity;
                // Fault names come only from native MS3 frames: bytes 87 and 86 give up to eight
                // names each and byte 487 two more, with bit i mapping to name index i. decodeFlags
                // supplies the overall mask.
                if (celPanel.dialogLabelView != null) {
                    int cel = FaultCodes.decodeFlags(bs);
                    ArrayList arrayList = new ArrayList<>();
                    if (TuneUtil.isNativeMs3()) {
                        int first = FaultCodes.off(87, bs);
                        int second = FaultCodes.off(86, bs);
                        for (int i = 0; i < 8; i++) {
                            if ((first & 1 << i) != 0) {
                                arrayList.add(FaultCodes.SENSOR_NAMES[i]);
                            }
                        }
                        for (int i = 0; i < 8; i++) {
                            if ((second & 1 << i) != 0) {
                                arrayList.add(FaultCodes.EXTRA_NAMES[i]);
                            }
                        }
                        int extra = FaultCodes.off(487, bs);
                        for (int i = 0; i < 2; i++) {
                            if ((extra & 1 << i) != 0) {
                                arrayList.add(FaultCodes.SAFETY_NAMES[i]);
                            }
                        }
                    }
                    // A clear mask resets shownCel, so a fault that returns later can show again.
                    if (cel == 0) {
                        celPanel.shownCel = 0;
                    }
                    // The banner stays up while cel has a bit outside shownCel and names exist.
                    // Example: shownCel 0x04 with cel 0x04 hides it; cel 0x06 shows it.
                    if ((~celPanel.shownCel & cel) != 0 && !arrayList.isEmpty()) {
                        ArrayList labels = new ArrayList<>(arrayList.size());
                        for (int i = 0; i < arrayList.size(); i++) {
                            labels.add(FaultCodes.localizedFault(celActivity, (String) arrayList.get(i)));
                        }
                        String text = TuneUtil.format(celActivity, 828, FaultCodes.join(", ", labels));
                        StringBuilder sb = new StringBuilder(text);
                        // For the loss-of-sync fault, a non-zero count from byte 95 is appended.
                        if (arrayList.contains("Loss of sync")) {
                            int lost = FaultCodes.off(95, bs);
                            if (lost != 0) {
                                sb.append(TuneUtil.format(celActivity, 829, Integer.valueOf(lost)));
                            }
                        }
                        celPanel.dialogLabelView.setText(sb.toString());
                        celPanel.dialogLabelView.setVisibility(View.VISIBLE);
                    } else {
                        celPanel.dialogLabelView.setVisibility(View.GONE);
                    }
                    // Logs only onsets, meaning bits set now that were clear in the previous
                    // frame, with an rpm, coolant, map, tps, battery and afr snapshot. Example:
                    // lastCel 0x01 then cel 0x03 logs once; another 0x03 frame does not.
                    if ((cel & ~celPanel.lastCel) != 0 && !arrayList.isEmpty()) {
                        Locale locale = Locale.US;
                        String line = Utils.newBuilderPair(new SimpleDateFormat("MM-dd HH:mm:ss", locale).format(new Date()), "  ")
                                .append(FaultCodes.join(", ", arrayList)).append("   [")
                                .append(String.format(locale,
                                "RPM %.0f, CLT %.0f%s, MAP %.0f, TPS %.0f%%, Bat %.1fV, AFR %.1f",
                                Double.valueOf(ChannelRegistry2.getValue("rpm", bs, z)), Double.valueOf(ChannelRegistry2.getValue("coolant", bs, z)),
                                z ? "\u00b0C" : "\u00b0F", Double.valueOf(ChannelRegistry2.getValue("map", bs, z)),
                                Double.valueOf(ChannelRegistry2.getValue("tps", bs, z)), Double.valueOf(ChannelRegistry2.getValue("batteryVoltage", bs, z)),
                                Double.valueOf(ChannelRegistry2.getValue("afr1", bs, z)))).append("]").toString();
                        DiagnosticLog.log("CEL", "onset: ".concat(line));
                        PermissionHelper.log.append(line);
                    }
                    // Updated on every frame, so onset detection always compares with the
                    // immediately preceding frame.
                    celPanel.lastCel = cel;
                }
            }
            // Each enabled status rule with a channel is evaluated. Comparison 1 is greater than,
            // 2 is less than, and any other value tests for non-zero.
            TuneStatusPanel panel = statusPanel;
            if (!((ArrayList) panel.rows).isEmpty()) {
                ArrayList rules = (ArrayList) panel.rows;
                for (int i = 0; i < rules.size(); i++) {
                    ViewState state = (ViewState) rules.get(i);
                    DataChannel channel = state.playback;
                    if (channel == null) {
                        continue;
                    }
                    LinkSettings rule = state.owner;
                    if (!rule.enabled) {
                        continue;
                    }
                    double value = ChannelRegistry.evaluateChannel(channel, bs, z);
                    long now = SystemClock.elapsedRealtime();
                    boolean wasActive = state.active;
                    boolean active;
                    if (!Double.isNaN(value) && wasActive && rule.comparison != 0) {
                        // hysteresis keeps an active rule from flickering
                        double margin = Math.max(1e-06, Math.abs(rule.threshold) * 0.015);
                        // Once active, the threshold shifts by 1.5% of its size (at least 1e-6).
                        // Example: threshold 100 with comparison 1 stays active until the value
                        // falls to 98.5 or lower. The non-zero test gets no margin.
                        active = rule.comparison == 1 ? value > rule.threshold - margin : value < rule.threshold + margin;
                    } else if (Double.isNaN(value)) {
                        active = false;
                    } else {
                        int comparison = rule.comparison;
                        if (comparison == 1) {
                            active = value > rule.threshold;
                        } else {
                            active = comparison == 2 ? value < rule.threshold : Math.abs(value) > 1e-06;
                        }
                    }
                    // A change within 1 s of the last change is held back, so a rule flips at most
                    // once a second.
                    if (active != wasActive && now - state.lastTime < 1000L) {
                        active = wasActive;
                    }
                    if (active != wasActive) {
                        state.lastTime = now;
                    }
                    int mode = rule.mode;
                    // Mode 1 posts the label once per activation and no more often than every 5 s.
                    // Mode 2 writes label: value text. Other modes show or hide the view with the
                    // state.
                    if (mode == 1) {
                        if (!active) {
                            state.paused = false;
                        } else if (!state.paused && now - state.startTime >= 5000L) {
                            state.paused = true;
                            state.startTime = now;
                            panel.showToast(rule.label);
                        }
                    } else {
                        TextView view = state.label;
                        if (view != null) {
                            if (mode == 2) {
                                StringBuilder builder = new StringBuilder().append(rule.value).append(": ");
                                DashActivity host = (DashActivity) panel.host;
                                String shown;
                                if (Double.isNaN(value)) {
                                    shown = "\u2014";
                                } else if (channel.writable) {
                                    shown = TuneUtil.text(host, value != 0.0 ? 1123 : 1124);
                                } else {
                                    // Whole values print without decimals and others with one; for
                                    // example 14.0 prints as 14 and 13.44 as 13.4. Units are
                                    // appended when known.
                                    if (value == Math.rint(value)) {
                                        shown = String.valueOf(Math.round(value));
                                    } else {
                                        shown = String.format(Locale.US, "%.1f", Double.valueOf(value));
                                    }
                                    String units = ChannelRegistry.getUnits(channel);
                                    if (!units.isEmpty()) {
                                        shown = shown + " " + units;
                                    }
                                }
                                String text = builder.append(shown).toString();
                                // setText runs only when the composed text changed.
                                if (!text.equals(state.text)) {
                                    state.text = text;
                                    view.setText(text);
                                }
                            } else {
                                int visibility = active ? 0 : 8;
                                if (view.getVisibility() != visibility) {
                                    view.setVisibility(visibility);
                                }
                            }
                        }
                    }
                    // Stored last, so the next frame's margin and one-second hold start from this
                    // result.
                    state.active = active;
                }
            }
            double speed = gps.getSpeed();
            GpsSpeedReader reader = gps;
            double fixAge;
            // The reading age in ms goes on only when usable: a known speed, a reading within 4 s,
            // a positive timestamp and an age from 0 to 4000 ms. Otherwise it is NaN.
            if (Double.isNaN(reader.lastSpeed) || SystemClock.elapsedRealtime() - reader.lastSpeedTime > 4000L || reader.lastFixElapsedNanos <= 0L
                    || !((fixAge = (SystemClock.elapsedRealtimeNanos() - reader.lastFixElapsedNanos) / 1E06) >= 0.0) || !(fixAge <= 4000.0)) {
                fixAge = Double.NaN;
            }
            this.link.writeDatalogRow(bs, z, speed, fixAge);
            CaptureRecorder.INSTANCE.onFrame(bs);
            // On role 2, frames are logged only after the HUD signature is settled.
            if (hudSignature != null || InstallIds.role(this) != 2) {
                this.link.evaluateAlerts(this, signature, bs, z);
            }
            // Computed readout values are what the k: channels of computed warnings read from.
            this.warnings.values = readouts.createSnapshot(rate, used);
            WarningOverlay overlay = this.warningOverlay;
            WarningState state = this.warnings;
            String sig = signature;
            // Warning rules load lazily on the first frame. The channel map is rebuilt when the
            // signature changes or the map is empty, and any error leaves an empty map.
            if (state.states == null) {
                state.load(this);
            }
            String sigKey = sig == null ? "" : sig;
            if (!sigKey.equals(state.signature) || state.channelMap.isEmpty()) {
                try {
                    state.channelMap = ChannelRegistry.getChannelMap(this, sig);
                } catch (Throwable e) {
                    state.channelMap = Collections.EMPTY_MAP;
                }
                state.signature = sigKey;
            }
            long now = SystemClock.elapsedRealtime();
            int bestPriority = -1;
            int bestIndex = -1;
            // Selects at most one warning: the showing, unsnoozed rule with the highest priority,
            // where unthemed rules get 10 extra. A tie keeps the earlier rule because the
            // comparison is strict.
            for (int i = 0; i < state.rules.size(); i++) {
                WarningRule rule = (WarningRule) state.rules.get(i);
                TimingState timing = (TimingState) state.states.get(i);
                if (!rule.enabled) {
                    timing.firstSeenAt = -1L;
                    timing.showing = false;
                } else {
                    String channel = rule.channel;
                    double value;
                    // k: channels are gauge readings, with computed ones taken from state.values;
                    // any other name is looked up in the ECU channel map, giving NaN when absent.
                    if (channel.startsWith("k:")) {
                        String name = channel.substring(2);
                        if (GaugeReading.isNumericKey(name)) {
                            value = GaugeReading.readValue(name, state.values);
                        } else {
                            value = GaugeReading.readRaw(name, bs, z);
                        }
                    } else {
                        DataChannel dataChannel = (DataChannel) state.channelMap.get(channel);
                        if (dataChannel == null) {
                            value = Double.NaN;
                        } else {
                            value = ChannelRegistry.evaluateChannel(dataChannel, bs, z);
                        }
                    }
                    // Direction 1 trips below the threshold and any other direction above it; NaN
                    // never trips.
                    boolean tripped = !Double.isNaN(value) && (rule.op == 1 ? value < rule.threshold : value > rule.threshold);
                    // Engine-dependent rules trip only after rpm has stayed above runRpm for 3 s.
                    // Two low readings in a row clear the running time. With unreadable rpm the
                    // running time is left as it was, and a single log line is written.
                    if (rule.runOnly) {
                        double rpm = ChannelRegistry2.getValue("rpm", bs, z);
                        if (Double.isNaN(rpm)) {
                            if (timing.runningSince < 0L && !timing.rpmWarned) {
                                timing.rpmWarned = true;
                                Utils.logAppendTwo(new StringBuilder("\u201c"), rule.message,
                                        "\u201d waits for the engine to run, but this ECU's RPM can't be read", "WARN");
                            }
                        } else if (rpm > rule.runRpm) {
                            timing.lowRpmCount = 0;
                            if (timing.runningSince < 0L) {
                                timing.runningSince = now;
                            }
                        } else if (++timing.lowRpmCount >= 2) {
                            timing.runningSince = -1L;
                        }
                        if (tripped) {
                            long since = timing.runningSince;
                            tripped = since >= 0L && now - since >= 3000L;
                        }
                    }
                    update: {
                        if (tripped) {
                            timing.clearedAt = -1L;
                            if (timing.firstSeenAt < 0L) {
                                timing.firstSeenAt = now;
                            }
                            // debounce is how long the condition must hold: with 2.5 and first
                            // seen at time t, the warning shows from t plus 2500 ms.
                            boolean showing = now - timing.firstSeenAt >= (long) (rule.debounce * 1000.0f);
                            // An event line is written once per showing episode, only when both
                            // the rule and the logEvents preference allow it, and at most every 30
                            // s per rule.
                            if (showing && !timing.showing && rule.logEvent
                                    && getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("logEvents", true) && !timing.logged) {
                                long loggedAt = timing.loggedAt;
                                if (loggedAt == 0L || now - loggedAt >= 30000L) {
                                    StringBuilder builder = new StringBuilder();
                                    Locale locale = Locale.US;
                                    String line = builder.append(new SimpleDateFormat("MM-dd HH:mm:ss", locale)
                                            .format(new Date())).append("  WARNING: ").append(rule.message).append("   [")
                                            .append(String.format(locale, "%s=%.1f, RPM %.0f, MAP %.0f, CLT %.0f%s",
                                            rule.channel, Double.valueOf(value), Double.valueOf(ChannelRegistry2.getValue("rpm", bs, z)),
                                            Double.valueOf(ChannelRegistry2.getValue("map", bs, z)), Double.valueOf(ChannelRegistry2.getValue("coolant", bs, z)),
                                            z ? "\u00b0C" : "\u00b0F")).append("]").toString();
                                    LapStorage.eventLogSpec.append(line);
                                    timing.logged = true;
                                    timing.loggedAt = now;
                                }
                            }
                            timing.showing = showing;
                        } else {
                            // a short dropout keeps the warning up
                            if (timing.firstSeenAt >= 0L) {
                                // Untripped frames keep the state for a grace period counted from
                                // the first clear frame: 300 ms if the warning never showed and
                                // was not acknowledged, otherwise 1500 ms. After that every timing
                                // field resets, including acknowledged.
                                long clearedAt = timing.clearedAt;
                                if (clearedAt < 0L || now - clearedAt < (!timing.showing && !timing.acknowledged ? 300L : 1500L)) {
                                    if (clearedAt < 0L) {
                                        timing.clearedAt = now;
                                    }
                                    break update;
                                }
                            }
                            timing.firstSeenAt = -1L;
                            timing.showing = false;
                            timing.acknowledged = false;
                            timing.logged = false;
                            timing.clearedAt = -1L;
                        }
                    }
                    // An acknowledgement or a snooze still in the future keeps the rule out of
                    // selection without resetting its timing.
                    boolean snoozed = timing.acknowledged || now < timing.snoozedUntil;
                    int priority = rule.severity + (rule.fromUser ? 0 : 10);
                    if (timing.showing && !snoozed && priority > bestPriority) {
                        bestPriority = priority;
                        bestIndex = i;
                    }
                }
            }
            // activeIndex is -1 when no rule is selected.
            state.activeIndex = bestIndex;
            WarningRule shownRule;
            if (bestIndex >= 0) {
                shownRule = (WarningRule) state.rules.get(bestIndex);
            } else {
                shownRule = null;
            }
            TaskDispatcher blinkTask = overlay.blinkTask;
            Handler overlayHandler = overlay.handler;
            DashActivity overlayActivity = overlay.activity;
            // The overlay hides when nothing is chosen. Themed rules take dashboard colours,
            // defaulting to danger and text when a key resolves to none, made opaque by OR with
            // 0xff000000. If the luminances differ by less than 0.35, the text becomes black on a
            // background brighter than 0.5, otherwise white.
            if (overlay.overlay != null) {
                if (shownRule == null) {
                    overlay.hide();
                } else {
                    int background = shownRule.backgroundColor;
                    int foreground = shownRule.foregroundColor;
                    Dashboard dash = overlayActivity.dashView;
                    if (shownRule.fromUser && dash != null) {
                        String backgroundKey = dash.pickVariant(shownRule.backgroundColorName);
                        String foregroundKey = dash.pickVariant(shownRule.foregroundColorName);
                        background = dash.parseColor("none".equals(backgroundKey) ? "danger" : shownRule.backgroundColorName, "danger") | 0xff000000;
                        foreground = dash.parseColor("none".equals(foregroundKey) ? "text" : shownRule.foregroundColorName, "text") | 0xff000000;
                        if (Math.abs(DashPrefs.colorLuminance(background) - DashPrefs.colorLuminance(foreground)) < 0.35f) {
                            foreground = DashPrefs.colorLuminance(background) > 0.5f ? -16777216 : -1;
                        }
                    }
                    if (overlay.overlay.getVisibility() != 0) {
                        overlay.overlay.setVisibility(View.VISIBLE);
                    }
                    String shownLabel = overlay.shownLabel;
                    // Redraw, blink restart and sound happen only when the label or colours
                    // change, so a steady warning is not re-triggered every frame. onResume clears
                    // shownLabel to force this once.
                    if (shownLabel == null || !shownLabel.equals(shownRule.message) || background != overlay.shownBackground
                            || foreground != overlay.shownForeground) {
                        String label = overlay.shownLabel = shownRule.message;
                        overlay.shownBackground = background;
                        overlay.shownForeground = foreground;
                        overlay.title.setText(label);
                        overlay.title.setTextColor(foreground);
                        overlay.overlay.setBackgroundColor(background);
                        overlay.dismissButton.setTextColor(foreground);
                        overlay.overlay.setAlpha(1.0f);
                        overlay.visible = true;
                        overlayHandler.removeCallbacks(blinkTask);
                        if (shownRule.flash) {
                            overlayHandler.post(blinkTask);
                        }
                        // Sound plays only while resumed and is stopped otherwise.
                        boolean foreground2 = overlayActivity.resumed;
                        WarningSound sound = overlay.sound;
                        if (foreground2) {
                            sound.play(shownRule);
                        } else {
                            sound.stop();
                        }
                    }
                }
            }
            // The dyno recorder gets the same speed and reading age, stamped with uptimeMillis.
            DynoRecorder recorder = DynoRecorder.getInstance(this);
            if (recorder.isActive()) {
                recorder.onSample(bs, z, speed, fixAge, SystemClock.uptimeMillis());
            }
            EcuLink ecuLink = this.link;
            // Forwarding happens only when a HUD sender exists, and it carries night mode and the
            // trip figures with the frame.
            if (ecuLink.hudSender != null) {
                ecuLink.sendHudFrame(bs, z, speed, reloader.isNight(), rate, average, used, range);
            }
        }
    }

    /**
     * Wraps handleTouch so touching and the menu's touchEnded reset on UP or CANCEL even when
     * handling throws; the exception is then rethrown.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        MenuController menuController = menu;
        int actionMasked = event.getActionMasked();
        if (actionMasked == 0) {
            touching = true;
        }
        boolean handled;
        try {
            handled = handleTouch(event);
        } catch (Throwable e) {
            if (actionMasked == 1 || actionMasked == 3) {
                touching = false;
                menuController.dispatchPending();
            }
            throw e;
        }
        if (actionMasked != 1 && actionMasked != 3) {
            return handled;
        }
        touching = false;
        menuController.dispatchPending();
        return handled;
    }

    /**
     * Errors are logged, shown in the error colour, and trip fuel is flushed without finishing; a
     * flush failure is ignored.
     */
    @Override
    public final void onText(String str) {
        DiagnosticLog.log("LINK", "error: " + str);
        setStatus(str, true);
        try {
            TripFuelTracker.getInstance(this).saveTrips(false);
        } catch (Throwable unused) {
        }
    }

    /**
     * A bottom bar gets compact symbols and 0.7 weights; a top bar gets localized words with
     * per-button weights, such as 1.5 for nav. Content descriptions stay localized either way.
     */
    public final void layoutButtons() {
        boolean bottom = DashPrefs.barAtBottom(this);
        styleButton(this.menuButton, bottom ? "\u2630" : TuneUtil.text(this, 609), TuneUtil.text(this, 619), bottom ? 0.7f : 1.0f);
        styleButton(this.navButton, bottom ? "\ud83e\udded" : TuneUtil.text(this, 610), TuneUtil.text(this, 620), bottom ? 0.7f : 1.5f);
        styleButton(this.logButton, logButtonText(), TuneUtil.text(this, this.logWriter.running ? 623 : 622), bottom ? 0.7f : 1.0f);
        Button button = this.lapButton;
        if (button != null) {
            styleButton(button, lapButtonText(), TuneUtil.text(this, LapTimer2.instance.isActive() ? 625 : 624), bottom ? 0.7f : 1.0f);
        }
        styleButton(this.exitButton, bottom ? "\u2715" : TuneUtil.text(this, 614), TuneUtil.text(this, 621), bottom ? 0.7f : 1.0f);
        updateNavButton();
        View view = this.statusText;
        if (view != null && (view.getParent() instanceof View)) {
            setWeight((View) this.statusText.getParent(), bottom ? 2.2f : 1.6f);
        }
        View view2 = this.connectButton;
        if (view2 != null && (view2.getParent() instanceof View)) {
            setWeight((View) this.connectButton.getParent(), bottom ? 1.5f : 1.3f);
        }
    }

    /**
     * Moves the panel to BOTTOM (80) or TOP (48). The badge offset is the bar height at the bottom
     * (56 dp until measured) or 22 dp at the top, and the badge is laid out again only when that
     * changes. The buttons, the connect button and the menu then follow.
     */
    public final void applyBarPosition() {
        if (this.topPanel != null) {
            boolean bottom = DashPrefs.barAtBottom(this);
            // A failing cast or missing params is ignored and leaves the gravity as it was.
            try {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.topPanel.getLayoutParams();
                layoutParams.gravity = bottom ? 80 : 48;
                this.topPanel.setLayoutParams(layoutParams);
            } catch (Throwable unused) {
            }
            int height = bottom ? this.topBar != null && this.topBar.getHeight() > 0 ? this.topBar.getHeight() : dp(56.0f) : dp(22.0f);
            FloatingBadge floatingBadge = this.badge;
            if (height != floatingBadge.extraBottom) {
                floatingBadge.extraBottom = height;
                View view = floatingBadge.label;
                if (view != null) {
                    view.setLayoutParams(floatingBadge.buildLayoutParams());
                }
            }
            layoutButtons();
            updateConnectButton();
            this.menu.onLayoutChanged();
        }
    }

    /**
     * Gives the renderer a top or bottom inset equal to what the bar covers, measured inside the
     * root's padding. A bar starting in the upper half sets the top inset to its bottom edge;
     * otherwise the bottom inset is the space from its top down. Example: content 1000 with the
     * bar at 0 and height 120 gives top 120; the bar at 880 gives bottom 120.
     */
    public final void updateInsets(boolean z) {
        int i = 0;
        int i2 = 0;
        if (this.dashView != null) {
            if (z && this.topBar != null && this.rootLayout != null && this.topBar.getHeight() > 0 && this.rootLayout.getHeight() > 0) {
                int[] iArr = new int[2];
                int[] iArr2 = new int[2];
                this.topBar.getLocationOnScreen(iArr);
                this.rootLayout.getLocationOnScreen(iArr2);
                int paddingTop = this.rootLayout.getPaddingTop();
                int i3 = (iArr[1] - iArr2[1]) - paddingTop;
                int height = i3 + this.topBar.getHeight();
                int paddingTop2 = (this.rootLayout.getHeight() - paddingTop) - this.rootLayout.getPaddingBottom();
                if (i3 < paddingTop2 / 2) {
                    i2 = Math.max(0, height);
                } else {
                    i = Math.max(0, paddingTop2 - i3);
                }
                // a mirrored dashboard swaps top and bottom
                if (this.dashContainer != null && this.dashContainer.getScaleY() < 0.0f) {
                    int i4 = i;
                    i = i2;
                    i2 = i4;
                }
            }
            if (i2 != this.dashView.topInset || i != this.dashView.bottomInset) {
                this.dashView.topInset = i2;
                this.dashView.bottomInset = i;
                this.dashView.invalidate();
            }
        }
    }

    /**
     * The background comes from the night or day theme colour. Clearing channels and updating with
     * no frame make the readouts render again under the new theme.
     */
    public final void applyTheme() {
        boolean night = reloader.isNight();
        ThemeColors colors = ThemeColors.load(this);
        this.themeColors = colors;
        View view = this.rootLayout;
        if (view != null) {
            view.setBackgroundColor(night ? colors.bgNight : colors.bgDay);
        }
        this.channels = null;
        this.readouts.updateReadout(null, false, Double.NaN, Double.NaN);
        this.reloader.refresh();
        DashActivity host = reloader.activity;
        ThemeColors.applyBrightness(host, reloader.isNight(), DashPrefs.dashPrefs(host).getBoolean("hud", false));
    }

    /**
     * Common bar button: one line, at least 48 dp tall, 6 dp left margin. wrap() later replaces
     * its layout params.
     */
    public final Button makeButton(String str, View.OnClickListener onClickListener) {
        Button button = new Button(this);
        button.setText(str);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setMinHeight(dp(48.0f));
        button.setMinimumHeight(dp(48.0f));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.leftMargin = dp(6.0f);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(onClickListener);
        return button;
    }

    /**
     * Places a view in a centred horizontal holder of zero width and weight f, so the bar divides
     * its width by weight. The child keeps its earlier width and height, or WRAP_CONTENT (-2) when
     * it had none.
     */
    public final LinearLayout wrap(TextView textView, float f) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(17);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -2, f));
        textView.setLayoutParams(new LinearLayout.LayoutParams(textView.getLayoutParams() != null ? textView.getLayoutParams().width : -2, textView.getLayoutParams() != null ? textView.getLayoutParams().height : -2));
        linearLayout.addView(textView);
        return linearLayout;
    }

    /**
     * Only request 23831, the update flow, is handled here. RESULT_OK (-1) sets status 3 unless
     * status is already 4. RESULT_CANCELED (0) logs a decline and shows the declined notice for a
     * pending update. Any other code is logged as a failure.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Context context = this;
        if (requestCode != 23831) {
            int[][] states = UpdateManager.WHATS_NEW_RES;
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        int[][] states = UpdateManager.WHATS_NEW_RES;
        UpdateManager.loadCachedUpdate(getApplicationContext() != null ? getApplicationContext() : this);
        UpdateInfo update = UpdateManager.pendingUpdate;
        if (resultCode == -1) {
            DiagnosticLog.log("UPDATE", "Google Play: update accepted, downloading");
            if (UpdateManager.playState != 4) {
                UpdateManager.onPlayStatus(getApplicationContext() != null ? getApplicationContext() : context, 3, 0);
            }
        } else {
            if (resultCode != 0) {
                DiagnosticLog.log("UPDATE", "Google Play: the update failed (" + resultCode + ")");
                return;
            }
            DiagnosticLog.log("UPDATE", "Google Play: update declined");
            if (update != null) {
                UpdateManager.snoozeUpdate(this, update);
            }
        }
    }

    /**
     * Back closes an open menu first; otherwise leaving goes through confirmExit with action 7.
     */
    @Override
    public final void onBackPressed() {
        MenuController menuController = menu;
        if (menuController.isPanelVisible()) {
            menuController.hidePanel();
            return;
        }
        confirmExit(new DashActionTask(this, 7));
    }

    /**
     * The dashboard reloads only when orientation or dp size changed; the refresh and system UI
     * run on every change.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int newOrientation = configuration.orientation;
        if (newOrientation != orientation || configuration.screenWidthDp != screenWidthDp || configuration.screenHeightDp != screenHeightDp) {
            orientation = newOrientation;
            screenWidthDp = configuration.screenWidthDp;
            screenHeightDp = configuration.screenHeightDp;
            reloadDash();
        }
        reloader.refresh();
        DashPrefs.hideSystemUi(this);
    }

    /**
     * Builds the screen and the hooks, in order: locale and background refresh threads, one-time
     * preference migrations, a configuration snapshot, the views, the content view, link
     * ownership, intent handling, receivers and the capture recorder. Receivers and the link
     * pointer registered here are released in teardown.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LocaleManager.applySavedLocale(this);
        Context applicationContext = getApplicationContext();
        // A downloaded language is refreshed at most every 24 h (86400000 ms), on a background
        // thread.
        if (!LocaleManager.getSavedLanguage(applicationContext).isEmpty() && System.currentTimeMillis()
                - applicationContext.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getLong("langChecked", 0L) >= 86400000L) {
            new Thread(new BackgroundTask8(applicationContext, 1), "lang-refresh").start();
        }
        PlusUpgrade.loadState(this);
        if (!PlusUpgrade.refreshInFlight) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Plus refresh happens at most every 15 minutes per process. nextRefreshAt is advanced
            // before the thread starts.
            if (elapsedRealtime >= PlusUpgrade.nextRefreshAt) {
                PlusUpgrade.nextRefreshAt = elapsedRealtime + 900000L;
                Context context = getApplicationContext() != null ? getApplicationContext() : this;
                PlusUpgrade.refreshInFlight = true;
                new Thread(new PropertyCaptureTask(context, false, 1), "plus-refresh").start();
            }
        }
        // Support cleanup runs only on a fresh start, on a daemon thread.
        if (bundle == null) {
            Pattern pattern = SupportBundle.ipPattern;
            Context context = getApplicationContext() != null ? getApplicationContext() : this;
            Thread thread = new Thread(new BackgroundTask8(context, 10), "support-clean");
            thread.setDaemon(true);
            thread.start();
        }
        Object lock = TuneStore.cacheLock;
        Context context = getApplicationContext() != null ? getApplicationContext() : this;
        new Thread(new BackgroundTask8(context, 11), "tunes-ours").start();
        // The setupFiles extra counts only on a fresh start; onNewIntent handles it for a reused
        // instance.
        if (bundle == null && getIntent() != null && getIntent().getBooleanExtra("setupFiles", false)) {
            setupFilesRequested = true;
        }
        DashPrefs.loadUnits(this);
        if (this.link.context == null) {
            this.link.context = getApplicationContext();
        }
        // The first setup-prompt check runs 3 s after creation.
        this.handler.postDelayed(this.setupPromptTask, 3000L);
        SharedPreferences sharedPreferences = getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        // One-time cleanBreak1 migration: it raises a notice flag when a custom layout existed,
        // clears qtRamSig when old bindings are present, and removes the old layout keys. The done
        // flag is written even when the inspection throws, so it never repeats.
        boolean migrated = sharedPreferences.getBoolean("cleanBreak1", false);
        String suffix = "";
        if (!migrated) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            try {
                if (sharedPreferences.getBoolean("layoutCustom", false)) {
                    edit.putBoolean("cleanBreakNotice", true);
                }
                String string = sharedPreferences.getString("customGaugeLayout", "");
                String string2 = sharedPreferences.getString("qtBindings", "{}");
                if (string != null && string.contains("qtCfg") || string2 != null && string2.length() > 2) {
                    edit.putString("qtRamSig", "");
                }
            } catch (Throwable unused) {
            }
            edit.remove("layoutCustom").remove("customGaugeLayout").putBoolean("cleanBreak1", true).apply();
        }
        SharedPreferences sharedPreferences2 = getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        // One-time cleanBreak2 migration: it makes sure the main dash id names an existing dash,
        // migrates dashes and removes legacyDashes. Errors are ignored and the flag is still set.
        if (!sharedPreferences2.getBoolean("cleanBreak2", false)) {
            try {
                String mainDash = DashPrefs.getActiveDash(this);
                if (mainDash == null || mainDash.isEmpty() || !DashStore.dashboardExists(this, mainDash)) {
                    DashPrefs.setActiveDash(this, DashPrefs.currentDashId(this));
                }
                DashPrefs.migrateLegacyGauges(this);
            } catch (Throwable unused2) {
            }
            sharedPreferences2.edit().putBoolean("cleanBreak2", true).remove("legacyDashes").apply();
        }
        SharedPreferences sharedPreferences3 = getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        // One-time: every user dash containing a wrapDial element gets the built-in speed pick. A
        // dash that fails to load is skipped.
        if (!sharedPreferences3.getBoolean("speedPicksPerDash", false)) {
            try {
                String[] builtinIds = DashStore.BUILTIN_NAMES;
                for (DashEntry dashEntry : (List<DashEntry>) DashStore.listDashFiles(new File(getFilesDir(), "dashes"), "user")) {
                    MediaLayout mediaLayout;
                    try {
                        mediaLayout = (MediaLayout) DashStore.loadDashboard(this, dashEntry.id).target;
                    } catch (Throwable unused3) {
                        continue;
                    }
                    ArrayList gauges = mediaLayout.allTracks();
                    for (int i = 0; i < gauges.size(); i++) {
                        if ("wrapDial".equals(((TplElement) gauges.get(i)).type)) {
                            DashPrefs.copyDashCells(this, DashStore.qualifyName("builtin", "speed"), dashEntry.id);
                            break;
                        }
                    }
                }
            } catch (Throwable unused4) {
            }
            sharedPreferences3.edit().putBoolean("speedPicksPerDash", true).apply();
        }
        // Snapshot that onConfigurationChanged compares against.
        this.orientation = getResources().getConfiguration().orientation;
        this.screenWidthDp = getResources().getConfiguration().screenWidthDp;
        this.screenHeightDp = getResources().getConfiguration().screenHeightDp;
        new VehicleParams().load(this);
        DashPrefs.applyRotation(this);
        DiagnosticLog.init(getApplicationContext());
        int sdk = Build.VERSION.SDK_INT;
        // On API 29 and below, storage permission is requested at most once per install (request
        // 93), remembered by storageAskedOnce.
        if (sdk <= 29 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0
                && !getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("storageAskedOnce", false)) {
            getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("storageAskedOnce", true).apply();
            PermissionHelper.requestPermissionsSafe(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 93);
        }
        Context upgradeContext = getApplicationContext();
        new Thread(new OnboardUpgradeTask(this, upgradeContext, 1), "fw-upgrade").start();
        PermissionHelper.log.init(getApplicationContext());
        LapStorage.eventLogSpec.init(getApplicationContext());
        // Taken only from a fresh launch intent; onResume opens Nav when it is set on role 2 with
        // start screen 1.
        this.hudAutoStart = bundle == null && getIntent() != null && getIntent().getBooleanExtra("hudAutoStart", false);
        this.touchHelper = new TouchHelper(this, new DashActivityCallbacks(this));
        DiagnosticLog.log("DASH", "onCreate instance=" + Integer.toHexString(System.identityHashCode(this)));
        FrameLayout frameLayout = new FrameLayout(this);
        this.rootLayout = frameLayout;
        frameLayout.setBackgroundColor(-16777216);
        // dashContainer fills the root. loadDash inserts the renderer and its overlay at index 0,
        // below the coach chart added next.
        frameLayout.addView(this.dashContainer = new FrameLayout(this), new FrameLayout.LayoutParams(-1, -1));
        loadDash(this.dashContainer);
        (this.coachView = new ChartView(this)).setVisibility(View.GONE);
        this.dashContainer.addView(this.coachView, new FrameLayout.LayoutParams(-1, -1));
        (this.topPanel = new LinearLayout(this)).setOrientation(1);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
        layoutParams.gravity = 48;
        this.topPanel.setLayoutParams(layoutParams);
        // Banners stack top to bottom in the order added: alert, fault, engine, update, plus, then
        // the bar.
        TuneStatusPanel2 panel = this.hudOverlay;
        ViewGroup group = this.topPanel;
        (panel.dirtyCountView = panel.makeBanner(15.0f, true)).setTextColor(-1);
        panel.dirtyCountView.setBackgroundColor(-4776932);
        panel.dirtyCountView.setOnClickListener(new ViewClickHandler(panel, 0));
        group.addView(panel.dirtyCountView);
        (panel.dialogLabelView = panel.makeBanner(15.0f, true)).setTextColor(-16777216);
        panel.dialogLabelView.setBackgroundColor(-19712);
        panel.dialogLabelView.setOnClickListener(new ViewClickHandler(panel, 1));
        group.addView(panel.dialogLabelView);
        group.addView(panel.bannerView = panel.makeBanner(16.0f, false));
        (panel.statusView = panel.makeBanner(14.0f, true)).setTextColor(-16777216);
        panel.statusView.setBackgroundColor(-8336444);
        panel.statusView.setOnClickListener(new ViewClickHandler(panel, 2));
        group.addView(panel.statusView);
        (panel.extraView = panel.makeBanner(14.0f, true)).setTextColor(-1);
        panel.extraView.setBackgroundColor(-15374912);
        panel.extraView.setText(TuneUtil.text(panel.activity, 3763));
        panel.extraView.setOnClickListener(new ViewClickHandler(panel, 3));
        group.addView(panel.extraView);
        LinearLayout bar = this.topBar = buildTopBar();
        this.topPanel.addView(bar);
        Reloader levelReloader = this.reloader;
        ViewGroup container = this.dashContainer;
        // Level indicator: 24 by 40 dp at the top right (gravity 53) with 6 dp and 8 dp margins,
        // GONE until updateLevel decides.
        levelReloader.levelView = new LevelCheckView(levelReloader.activity);
        FrameLayout.LayoutParams levelParams = new FrameLayout.LayoutParams(TuneUtil.dpToPixels(levelReloader.activity.getResources(), 24.0f),
                TuneUtil.dpToPixels(levelReloader.activity.getResources(), 40.0f));
        levelParams.gravity = 53;
        levelParams.topMargin = TuneUtil.dpToPixels(levelReloader.activity.getResources(), 6.0f);
        levelParams.rightMargin = TuneUtil.dpToPixels(levelReloader.activity.getResources(), 8.0f);
        levelReloader.levelView.setLayoutParams(levelParams);
        levelReloader.levelView.setVisibility(View.GONE);
        container.addView(levelReloader.levelView);
        levelReloader.updateLevel();
        TuneStatusPanel status = this.statusPanel;
        DashActivity host;
        // The status overlay covers the root; its message row is centred horizontally, 44 dp from
        // the top (gravity 49).
        status.root = new FrameLayout(host = (DashActivity) status.host);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(-1, -1);
        ((FrameLayout) status.root).setLayoutParams(overlayParams);
        frameLayout.addView((FrameLayout) status.root);
        LinearLayout row = new LinearLayout(host);
        status.container = row;
        row.setOrientation(0);
        ((LinearLayout) status.container).setGravity(17);
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(-2, -2);
        rowParams.gravity = 49;
        rowParams.topMargin = status.dpToPx(44.0f);
        ((LinearLayout) status.container).setLayoutParams(rowParams);
        ((FrameLayout) status.root).addView((LinearLayout) status.container);
        frameLayout.addView(this.topPanel);
        (this.prevArrow = makeArrow("\u2039", 19, v -> switchDash(this, -1))).setContentDescription(TuneUtil.text(this, 619));
        (this.nextArrow = makeArrow("\u203a", 21, v -> switchDash(this, 1))).setContentDescription(TuneUtil.text(this, 620));
        // The arrows sit at the left and right centre (gravity 19 and 21) and stay transparent and
        // GONE until showTopBar fades them in.
        frameLayout.addView(this.prevArrow);
        frameLayout.addView(this.nextArrow);
        (this.versionLabel = new TextView(this)).setText("v" + DashForgeUtils.versionName(this));
        // Version label at the bottom right (gravity 85), transparent and GONE until faded in like
        // the arrows.
        this.versionLabel.setTextColor(-1);
        this.versionLabel.setTextSize(11.0f);
        this.versionLabel.setGravity(5);
        this.versionLabel.setPadding(dp(6.0f), dp(4.0f), dp(8.0f), dp(6.0f));
        this.versionLabel.setAlpha(0.0f);
        this.versionLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams versionParams = new FrameLayout.LayoutParams(-2, -2);
        versionParams.gravity = 85;
        this.versionLabel.setLayoutParams(versionParams);
        frameLayout.addView(this.versionLabel);
        // Applied once the views exist; statusPanel.rebuildRows then fills the rows that
        // onData iterates.
        applyBarPosition();
        this.statusPanel.rebuildRows();
        DashActivity reloaderActivity = this.reloader.activity;
        FrameLayout reloaderContainer = reloaderActivity.dashContainer;
        if (reloaderContainer != null) {
            DashPrefs.applyHudMirror(reloaderContainer, reloaderActivity);
        }
        ThemeColors.applyBrightness(reloaderActivity, this.reloader.isNight(), DashPrefs.dashPrefs(reloaderActivity).getBoolean("hud", false));
        applyTheme();
        // Warning overlay: full screen and clickable, so touches do not reach the dashboard below.
        // The title is sized to 13% of screen height, with at most 3 lines and an ellipsis. It is
        // added last, so it draws above everything else.
        WarningOverlay overlay = this.warningOverlay;
        Context overlayContext;
        (overlay.overlay = new FrameLayout(overlayContext = overlay.activity)).setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        overlay.overlay.setVisibility(View.GONE);
        overlay.overlay.setClickable(true);
        LinearLayout column = new LinearLayout(overlayContext);
        column.setOrientation(1);
        column.setGravity(17);
        column.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        column.setPadding(TuneUtil.dpToPixels(overlay.activity.getResources(), 24.0f), TuneUtil.dpToPixels(overlay.activity.getResources(), 24.0f),
                TuneUtil.dpToPixels(overlay.activity.getResources(), 24.0f), TuneUtil.dpToPixels(overlay.activity.getResources(), 24.0f));
        (overlay.title = new TextView(overlayContext)).setGravity(17);
        overlay.title.setTextSize(0, overlayContext.getResources().getDisplayMetrics().heightPixels * 0.13f);
        TextView title = overlay.title;
        title.setTypeface(title.getTypeface(), 1);
        overlay.title.setMaxLines(3);
        overlay.title.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(overlay.title);
        (overlay.dismissButton = new Button(overlayContext)).setText(TuneUtil.text(overlayContext, 1120));
        overlay.dismissButton.setAllCaps(false);
        overlay.dismissButton.setTextSize(20.0f);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.topMargin = TuneUtil.dpToPixels(overlay.activity.getResources(), 20.0f);
        overlay.dismissButton.setLayoutParams(buttonParams);
        overlay.dismissButton.setOnClickListener(new ActionClickListener(14, overlay));
        column.addView(overlay.dismissButton);
        overlay.overlay.setOnLongClickListener(new TuneLongClick(2, overlay));
        overlay.overlay.addView(column);
        frameLayout.addView(overlay.overlay);
        setContentView(frameLayout);
        PermissionHelper.applyInsetPadding(frameLayout, false);
        DashPrefs.applyWindowFlags(this);
        // The root paints an opaque black background, so the window background is removed.
        getWindow().setBackgroundDrawable(null);
        frameLayout.setOnTouchListener(new ActivityTouchListener(this));
        showTopBar();
        EcuLinkManager manager = this.linkManager;
        manager.usbManager = (UsbManager) manager.dashActivity.getSystemService("usb");
        manager.btAdapter = BluetoothAdapter.getDefaultAdapter();
        // From here this instance owns the shared hooks, and teardown clears each one only while
        // it still refers to this instance.
        TuneUtils.controller = manager.pollTask;
        currentInstance = new WeakReference<>(this);
        EcuLink ecuLink = this.link;
        DashHudListener listener = this.hudListener;
        ecuLink.dashboard = this;
        ecuLink.listener = listener;
        EcuConnection connection = ecuLink.connection;
        // When joining a link that is already open, its signature and status are taken over. Any
        // pending setup signature is posted as a DashTask and cleared from the link.
        if (connection != null && EcuConnection.current == connection && connection.isOpen()) {
            String str = TuneUtil.signature;
            if (str != null && !str.isEmpty()) {
                this.signature = str;
            }
            DiagnosticLog.log("DASH", "picked up the running link".concat(this.logWriter.running ? " and datalog" : suffix));
            if (this.link.connectedStatus.length() > 0) {
                setStatus(this.link.connectedStatus, false);
            }
            String pending = this.link.pendingSetup;
            this.link.pendingSetup = null;
            if (pending != null) {
                this.handler.post(new DashTask(this, pending, 2));
            }
        }
        // A fresh intent is handed to the link manager only after the link hooks above are in
        // place.
        if (bundle == null) {
            this.linkManager.onAttachIntent(getIntent());
        }
        // After recreation, action 15 is posted when the saved state says a log was running.
        if (bundle != null && bundle.getBoolean("wasLogging", false)) {
            this.handler.post(new DashActionTask(this, 15));
        }
        EcuLinkManager usbManager = this.linkManager;
        IntentFilter intentFilter = new IntentFilter("cc.mibevo.dashforge.USB_PERMISSION");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        Context usbContext = usbManager.dashActivity;
        DeviceEventReceiver usbReceiver = usbManager.retryTask;
        // API 33 and later need an export flag; 4 is RECEIVER_NOT_EXPORTED.
        if (sdk >= 33) {
            usbContext.registerReceiver(usbReceiver, intentFilter, 4);
        } else {
            usbContext.registerReceiver(usbReceiver, intentFilter);
        }
        Reloader powerReloader = this.reloader;
        Context reloaderContext = powerReloader.activity;
        UtilityBroadcastReceiver powerReceiver = powerReloader.powerReceiver;
        IntentFilter powerFilter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
        if (sdk >= 33) {
            reloaderContext.registerReceiver(powerReceiver, powerFilter, 4);
        } else {
            reloaderContext.registerReceiver(powerReceiver, powerFilter);
        }
        UtilityBroadcastReceiver batteryReceiver = powerReloader.batteryReceiver;
        IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent battery;
        // BATTERY_CHANGED is sticky, so registration returns the current state at once, and
        // onBattery applies it without waiting for a change.
        if (sdk >= 33) {
            battery = reloaderContext.registerReceiver(batteryReceiver, batteryFilter, 4);
        } else {
            battery = reloaderContext.registerReceiver(batteryReceiver, batteryFilter);
        }
        if (battery != null) {
            powerReloader.onBattery(battery);
        }
        this.captureCallbacks = new DashActivityCallbacks(this);
        CaptureRecorder recorder = CaptureRecorder.INSTANCE;
        File externalFilesDir = getExternalFilesDir(null);
        DashActivityCallbacks callbacks = this.captureCallbacks;
        recorder.runDir = externalFilesDir;
        recorder.rootDir = FileScanHelper.startsFolderFor(externalFilesDir, "ms3");
        recorder.callbacks = callbacks;
        // Capture defaults to on. Auto-tune restarts when any of optimize, autotune or capture is
        // on.
        recorder.setEnabled(getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("capture", true));
        if (getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("optimize", false)
                || getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("autotune", false)
                || getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("capture", true)) {
            this.autoTune.loadHistoryThen(null);
        }
        Reloader carModeReloader = this.reloader;
        try {
            carModeReloader.activity.getContentResolver().registerContentObserver(Settings.System.getUriFor("car_mode"), false, carModeReloader.carModeObserver);
        } catch (Throwable unused) {
        }
        // With neither a USB manager nor a Bluetooth adapter, an error status is shown.
        if (this.linkManager.btAdapter == null && this.linkManager.usbManager == null) {
            setStatus(TuneUtil.text(this, 627), true);
        }
    }

    /**
     * Tears down with finishing false, then closes the link, HUD transports and log only when
     * truly leaving: finishing, not a configuration change, and still the owner.
     */
    @Override
    public final void onDestroy() {
        boolean finishing = isFinishing();
        EcuLink ecuLink = this.link;
        // Ownership is read before teardown, because teardown sets link.activity to null.
        boolean leaving = finishing && !isChangingConfigurations() && ecuLink.dashboard == this;
        teardown(false);
        if (leaving) {
            ecuLink.stopLink();
            ReportingService sender = ecuLink.hudSender;
            if (sender != null) {
                sender.stop();
                ecuLink.hudSender = null;
            }
            HudReceiver receiver = ecuLink.hudReceiver;
            if (receiver != null) {
                receiver.stop();
                ecuLink.hudReceiver = null;
            }
            ecuLink.datalog.stop();
            DiagnosticLog.log("DASH", "left the dashboard: link and log ended");
        }
        super.onDestroy();
    }

    /**
     * For a reused instance, clearing pendingLevel stops onResume from restoring an old menu. The
     * intent extras are then applied and the bar is shown.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MenuController.savedLevel = -1;
        DiagnosticLog.log("DASH", "onNewIntent (reused single instance)");
        if (intent != null && intent.getBooleanExtra("setupFiles", false)) {
            setupFilesRequested = true;
        }
        if (intent != null && intent.getBooleanExtra("hudAutoStart", false)) {
            reloader.startHud();
        }
        linkManager.onAttachIntent(intent);
        DashPrefs.hideSystemUi(this);
        showTopBar();
    }

    /**
     * Undoes what onResume started: the lap listener, update polling, billing sync, badge, GPS,
     * g-force sensor and tick. It drops the update manager's reference when it is this activity,
     * stops warning sound and blink, and flushes trip fuel without finishing.
     */
    @Override
    public final void onPause() {
        LapTimer2 lapTimer = LapTimer2.instance;
        lapTimer.listeners.remove(this.lapListener);
        resumed = false;
        if (UpdateManager.activityRef.get() == this) {
            UpdateManager.activityRef = new WeakReference<>(null);
        }
        UpdateManager.mainHandler.removeCallbacks(UpdateManager.checkRunnable);
        BackgroundTask8 syncTask = PlayBilling.connection;
        if (syncTask != null) {
            PlayBilling.mainHandler.removeCallbacks(syncTask);
            PlayBilling.connection = null;
        }
        badge.hide();
        GpsSpeedReader reader = gps;
        PermissionHelper.stopLocationUpdates(reader.activity, reader.locationListener);
        reader.lastFixQueried = false;
        if (gForceRegistered) {
            gForceRegistered = false;
            GForceSensor.unregister();
        }
        handler.removeCallbacks(tickTask);
        WarningOverlay overlay = this.warningOverlay;
        overlay.sound.stop();
        overlay.handler.removeCallbacks(overlay.blinkTask);
        try {
            TripFuelTracker.getInstance(this).saveTrips(false);
        } catch (Throwable unused) {
        }
        super.onPause();
    }

    /**
     * A result that PermissionHelper did not handle re-arms that request's ask-once flag so it can
     * be asked again. Off role 2, location (42) starts GPS updates or reports the denial. Request
     * 91 retries toggleLog while logging is off.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean handled = PermissionHelper.onPermissionResult(requestCode, permissions, grantResults);
        GpsSpeedReader reader = gps;
        if (requestCode == 42 && !handled) {
            reader.permissionRequested = false;
        } else if (requestCode == 42 && InstallIds.role(this) != 2) {
            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                reader.readLastKnownLocation();
            } else {
                reader.showApproximateWarning();
            }
        }
        String denied = "denied";
        if (requestCode == 4101 && !handled) {
            linkManager.nearbyRequested = false;
        } else if (requestCode == 4101) {
            // grantResults[0] is 0 (PERMISSION_GRANTED) when nearby devices were allowed.
            boolean allowed = grantResults[0] == 0;
            DiagnosticLog.log("BT", "Nearby devices ".concat(allowed ? "allowed" : "denied"));
            if (allowed && connectAfterPermission) {
                DashActionTask task = new DashActionTask(this, 6);
                handler.post(task);
            }
            connectAfterPermission = false;
        }
        if (requestCode == 4102 && !handled) {
            PermissionHelper.localNetRequested = false;
        } else if (requestCode == 4102) {
            DiagnosticLog.log("HUD", "local network access ".concat(grantResults[0] == 0 ? "allowed" : denied));
        }
        if (requestCode == 91 && !logWriter.running) {
            toggleLog();
        }
    }

    /**
     * Re-establishes what a pause may have stopped or left stale: bar contents, lap listener,
     * g-force sensor, cloud sync, dash reload and theme, menu restore, warnings, the transport for
     * the current role, GPS, setup prompts and auto-start. resumed becomes true partway through,
     * before the checks that read it.
     */
    @Override
    public final void onResume() {
        super.onResume();
        TextView view = logButton;
        if (view != null) {
            view.setText(logButtonText());
        }
        // The bar is rebuilt only when lap button presence changed.
        if (lapButtonShown != lapButtonEnabled()) {
            rebuildTopBar();
        }
        updateLapButton();
        LapTimer2 lapTimer = LapTimer2.instance;
        DashActionTask listener = this.lapListener;
        ArrayList listeners = lapTimer.listeners;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (!gForceRegistered) {
            gForceRegistered = true;
            GForceSensor.register(this);
        }
        cloudSync: {
            // Cloud sync runs at most every 6 h (21600000 ms) by elapsed time and, when
            // clockTrusted() is true, also by wall time. It is skipped on a metered or unknown
            // network. lastSyncAt is set before the network check, so a skipped attempt still
            // waits 6 h.
            if (getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("cloudSync", true) && SubscriptionManager.hasToken(this) && !SyncUtil.syncRunning
                    && ((SyncUtil.lastSyncAt == 0L || SystemClock.elapsedRealtime() - SyncUtil.lastSyncAt >= 21600000L)
                    && (!SyncUtil.clockTrusted() || System.currentTimeMillis() - DashPrefs.dashPrefs(this).getLong("lastSyncWall", 0L) >= 21600000L))) {
                SyncUtil.lastSyncAt = SystemClock.elapsedRealtime();
                try {
                    ConnectivityManager connectivity = (ConnectivityManager) getSystemService("connectivity");
                    if (connectivity == null) {
                        break cloudSync;
                    }
                    if (connectivity.isActiveNetworkMetered()) {
                        break cloudSync;
                    }
                } catch (Throwable e) {
                    break cloudSync;
                }
                SyncUtil.startSync(this, null);
            }
        }
        PermissionHelper.onPermissionResult(-1, null, null);
        updateCoach();
        FloatingBadge floatingBadge = this.badge;
        if (!floatingBadge.visible) {
            floatingBadge.visible = true;
            floatingBadge.handler.post(floatingBadge.hideTask);
        }
        TuneController2 controller = TuneController2.instance;
        // A linked tune controller shows the library import prompt once per instance; without one,
        // any controller dialog is dismissed.
        if (controller != null && controller.linked) {
            if (!tuneLibraryPrompted) {
                tuneLibraryPrompted = true;
                TuneLibraryActivity.confirmThenRun(this, new DashActionTask(this, 1), new DashActionTask(this, 0));
            }
        } else {
            TuneController2.dismiss();
        }
        resumed = true;
        // Clearing the shown label forces the next warning frame to redraw the overlay and play
        // its sound again.
        warningOverlay.shownLabel = null;
        if (EcuConnection.hasLink()) {
            SignatureVerifier.warmCache(this, TuneUtil.getSignatureFromPrefs(this));
        }
        // Trial-ended notice, once per trial id: the id is saved before anything is shown, so it
        // never repeats. Without a license and without Pro, users off role 2 who are not signed in
        // get a dialog and others a toast. trialNoticeShowing stops a second dialog and is reset
        // if showing throws.
        trialNotice: {
            if (!isFinishing() && !CacheState.trialNoticeShowing) {
                Set grants = InstallIds.grants;
                Entitlement trial = CacheState.trial(this);
                if (trial != null) {
                    synchronized (CacheState.class) {
                        CacheState.load(this);
                        if (CacheState.noticedTrial == trial.startTime) {
                            break trialNotice;
                        }
                    }
                    if (CacheState.license(this) == null) {
                        synchronized (CacheState.class) {
                            CacheState.noticedTrial = trial.startTime;
                            CacheState.save(this);
                        }
                        if (!InstallIds.isPro(this)) {
                            DiagnosticLog.log("ENT", "Pro trial: ended (" + trial.startTime + "), notice shown");
                            if (getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("role", 0) != 2 && !SubscriptionManager.hasToken(this)) {
                                CacheState.trialNoticeShowing = true;
                                try {
                                    String message = TuneUtil.text(this, 173);
                                    Dialog dialog = new AlertDialog.Builder(this).setTitle(TuneUtil.text(this, 96))
                                            .setMessage(message).setPositiveButton(TuneUtil.text(this, 56), null)
                                            .setNeutralButton(TuneUtil.text(this, 12), new DialogActionListener(5, this))
                                            .setOnDismissListener(new DismissFlagClearer(0)).show();
                                    TextView messageView;
                                    if (dialog == null) {
                                        messageView = null;
                                    } else {
                                        messageView = (TextView) dialog.findViewById(android.R.id.message);
                                    }
                                    if (messageView != null) {
                                        // The message becomes selectable while auto-links and link
                                        // clicks are turned off.
                                        messageView.setAutoLinkMask(0);
                                        messageView.setLinksClickable(false);
                                        messageView.setTextIsSelectable(true);
                                        if (Build.VERSION.SDK_INT >= 26) {
                                            ReceiverUtils.disableTextClassifier(messageView);
                                        }
                                    }
                                } catch (Throwable e) {
                                    CacheState.trialNoticeShowing = false;
                                }
                            } else {
                                Utils.showToast(this, 96, this, 1);
                            }
                        }
                    }
                }
            }
        }
        int[][] states = UpdateManager.WHATS_NEW_RES;
        // The update manager is pointed at this activity, fetched when due and checked; any
        // failure is logged, not thrown.
        try {
            UpdateManager.activityRef = new WeakReference<>(this);
            UpdateManager.lastScheduleAt = SystemClock.elapsedRealtime();
            Context applicationContext;
            if (getApplicationContext() != null) {
                applicationContext = getApplicationContext();
            } else {
                applicationContext = this;
            }
            UpdateManager.loadCachedUpdate(applicationContext);
            UpdateManager.showWhatsNewIfUpgraded(this);
            if (UpdateManager.isUpdateCheckEnabled(applicationContext)) {
                UpdateManager.scheduleBackgroundCheck(applicationContext);
            }
            UpdateManager.requestPlayUpdateInfo(applicationContext, false);
            UpdateManager.scheduleDelayedCheck();
        } catch (Throwable e) {
            Utils.logWithError("resume: ", "UPDATE", e);
        }
        try {
            // Billing sync starts 4 s after resume, not before nextSyncAt, and only when none is
            // already pending.
            if (PlayBilling.isPlayInstalled(this) && SystemClock.elapsedRealtime() >= PlayBilling.lastCheckTime && PlayBilling.connection == null) {
                Context context = getApplicationContext() != null ? getApplicationContext() : this;
                BackgroundTask8 task = PlayBilling.connection = new BackgroundTask8(context, 5);
                PlayBilling.mainHandler.postDelayed(task, 4000L);
            }
        } catch (Throwable e) {
            DiagnosticLog.log("BILLING", "Play: sync not started (" + e.getClass().getSimpleName() + ")");
        }
        // Time spent paused is not counted toward the age of the last frame.
        if (lastDataAt != 0L && !awaitingFirstData) {
            lastDataAt = SystemClock.elapsedRealtime();
        }
        DashPrefs.loadUnits(this);
        Dashboard dash = this.dashView;
        if (dash != null) {
            NavMapController navMap = dash.navController;
            // A nav map built for a different key is released and dropped, and the renderer is
            // invalidated.
            if (navMap != null && !navMap.styleKey.equals(NavMapController.styleKey(navMap.context))) {
                dash.navController.release();
                dash.navController = null;
                dash.invalidate();
            }
        }
        if (hideNavButton != getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hideNavMenuBar", false)) {
            rebuildTopBar();
        }
        updateNavButton();
        // Reloads when another dash was picked or the store version changed while paused.
        if (dashChanged()) {
            reloadDash();
        }
        DashPrefs.hideSystemUi(this);
        DashActivity reloaderActivity = reloader.activity;
        FrameLayout container = reloaderActivity.dashContainer;
        if (container != null) {
            DashPrefs.applyHudMirror(container, reloaderActivity);
        }
        ThemeColors.applyBrightness(reloaderActivity, reloader.isNight(), DashPrefs.dashPrefs(reloaderActivity).getBoolean("hud", false));
        applyTheme();
        SharedPreferences sharedPreferences = getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("cleanBreakNotice", false) && !isFinishing() && !isDestroyed()) {
            Reference shownFor = DashForgeUtils.noticeShownFor;
            if (shownFor == null || shownFor.get() != this) {
                DashForgeUtils.noticeShownFor = new WeakReference<>(this);
                new AlertDialog.Builder(this).setTitle(TuneUtil.text(this, 1331)).setMessage(TuneUtil.text(this, 1332))
                        .setPositiveButton(TuneUtil.text(this, 10), null).setOnDismissListener(new DismissHandler(0, sharedPreferences))
                        .show();
            }
        }
        MenuController menuController = menu;
        ArrayList titles = menuController.titleStack;
        ArrayList path = menuController.levelStack;
        int level = MenuController.savedLevel;
        // restores the menu screen that was open before the activity was recreated
        if (level >= 0) {
            MenuController.savedLevel = -1;
            path.clear();
            ArrayList savedPath = MenuController.savedBackStack;
            if (savedPath != null) {
                path.addAll(savedPath);
            }
            titles.clear();
            ArrayList savedTitles = MenuController.savedTitleStack;
            if (savedTitles != null) {
                titles.addAll(savedTitles);
            }
            int scroll = MenuController.savedScrollY;
            // Levels from 1000 upward depend on the firmware. If the firmware key changed, the
            // menu falls back to level 4 with a single Tuning entry and scroll 0.
            if (level >= 1000 && !menuController.currentFirmwareName().equals(MenuController.savedFirmwareName)) {
                DiagnosticLog.log("MENU", "the firmware changed while a screen was open: back to Tuning, not menu level " + level);
                path.clear();
                path.add(Integer.valueOf(0));
                titles.clear();
                String tuning = TuneUtil.stripMarkers(TuneUtil.text(menuController.activity, 2159));
                titles.add(TuneUtil.wrapBidi(tuning, tuning));
                level = 4;
                scroll = 0;
            }
            menuController.showPanel(level, false);
            // The scroll position is posted, so it applies after open() has built the menu.
            menuController.handler.post(new ScrollRunnable(menuController, scroll, 0));
        }
        Dashboard reloadDash = this.dashView;
        if (reloadDash != null) {
            reloadDash.reloadLabels();
        }
        statusPanel.rebuildRows();
        this.hudOverlay.refreshStatus();
        reloader.updateLevel();
        showTopBar();
        reloader.autoStartHandled = false;
        // Removing before posting keeps a single tick chain running.
        this.handler.removeCallbacks(tickTask);
        this.handler.post(tickTask);
        this.warnings.load(this);
        EcuLinkManager manager = linkManager;
        manager.handler.removeCallbacks(manager.reconnectTask);
        manager.linkAttempts = 0;
        manager.linkStartTime = 0L;
        // Reconnect bookkeeping starts fresh on every resume.
        manager.lastLinkMessages.clear();
        int role = InstallIds.role(this);
        EcuLink ecuLink = this.link;
        // Role 2 only receives: it closes any ECU link and sender, resets HUD signature detection
        // and starts the receiver. It asks once for location when outside temperature needs it and
        // no location permission is held.
        if (role == 2) {
            ecuLink.stopLink();
            ReportingService sender = ecuLink.hudSender;
            if (sender != null) {
                sender.stop();
                ecuLink.hudSender = null;
            }
            hudSignature = null;
            hudFirstFrameAt = 0L;
            if (ecuLink.context != null) {
                if (ecuLink.hudReceiver == null) {
                    ecuLink.hudReceiver = new HudReceiver();
                }
                if (!ecuLink.hudReceiver.started) {
                    ecuLink.hudReceiver.start3(ecuLink.context, ecuLink.handler, ecuLink);
                }
            }
            if (OutsideTemperature.shouldFetchTemp(this)) {
                GpsSpeedReader reader = gps;
                DashActivity readerActivity = reader.activity;
                if (!reader.permissionRequested && !PermissionHelper.isGranted(readerActivity, "android.permission.ACCESS_FINE_LOCATION")
                        && readerActivity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0 && !PermissionHelper.requestPending) {
                    reader.permissionRequested = true;
                    PermissionHelper.requestPermissionsSafe(readerActivity, new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"}, 42);
                }
            }
        } else {
            // Other roles stop the receiver. Role 1 starts the sender, while role 0 stops both
            // transports; both roles then start GPS and a reconnect attempt.
            HudReceiver receiver = ecuLink.hudReceiver;
            if (receiver != null) {
                receiver.stop();
                ecuLink.hudReceiver = null;
            }
            if (role == 1) {
                if (ecuLink.context != null) {
                    if (ecuLink.hudSender == null) {
                        ecuLink.hudSender = new ReportingService(true);
                    }
                    ecuLink.hudSender.start4(ecuLink.context, ecuLink.handler, ecuLink);
                }
            } else {
                ReportingService sender = ecuLink.hudSender;
                if (sender != null) {
                    sender.stop();
                    ecuLink.hudSender = null;
                }
                HudReceiver hudReceiver = ecuLink.hudReceiver;
                if (hudReceiver != null) {
                    hudReceiver.stop();
                    ecuLink.hudReceiver = null;
                }
            }
            gps.requestLocationAccess();
            manager.handler.post(manager.reconnectTask);
        }
        // roleTask runs 1.2 s later for roles 1 and 2.
        if (role != 0) {
            this.handler.postDelayed(roleTask, 1200L);
        }
        // A signature parked while paused is handled 600 ms after resume. Otherwise the prompt
        // check runs in 1.5 s when a link exists and no prompt has happened yet.
        String pending = pendingSetupSignature;
        if (pending != null) {
            pendingSetupSignature = null;
            this.handler.postDelayed(new DashTask(this, pending, 0), 600L);
        } else if (!setupPrompted && EcuConnection.hasLink()) {
            this.handler.postDelayed(setupPromptTask, 1500L);
        }
        // The home-folder thread starts once per process.
        if (!homeFolderChecked) {
            homeFolderChecked = true;
            Context applicationContext = getApplicationContext();
            new Thread(new OnboardUpgradeTask(this, applicationContext, 0), "home-folder").start();
        }
        // The setup-files task is rescheduled 600 ms ahead on every resume while requested.
        if (setupFilesRequested) {
            handler.removeCallbacks(setupFilesTask);
            handler.postDelayed(setupFilesTask, 600L);
        }
        // Nav auto-start happens once per instance, on role 2 with start screen 1.
        if (hudAutoStart && !hudAutoStarted && role == 2 && getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("hudStartScreen", 0) == 1) {
            hudAutoStarted = true;
            openNav("auto-start");
        }
    }

    /**
     * wasLogging lets onCreate restart the log after recreation.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("wasLogging", logWriter.running);
    }

    @Override
    public final void onStart() {
        super.onStart();
        DiagnosticLog.log("DASH", "onStart (foreground)");
    }

    /**
     * When this instance owns the link, the HUD receiver stops while backgrounded; onResume starts
     * it again on role 2.
     */
    @Override
    public final void onStop() {
        super.onStop();
        DiagnosticLog.log("DASH", "onStop (backgrounded)");
        EcuLink ecuLink = this.link;
        if (ecuLink.dashboard == this) {
            HudReceiver receiver = ecuLink.hudReceiver;
            if (receiver != null) {
                receiver.stop();
                ecuLink.hudReceiver = null;
            }
        }
    }

    /**
     * System UI is applied again whenever the window regains focus.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            DashPrefs.hideSystemUi(this);
        }
    }

    /**
     * Texts of 2 chars or fewer get a 48 dp minimum width and 4 dp side padding; a surrogate-pair
     * emoji counts as length 2. The weight is applied to the wrapper that wrap() created.
     */
    public final void styleButton(Button button, String str, String str2, float f) {
        if (button != null) {
            button.setText(str);
            button.setContentDescription(str2);
            if (str.length() <= 2) {
                button.setMinWidth(dp(48.0f));
                button.setMinimumWidth(dp(48.0f));
                button.setPadding(dp(4.0f), button.getPaddingTop(), dp(4.0f), button.getPaddingBottom());
            }
            if (button.getParent() instanceof View) {
                setWeight((View) button.getParent(), f);
            }
        }
    }

    /**
     * Loads the active dashboard and falls back to builtin:analog-grid-6 when loading throws.
     * Warning rules come from the layout, keyed by the id plus each rule's JSON hash joined with a
     * bar. If both candidates fail, the rules are cleared with an empty key and dashView stays
     * null.
     */
    public final void loadDash(FrameLayout frameLayout) {
        String active = DashPrefs.resolveHudDash(this);
        String chosen;
        if (DashPrefs.dashSide == 1) {
            chosen = DashPrefs.getActiveDash(this);
        } else {
            chosen = DashPrefs.getSideDash(this, DashPrefs.dashSide);
        }
        // The toast shows once per process, when the chosen slot's dash exists but is incompatible
        // and a different dash is active.
        if (!dashFallbackNoticed && chosen != null && !chosen.isEmpty() && !chosen.equals(active) && DashStore.dashboardExists(this, chosen) && !DashStore.isAvailable(this, chosen)) {
            dashFallbackNoticed = true;
            Utils.showToast(this, 646, this, 1);
        }
        // Recorded before loading, so a failed load still counts as loaded for dashChanged and
        // does not loop reloads.
        this.loadedDash = active;
        this.loadedDashVersion = DashStore.cacheVersion;
        this.dashView = null;
        // Adding each view at index 0 leaves the overlay at index 0 and the renderer at 1, both
        // beneath views added earlier.
        String[] candidates = {active, "builtin:analog-grid-6"};
        int i = 0;
        while (i < 2) {
            String id = candidates[i];
            try {
                MediaLayout mediaLayout = (MediaLayout) DashStore.loadDashboard(this, id).target;
                (this.dashView = new Dashboard(this)).setLayout(mediaLayout, id);
                Dashboard renderContext = this.dashView;
                renderContext.tuneHandler = (CallbackHub) this.tuneController.payload;
                renderContext.notifier = new DashActivityCallbacks(this);
                ArrayList arrayList = new ArrayList<>();
                StringBuilder sb = new StringBuilder(id);
                ArrayList messages = mediaLayout.warnings;
                for (int j = 0; j < messages.size(); j++) {
                    AlertMessage message = (AlertMessage) messages.get(j);
                    arrayList.add(WarningRule.fromUserJson(message.raw));
                    sb.append('|');
                    sb.append(message.raw.toString().hashCode());
                }
                this.warnings.setRules(this, arrayList, sb.toString());
                frameLayout.addView(this.dashView, 0, new FrameLayout.LayoutParams(-1, -1));
                frameLayout.addView(this.dashView.overlayView(), 0, new FrameLayout.LayoutParams(-1, -1));
                return;
            } catch (Throwable th) {
                DiagnosticLog.log("DASH", "dashboard " + id + " failed to load: " + th);
                this.dashView = null;
                i++;
            }
        }
        this.warnings.setRules(this, null, "");
    }

    /**
     * Creates the bar with a fresh set of button fields: menu, status, optional nav, connect,
     * optional lap, log and exit, each wrapped with its weight. connectButtonState is reset so the
     * new connect button gets its text.
     */
    public final LinearLayout buildTopBar() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(0);
        linearLayout.setBackgroundColor(0);
        int padding = dp(8.0f);
        linearLayout.setPadding(padding, dp(4.0f), padding, dp(4.0f));
        linearLayout.setGravity(16);
        boolean z = this.hideNavButton = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("hideNavMenuBar", false);
        linearLayout.addView(wrap(this.menuButton = makeButton(TuneUtil.text(this, 609), new DashClickListener(this, 0)), 1.0f));
        this.statusText = new TextView(this);
        this.statusText.setText(TuneUtil.text(this, 626));
        this.statusText.setTextColor(-5196098);
        this.statusText.setTextSize(14.0f);
        this.statusText.setPadding(dp(8.0f), 0, dp(8.0f), 0);
        this.statusText.setGravity(17);
        this.statusText.setSingleLine(true);
        this.statusText.setEllipsize(TextUtils.TruncateAt.END);
        this.statusText.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.statusText.setOnClickListener(new DashClickListener(this, 1));
        linearLayout.addView(wrap(this.statusText, 1.6f));
        if (!z) {
            linearLayout.addView(wrap(this.navButton = makeButton(TuneUtil.text(this, 610), new DashClickListener(this, 2)), 1.5f));
        }
        this.connectButton = makeButton(TuneUtil.text(this, 611), new DashClickListener(this, 3));
        this.connectButton.setMinWidth(0);
        this.connectButton.setMinimumWidth(0);
        this.connectButton.setPadding(dp(8.0f), this.connectButton.getPaddingTop(), dp(8.0f), this.connectButton.getPaddingBottom());
        this.connectButtonState = -1;
        updateConnectButton();
        linearLayout.addView(wrap(this.connectButton, 1.3f));
        boolean showLap = this.lapButtonShown = lapButtonEnabled();
        this.lapButton = null;
        if (showLap) {
            linearLayout.addView(wrap(this.lapButton = makeButton(lapButtonText(), new DashClickListener(this, 4)), 1.0f));
        }
        linearLayout.addView(wrap(this.logButton = makeButton(logButtonText(), new DashClickListener(this, 5)), 1.0f));
        Button button = makeButton(TuneUtil.text(this, 614), new DashClickListener(this, 6));
        this.exitButton = button;
        button.setTextColor(-37266);
        linearLayout.addView(wrap(this.exitButton, 1.0f));
        layoutButtons();
        return linearLayout;
    }

    /**
     * Hint arrow 44 by 72 dp at the given gravity, transparent and GONE until faded in.
     */
    public final TextView makeArrow(String str, int i, View.OnClickListener onClickListener) {
        TextView textView = new TextView(this);
        textView.setText(str);
        textView.setTextColor(-1);
        textView.setTextSize(30.0f);
        textView.setGravity(17);
        textView.setPadding(dp(4.0f), dp(10.0f), dp(4.0f), dp(10.0f));
        textView.setAlpha(0.0f);
        textView.setVisibility(View.GONE);
        textView.setOnClickListener(onClickListener);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp(44.0f), dp(72.0f));
        layoutParams.gravity = i;
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Builds the map lazily for the current signature, or for the last saved one when none is
     * held. An unknown name returns null.
     */
    public final DataChannel channel(String name) {
        if (channels == null) {
            String sig = signature;
            channels = ChannelRegistry.getChannelMap(this, sig != null && sig.length() > 0 ? signature : DashPrefs.dashPrefs(this).getString("lastSignature", null));
        }
        return (DataChannel) channels.get(name);
    }

    /**
     * Runs the action at once when confirmation is off or no ECU is connected. Otherwise the
     * message gains extra sentences for a pending write and for an unburned active tune.
     */
    public final void confirmExit(Runnable runnable) {
        if (!getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("exitConfirm", true) || !EcuConnection.isConnected()) {
            runnable.run();
            return;
        }
        StringBuilder sb = new StringBuilder(TuneUtil.text(this, 657));
        if (CacheState.qtSignature != null) {
            sb.append(' ');
            sb.append(TuneUtil.text(this, 658));
        }
        if (getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("tuneActive", false) && getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("tuneDirty", false)) {
            sb.append(' ');
            sb.append(TuneUtil.text(this, 659));
        }
        sb.append(' ');
        sb.append(TuneUtil.text(this, 660));
        new AlertDialog.Builder(this).setTitle(TuneUtil.text(this, 656)).setMessage(sb.toString()).setNegativeButton(TuneUtil.text(this, 602), null).setPositiveButton(TuneUtil.text(this, 603), new DialogRunListener(0, runnable)).show();
    }

    /**
     * Uses the saved label, then the store entry name, then the raw id.
     */
    public final String dashName() {
        String active = DashPrefs.resolveHudDash(this);
        String label = DashPrefs.getDashName(this, active);
        if (label != null && !label.isEmpty()) {
            return label;
        }
        ArrayList all = DashStore.listAllDashes(this);
        for (int i = 0; i < all.size(); i++) {
            DashEntry entry = (DashEntry) all.get(i);
            if (entry.id.equals(active)) {
                return entry.name;
            }
        }
        return active;
    }

    /**
     * True when another dash became active or any stored dash changed the store version.
     */
    public final boolean dashChanged() {
        return !loadedDash.equals(DashPrefs.resolveHudDash(this)) || loadedDashVersion != DashStore.cacheVersion;
    }

    /**
     * A locked feature dims the nav button to 45% opacity rather than hiding it.
     */
    public final void updateNavButton() {
        if (navButton == null) {
            return;
        }
        boolean hudRole = DashPrefs.dashPrefs(this).getInt("role", 0) == 2;
        navButton.setAlpha(InstallIds.isUnlocked(this, hudRole ? DashFeature.HUD : DashFeature.NAVIGATION) ? 1.0f : 0.45f);
    }

    /**
     * Marks the disconnect as user-made and turns off auto-connect before closing. The message
     * depends on whether the saved link type is bt.
     */
    public final void disconnect() {
        EcuLinkManager manager = this.linkManager;
        EcuLinkManager.blockedAfterDisconnect = true;
        EcuLinkManager.linkSuspended = true;
        manager.pendingDevice = null;
        manager.resetLinkState();
        String string = TuneUtil.text(this, "bt".equals(DashPrefs.dashPrefs(this).getString("type", null)) ? 628 : 629);
        setStatus(string, false);
        Toast.makeText(this, string, Toast.LENGTH_LONG).show();
    }

    /**
     * On DOWN it records bar visibility and resets consumeTouch. The gesture detector sees events
     * only when the menu is closed and no warning overlay is shown. If consumeTouch was set, the
     * rest of the gesture is swallowed; otherwise normal dispatch runs.
     */
    public final boolean handleTouch(MotionEvent event) {
        boolean menuOpen = menu.isPanelVisible();
        if (event.getActionMasked() == 0) {
            barHiddenAtPreviousDown = barHiddenAtDown;
            View view = topBar;
            barHiddenAtDown = !(view != null && view.getVisibility() == 0);
            consumeTouch = false;
        }
        View overlay = warningOverlay.overlay;
        boolean overlayShown = overlay != null && overlay.getVisibility() == 0;
        TouchHelper helper = this.touchHelper;
        if (helper != null && !menuOpen && !overlayShown) {
            GestureDetector detector = helper.detector;
            if (detector != null) {
                detector.onTouchEvent(event);
            }
        }
        if (consumeTouch) {
            int actionMasked = event.getActionMasked();
            if (actionMasked != 1 && actionMasked != 3) {
                return true;
            }
            consumeTouch = false;
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Private path to the platform back handling, used by superBack.
     */
    private void callSuperBack() {
        super.onBackPressed();
    }
}
