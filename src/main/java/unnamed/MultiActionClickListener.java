/*
 * Routes a single onClick through a kind code that is fixed when the listener is built. The
 * general constructor takes the kind from its caller. The WarningRule constructor always uses kind
 * 2 and reuses the shared fields: the rule goes in data, the operator button in view, the flag
 * array in payload and the CheckBox in host. onClick casts those fields back to the types its
 * branch expects, so each kind only works with fields filled for that kind.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cc.mibevo.dashforge.ChannelAssignActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.Serializable;

/**
 * Forwards user-interface callbacks into the host:
 * <ul>
 *   <li>kind=0: per-{@link ChannelSlot} picker dialog for assigning logger channels.</li>
 *   <li>kind=1: clears the heatmap selection and redraws the heatmap.</li>
 *   <li>kind=2: warning rule comparison toggle (above/below).</li>
 * </ul>
 */
public final class MultiActionClickListener implements View.OnClickListener {

    public final int kind;

    /**
     * Typed as KeyEvent.Callback because it holds either an Activity or a CheckBox, and both
     * implement that interface.
     */
    public final KeyEvent.Callback host;
    public final View view;

    public final Object data;
    public final Serializable payload;

    public MultiActionClickListener(ForgeBaseActivity host, Object data, Serializable payload, View view, int kind) {
        this.kind = kind;
        this.host = host;
        this.data = data;
        this.payload = payload;
        this.view = view;
    }

    public MultiActionClickListener(WarningRule rule, Button opButton, boolean[] slotRef2, CheckBox cb) {
        this.kind = 2;
        this.data = rule;
        this.view = opButton;
        this.payload = slotRef2;
        this.host = cb;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ChannelAssignActivity act = (ChannelAssignActivity) host;
                final ChannelSlot slot = (ChannelSlot) data;
                final String key = (String) payload;
                final Button clickedBtn = (Button) view;
                String stored = DashPrefs.getChannelValue(act, act.profileKey, slot.key);
                // Stored values that begin with "ch:" are user formulas, and the text after the
                // three-character prefix is shown as an extra option.
                final boolean isUserFormula = stored != null && stored.startsWith("ch:");
                // Sets how many fixed options come before the channel labels. For example, with 5
                // labels and a user formula, base is 3 and the dialog lists 8 items, with labels
                // at indexes 3 to 7.
                int base = isUserFormula ? 3 : 2;
                String[] opts = new String[act.channelLabels.length + base];
                opts[0] = TuneUtil.format(act, 1060, act.describeChannel(slot.channel));
                opts[1] = TuneUtil.text(act, 1061);
                if (isUserFormula) {
                    opts[2] = TuneUtil.format(act, 1062, stored.substring(3));
                }
                System.arraycopy(act.channelLabels, 0, opts, base, act.channelLabels.length);
                // base is passed on so the item listener can turn a clicked index back into a
                // channel-label index.
                new AlertDialog.Builder(act).setTitle(key).setItems(opts, new ChannelAssignClickListener(act, isUserFormula, stored, key, slot, clickedBtn, base)).setNegativeButton(TuneUtil.text(act, 11), null).show();
                break;
            case 1:
                TuneController controller = ((VeAutoTuneActivity) host).session;
                if (controller == null) {
                    ((ExhaustDelayModel) data).delayTable = null;
                } else {
                    // When a tuning session exists, the table is cleared under the learner's lock
                    // so it does not change in the middle of the session's own access.
                    synchronized (controller.learner) {
                        ((ExhaustDelayModel) data).delayTable = null;
                    }
                }
                ((ExhaustDelayModel[]) payload)[0].delayTable = null;
                ((HeatmapView) view).invalidate();
                break;
            default:
                WarningRule r = (WarningRule) data;
                // Op 0 becomes 1 and any other value becomes 0, so repeated clicks switch between
                // "is above" and "is below".
                r.op = (r.op == 0) ? 1 : 0;
                ((Button) view).setText(r.op == 1 ? "is below" : "is above");
                // The CheckBox is kept in step with the operator only while the first element of
                // the flag array is false.
                if (!((boolean[]) payload)[0]) {
                    ((CheckBox) host).setChecked(r.op == 1);
                }
                break;

        }
    }

}
