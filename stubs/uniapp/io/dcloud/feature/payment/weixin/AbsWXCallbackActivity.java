/*
 * Stand-in for the WeChat sign-in callback base that the app's runtime supplies. Without the
 * WeChat SDK there is no response to hand on, so it is a plain Activity that closes at once.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
