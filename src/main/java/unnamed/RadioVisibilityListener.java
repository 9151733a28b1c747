/*
 * Hides the text field while the trigger radio button is the checked one, and shows it for any
 * other choice, including a cleared group, where checkedId is -1.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class RadioVisibilityListener implements RadioGroup.OnCheckedChangeListener {
  public final EditText field;
  public final RadioButton trigger;

  public RadioVisibilityListener(EditText field, RadioButton trigger) {
    this.field = field;
    this.trigger = trigger;
  }

  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    boolean hide = checkedId == trigger.getId();
    field.setVisibility(hide ? View.GONE : View.VISIBLE);
  }
}
