/*
 * Handles a click on one output row of OutputTestActivity. Index 0 opens a single-choice dialog
 * over the field's enum labels, preselecting the activity's current value. Any other index opens a
 * decimal input, prefilled from the stored page image when the value fits. The chosen item or
 * typed text goes to DialogClickListener2 in mode 16 or 17. The negative button has no listener,
 * so it only closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import cc.mibevo.dashforge.OutputTestActivity;

public final class OutputClickListener implements View.OnClickListener {
    public final int index;
    public final OutputTestActivity activity;
    public final PacketField request;

    public OutputClickListener(OutputTestActivity activity, PacketField request, int index) {
        this.index = index;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                // Enumerated: pick from choices.
                String[] choices = request.enumLabels;
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getOutputLabel(request))
                        .setSingleChoiceItems(choices, activity.getOutputValue(request),
                                new DialogClickListener2(16, this, choices))
                        .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
                break;
            default:
                // Numeric: type a decimal value.
                EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The page image is looked up under a key combining the activity's page with
                // request.unusedInt.
                int key = EcuConfig.pageCode(activity.page, request.unusedInt);
                byte[] img = (byte[]) activity.pageData.get(key);
                // The whole encoded value must lie inside the image: a 2-byte type at offset 10
                // needs length 12 or more. Otherwise, or with no image under the key, the input
                // opens empty.
                if (img != null && request.byteOffset + ConfigValues.sizeOfDataType(request.encoding) <= img.length) {
                    long raw = ConfigValues.readPackedValue(img, request.byteOffset, request.encoding);
                    // The raw packed integer is decoded to engineering units, then formatted at
                    // the field's scale.
                    input.setText(DashForgeUtils.formatAdaptive(request.decode(raw), request.scale));
                }
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getOutputLabel(request)).setView(input)
                        .setPositiveButton(TuneUtil.getStringOrFallback(activity, 2687), new DialogClickListener2(17, this, input))
                        .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
                break;
        }
    }
}
