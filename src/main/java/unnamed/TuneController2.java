/*
 * One class serves four forms, chosen by constructor, and each form stores different objects in
 * host, payload and view. The dashboard form drives the tune picker dialog, save requests and a
 * status badge. The tune-file form checks page checksums, re-spaces and saves an OfflineResult.
 * The value-source form answers channel reads from a packet with a ValueCache fallback, and the
 * output-test form counts write replies. Each method casts the fields for its own form, so calling
 * it on another form throws ClassCastException. The static instance is read by isActive, release
 * and collectDirtyIndices; the last casts its host to OfflineResult.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.OutputTestActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONObject;

public final class TuneController2 implements ValueSource, BaseListener2 {
    public static volatile TuneController2 instance;

    /**
     * DashActivity, OfflineResult, channel map or pending counter, depending on the form.
     */
    public final Object host;
    public final Object payload;
    /**
     * Mutable because the dashboard form creates its badge lazily in updateBadge.
     */
    public Object view;
    /**
     * Passed to evaluateChannel in the value-source form and to the finish callbacks in the
     * output-test form. In the tune-file form, saveOffline clears it after a successful write.
     */
    public boolean stale;
    /** Dashboard form: whether the ECU link was up at the last check. */
    public boolean linked;

    public TuneController2(DashActivity activity) {
        // Dashboard form: payload is a CallbackHub tagged 6 that points back to this controller.
        this.payload = new CallbackHub(6, this);
        this.host = activity;
    }

    /**
     * Tune-file form: host is the OfflineResult, payload the tune name looked up by respace, and view
     * the mark passed to writeTune.
     */
    public TuneController2(OfflineResult tuneFile, String tuneName, String mark) {
        this.host = tuneFile;
        this.payload = tuneName;
        this.view = mark;
    }

    /**
     * Value-source form: getDouble reads the map entry from the packet bytes and falls back to the
     * ValueCache.
     */
    public TuneController2(Map values, byte[] packet, boolean stale, ValueCache inner) {
        this.host = values;
        this.payload = packet;
        this.stale = stale;
        this.view = inner;
    }

    /**
     * Output-test form: pending is a one-element counter shared across write callbacks, and allOk
     * is a one-element flag that onError sets to true.
     */
    public TuneController2(OutputTestActivity activity, int[] pending, boolean stale, boolean[] allOk) {
        this.view = activity;
        this.host = pending;
        this.stale = stale;
        this.payload = allOk;
    }

    public static void showTuneDialog(final TuneController2 controller, final String pageName, final TplElement element) {
        DashActivity activity = (DashActivity) controller.host;
        final ArrayList tunes = TuneStore.listTunes(activity, null);
        String label = element.getRawStringOr("label", "");
        String title = label.isEmpty() ? TuneUtil.getStringOrFallback(activity, 3534) : label;
        boolean noBinding = FileUtil2.getBindingText(activity, pageName).isEmpty();
        // An active quick tune on this same page blocks the picker and shows only an information
        // dialog.
        if (CacheState.isQuickTuneActive() && pageName.equals(CacheState.qtSignature)) {
            new AlertDialog.Builder(activity).setTitle(TuneUtil.formatText(activity, 3552, title))
                    .setMessage(TuneUtil.getStringOrFallback(activity, 3553))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                    .show();
            return;
        }
        // With no stored tunes, only an information dialog is shown.
        if (tunes.isEmpty()) {
            new AlertDialog.Builder(activity).setTitle(TuneUtil.formatText(activity, 3552, title))
                    .setMessage(TuneUtil.getStringOrFallback(activity, 3554))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                    .show();
            return;
        }
        String[] names = new String[tunes.size()];
        String current = FileUtil2.getBindingText(activity, pageName);
        int checked = -1;
        int idx = 0;
        // The entry whose name equals the current binding is preselected. If none matches, checked
        // stays -1 and nothing is selected; with duplicate names the last match wins.
        while (idx < tunes.size()) {
            names[idx] = ((TuneEntry) tunes.get(idx)).name;
            if (names[idx].equals(current)) {
                checked = idx;
            }
            idx = idx + 1;
        }
        // A one-element array lets the single-choice listener record the pick for the positive
        // button's handler.
        final int[] choice = new int[]{checked};
        final CheckBox savedToggle = new CheckBox(activity);
        savedToggle.setText(TuneUtil.getStringOrFallback(activity, 3555));
        boolean bold;
        // The checkbox defaults to on, and is off only when the page has a saved binding whose "c"
        // value is 0.
        if (noBinding) {
            bold = true;
        } else {
            JSONObject bindings = FileUtil2.getBindings(activity);
            bold = true;
            JSONObject saved = bindings.optJSONObject(pageName);
            if (saved != null && saved.has("c") && saved.optInt("c", 1) == 0) {
                bold = false;
            }
        }
        savedToggle.setChecked(bold);
        int hPad = controller.dpToPx(20.0f);
        // The left padding is half the right, giving 10 dp against 20 dp.
        savedToggle.setPadding(hPad / 2, controller.dpToPx(8.0f), hPad, controller.dpToPx(4.0f));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.formatText(activity, 3556, title))
                .setSingleChoiceItems(names, checked, new DialogActionListener(6, choice))
                .setView(savedToggle)
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 3557), new DialogClickHandler3(controller, choice, pageName, names, savedToggle));
        // The neutral button is offered only when the page already has a binding.
        if (!noBinding) {
            builder.setNeutralButton(TuneUtil.getStringOrFallback(activity, 3560), new DialogClickListener2(19, controller, pageName));
        }
        // Kept so that dismiss can close the dialog later.
        shownDialog = builder.show();
    }

    // The tune pick dialog last shown, so the dashboard can close it.
    public static AlertDialog shownDialog;

    public static void dismiss() {
        AlertDialog dialog = shownDialog;
        // The reference is cleared before dismissing, so a second call does nothing.
        shownDialog = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Only the first call after activation does work. Other queue types in
     * EcuConnection.current are left in place.
     */
    public static void release() {
        if (instance != null) {
            instance = null;
            TuneUtil.reset();
            if (EcuConnection.current instanceof DeviceCommandQueue) {
                EcuConnection.current = null;
            }
        }
    }

    public static boolean isActive() {
        return instance != null;
    }

    // An offline tune is open, so the link and setup prompts wait.
    public static boolean isBusy() { return isActive(); }

    // Pages whose stored data no longer matches its recorded checksum.
    public static LinkedHashSet collectDirtyIndices(EcuConfig config) {
        // The set stays empty unless an instance exists, it is stale and config is non-null. Pages
        // 1 to pageCount inclusive are checked in order, skipping negative codes, missing pages,
        // null data and blank pages.
        LinkedHashSet dirty = new LinkedHashSet();
        TuneController2 current = instance;
        if (current != null && current.stale && config != null) {
            int index = 1;
            while (index <= config.pageCount) {
                int code = EcuConfig.pageCode(config, index);
                if (code >= 0) {
                    UsbPacket page = ((OfflineResult) current.host).findPage(code);
                    if (page != null) {
                        byte[] data = page.payload;
                        // The page's timestamp field holds its recorded checksum.
                        if (!(data == null) && OfflineResult.checksum(data) != page.timestamp
                                && !BurnHelper.isPageBlank(config, index)) {
                            dirty.add(index);
                        }
                    }
                }
                index = index + 1;
            }
        }
        return dirty;
    }

    /** Tune-file form: the pages whose data no longer matches their recorded checksum. */
    public int getMismatchCount() {
        int count = 0;
        for (UsbPacket page : ((OfflineResult) this.host).pages) {
            // Pages with a null payload are not counted.
            if (page.payload != null && OfflineResult.checksum(page.payload) != page.timestamp) count++;
        }
        return count;
    }

    public int dpToPx(float dp) {
        return TuneUtil.dpToPixels(((DashActivity) this.host).getResources(), dp);
    }

    public void requestSave() {
        DashActivity activity = (DashActivity) this.host;
        TaskRunner2 proceed = new TaskRunner2(3, this);
        // Without a quick tune, a signature mismatch asks for confirmation before proceed runs.
        // With a quick tune, requestQuickTune receives proceed. When there is neither, proceed
        // never runs.
        if (CacheState.qtSignature == null && CacheState.signatureMismatch(activity)) {
            CacheState.confirmAction(activity, proceed);
        } else {
            String sig = CacheState.qtSignature;
            if (sig != null) {
                CacheState.requestQuickTune(activity, sig,
                        new ResultHandler(TuneUtil.getStringOrFallback(activity, 3551), "", true), proceed);
            }
        }
        return;
    }

    @Override
    public void onError(String fileName) {
        ((boolean[]) this.payload)[0] = true;
        // The last outstanding reply decrements runCount and reports through onWritesDone. Unlike
        // onData, an error reply does not call updateStatus.
        int[] pending = (int[]) this.host;
        pending[0] = pending[0] - 1;
        if (pending[0] == 0) {
            OutputTestActivity.runCount--;
            ((OutputTestActivity) this.view).onWritesDone(this.stale);
        }
    }

    public boolean saveOffline(Context context) {
        OfflineResult tune = (OfflineResult) this.host;
        // A file with failed pages, or a re-space that reports an error, is not written. respace
        // returns null when no descriptor is found, so such a tune still saves.
        if (!tune.failedPages.isEmpty()) {
            DiagnosticLog.log("TUNE", "offline save refused: the file is damaged");
            return false;
        }
        if (this.respace(context) != null) {
            DiagnosticLog.log("TUNE", "offline save refused: a re-space stopped partway");
            return false;
        }
        Iterator iter = tune.pages.iterator();
        while (iter.hasNext()) {
            Object pageObj = iter.next();
            UsbPacket page = (UsbPacket) pageObj;
            long sum = OfflineResult.checksum(page.payload);
            // Any page whose checksum changed marks the tune as edited.
            if (sum != page.timestamp) {
                tune.edited = true;
            }
            // Every page's stored checksum is refreshed, so with unchanged payloads a later
            // getMismatchCount counts no page.
            page.timestamp = sum;
        }
        Context app = context.getApplicationContext();
        String result = TuneStore.writeTune(app, tune, (String) this.view);
        if (result != null) {
            // stale is cleared only when writeTune returns non-null, and that same result decides
            // the return value.
            this.stale = false;
        }
        if (result == null) {
            return false;
        }
        return true;
    }

    @Override
    public String[] getStrings(String channel) {
        ValueCache source = (ValueCache) this.view;
        if (source != null) {
            // Without a ValueCache, this form has no strings to give.
            return source.getStrings(channel);
        }
        return null;
    }

    public String respace(Context context) {
        // A null return means either that no descriptor was found or that getRespaceError reported
        // nothing for pages 1 to pageCount.
        EcuConfig definition = SignatureVerifier.findDescriptor(context, (String) this.payload);
        if (definition == null) {
            return null;
        }
        ArrayList targets = new ArrayList();
        int index = 1;
        while (index <= definition.pageCount) {
            targets.add(Integer.valueOf(index));
            index = index + 1;
        }
        return TornRespace.getRespaceError(context, definition, targets);
    }

    @Override
    public double getDouble(String channel) {
        DataChannel series = (DataChannel) ((Map) this.host).get(channel);
        // Missing or signed entries skip the packet and go straight to the fallback source.
        if (series != null && !series.signed) {
            double value = ChannelRegistry.evaluateChannel(series, (byte[]) this.payload, this.stale);
            // Fahrenheit reading converted to Celsius.
            if (series.selected && !Double.isNaN(value)) {
                // Example: 212 becomes (212 - 32) / 1.8 = 100.
                value = (value - 32.0) / 1.8;
            }
            // A NaN from the packet falls through to the ValueCache, and NaN is returned only when
            // both give NaN.
            if (!Double.isNaN(value)) {
                return value;
            }
        }
        ValueCache source = (ValueCache) this.view;
        if (source != null) {
            double built = source.getDouble(channel);
            if (!Double.isNaN(built)) {
                return built;
            }
        }
        return Double.NaN;
    }

    public void updateBadge() {
        DashActivity activity = (DashActivity) this.host;
        TuneStatusPanel panel = activity.statusPanel;
        FrameLayout root = (FrameLayout) panel.root;
        if (root == null) {
            return;
        }
        // The badge shows in two cases: a signature mismatch without a quick tune (text 3561), or
        // an active quick tune while dashView is null (text 3562). In every other case it is
        // hidden.
        String active = CacheState.isQuickTuneActive() ? CacheState.qtSignature : null;
        boolean conflict = active == null && CacheState.signatureMismatch(activity);
        if (!conflict) {
            if (active != null && activity.dashView == null) {
                // fall through to build a badge
            } else {
                TextView badge = (TextView) this.view;
                if (badge != null) {
                    badge.setVisibility(View.GONE);
                }
                return;
            }
        }
        // The badge is built once and then reused: bold 15 sp text on a pill with a 20 dp corner
        // radius.
        if ((TextView) this.view == null) {
            this.view = new TextView(activity);
            ((TextView) this.view).setTextSize(15.0f);
            ((TextView) this.view).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) this.view).setPadding(this.dpToPx(16.0f), this.dpToPx(6.0f), this.dpToPx(16.0f), this.dpToPx(6.0f));
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(this.dpToPx(20.0f));
            ((TextView) this.view).setBackground(pill);
            // -2 is WRAP_CONTENT for both width and height.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            // 49 is Gravity.TOP | Gravity.CENTER_HORIZONTAL (48 + 1), which centres the badge at
            // the top.
            params.gravity = 49;
            params.topMargin = this.dpToPx(8.0f);
            ((TextView) this.view).setLayoutParams(params);
            ((TextView) this.view).setOnClickListener(new ActionClickListener(9, this));
            TextView badge = (TextView) this.view;
            ((ArrayList) panel.ignoredViews).add(badge);
            ((FrameLayout) panel.root).addView(badge);
        }
        ((TextView) this.view).setText(TuneUtil.getStringOrFallback(activity, conflict ? 3561 : 3562));
        ThemeColors colors = activity.themeColors;
        // When the activity has no loaded theme colours, they are loaded here for this call.
        if (colors == null) {
            colors = ThemeColors.load(activity);
        }
        int accent;
        if (activity.reloader.isNight()) {
            accent = colors.activeNight;
        } else {
            accent = colors.activeDay;
        }
        GradientDrawable fill = (GradientDrawable) ((TextView) this.view).getBackground();
        fill.setColor(accent);
        ((TextView) this.view).setTextColor(DashPrefs.pickByLuminance(accent, -16316148, -1));
        ((TextView) this.view).setVisibility(View.VISIBLE);
        ((TextView) this.view).bringToFront();
        return;
    }

    @Override
    public void onData(byte[] data) {
        OutputTestActivity activity = (OutputTestActivity) this.view;
        int[] pending = (int[]) this.host;
        // Each reply decrements the shared counter. Only the last one decrements runCount and
        // calls finishWrites with the error flag that onError may have set.
        pending[0] = pending[0] - 1;
        if (pending[0] == 0) {
            OutputTestActivity.runCount--;
            activity.finishWrites(this.stale, ((boolean[]) this.payload)[0]);
        }
        // The status is refreshed after every successful reply, not only the last.
        activity.updateStatus();
    }

    @Override
    public double[] getDoubles(String channel) {
        // No array values are supplied.
        return null;
    }
}
