// Stand-in for the push SDK, which can't be had here. It keeps the push settings in the app's preferences, gives a
// registration id (eid) on a start or commit once a key and secret are set, and reports to the delegate on the main
// thread. A push message arrives as the delegate's didReceivePushMessage(json), called by whoever plays the push service.
package com.livepasspush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class LivepassPushSDK {
	public static boolean isActive = false;

	private static LivepassPushSDK instance;
	private static LivepassPushSDKDelegate delegate;
	private static String apiKey;
	private static String apiSecret;
	private static Context context;

	public static LivepassPushSDK getInstatnce(Context c) {
		context = c.getApplicationContext();
		if (instance == null) instance = new LivepassPushSDK();
		return instance;
	}

	public static void setPHDelegate(LivepassPushSDKDelegate d) { delegate = d; }
	public static void setApiKey(String key) { apiKey = key; }
	public static void setApiSecret(String secret) { apiSecret = secret; }
	public static void setDebugMode(boolean debug) {}

	public void start() {
		final boolean ok = register();
		post(new Runnable() {
			public void run() {
				if (ok) delegate.didRegisterRegIDWithUserInfo();
				else delegate.didFailToRegisterRegIDWithError();
			}
		});
	}

	public static void commitData() {
		final boolean ok = register();
		post(new Runnable() {
			public void run() {
				if (ok) delegate.didCommitData();
				else delegate.didFailToCommitDataWithError();
			}
		});
	}

	private static boolean register() {
		if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) return false;
		if (getEid() == null) prefs().edit().putString("eid", UUID.randomUUID().toString()).commit();
		return true;
	}

	private static void post(Runnable r) {
		if (delegate != null) new Handler(Looper.getMainLooper()).post(r);
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences("livepass_push_sdk", Context.MODE_PRIVATE);
	}

	public static String getUuId() {
		String uuid = prefs().getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs().edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static String getEid() { return prefs().getString("eid", null); }

	public static void setAlias(String alias) { prefs().edit().putString("alias", alias).commit(); }
	public static String getAlias() { return prefs().getString("alias", null); }

	public static void setTags(ArrayList<String> tags) { prefs().edit().putString("tags", String.join("\n", tags)).commit(); }
	public static ArrayList<String> getTags() {
		String tags = prefs().getString("tags", null);
		if (tags == null) return null;
		return tags.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(tags.split("\n")));
	}

	public static void setNotificationEnabled(boolean enabled) { prefs().edit().putBoolean("notification", enabled).commit(); }
	public static boolean getNotificationEnabled() { return prefs().getBoolean("notification", true); }

	public static void setLocationEnabled(boolean enabled) { prefs().edit().putBoolean("location", enabled).commit(); }
	public static boolean getLocationEnabled() { return prefs().getBoolean("location", false); }
}
