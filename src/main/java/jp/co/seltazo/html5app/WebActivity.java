/*
 * Hosts one tab's WebView and answers native calls made by its page. A page calls
 * fenmeroNative.exec(api, method, param, callbackId), and NativeBridge parses param on the bridge
 * thread. It then posts dispatch to the UI thread, which routes by api either to the parent
 * MainActivity or to the *Exec methods here. Answers are javascript: URLs that sendResponse loads
 * into this WebView, calling fenmero.<api>._<method>Success or Error. Calls that lack a permission
 * park their arguments in the temp fields until a grant. Camera and scanner results come back
 * through onActivityResult.
 */
package jp.co.seltazo.html5app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenmero.app.utilities.JSONUtility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.telribex.app.bigecho.NotificationReceiver;
import jp.o2soft.lib.CommonLib;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tab: a WebView showing the content, whose pages reach the native services through the fenmeroNative bridge.
 */
public class WebActivity extends Activity {
	/**
	 * Becomes true only after initView has built the WebView in onCreate.
	 */
	public boolean isCreate = false;
	/**
	 * needPermission fills these three with the call that waits on a permission request; a second
	 * request before an answer overwrites the first.
	 */
	public String tempMethod;
	public JSONObject tempOptions;
	/**
	 * -1 is what the geolocation, camera and barcode calls store, since they answer without a
	 * callback id.
	 */
	public int tempCallbackId = -1;

