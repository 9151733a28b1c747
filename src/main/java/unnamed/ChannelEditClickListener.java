/*
 * Turns the edit dialog's text fields into a channel spec string when its button is pressed,
 * falling back to defaults for blank or unparseable input, and passes the result to the callback's
 * onMessage.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

/** OnClickListener that splices the typed channel fields into a save-callback string. */
public final class ChannelEditClickListener implements DialogInterface.OnClickListener {
    public final EditText nameField;
    public final String defaultName;
    public final Listener callback;
    public final EditText channelField;
    public final EditText minField;
    public final EditText maxField;
    public final EditText thresholdField;

    public ChannelEditClickListener(EditText nameField, String defaultName, Listener callback, EditText channelField, EditText minField, EditText maxField, EditText thresholdField) {
        this.nameField = nameField;
        this.defaultName = defaultName;
        this.callback = callback;
        this.channelField = channelField;
        this.minField = minField;
        this.maxField = maxField;
        this.thresholdField = thresholdField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String nameValue = nameField.getText().toString().trim();
        // A name that is blank after trimming is replaced by defaultName.
        if (nameValue.isEmpty()) nameValue = defaultName;
        String channelValue = channelField.getText().toString().trim();
        String decimalText = minField.getText().toString();
        double decimals = 0.0;
        try {
            decimals = Double.parseDouble(decimalText.trim());
        } catch (Throwable ignored) {}
        // The text in minField is used as a decimal count, clamped to 0..6 and truncated: "7.9"
        // gives 6, "2.7" gives 2, "-1" gives 0, and text that fails to parse leaves 0.
        int decimalValue = (int) Math.max(0.0, Math.min(6.0, decimals));
        String minText = maxField.getText().toString();
        // maxField supplies the minimum and thresholdField the maximum; unparseable text keeps 0
        // and 100, and neither value is clamped or checked against the other.
        double minValue = 0.0;
        try {
            minValue = Double.parseDouble(minText.trim());
        } catch (Throwable ignored) {}
        String maxText = thresholdField.getText().toString();
        double maxValue = 100.0;
        try {
            maxValue = Double.parseDouble(maxText.trim());
        } catch (Throwable ignored) {}
        String spec = DashPrefs.buildChannelSpec(nameValue, channelValue, decimalValue, minValue, maxValue);
        callback.onMessage(spec);
    }
}
