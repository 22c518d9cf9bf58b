/*
 * Builds one centered white-on-black text view with three version lines: the package's
 * versionName, the Conf.FENMERO_VER constant and the "contents_version" preference.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import jp.co.seltazo.html5app.common.Conf;
import jp.o2soft.lib.CommonLib;

/**
 * Shows the app's version, the platform version and the content version.
 */
public class VersionActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appVersion = "";
		try {
			// Stays empty when the package lookup throws, so the other two lines still show.
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// loadPreferences gives null for a key never saved, and the ternary below prints that as
		// an empty string.
		String contentsVersion = CommonLib.loadPreferences(this, "contents_version");
		TextView text = CommonLib.makeTextView(this, "App " + appVersion + "\nFenmero " + Conf.FENMERO_VER
				+ "\nContents " + (contentsVersion == null ? "" : contentsVersion), 18, Color.WHITE, Gravity.CENTER);
		text.setBackgroundColor(Color.BLACK);
		setContentView(text);
	}
}
