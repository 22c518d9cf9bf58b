package jp.o2soft.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;

/**
 * Helpers shared by the app: preferences, views, dialogs, hashing, HTTP and files.
 */
public class CommonLib {

	public static String loadPreferences(Context context, String key) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, null);
	}

	// Committed at once: worker threads read the value back right after.
	public static void savePreferences(Context context, String key, String value) {
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static TextView makeTextView(Context context, String text, int size, int color, int gravity) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(size);
		tv.setTextColor(color);
		tv.setGravity(gravity);
		return tv;
	}

	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// The body of a GET; throws on a connection failure or an error status.
	public static byte[] http2data(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			if (con.getResponseCode() >= 400) throw new IOException("HTTP " + con.getResponseCode());
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}

	// Deletes a file, or a folder with its contents.
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteFile(child);
		}
		file.delete();
	}

	// The next time (epoch s) after now, stepping from fireDate by the interval; 0 for an unknown interval.
	public static long getRepeatTime(String repeatInterval, int fireDate) {
		int field;
		if (repeatInterval.equals("minute")) field = Calendar.MINUTE;
		else if (repeatInterval.equals("hour")) field = Calendar.HOUR_OF_DAY;
		else if (repeatInterval.equals("day")) field = Calendar.DAY_OF_MONTH;
		else if (repeatInterval.equals("week")) field = Calendar.WEEK_OF_YEAR;
		else if (repeatInterval.equals("month")) field = Calendar.MONTH;
		else if (repeatInterval.equals("year")) field = Calendar.YEAR;
		else return 0;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(fireDate * 1000L);
		long now = System.currentTimeMillis();
		// Each step counts from fireDate itself, so a short month does not pull a month-end date back for good.
		for (int n = 1; cal.getTimeInMillis() <= now; n++) {
			cal.setTimeInMillis(fireDate * 1000L);
			cal.add(field, n);
		}
		return cal.getTimeInMillis() / 1000L;
	}
}
