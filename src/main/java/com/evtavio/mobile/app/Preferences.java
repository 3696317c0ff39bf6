/*
 * Stores the access token and the member info in the private "preferences" file. init() must run
 * before any getter or setter, and HiApplication.onCreate calls it.
 */
package com.evtavio.mobile.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.utils.AppUtils;
import com.google.gson.Gson;

/**
 * The signed-in state, kept in SharedPreferences so that it outlives a restart.
 */
public class Preferences {

	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_MEMBER_INFO = "member_info";
	/**
	 * Null until init(); every other method dereferences it.
	 */
	private static SharedPreferences mPreferences;

	public static void init(Context context) {
		mPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public static String getAccessToken() {
		return mPreferences.getString(KEY_ACCESS_TOKEN, AppUtils.DEFAULT_ACCESS_TOKEN);
	}

	public static void setAccessToken(String token) {
		// A null token is stored as the guest token, so a reader gets DEFAULT_ACCESS_TOKEN back.
		// commit() writes synchronously on the calling thread.
		mPreferences.edit().putString(KEY_ACCESS_TOKEN,
				token == null ? AppUtils.DEFAULT_ACCESS_TOKEN : token).commit();
	}

	/**
	 * null clears the stored member.
	 */
	public static void setMemberinfo(UserInfoVo user) {
		if (user == null) {
			mPreferences.edit().remove(KEY_MEMBER_INFO).commit();
		} else {
			// Saves the whole object as Gson JSON under one key.
			mPreferences.edit().putString(KEY_MEMBER_INFO, new Gson().toJson(user)).commit();
		}
	}
}
