/** Stand-in for the Umeng social SDK's SSO handler base: a request code and registration. */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.controller.SocialConfig;

public abstract class UMSsoHandler {
	protected int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	/** Sign-in already completed in doOauthVerify, so there is nothing to finish here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	public void addToSocialSDK() {
		SocialConfig.SHARED.setSsoHandler(this);
	}
}
