/*
 * Reads and writes ints and strings in the private preferences file "app_settings". A key that is
 * not there gives back the caller's default.
 */
package com.weltetor.app;

import android.content.Context;
import android.content.SharedPreferences;

// 程序设置，保存在SharedPreferences中
public final class AppPreferences {

	private SharedPreferences prefs;

	public AppPreferences(Context context) {
		this.prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return this.prefs.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		// apply() saves in the background, but a get that follows on the same preferences already
		// returns the new value.
		this.prefs.edit().putInt(key, value).apply();
	}

	public String getString(String key, String defValue) {
		return this.prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		this.prefs.edit().putString(key, value).apply();
	}
}