	/**
	 * Null before initView and after closeView; sendResponse and onKeyDown check for that.
	 */
	WebView _webView;
	int _tabIndex;
	/**
	 * URL of the current page, the base that dispatch resolves relative src and url options
	 * against.
	 */
	String _pageUrl;
	/**
	 * Turns true at the first openUrl, so it tells whether this tab has loaded anything yet.
	 */
	boolean _isLoad = false;
	/**
	 * The single listener of watchLocation; a new watch or clearWatch unregisters it from the
	 * LocationManager first.
	 */
	LocationListener _watchListener;
	/**
	 * Recorder between startRecord and stopRecord, and the path it writes, which stopRecord hands
	 * back to the page.
	 */
	MediaRecorder _recorder;
	String _recordPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_tabIndex = getIntent().getIntExtra("tab_index", 0);
		initView();
		isCreate = true;
		// Tab 0 is loaded by MainActivity once its content is ready; the other tabs load when first shown.
		if (_tabIndex > 0) loadTop();
	}

	/**
	 * The null guard means a repeat call builds no second view and only reapplies the settings
	 * below to the existing one.
	 */
	public void initView() {
		if (_webView == null) {
			_webView = new WebView(this);
			_webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// sendResponse answers also start here; skipping javascript: URLs keeps
					// _pageUrl on the real page, which stays the base for relative URLs.
					if (!url.startsWith("javascript:")) _pageUrl = url;
				}
			});
			// The page reaches this object as window.fenmeroNative, and only its
			// @JavascriptInterface methods are callable.
			_webView.addJavascriptInterface(new NativeBridge(), "fenmeroNative");
			setContentView(_webView);
		}
		WebSettings settings = _webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		// A configured WEBVIEW_USER_AGENT wins; otherwise UA_ADD_PARAM is appended to
		// WEBVIEW_USER_AGENT_ORG.
		settings.setUserAgentString(Conf.WEBVIEW_USER_AGENT != null ? Conf.WEBVIEW_USER_AGENT : Conf.WEBVIEW_USER_AGENT_ORG + Conf.UA_ADD_PARAM);
		settings.setMediaPlaybackRequiresUserGesture(Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION);
	}

	public void loadTop() {
		String start = "index.html";
		// The length check keeps a tab index past the end of Conf.tabUrl from throwing and sends
		// it to the default instead.
		if (_tabIndex < Conf.tabUrl.length && Conf.tabUrl[_tabIndex] != null && Conf.tabUrl[_tabIndex].length() > 0) start = Conf.tabUrl[_tabIndex];
		else if (Conf.tabDefaultUrl != null && Conf.tabDefaultUrl.length() > 0) start = Conf.tabDefaultUrl;
		if (start.startsWith("http://") || start.startsWith("https://")) openUrl(start);
		else openUrl("file://" + getFilesDir().toString() + "/contents/web/" + start);
	}

	/**
	 * _pageUrl is set before loading, so bridge calls resolve against the new page even before
	 * onPageStarted fires.
	 */
	public void openUrl(String url) {
		_pageUrl = url;
		_isLoad = true;
		_webView.loadUrl(url);
	}

	public boolean isLoad() {
		return _isLoad;
	}

	/**
	 * After this, sendResponse drops answers, and a later initView would build a fresh WebView.
	 */
	public void closeView() {
		if (_webView != null) {
			_webView.stopLoading();
			_webView.destroy();
			_webView = null;
		}
	}

	/**
	 * Drops the cache (disk files included) and the back history, but keeps the page that is
	 * showing.
	 */
	public void clearWebView() {
		if (_webView != null) {
			_webView.clearCache(true);
			_webView.clearHistory();
		}
	}

	/**
	 * Lifecycle notices for the page, sent through sendResponse like any answer.
	 */
	public void sendPause() {
		sendResponse("javascript:fenmero._pause();");
	}

	public void sendResume() {
		sendResponse("javascript:fenmero._resume();");
	}

	// Callers are worker threads as well as the UI thread.
	public void sendResponse(final String script) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check runs on the UI thread, so a script queued before closeView is
				// simply dropped.
				if (_webView != null) _webView.loadUrl(script);
			}
		});
	}

	// Makes text safe inside a single-quoted JavaScript string.
	public static String esc(String text) {
		if (text == null) return "";
		// Backslashes are doubled first so that the ones added for quotes and line breaks are not
		// doubled again. For the text it's followed by a newline, the result is it\'s\n with a
		// literal backslash-n.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Passes the path to the page's fenmero.arpl._success as a quoted argument.
	 */
	public void arplSuccess(String path) {
		sendResponse("javascript:fenmero.arpl._success('" + esc(path) + "');");
	}

	// schedule adds an entry to the "localNotification" list NotificationReceiver reads and sets its alarm; cancel removes both.
	public void localNotificationExec(String method, JSONObject options) throws Exception {
		// Other methods return here, before any alarm is touched.
		if (!method.equals("schedule") && !method.equals("cancel")) return;
		int alertId = options.getInt("alertId");
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// A live PendingIntent keeps its old extras, so it is cancelled before a schedule builds it again.
		PendingIntent pendingIntent = NotificationReceiver.getPendingAlarmIntent(this, alertId, null, null);
		am.cancel(pendingIntent);
		pendingIntent.cancel();
		String pref = CommonLib.loadPreferences(this, "localNotification");
		// A missing or empty preference counts as an empty list.
		JSONArray list = new JSONArray(pref != null && pref.length() > 0 ? pref : "[]");
		JSONArray newList = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			// Removing any entry with this alertId first means a repeated schedule replaces it
			// instead of adding a second entry.
			if (list.getJSONObject(i).getInt("alertId") != alertId) newList.put(list.getJSONObject(i));
		}
		if (method.equals("schedule")) {
			JSONObject item = new JSONObject();
			item.put("alertId", alertId);
			// fireDate is in epoch seconds and is required, because getInt throws when it is
			// absent.
			item.put("fireDate", options.getInt("fireDate"));
			item.put("alertBody", options.optString("alertBody", ""));
			item.put("uri", options.optString("uri", ""));
			item.put("repeatInterval", options.optString("repeatInterval", ""));
			newList.put(item);
			// Multiplying by 1000L makes the product a long, so fireDate 3000000 becomes
			// 3000000000 ms, past the int range, without overflow.
			am.set(AlarmManager.RTC_WAKEUP, item.getInt("fireDate") * 1000L, NotificationReceiver.getPendingAlarmIntent(this, alertId, item.getString("alertBody"), item.getString("uri")));
		}
		// Saved after both branches, so cancel also stores the list without its entry.
		CommonLib.savePreferences(this, "localNotification", newList.toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps back in this tab's history only when Conf.isHardwareBack is set and there is
		// history; otherwise the Activity default runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && Conf.isHardwareBack && _webView != null && _webView.canGoBack()) {
			_webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * exec is called on the WebView's bridge thread, not the UI thread, so it parses there and
	 * posts the rest.
	 */
	class NativeBridge {
		@JavascriptInterface
		public void exec(final String api, final String method, String param, final int callbackId) {
			// A null or blank param becomes {}; dispatch accepts the parsed result as either a
			// JSONObject or a JSONArray.
			final Object parsed = JSONUtility.parseJSONString(param == null || param.trim().length() == 0 ? "{}" : param);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dispatch(api, method, parsed, callbackId);
				}
			});
		}
	}

	/**
	 * Routes one call by api and then by method, and unknown names send no answer. getParent is
	 * the MainActivity tab host, which handles purchase, livepass, gameSound, tab and splash. A
	 * param that is not a JSONObject becomes an empty options object, so options is never null.
	 */
	void dispatch(String api, final String method, final Object param, int callbackId) {
		final MainActivity main = (MainActivity) getParent();
		JSONObject options = param instanceof JSONObject ? (JSONObject) param : new JSONObject();
		// An exception thrown below, such as a missing required option, ends the call in the empty
		// catch, with no answer unless one was already sent.
		try {
			if (api.equals("purchase")) {
				main.purchaseExec(method, options, callbackId, this);
			}
			else if (api.equals("livepass")) {
				if (method.equals("start")) main.lpsdkStart(this, options);
				else if (method.equals("setSettings")) main.lpsdkSetSettings(this, options);
				else if (method.equals("getSettings")) main.lpsdkGetSettings(this);
			}
			else if (api.equals("gameSound")) {
				if (method.equals("loadBGM") || method.equals("loadSE")) {
					// Resolved on the UI thread before the worker starts, so the base is fixed at
					// call time; a null or malformed _pageUrl throws here.
					final URL pageUrl = new URL(_pageUrl);
					// Loading runs off the UI thread, and its answer comes back through
					// sendResponse.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Stays 1 when param is not an array; otherwise the loader's return is
							// used, where 0 means success and any other value is sent as the error
							// code.
							int code = 1;
							if (param instanceof JSONArray) {
								code = method.equals("loadBGM") ? main.loadBGM((JSONArray) param, pageUrl) : main.loadSE((JSONArray) param, pageUrl);
							}
							if (code == 0) sendResponse("javascript:fenmero.gameSound._" + method + "Success();");
							else sendResponse("javascript:fenmero.gameSound._" + method + "Error({code:" + code + ",message:''});");
						}
					}).start();
				}
				else main.gameSoundFunc(method, options);
			}
			else if (api.equals("tab")) {
				if (method.equals("openTab")) {
					String url = options.optString("url", "");
					if (url.length() > 0) url = new URL(new URL(_pageUrl), url).toString();
					main.openTab(options.getInt("tabId"), url, options.optBoolean("onlyChangeTab", false));
				}
				else if (method.equals("setBadge")) main.setBadge(options.getInt("tabId"), options.getInt("value"));
				else if (method.equals("changeTabImage")) main.changeTabImage(options.getString("folderName"));
			}
			else if (api.equals("splash")) {
				if (method.equals("show")) {
					// getPath keeps only the path so the image is decoded straight from disk;
					// img/splash.png on a file page becomes
					// <filesDir>/contents/web/img/splash.png.
					String path = new URL(new URL(_pageUrl), options.getString("src")).getPath();
					main.showPfSplash(BitmapFactory.decodeFile(path));
				}
				else if (method.equals("hide")) main.hidePfSplash();
			}
			else if (api.equals("localNotification")) localNotificationExec(method, options);
			else if (api.equals("geolocation")) geolocationExec(method, options);
			else if (api.equals("camera")) cameraExec(method, options, null);
			else if (api.equals("file")) fileExec(method, options, callbackId);
			else if (api.equals("media")) mediaExec(method, options, callbackId);
			else if (api.equals("barcode")) barcodeExec(method, options);
		} catch (Exception e) {
		}
	}

	// A missing permission is asked for through the tab host; MainActivity.onRequestPermissionsResult calls back after a grant.
	private boolean needPermission(String permission, int requestCode, String method, JSONObject options, int callbackId) {
		// false means already granted and the caller goes on at once; true means the caller must
		// stop and wait for the grant.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return false;
		// Only one pending call is kept, and these three plus webActivity tell the host which tab
		// and call to rerun.
		tempMethod = method;
		tempOptions = options;
		tempCallbackId = callbackId;
		((MainActivity) getParent()).webActivity = this;
		ActivityCompat.requestPermissions(getParent(), new String[]{permission}, requestCode);
		return true;
	}

	/**
	 * clearWatch needs no permission and ends any watch. getLocation answers once, from the last
	 * known fix when there is one. watchLocation answers on every fix, under its own Success name.
	 */
	public void geolocationExec(final String method, JSONObject options) {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (method.equals("clearWatch")) {
			if (_watchListener != null) lm.removeUpdates(_watchListener);
			_watchListener = null;
			return;
		}
		// getLocation asks with code 5000 and any other method with 5001; clearWatch has already
		// returned above.
		if (needPermission(Manifest.permission.ACCESS_FINE_LOCATION, method.equals("getLocation") ? 5000 : 5001, method, options, -1)) return;
		// GPS is preferred over network, and code 2 is sent when neither provider is on.
		String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
				: lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
		if (provider == null) {
			sendResponse("javascript:fenmero.geolocation._" + method + "Error({code:2,message:'no location provider is enabled'});");
			return;
		}
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The answer is a JS object literal built from numbers, so no escaping is needed;
				// timestamp is the fix time in ms.
				sendResponse("javascript:fenmero.geolocation._" + method + "Success({latitude:" + location.getLatitude() + ",longitude:" + location.getLongitude()
						+ ",altitude:" + location.getAltitude() + ",accuracy:" + location.getAccuracy() + ",timestamp:" + location.getTime() + "});");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		if (method.equals("getLocation")) {
			Location last = lm.getLastKnownLocation(provider);
			// A cached fix answers at once. Otherwise one update is requested, and the null looper
			// means the calling thread's looper, here the UI thread.
			if (last != null) listener.onLocationChanged(last);
			else lm.requestSingleUpdate(provider, listener, null);
		}
		else if (method.equals("watchLocation")) {
			// Replacing an earlier watch keeps one listener registered; the 0 ms and 0 m limits
			// ask for every update.
			if (_watchListener != null) lm.removeUpdates(_watchListener);
			_watchListener = listener;
			lm.requestLocationUpdates(provider, 0, 0, listener);
		}
	}

	/**
	 * Starts the system camera for a still image; the result comes back in onActivityResult under
	 * code 5003.
	 */
	public void takePicture() {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 5003);
	}

	// With data, answers the result of the camera started by takePicture or capture.
	public void cameraExec(String method, JSONObject options, Intent data) {
		if (data != null) {
			try {
				if (method.equals("capture")) {
					// capture answers with the content URI that the video app returned.
					sendResponse("javascript:fenmero.camera._captureSuccess('" + esc(data.getData().toString()) + "');");
					return;
				}
				// ACTION_IMAGE_CAPTURE with no output file returns a small bitmap in the "data"
				// extra. It is saved as a full-quality JPEG under a millisecond-stamped name in
				// app-specific Pictures storage.
				File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture_" + System.currentTimeMillis() + ".jpg");
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				sendResponse("javascript:fenmero.camera._takePictureSuccess('" + esc(file.toString()) + "');");
			} catch (Exception e) {
				// Any failure becomes code 0, with the exception text escaped into the message.
				sendResponse("javascript:fenmero.camera._" + method + "Error({code:0,message:'" + esc(e.toString()) + "'});");
			}
		}
		else if (method.equals("takePicture")) {
			// Without the permission the call waits; with it, the camera starts and answers later
			// through onActivityResult.
			if (!needPermission(Manifest.permission.CAMERA, 5003, method, options, -1)) takePicture();
		}
		else if (method.equals("capture")) {
			// Video uses its own request code 5008, so onActivityResult can tell it from a still.
			if (!needPermission(Manifest.permission.CAMERA, 5008, method, options, -1)) startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 5008);
		}
	}

	public void fileExec(String method, JSONObject options, int callbackId) {
		// Checked for every method, so read and remove also wait for the write permission.
		if (needPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 5004, method, options, callbackId)) return;
		String head = "javascript:fenmero.file._" + method;
		try {
			// path is relative to app-specific external storage; a missing path key throws a
			// JSONException, which is answered as code 0.
			File file = new File(getExternalFilesDir(null), options.getString("path"));
			if (method.equals("write")) {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(options.getString("data").getBytes("UTF-8"));
				out.close();
				sendResponse(head + "Success(" + callbackId + ");");
			}
			else if (method.equals("read")) {
				// The whole file is read at once, sized by its length. For a missing file, length
				// is 0 and FileInputStream throws FileNotFoundException, which gives code 1.
				byte[] bytes = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				in.readFully(bytes);
				in.close();
				// The content goes back as a single-quoted JS string, hence esc.
				sendResponse(head + "Success(" + callbackId + ",'" + esc(new String(bytes, "UTF-8")) + "');");
			}
			else if (method.equals("remove")) {
				// A failed delete reports code 1, the same as a missing file.
				if (!file.delete()) throw new FileNotFoundException(file.toString());
				sendResponse(head + "Success(" + callbackId + ");");
			}
		} catch (Exception e) {
			// Code 1 for FileNotFoundException and 0 for anything else; callbackId is the first
			// argument of both answers. An unknown method sends nothing.
			sendResponse(head + "Error(" + callbackId + ",{code:" + (e instanceof FileNotFoundException ? 1 : 0) + ",message:'" + esc(e.toString()) + "'});");
		}
	}

	/**
	 * Records microphone audio as 3GPP with AMR-NB to a path in app-specific external storage.
	 */
	public void mediaExec(String method, JSONObject options, int callbackId) {
		if (needPermission(Manifest.permission.RECORD_AUDIO, 5005, method, options, callbackId)) return;
		String head = "javascript:fenmero.media._" + method;
		try {
			if (method.equals("startRecord")) {
				File file = new File(getExternalFilesDir(null), options.getString("path"));
				file.getParentFile().mkdirs();
				_recorder = new MediaRecorder();
				// MediaRecorder needs this order (source, format, encoder, output, prepare,
				// start); changing it makes the calls throw IllegalStateException.
				_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				_recorder.setOutputFile(file.toString());
				_recorder.prepare();
				_recorder.start();
				// Stored only once start has succeeded, for stopRecord's answer.
				_recordPath = file.toString();
				sendResponse(head + "Success(" + callbackId + ");");
			}
			else if (method.equals("stopRecord")) {
				// A stop with no recording in progress is answered with code 0.
				if (_recorder == null) throw new IllegalStateException("not recording");
				_recorder.stop();
				_recorder.release();
				// Cleared so that a later stopRecord reports not recording.
				_recorder = null;
				sendResponse(head + "Success(" + callbackId + ",'" + esc(_recordPath) + "');");
			}
		} catch (Exception e) {
			sendResponse(head + "Error(" + callbackId + ",{code:0,message:'" + esc(e.toString()) + "'});");
		}
	}

	/**
	 * Only scan is handled; the scanner activity answers through onActivityResult under code 5006.
	 */
	public void barcodeExec(String method, JSONObject options) {
		if (method.equals("scan") && !needPermission(Manifest.permission.CAMERA, 5006, method, options, -1)) startActivityForResult(new Intent(this, ZXingActivity.class), 5006);
	}

	// Results of the camera (5003 takePicture, 5008 capture) and of the barcode scanner (5006).
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes other than 5003 and 5008 are read as the scanner's: 5006 gives barcode/scan and
		// 5008 gives camera/capture.
		String method = requestCode == 5003 ? "takePicture" : requestCode == 5008 ? "capture" : "scan";
		String api = requestCode == 5006 ? "barcode" : "camera";
		// A cancel or an empty result becomes code 1 "canceled" for whichever method started it.
		// The scanner's text arrives in the barcode_result extra, and camera results go to
		// cameraExec with data.
		if (resultCode != RESULT_OK || data == null) sendResponse("javascript:fenmero." + api + "._" + method + "Error({code:1,message:'canceled'});");
		else if (requestCode == 5006) sendResponse("javascript:fenmero.barcode._scanSuccess('" + esc(data.getStringExtra("barcode_result")) + "');");
		else cameraExec(method, null, data);
	}
}
