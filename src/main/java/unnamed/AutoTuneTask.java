/*
 * Runs one of two jobs, chosen by the constructor used and recorded in state. In state 0 it scans
 * stored tunes for one whose header signature matches a given signature, loads the best candidate
 * and posts the result, or null, to a Handler inside a BackgroundTask7. In state 1 it copies
 * edit-field and check-box values into an ExhaustDelayModel, holding the session lock when a
 * TuneController session exists, and then passes the model to TuneController.applyModel. The
 * Object-typed fields hold different objects in each state, and run casts them to match.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.ArrayList;

public final class AutoTuneTask implements Runnable {
    /**
     * 0 selects the tune lookup and 1 selects applying the exhaust-delay inputs; run sends any
     * value other than 0 down the input path.
     */
    public final int state;
    public final Object handler;
    public final Object target;
    public final Object text;
    public final Object options;
    public final Object callback;
    public final KeyEvent.Callback activity;
    public final KeyEvent.Callback dialog;
    public final Object input;
    public final Object tag;

    public AutoTuneTask(Context context, String signature, ParsedRecord tune, Handler handler, Activity editedMatch, ProgressDialog current, SettingsProfile unedited, String serial, Runnable onDone) {
        this.state = 0;
        this.target = context;
        this.text = signature;
        this.options = tune;
        this.handler = handler;
        this.activity = editedMatch;
        this.dialog = current;
        this.input = unedited;
        this.tag = serial;
        this.callback = onDone;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0: {
                Context context = (Context) this.target;
                ParsedRecord value = (ParsedRecord) this.options;
                String signature = (String) this.text;
                OfflineResult primaryFile = null;
                OfflineResult fallbackFile = null;
                // a failure part-way keeps whatever was found so far
                try {
                    ArrayList uneditedStored = new ArrayList<>();
                    ArrayList editedStored = new ArrayList<>();
                    ArrayList stored = TuneStore.listTunes(context, null);
                    int size = stored.size();
                    TuneEntry primary = null;
                    // Order of choice, best first: an unedited tune whose id equals the record's
                    // label, then unedited tunes with the same firmwareInfo, then the last edited
                    // tune seen with a matching label, then edited tunes with matching
                    // firmwareInfo.
                    for (int i = 0; i < size; i++) {
                        TuneEntry entry = (TuneEntry) stored.get(i);
                        OfflineResult candidateHeader = TuneStore.readTuneHeader(context, entry);
                        // A header qualifies only if it was read, its signature equals the
                        // requested one after stripBracket, and its source is empty.
                        if (candidateHeader == null || !TuneUtil.stripBracket(candidateHeader.signature).equals(signature) || !candidateHeader.source.isEmpty()) continue;
                        // An empty label never matches by id, so that record falls through to the
                        // firmwareInfo test; entries matched by label never go into the firmware
                        // lists.
                        if (value.label.isEmpty() || !value.label.equals(candidateHeader.id)) {
                            if (!value.firmwareInfo.isEmpty() && value.firmwareInfo.equals(candidateHeader.firmwareInfo)) {
                                (candidateHeader.edited ? editedStored : uneditedStored).add(entry);
                            }
                            continue;
                        }
                        // An edited label match is only remembered here, not loaded, because
                        // unedited firmware matches rank above it; a later edited match replaces
                        // an earlier one.
                        if (candidateHeader.edited) {
                            primary = entry;
                            continue;
                        }
                        primaryFile = LapStorage.loadCompleteTune(context, entry);
                        if (primaryFile != null) break;
                    }
                    if (primaryFile == null) {
                        for (int i = 0; i < uneditedStored.size(); i++) {
                            fallbackFile = LapStorage.loadCompleteTune(context, (TuneEntry) uneditedStored.get(i));
                            if (fallbackFile != null) break;
                        }
                    }
                    // Each step runs only when every earlier step loaded nothing, so at most one
                    // of primaryFile and fallbackFile ends up set.
                    if (primaryFile == null && fallbackFile == null && primary != null) {
                        primaryFile = LapStorage.loadCompleteTune(context, primary);
                    }
                    if (primaryFile == null && fallbackFile == null) {
                        for (int i = 0; i < editedStored.size(); i++) {
                            fallbackFile = LapStorage.loadCompleteTune(context, (TuneEntry) editedStored.get(i));
                            if (fallbackFile != null) break;
                        }
                    }
                } catch (Throwable t) {
                }
                // Null when nothing matched or loaded; BackgroundTask7 15 is posted either way.
                OfflineResult result = primaryFile == null ? fallbackFile : primaryFile;
                ((Handler) this.handler).post(new BackgroundTask7(15, this, result));
                return;
            }
            default: {
                VeAutoTuneActivity activity = (VeAutoTuneActivity) this.callback;
                TuneController controller = activity.session;
                // With a session, the model fields are written while its lock is held, so other
                // holders of that lock don't see a half-written model; with no session they are
                // written directly, and applyModel runs after the lock is released.
                if (controller != null) {
                    synchronized (controller.lock) {
                        this.applyInputs();
                    }
                } else {
                    this.applyInputs();
                }
                TuneController.applyModel((VeAutoTuneActivity) this.callback, (ExhaustDelayModel) this.target);
                return;
            }
        }
    }

    public AutoTuneTask(VeAutoTuneActivity activity, ExhaustDelayModel model, EditText displacementInput, EditText pipeFactorInput, EditText pipeDiameterInput, CheckBox splitBankBox, CheckBox turboBox, EditText sensorDelayInput, EditText overrideDelayInput) {
        this.state = 1;
        this.callback = activity;
        this.target = model;
        this.text = displacementInput;
        this.tag = pipeFactorInput;
        this.options = pipeDiameterInput;
        this.handler = splitBankBox;
        this.activity = turboBox;
        this.dialog = sensorDelayInput;
        this.input = overrideDelayInput;
    }

    /**
     * Each numeric field is read with the model's current value as the fallback for both
     * readNumber and finiteOr; displacement is the only number left unclamped.
     */
    public void applyInputs() {
        ExhaustDelayModel m = (ExhaustDelayModel) this.target;
        m.displacementLiters = VeAutoTuneActivity.finiteOr(VeAutoTuneActivity.readNumber((EditText) this.text, m.displacementLiters), m.displacementLiters);
        // Pipe factor is kept between 0.05 and 5.0, so a typed 8 is stored as 5.0.
        m.pipeFactor = VeAutoTuneActivity.clamp(VeAutoTuneActivity.finiteOr(VeAutoTuneActivity.readNumber((EditText) this.tag, m.pipeFactor), m.pipeFactor), 0.05, 5.0);
        m.pipeDiameterInches = VeAutoTuneActivity.clamp(VeAutoTuneActivity.finiteOr(VeAutoTuneActivity.readNumber((EditText) this.options, m.pipeDiameterInches), m.pipeDiameterInches), 1.0, 6.0);
        m.splitBank = ((CheckBox) this.handler).isChecked();
        m.turbo = ((CheckBox) this.activity).isChecked();
        m.sensorDelayMs = VeAutoTuneActivity.clamp(VeAutoTuneActivity.finiteOr(VeAutoTuneActivity.readNumber((EditText) this.dialog, m.sensorDelayMs), m.sensorDelayMs), 0.0, 1000.0);
        // The override keeps no old value: readNumber's default here is NaN, a NaN result is
        // stored as it is, and any other number is clamped to 20..2000, so 5000 becomes 2000 and
        // 10 becomes 20.
        double override = VeAutoTuneActivity.readNumber((EditText) this.input, Double.NaN);
        if (!Double.isNaN(override)) {
            override = VeAutoTuneActivity.clamp(override, 20.0, 2000.0);
        }
        m.overrideDelayMs = override;
    }
}
