/*
 * Stand-in for the WeChat payment callback base that the app's runtime supplies. No payment
 * service is reached, so it always answers unpaid (RESULT_CANCELED) and closes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
