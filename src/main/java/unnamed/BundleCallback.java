/*
 * Finishes an install task from the result bundle: error code 0 completes the completer with a
 * null result, and any other code fails it with a CodedException carrying that code.
 */
package unnamed;

import android.os.Bundle;

public final class BundleCallback extends AppUpdateCallbackStub {
   public BundleCallback(
      UpdateService callback,
      AcknowledgeParams params,
      TaskCompleter completer
   ) {
      super(callback, params, completer);
   }

   @Override
   public final void onSecondaryBundle(Bundle bundle) {
      super.onSecondaryBundle(bundle);
      // A missing "error.code" key reads as -2, which is nonzero and so counts as a failure.
      int code = bundle.getInt("error.code", -2);
      TaskCompleter completer = this.updateListener;
      if (code != 0) {
         CodedException exc = new CodedException(
            bundle.getInt("error.code", -2), "Install Error"
         );
         completer.setException(exc);
      } else {
         completer.setResult(null);
      }
   }
}
