/*
 * On an editor action, takes the trimmed input text. If it is non-empty, it dismisses the owner's
 * dialog and sends the text as feedback through the owner's gesture listener.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final EditText input;
    public final Owner dialogHolder;

    public EditorActionHandler(Owner owner, EditText editText) {
        this.dialogHolder = owner;
        this.input = editText;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        String trim = this.input.getText().toString().trim();
        // Blank or whitespace-only input returns false, so the dialog stays open and the action is
        // not consumed.
        if (trim.length() <= 0) {
            return false;
        }
        Owner owner = this.dialogHolder;
        ((Dialog) owner.dialog).dismiss();
        ((NavGestureListener) owner.gesture).sendFeedback(trim);
        return true;
    }
}
