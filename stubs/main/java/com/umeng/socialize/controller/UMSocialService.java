/** Stand-in for the Umeng social SDK's controller: sign-in for stand-in accounts, and kept shares. */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.media.ShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {
	private final Map<Class<?>, ShareContent> shares = new LinkedHashMap<>();
	private volatile boolean shareOpened;

	UMSocialService() {
	}

	public SocialConfig getConfig() {
		return SocialConfig.SHARED;
	}

	/** onStart, then onComplete with "uid" of the stand-in account. */
	public void doOauthVerify(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
		listener.onStart(platform);
		Bundle value = new Bundle();
		value.putString("uid", UMServiceFactory.account(platform)[0]);
		listener.onComplete(value, platform);
	}

	/** onStart, then onComplete(200, info) with the keys the login screen reads for the platform. */
	public void getPlatformInfo(Context context, SHARE_MEDIA platform, UMDataListener listener) {
		listener.onStart();
		String[] account = UMServiceFactory.account(platform);
		boolean wx = platform == SHARE_MEDIA.WEIXIN;
		Map<String, Object> info = new HashMap<>();
		info.put(platform == SHARE_MEDIA.SINA ? "uid" : "openid", account[0]);
		info.put(wx ? "nickname" : "screen_name", account[1]);
		info.put(wx ? "headimgurl" : "profile_image_url", account[2]);
		listener.onComplete(200, info);
	}

	/** Keeps the content; a later one of the same class replaces it. */
	public synchronized void setShareMedia(ShareContent content) {
		shares.put(content.getClass(), content);
	}

	public void openShare(Activity activity, boolean forceToShare) {
		shareOpened = true;
	}

	/** The kept contents, in the order their classes were first set. */
	public synchronized List<ShareContent> getShareMedia() {
		return new ArrayList<>(shares.values());
	}

	public boolean isShareOpened() {
		return shareOpened;
	}
}
