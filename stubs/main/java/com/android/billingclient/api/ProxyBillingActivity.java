/*
 * Stand-in for the Play Billing library's ProxyBillingActivity (the library is not on Maven
 * Central). The real one hosts Play's purchase screen; here no store is reachable, so the
 * activity ends at once, unpaid: the result is RESULT_CANCELED and nothing is bought.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
