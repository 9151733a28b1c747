/*
 * Receives the billing library's reply to an in-app message request: when a bundle arrives it
 * reads the response code, the purchase token and the purchase id, and it always writes a
 * diagnostic log line.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class InAppMessageReceiver extends ResultReceiver {
    public InAppMessageReceiver(Handler handler) {
        super(handler);
    }

    @Override
    public final void onReceiveResult(int i, Bundle bundle) {
        // With a null bundle nothing is read, and the reply is still logged.
        if (bundle != null) {
            int code = BillingCodes.responseCode;
            bundle.getInt("IN_APP_MESSAGE_RESPONSE_CODE", 0);
            bundle.getString("IN_APP_MESSAGE_PURCHASE_TOKEN");
            bundle.getString("IN_APP_MESSAGE_PURCHASE_ID");
        }
        DiagnosticLog.log("BILLING", "Play billing: in-app messages answered");
    }
}
