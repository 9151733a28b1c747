/*
 * A byte callback that runs one step of a chained read and then starts the next step at index + 1.
 * The constructor used sets state and picks the mode. State 0 adds one "name=digest" entry to a
 * shared StringBuilder, and a null value ends the chain by clearing Flags.running. State 1 removes
 * field from the stored switch JSON when the decoded value equals type, then continues
 * LapStorage.applySwitchChain whatever the value was.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ChunkCallback implements ByteConsumer {
    public final TableSetting stream;
    public final int type;
    public final Context context;
    public final String key;
    public final String field;
    public final ArrayList list;
    public final int index;
    public final Object target;
    public final int state;

    /**
     * State 0 form: target is the StringBuilder that every step of the Flags.readChain chain
     * appends to.
     */
    public ChunkCallback(int type, int index, StringBuilder target, TableSetting stream, Context context, ArrayList list, String key, String field) {
        this.state = 0;
        this.type = type;
        this.index = index;
        this.target = target;
        this.stream = stream;
        this.context = context;
        this.list = list;
        this.key = key;
        this.field = field;
    }

    /**
     * State 1 form: target is the ResultCallback3 passed on to each later step of the switch
     * chain.
     */
    public ChunkCallback(TableSetting stream, int type, Context context, String key, String field, ArrayList list, int index, ResultCallback3 callback) {
        this.state = 1;
        this.stream = stream;
        this.type = type;
        this.context = context;
        this.key = key;
        this.field = field;
        this.list = list;
        this.index = index;
        this.target = callback;
    }

    @Override
    public final void accept(byte[] value) {
        switch (this.state) {
            case 0: {
                int type = this.type;
                // When type no longer equals Flags.generation, nothing is appended and the chain
                // is not continued.
                if (type == Flags.generation) {
                    if (value == null) {
                        // A null value stops the chain here without appending anything.
                        Flags.running = false;
                        return;
                    }
                    int index = this.index;
                    // A comma goes before every entry but the first, so index 0 writes "a=…" and
                    // index 1 then adds ",b=…".
                    if (index > 0) ((StringBuilder) target).append(',');
                    // entry is the same builder as target, because append returns its receiver;
                    // the digest below finishes this entry.
                    StringBuilder entry = ((StringBuilder) target).append(this.stream.setting.name).append('=');
                    // the entry holds a hash of "name=<encoded value>"
                    StringBuilder hashInput = new StringBuilder().append(this.stream.setting.name).append("=");
                    TableSetting stream = this.stream;
                    String encoded = null;
                    // Decoding errors are swallowed so that the hex form below is used instead.
                    // Settings with unit "bits" get prefix "o", and single-element settings get
                    // prefix "r".
                    try {
                        if ("bits".equals(stream.setting.unit))
                            encoded = "o" + stream.readValue(value);
                        else if (stream.elementCount() == 1)
                            encoded = "r" + stream.readBits(0, value);
                    } catch (Throwable ignored) {
                    }
                    if (encoded == null) {
                        StringBuilder hex = new StringBuilder("b");
                        for (byte b : value)
                            hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
                        encoded = hex.toString();
                    }
                    String text = hashInput.append(encoded).toString();
                    String digest = null;
                    try {
                        // If hashing or encoding throws, the entry is left as "name=" with nothing
                        // after it.
                        digest = TuneUtils.sha256Hex(3, text.getBytes("UTF-8"));
                    } catch (Throwable ignored) {
                    }
                    entry.append(digest == null ? "" : digest);
                    // Recurses into the next index with the same builder, so each entry is added
                    // in list order.
                    Flags.readChain(this.context, this.list, index + 1, this.key, (StringBuilder) target, this.field, type);
                }
                return;
            }
            default: {
                // The stored field is dropped only for a non-null value that decodes to exactly
                // type.
                if (value != null && this.stream.readValue(value) == this.type) {
                    JSONObject object = LapStorage.loadSwitchJson(this.context, this.key);
                    object.remove(this.field);
                    LapStorage.saveSwitchState(this.context, this.key, object);
                }
                // The chain always advances, including after a null value or a non-matching one.
                LapStorage.applySwitchChain(this.context, this.key, this.list, this.index + 1, (ResultCallback3) (this.target));
                return;
            }
        }
    }
}
