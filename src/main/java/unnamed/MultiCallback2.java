/*
 * One class stands in for several callback interfaces: kind picks the behaviour, and owner holds
 * the object that behaviour casts back to. onResult handles auto-tune results; kind 1 switches an
 * entry off, and other kinds restore a stored key. accept forwards bytes from an auto-tune start,
 * onCalibrated fills two fields, provide reads a ValueHolder, and writeMessage writes a
 * length-delimited message. An owner of the wrong type makes these casts throw ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.VeAutoTuneActivity;
import cc.mibevo.dashforge.WarningsActivity;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class MultiCallback2 implements ByteConsumer, ReadCallback3, CalibrationCallback, ValueProvider {
    public final int kind;
    public final Object owner;

    public MultiCallback2() {
        super();
        // The no-arg form uses kind 4 with an empty insertion-ordered map as owner.
        kind = 4;
        owner = new LinkedHashMap();
    }

    private final void noOp() {
    }

    private final void pass() {
    }

    @Override
    public void onResult(ChunkedMessage result) {
        int kind = this.kind;
        Object owner = this.owner;
        switch (kind) {
            case 1: {
                TuneRequest request = (TuneRequest) owner;
                String tableKey = (String) request.tableKey;
                DoneCallback callback = (DoneCallback) request.callback;
                SwitchOption entry = (SwitchOption) request.entry;
                Context context = (Context) request.context;
                // compressed marks success; on success only a log line and a null error reach the
                // callback.
                if (result.compressed) {
                    DiagnosticLog.log("AUTOTUNE", entry.key.concat(" switched off in RAM"));
                    callback.onDone(null);
                } else {
                    // On failure without a trailer, the entry is removed from the table's stored
                    // JSON; with a trailer it is kept.
                    if (!result.hasTrailer) {
                        JSONObject stored = TuneStore.load(context, tableKey);
                        stored.remove(entry.key);
                        TuneStore.save(context, tableKey, stored);
                    }
                    String error = result.name;
                    // A null name falls back to a localized default text, so a failure always
                    // gives the callback a non-null message.
                    callback.onDone(error == null ? TuneUtil.getStringOrFallback(context, 241) : error);
                }
                return;
            }
            default: {
                boolean success = result.compressed;
                RestoreRequest request = (RestoreRequest) owner;
                RestoreCallback callback = (RestoreCallback) request.callback;
                String key = (String) request.key;
                Context context = (Context) request.context;
                // Only a successful restore removes the key from the stored table; a failed one
                // keeps the saved value.
                if (success) {
                    String tableKey = (String) request.tableKey;
                    JSONObject stored = TuneStore.load(context, tableKey);
                    stored.remove(key);
                    TuneStore.save(context, tableKey, stored);
                    DiagnosticLog.log("AUTOTUNE", key.concat(" restored"));
                    callback.onDone(null);
                } else {
                    String error = result.name;
                    callback.onDone(error == null ? TuneUtil.getStringOrFallback(context, 246) : error);
                }
                return;
            }
        }
    }

    public void showWarning() {
        // Kind 5 shows nothing; every other kind expects a WarningsActivity as owner.
        switch (this.kind) {
            case 5:
                break;
            default:
                // Show warning toast
                WarningsActivity activity = (WarningsActivity) this.owner;
                String message = TuneUtil.getStringOrFallback((Context) activity, 2740);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void accept(byte[] value) {
        AutoTuneStartTask outer = (AutoTuneStartTask) this.owner;
        Bibliography state = outer.owner;
        // A null payload sends an error text to the retrying callback. Otherwise the bytes are
        // posted through element 2 of the TableSetting array, wrapped in a MultiCallback3 of kind
        // 24.
        if (value == null) {
            String errorMsg = TuneUtil.getStringOrFallback((VeAutoTuneActivity) state.third, 3021);
            ((RetryingResultCallback) state.second).onEvent(null, errorMsg);
        } else {
            ((TableSetting[]) state.fourth)[2].post(new MultiCallback3(24, this, value));
        }
    }

    @Override
    public void onCalibrated(CalibrationResult result) {
        ClickActionListener listener = (ClickActionListener) this.owner;

        // Update displayed values
        EditText field1 = (EditText) listener.firstArg;
        // Locale.US keeps '.' as the decimal separator. cdA shows 2 decimals and crr shows 3, for
        // example 0.0123 becomes "0.012".
        String formatted1 = String.format(Locale.US, "%.2f", result.cdA);
        field1.setText(formatted1);

        EditText field2 = (EditText) listener.secondArg;
        String formatted2 = String.format(Locale.US, "%.3f", result.crr);
        field2.setText(formatted2);

        Activity activity = (Activity) listener.activity;
        String message = TuneUtil.formatText(activity, 1234,
            LocationState.describeResult(activity, result));
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public Object provide() {
        return ((ValueHolder) this.owner).value;
    }

    public void writeMessage(int fieldNumber, Object value, FieldCodec writer) throws ProtoWriteException {
        CodedOutputStream output = (CodedOutputStream) this.owner;
        EncodedMessage message = (EncodedMessage) value;
        // Wire type 2 marks a length-delimited field. The size varint must come before the body,
        // so serializedSize runs before writeTo.
        output.writeTag(fieldNumber, 2);
        int size = message.serializedSize(writer);
        output.writeVarint(size);
        // Passes this instance as the target, so writeTo can call back into it.
        writer.writeTo(message, this);
    }

    public MultiCallback2(CodedOutputStream owner) {
        super();
        this.kind = 11;
        this.owner = owner;
        // Registers this instance as the stream's writer as soon as it is built.
        owner.writer = this;
    }

    public MultiCallback2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
