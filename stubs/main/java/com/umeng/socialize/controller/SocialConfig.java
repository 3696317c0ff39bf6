/** Stand-in for the Umeng social SDK's shared config: SSO handlers by request code. */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SocialConfig {
	/** The one config; handlers add themselves here through addToSocialSDK(). */
	public static final SocialConfig SHARED = new SocialConfig();

	private final Map<Integer, UMSsoHandler> handlers = new ConcurrentHashMap<>();

	private SocialConfig() {
	}

	/** The handler registered for this request code, or null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return handlers.get(requestCode);
	}

	public void setSsoHandler(UMSsoHandler handler) {
		handlers.put(handler.getRequestCode(), handler);
	}

	/** No share panel is shown here, so there is nothing to take a platform off. */
	public void removePlatform(SHARE_MEDIA... platforms) {
	}
}
