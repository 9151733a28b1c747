package unnamed;

import android.os.Bundle;

public final class BundleCallback extends w90 {
   public BundleCallback(
      UpdateService callback,
      AcknowledgeParams params,
      TaskCompleter completer
   ) {
      super(callback, params, completer);
   }

   @Override
   public final void e(Bundle bundle) {
      // The base class handles the bundle first.
      super.e(bundle);
      // A missing error.code reads as -2 and counts as failure. Only 0 completes, with null.
      int code = bundle.getInt("error.code", -2);
      TaskCompleter completer = this.c;
      if (code != 0) {
         fd exc = new fd(
            bundle.getInt("error.code", -2)
         );
         completer.a(exc);
      } else {
         completer.b(null);
      }
   }
}
