package unnamed;

import android.view.View;

import cc.mibevo.dashforge.GearCalActivity;

/**
 * Steps the gear count on the calibration screen: selector 0 steps down, any other value steps up.
 */
public final class GearStepClickListener implements View.OnClickListener {
   public final int step;
   public final GearCalActivity activity;

   /**
    * selector is only compared with 0, so any other value still steps by exactly one.
    */
   public GearStepClickListener(GearCalActivity activity, int selector) {
      this.step = selector;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      int step = this.step;
      GearCalActivity activity = this.activity;
      switch (step) {
         case 0:
            GearCalActivity.adjustGearCount(activity, -1);
            return;
         default:
            GearCalActivity.adjustGearCount(activity, 1);
      }
   }
}
