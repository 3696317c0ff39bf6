/** Stand-in for the Umeng social SDK's WeChat handler (friends, or moments with setToCircle). */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {
		super(5704);
	}

	public void setToCircle(boolean toCircle) {
		requestCode = toCircle ? 5705 : 5704;
	}
}
