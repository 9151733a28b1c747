/*
 * Dialog button listener that writes its stored value into its stored PacketField through
 * OutputTestActivity.writeValue on every click, whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.OutputTestActivity;

//
//    Click listener that writes the given value to a field of OutputTestActivity
//
//
public final class OutputTestClickListener2 implements DialogInterface.OnClickListener
{
    public final double     value;
    public final PacketField modifyField;
    public final OutputTestActivity activity;

    public OutputTestClickListener2(final OutputTestActivity inActivity,
                                    final PacketField         inModifyField,
                                    final double                     inValue)
    {
        this.activity     = inActivity;
        this.modifyField = inModifyField;
        this.value        = inValue;
    }

    @Override
    public final void onClick(final DialogInterface ignored, final int arg)
    {
        String[] opNames = OutputTestActivity.testOutputNames;

        // The field and value are fixed at construction, so each click repeats the same write on
        // the same activity.
        activity.writeValue(modifyField, value);
    }
}
