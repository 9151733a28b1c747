/*
 * Writes each slider progress into values at index and runs the callback after every change,
 * whether it came from the user or from code; touch start and stop do nothing.
 */
package unnamed;

import android.widget.SeekBar;

public final class SliderListener implements SeekBar.OnSeekBarChangeListener {
   public final TaskRunnable callback;
   public final int[] values;
   public final int index;

   public SliderListener(int[] values, int index, TaskRunnable callback) {
      this.values = values;
      this.index = index;
      this.callback = callback;
   }

   @Override
   public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      // The write comes before the callback so the callback sees the new value.
      this.values[this.index] = progress;
      this.callback.run();
   }

   @Override
   public final void onStartTrackingTouch(SeekBar bar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar bar) {
   }
}
