/*
 * Stand-in for the licence check, whose key server is not part of this source: keeps registrations
 * in preferences and refuses every key.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public class LicenseManager {
	private final SharedPreferences _prefs;
	private final Set<String> _registered = new HashSet<String>();

	public LicenseManager(Context context) {
		_prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void load() {
		_registered.addAll(_prefs.getStringSet("registered", new HashSet<String>()));
	}

	public void store() {
		_prefs.edit().putStringSet("registered", _registered).commit();
	}

	public boolean checkKey(int productId, int siteId, String key) {
		return false;
	}

	public void register(int bundleId, int productId, int siteId, String key) {
		if (checkKey(productId, siteId, key))
			register(productId, siteId);
	}

	public void register(int productId, int siteId) {
		_registered.add(productId + "/" + siteId);
	}

	public boolean isRegistered(int productId, int siteId) {
		return _registered.contains(productId + "/" + siteId);
	}
}
