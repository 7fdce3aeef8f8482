/*
 * Empty subclass; WeChat payment callbacks are handled entirely by the inherited DCloud activity.
 */
package com.welnolia.healthok.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
