package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenmero.app.utilities.JSONUtility;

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
	public boolean isCreate = false;
	public String tempMethod;
	public JSONObject tempOptions;
	public int tempCallbackId = -1;

	WebView _webView;
	int _tabIndex;
	String _pageUrl;
	boolean _isLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_tabIndex = getIntent().getIntExtra("tab_index", 0);
		initView();
		isCreate = true;
		// Tab 0 is loaded by MainActivity once its content is ready; the other tabs load when first shown.
		if (_tabIndex > 0) loadTop();
	}

	public void initView() {
		if (_webView == null) {
			_webView = new WebView(this);
			_webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					if (!url.startsWith("javascript:")) _pageUrl = url;
				}
			});
			_webView.addJavascriptInterface(new NativeBridge(), "fenmeroNative");
			setContentView(_webView);
		}
		WebSettings settings = _webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setUserAgentString(Conf.WEBVIEW_USER_AGENT != null ? Conf.WEBVIEW_USER_AGENT : Conf.WEBVIEW_USER_AGENT_ORG + Conf.UA_ADD_PARAM);
		settings.setMediaPlaybackRequiresUserGesture(Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION);
	}

	public void loadTop() {
		String start = "index.html";
		if (_tabIndex < Conf.tabUrl.length && Conf.tabUrl[_tabIndex] != null && Conf.tabUrl[_tabIndex].length() > 0) start = Conf.tabUrl[_tabIndex];
		else if (Conf.tabDefaultUrl != null && Conf.tabDefaultUrl.length() > 0) start = Conf.tabDefaultUrl;
		if (start.startsWith("http://") || start.startsWith("https://")) openUrl(start);
		else openUrl("file://" + getFilesDir().toString() + "/contents/web/" + start);
	}

	public void openUrl(String url) {
		_pageUrl = url;
		_isLoad = true;
		_webView.loadUrl(url);
	}

	public boolean isLoad() {
		return _isLoad;
	}

	public void closeView() {
		if (_webView != null) {
			_webView.stopLoading();
			_webView.destroy();
			_webView = null;
		}
	}

	public void clearWebView() {
		if (_webView != null) {
			_webView.clearCache(true);
			_webView.clearHistory();
		}
	}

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
				if (_webView != null) _webView.loadUrl(script);
			}
		});
	}

	// Makes text safe inside a single-quoted JavaScript string.
	public static String esc(String text) {
		if (text == null) return "";
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	public void arplSuccess(String path) {
		sendResponse("javascript:fenmero.arpl._success('" + esc(path) + "');");
	}

	// schedule adds an entry to the "localNotification" list NotificationReceiver reads and sets its alarm; cancel removes both.
	public void localNotificationExec(String method, JSONObject options) throws Exception {
		if (!method.equals("schedule") && !method.equals("cancel")) return;
		int alertId = options.getInt("alertId");
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// A live PendingIntent keeps its old extras, so it is cancelled before a schedule builds it again.
		PendingIntent pendingIntent = NotificationReceiver.getPendingAlarmIntent(this, alertId, null, null);
		am.cancel(pendingIntent);
		pendingIntent.cancel();
		String pref = CommonLib.loadPreferences(this, "localNotification");
		JSONArray list = new JSONArray(pref != null && pref.length() > 0 ? pref : "[]");
		JSONArray newList = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("alertId") != alertId) newList.put(list.getJSONObject(i));
		}
		if (method.equals("schedule")) {
			JSONObject item = new JSONObject();
			item.put("alertId", alertId);
			item.put("fireDate", options.getInt("fireDate"));
			item.put("alertBody", options.optString("alertBody", ""));
			item.put("uri", options.optString("uri", ""));
			item.put("repeatInterval", options.optString("repeatInterval", ""));
			newList.put(item);
			am.set(AlarmManager.RTC_WAKEUP, item.getInt("fireDate") * 1000L, NotificationReceiver.getPendingAlarmIntent(this, alertId, item.getString("alertBody"), item.getString("uri")));
		}
		CommonLib.savePreferences(this, "localNotification", newList.toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && Conf.isHardwareBack && _webView != null && _webView.canGoBack()) {
			_webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class NativeBridge {
		@JavascriptInterface
		public void exec(final String api, final String method, String param, final int callbackId) {
			final Object parsed = JSONUtility.parseJSONString(param == null || param.trim().length() == 0 ? "{}" : param);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dispatch(api, method, parsed, callbackId);
				}
			});
		}
	}

	void dispatch(String api, final String method, final Object param, int callbackId) {
		final MainActivity main = (MainActivity) getParent();
		JSONObject options = param instanceof JSONObject ? (JSONObject) param : new JSONObject();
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
					final URL pageUrl = new URL(_pageUrl);
					new Thread(new Runnable() {
						@Override
						public void run() {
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

	public void geolocationExec(String method, JSONObject options) {
	}

	public void takePicture() {
	}

	public void cameraExec(String method, JSONObject options, Intent data) {
	}

	public void fileExec(String method, JSONObject options, int callbackId) {
	}

	public void mediaExec(String method, JSONObject options, int callbackId) {
	}

	public void barcodeExec(String method, JSONObject options) {
	}
}
