/*
 * Adds nothing of its own; all behavior comes from Umeng's WeChat callback activity.
 */
package com.evtavio.ysc.xionghaidao.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
