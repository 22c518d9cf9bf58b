/*
 * Hosts the tabbed shell of an HTML5 app. It downloads or unpacks a zipped web bundle into the
 * app's files directory, reads that bundle's fenmero-config.xml into the static Conf fields, and
 * shows each tab as a WebActivity inside a TabHost. Startup runs onCreate, then initView (after
 * the splash fade or a 100 ms timer), which calls loadConfig, initMain and initLoad in that order.
 * DownloadDemoBackGround and its DownloadTask fetch and extract the bundle and end in downloadEnd,
 * which re-reads the config and rebuilds the tabs; the saved "contents_version" preference marks a
 * completed extraction and gates both config reading and first-download behaviour. Pages reach
 * native game sound, in-app billing, push registration and permission replays through the public
 * methods here, which answer with javascript: strings passed to WebActivity.sendResponse.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.livepasspush.sdk.LivepassPushSDK;
import com.livepasspush.sdk.LivepassPushSDKDelegate;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.telribex.app.bigecho.CustomTabContentView;
import jp.co.telribex.app.bigecho.MyApplication;
import jp.co.telribex.app.bigecho.R;
import jp.co.seltazo.html5app.fenmero.api.ScreenBacklight;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.seltazo.html5app.common.Whitelist;
import jp.o2soft.lib.CommonLib;
import jp.o2soft.lib.MaskView;
import jp.o2soft.lib.MyImageButton;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends TabActivity so each tab's content is a WebActivity started through the local activity
 * manager, with the tab tag as its id. Implements the push SDK delegate so registration results
 * come back to this instance.
 */
public class MainActivity extends TabActivity implements LivepassPushSDKDelegate {
	/**
	 * Tab waiting for an AR capture result; onActivityResult passes it the returned filePath and
	 * then clears it.
	 */
	WebActivity _arWeb;
	/**
	 * Created during field initialisation on the UI thread, so the Runnables that download threads
	 * post here run their view changes on that thread.
	 */
	Handler _handler = new Handler();
	protected TextView _progressText;
	/**
	 * Shared singleton that holds display metrics, status bar heights, the pending deep-link
	 * scheme, the device uuid and the log; it is given a back reference to this activity in
	 * onCreate.
	 */
	SystemController _sys;
	Activity _self;
	FrameLayout _rootLayout;
	RelativeLayout _progressBase;
	RelativeLayout _backProjectsBase;
	RelativeLayout _baseLayout;
	MyImageButton _btnBackProjects,_btnBackProjects2;
	MyImageButton _btnBackProjectsMoveLeft, _btnBackProjectsMoveRight;
	MyImageButton _btnLog,_btnLog2;
	/**
	 * Chooses which of the paired button sets updateBackProjects shows: the "2" variants and the
	 * move-right button when true, the others when false.
	 */
	boolean _isBtnBackProjectsLeft;
	ProgressBar _progressBar;
	ImageView _imgSplash;
	ImageView _imgPfSplash;
	/**
	 * Set only when initLoad goes on to loadData, not when a notification launch is handled as a
	 * deep link instead.
	 */
	boolean _isInit = false;
	/**
	 * True while no contents_version is saved. It decides whether the progress overlay and the
	 * retry panel are shown, so background update checks over existing content stay silent.
	 */
	boolean _downloadDemoFirst;
	LinearLayout _downloadErrorBase;
	TabHost _tabHost;
	ArrayList<ImageView> _tabBadgeBgArr;
	ArrayList<TextView> _tabBadgeNumArr;
	ArrayList<CustomTabContentView> _tabArr;
	RelativeLayout _badgeBase;
	/**
	 * Tag of the selected tab, kept current by the tab-change listener; the tab touch listener
	 * compares against it to tell a repeat tap from a switch.
	 */
	String _currentTab;
	private String _debugSelectId;
	private String _debugSelectName;
	private boolean _isShowAppC = false;

	/**
	 * Request codes that onActivityResult switches on; REQUEST_CODE_PURCHASE is the one passed
	 * with the billing buy intent.
	 */
	int REQUEST_CODE_WEB_VIEW		= 1;
	int REQUEST_CODE_DEBUG			= 2;
	int REQUEST_CODE_CONSOLE		= 3;
	int REQUEST_CODE_AR				= 4;
	int REQUEST_CODE_PURCHASE		= 5;
	
	
	int POS_Y_BACK_PROJECTS = 150;
	/**
	 * Session id returned by the server's Auth step and appended as sesid to the Info and Download
	 * requests. It counts as valid only when its length is 2 to 100 characters, and it is reset to
	 * null at the start of each download run.
	 */
	String session_id = null;
	ScreenBacklight screenbacklight;
	
	
	// メニュー用ID
    private static final int MENU_ID_MENU1 = Menu.FIRST + 1; // アクティビティ切替

    
	
	/**
	 * Scans fenmero-config.xml in the extracted bundle for the first-attribute value equal to name
	 * and returns that property's text, trimmed and lowercased. It returns "" when the file is
	 * missing, when no contents_version is saved, when the key is absent, or when parsing fails.
	 * onCreate uses it because it needs one value before loadConfig runs.
	 */
	private String ReadConfigXMLEntry(String name)
	{		
		String ret = "";
		
		XmlPullParser parser = Xml.newPullParser();
		File configFile = null;			
        configFile = new File(this.getFilesDir().toString() + "/contents/web/fenmero-config.xml");	

        final String cur_ver = CommonLib.loadPreferences(this, "contents_version");
        // The file is only read once a contents version is saved, that is after an extraction
        // reached downloadEnd. A file left behind by an interrupted extraction is therefore
        // ignored.
        if (configFile.exists() && cur_ver != null && cur_ver.length() > 0)
		{
			try (FileReader reader = new FileReader(configFile)) {
				parser.setInput(reader);
				int eventType = parser.getEventType();
				String nodename = "";
				String attrname = "";
				while (eventType != XmlPullParser.END_DOCUMENT) {
				String trn;
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each start tag resets both values, so text is always paired with the
						// most recent element and its first attribute. The attribute value is
						// uppercased, which means callers must pass the key in uppercase; for
						// example <property name="status_bar_overlay"> matches
						// "STATUS_BAR_OVERLAY".
						nodename = parser.getName().trim().toLowerCase();
						attrname = "";
						if (parser.getAttributeCount() > 0) {
							attrname = parser.getAttributeValue(0).trim().toUpperCase();
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
						// トリムして小文字に
						trn = parser.getText().trim().toLowerCase();
						// Whitespace-only text between tags is skipped here, so the remembered
						// node name is only used by real text content.
						if (trn.length() == 0) {
							break;
						}
						if (nodename.equals("property")) {
							// This break only leaves the switch; parsing continues, so a later
							// property with the same key overwrites ret and the last match wins.
							if (attrname.equals(name)) {
								ret = trn;
								break;
							}
						}
						break;
					}
					// 次の要素へ
					eventType = parser.next();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

		return ret;
	}
	
	
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= 12) {
			CookieManager.setAcceptFileSchemeCookies(true);

		}
	    super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The theme has to be applied before setContentView. ReadConfigXMLEntry lowercases its
		// result, so "TRUE" or "Yes" in the config also match here.
		String statusBarOverlay = this.ReadConfigXMLEntry("STATUS_BAR_OVERLAY");
		if (statusBarOverlay.equals("true") || statusBarOverlay.equals("yes")) {
			setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_TranslucentDecor);
		}
		
		
		// Binding is asynchronous: mService stays null until mServiceConn.onServiceConnected runs,
		// and PurchaseThread calls mService without waiting. onDestroy releases this binding.
		setContentView(R.layout.main);
		
		
		// IABの初期化
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		
	    // デフォルトのユーザーエージェントを保持しておく
		WebView wview = new WebView(this);
		// The WebView default user agent is stored before any config is read, so a bundle's custom
		// WEBVIEW_USER_AGENT can later be applied relative to it; loadConfig clears the custom
		// value again on every reload.
		Conf.WEBVIEW_USER_AGENT_ORG = wview.getSettings().getUserAgentString();
		Conf.WEBVIEW_USER_AGENT = null;
		

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		_sys = SystemController.getInstance();
		_self = this;
		_sys.main = this;
		// The uuid must exist before any download, because the Auth hash and every server URL
		// include it.
		_sys.initUUID();
		
		_sys.initFenmero();
		String url = "";
		_sys.log(">> Main onCreate scheme");
		try {		
			Intent i = getIntent();
			url = i.getDataString();
			if (_sys!=null) _sys.log("onCreate scheme >> " + url );
			// The launch deep link is parked in _sys.scheme; tab 0 does not exist yet, and
			// openPendingScheme replays it after the top page starts loading.
			if (url!=null) _sys.scheme = url;
		}catch (Exception e) {
		}
		
		try {
			if (!Conf.POPINFO && Conf.REMOTE_PUSH) {
				Conf.GCM_SENDER_ID.length();
			}
		}catch (Exception e) {
			_sys.log(e.getMessage());
		}
		
		Display disp = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics d = new DisplayMetrics();
		disp.getMetrics(d);
		// Display metrics are loaded before any view is built, since _sys.FP, createParam and v2r
		// depend on them; initView and loadConfig refresh them again later.
		_sys.initDisplayMetrics(d);

		_rootLayout = (FrameLayout)findViewById(R.id.root_layout);
		_rootLayout.setBackgroundColor(Color.BLACK);
		
		if (_sys.osVer<=_sys.APPC_TYPE_VER  && Conf.APPC) {
			Conf.APPC_TYPE.equals("debug");
		}
		
		// With a splash wait configured, initView runs when the fade ends; otherwise a 100 ms
		// timer defers it past onCreate.
		if (Conf.LOADING_SPLASH_WAIT > 0) {
			_imgSplash = new ImageView(this);
			_imgSplash.setImageResource(R.drawable.splash);
			_imgSplash.setScaleType(ScaleType.FIT_CENTER);
			_rootLayout.addView(_imgSplash, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));
			splashAnimation(); // スプラッシュアニメーションが完了したらinitViewが呼ばれる
		}
		else {
			// タイマーで処理引き渡し
			Timer timer = new Timer();
			// Timer callbacks run on a background thread, so initView, which builds views, is
			// handed to the UI thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initView();
						}
					});
				}
			}, 100);
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the billing service binding made in onCreate.
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}
	
	/**
	 * Looks up a started tab by the same string tag it was added with ("0", "1", …). It returns
	 * null when that tab has not been started yet or is not a WebActivity, and swallows any lookup
	 * exception, so callers must handle null.
	 */
	private WebActivity getTabActivity(int tnum) {
		WebActivity ret = null;
		try {
			Activity act = getLocalActivityManager().getActivity(""+tnum);
			if (act != null && (act instanceof WebActivity)) {
				ret = (WebActivity)act;
			}
		}
		catch (Exception e) {}
		return ret;
	}
	
	public void tabSelect(int tnum) {
		_tabHost.setCurrentTabByTag(""+tnum);
	}
	
	/**
	 * The splash stays fully visible for Conf.LOADING_SPLASH_WAIT ms and then fades over 500 ms.
	 * For example, a wait of 2000 starts initView about 2.5 s after the animation starts.
	 * setFillAfter keeps it transparent until the end listener removes it.
	 */
	private void splashAnimation() {
		AlphaAnimation alpha = new AlphaAnimation(1f, 0f); 
		_sys.log(">>>>"+Conf.LOADING_SPLASH_WAIT);

		alpha.setStartOffset(Conf.LOADING_SPLASH_WAIT);

		alpha.setDuration(500);
		alpha.setFillAfter(true);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}
			
			@Override
			public void onAnimationRepeat(Animation anim) {
			}
			
			@Override
			public void onAnimationEnd(Animation anim) {
				_rootLayout.removeView(_imgSplash);
				_imgSplash = null;
				initView();
			}
		});
		_imgSplash.startAnimation(alpha);
	}

	private void initView() {
		
		// The measured status bar height is kept in statusBarHSave so setupSystemUiVisibility and
		// loadConfig can restore statusBarH after full screen sets it to 0.
		_sys.statusBarHSave = _sys.getStatusBarHeight(getWindow());
		_sys.statusBarH = _sys.statusBarHSave;
		
        Display disp = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics d = new DisplayMetrics();
        disp.getMetrics(d);
        _sys.initDisplayMetrics(d);

		// 進捗表示フレーム
		_progressBase = new RelativeLayout(this);
		_rootLayout.addView(_progressBase, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));
		MaskView mask = new MaskView(this);
		mask.setBackgroundColor(Color.argb(128, 0, 0, 0));
		_progressBase.addView(mask, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));
		
		_progressText = CommonLib.makeTextView(this, getResources().getString(R.string.LabelDownloading), 20, Color.WHITE, Gravity.CENTER);
		_progressBase.addView(_progressText, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));
		_progressBase.setVisibility(View.GONE);
		
		_progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// The 260 × 15 bar is centred horizontally and 20 units below the vertical centre of the
		// base size. With a base width of 320, x is (320 − 260) / 2 = 30. onConfigurationChanged
		// repeats this calculation.
		_progressBase.addView(_progressBar, _sys.createParam((_sys.baseW-260f)/2f, (_sys.baseH-15f)/2f + 20f, 260f, 15f));
		
		// Retry panel shown by showDownloadError when a first download fails. Its button hides the
		// panel and starts a fresh DownloadDemoBackGround.
		_downloadErrorBase = new LinearLayout(this);
		_rootLayout.addView(_downloadErrorBase, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));
		_downloadErrorBase.setVisibility(View.GONE);
		_downloadErrorBase.setOrientation(LinearLayout.VERTICAL);
		_downloadErrorBase.setGravity(Gravity.CENTER);
		
		RelativeLayout dError = new RelativeLayout(this);
		_downloadErrorBase.addView(dError, _sys.v2r(280), _sys.v2r(245));
		
		ImageView dBase = new ImageView(this);
		dBase.setImageResource(R.drawable.download_error_base);
		dBase.setScaleType(ScaleType.FIT_XY);
		dError.addView(dBase, _sys.createParam(0, 0, 280, 245));
		
		TextView dTxt = CommonLib.makeTextView(this, getResources().getString(R.string.LabelNetworkErrorEx), 17, Color.DKGRAY, Gravity.CENTER);
		dError.addView(dTxt, _sys.createParam(20, 30, 240, 100));
		
		Button dBtn = new Button(this);
		dBtn.setText(getResources().getString(R.string.LabelRetry));
		dBtn.setTextColor(Color.WHITE);
		dBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_retry_set));
		dError.addView(dBtn, _sys.createParam(70, 141, 139, 44));
		dBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_downloadErrorBase.setVisibility(View.GONE);
				_sys.log("DownloadDemoBackGround>> 1");
				new DownloadDemoBackGround().start();
			}
		});
		
        // loadConfig must run first: it sets Conf.APP_MODE and the tab settings that initMain
        // builds from. initLoad then needs tab 0 to exist.
        loadConfig();
		initMain();
		initLoad();
	}
	
	/**
	 * Brings the project-switch overlay to the front and shows one of two mirrored button sets; it
	 * does nothing until _backProjectsBase has been built.
	 */
	private void updateBackProjects() {
		if (_backProjectsBase!=null) {
			_backProjectsBase.bringToFront();
			if (_isBtnBackProjectsLeft) {
				_btnBackProjects.setVisibility(View.GONE);
				_btnBackProjects2.setVisibility(View.VISIBLE);
				_btnLog.setVisibility(View.GONE);
				_btnLog2.setVisibility(View.VISIBLE);
				_btnBackProjectsMoveLeft.setVisibility(View.GONE);
				_btnBackProjectsMoveRight.setVisibility(View.VISIBLE);
			}
			else {
				_btnBackProjects.setVisibility(View.VISIBLE);
				_btnBackProjects2.setVisibility(View.GONE);
				_btnLog.setVisibility(View.VISIBLE);
				_btnLog2.setVisibility(View.GONE);
				_btnBackProjectsMoveLeft.setVisibility(View.VISIBLE);
				_btnBackProjectsMoveRight.setVisibility(View.GONE);
			}
		}
	}
	
	private void initLoad() {
		try {
			Intent intent = getIntent();
			String start_param = 	intent.getStringExtra("start_param");
			if (start_param != null && start_param.equals("FromNotification")) {
				String url = intent.getStringExtra("url");
				if (url != null && url.length() > 5) {
					// PUSH通知から起動された場合は更新処理は行わない
					if (!url.startsWith("update://")) {
						onNewIntent(intent);
						return;
					}
				}
			}
				
		}catch (Exception e) {
		}
		_isInit = true;
		loadData();
	}
	
	/**
	 * With no saved contents_version, the background thread performs a full first download. With
	 * existing content, tab 0's top page loads at once, any parked deep link opens, and the same
	 * thread then checks quietly for an update.
	 */
	private void loadData() {
		_downloadDemoFirst = true;

		String cur_ver = null;
		try {
			cur_ver = CommonLib.loadPreferences(_self, "contents_version");
			_sys.log("load version 2 : "+cur_ver);
			if (cur_ver != null && cur_ver.length() > 0) {
				_downloadDemoFirst = false;
			}
		}catch (Exception e) {
		}

		if (_downloadDemoFirst || cur_ver==null || cur_ver.length()<=0) {
			
			_sys.log("DownloadDemoBackGround>> 3");
			new DownloadDemoBackGround().start();
		}
		else {
			getTabActivity(0).loadTop();
			openPendingScheme();
			_sys.log("DownloadDemoBackGround>> 2");
			new DownloadDemoBackGround().start();
		}
	}
	


	
	/**
	 * Uses Display.getSize from API 13 and the older getWidth and getHeight below it, returning
	 * the size in pixels.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getDisplaySize(Display display)
	{
	    final int sdkVersion = Build.VERSION.SDK_INT;
	    Point ret = new Point();
	    if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR2)
	    {
	        display.getSize(ret);
	    }
	    else
	    {
	        ret.x = display.getWidth();
	        ret.y = display.getHeight();
	    }
	    return ret;
	}
	
	/**
	 * Tears down and rebuilds every tab from the current Conf. In "demo" mode there is one tab
	 * with a zero-size indicator; in "tab" mode there are Conf.tabCount image tabs plus a badge
	 * overlay. It is called from initView, after a finished download and after a debug project is
	 * chosen. Tab tags are "0".."n-1", which getTabActivity and tabSelect rely on.
	 */
	@SuppressLint("NewApi")
	private void initMain() {
		if (_tabHost==null) {
			_tabHost = getTabHost();
			_tabHost.setup();
		}

		// Existing tab activities are asked to close their views before clearAllTabs discards
		// them; a tab that is not started yields null, and that exception is ignored.
		int cnt = _tabHost.getTabWidget().getChildCount();
		if (cnt>0) {
			for (int i=0; i<cnt; i++) {
				try {
					WebActivity activity = getTabActivity(i);
					activity.closeView();
				}catch(Exception e) {
				}
			}
		}
		_tabHost.getTabWidget().removeAllViews();
		_tabHost.clearAllTabs();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_tabHost.getTabWidget().setDividerDrawable(R.drawable.clear_color);
			_tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		}

		
				
		if (Conf.APP_MODE.equals("demo")) {
			CustomTabContentView tabview = new CustomTabContentView(this, "0", R.drawable.ic_launcher, CustomTabContentView.LEFT);
			tabview.setTag("0");
			// A 0 × 0 indicator hides the tab strip, so demo mode shows only the single
			// WebActivity.
			tabview.setSize(0, 0);
			Intent intent = new Intent().setClass(this, WebActivity.class);
			TabHost.TabSpec spec = _tabHost.newTabSpec("0").setIndicator(tabview).setContent(intent);
			_tabHost.addTab(spec);		
			_currentTab = "0";			
		}
		else if (Conf.APP_MODE.equals("tab")) {
			int labelPosition = CustomTabContentView.LEFT;
			int tabHeightConf = _sys.v2r(Conf.tabHeight);
			// These are defaults in 320-unit design width, with integer division; for example 5
			// tabs give 64. They are replaced per tab once the tab images decode.
			int tabWidth = _sys.v2r(320/Conf.tabCount);
			
			// タブ画像の読み込み
			String folderName = CommonLib.loadPreferences(this, "tab_folder_name");
			// The saved tab image folder, set by changeTabImage, is used only if its first off
			// image exists in the current bundle; otherwise the bundle's "tab" folder is used.
			if (folderName != null && folderName.length() >= 1) {
				String path = _self.getFilesDir().toString()+"/contents/web/"+folderName+"/tab_btn_1_off.png";
				File file = new File(path);
				if (!file.exists()) {
					folderName = "tab";
				}
			}
			else {
				folderName = "tab";
			}
			
			// タブバーの位置調整
			try {
    			LinearLayout base = (LinearLayout) findViewById(R.id.tab_base_layout);
    			FrameLayout tab = (FrameLayout) findViewById(android.R.id.tabcontent);
    			TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
    			// Moving the content frame to the end of the base layout leaves the tab strip
    			// first, which puts the tabs on top; otherwise the strip is moved last, to the
    			// bottom.
    			if (Conf.tabPosition.equals("top")) {
    				base.removeView(tab);
    				base.addView(tab);
    			}
    			else {
    				base.removeView(tw);
    				base.addView(tw);
    			}
    		}catch(Exception e ) {}
			
			if (_tabArr!=null) {
				_tabArr.clear();
			}
			_tabArr = new ArrayList<CustomTabContentView>();
			for (int i=0; i<Conf.tabCount; i++) {
				String tag = ""+i;
				Bitmap tmpImageOff = null;
				Bitmap tmpImageOn = null;
				
				try {
					String path = _self.getFilesDir().toString() + "/contents/web/"+folderName+"/tab_btn_"+(i+1)+"_off.png";
					File file = new File(path);
					// If either image fails to decode, the exception is logged and the tab keeps
					// the default sizes and any null bitmap.
					tmpImageOff = BitmapFactory.decodeStream(new FileInputStream(file));
					path = _self.getFilesDir().toString() + "/contents/web/"+folderName+"/tab_btn_"+(i+1)+"_on.png";
					file = new File(path);
					tmpImageOn  = BitmapFactory.decodeStream(new FileInputStream(file));
					Display display = getWindowManager().getDefaultDisplay(); 
					Point size = getDisplaySize(display);
					// Tab height follows the "on" image's aspect ratio at the real per-tab pixel
					// width. For example, a 1080 px screen with 4 tabs gives width 270, and a 160
					// × 100 image gives 100 × 270 / 160 = 168 after integer division.
					tabWidth = size.x / Conf.tabCount;

					// 選択時の画像サイズをもとにタブの高さを調整する
					int h = tmpImageOn.getHeight() * tabWidth / tmpImageOn.getWidth();
					tabHeightConf = h;
				}
				catch (Exception e) {
					if (e.getLocalizedMessage() != null) {
						Log.e("Error", e.getLocalizedMessage());
					}
				} 

				
				CustomTabContentView tabview = new CustomTabContentView(this, tag, tmpImageOff, tmpImageOn, labelPosition);
				tabview.setTag(tag);
				Intent intent = new Intent().setClass(this, WebActivity.class);
				// tab_index tells each WebActivity which tab it is; the tab lists in Conf are
				// indexed the same way.
				intent.putExtra("tab_index", i);
				tabview.setSize(tabWidth, tabHeightConf);
				try {
					// The configured hex is prefixed with "#". Color.parseColor accepts 6 or 8 hex
					// digits, so a shorter value such as "FFF" throws here and the tab keeps its
					// default background.
					int tabColor = Color.parseColor("#" + Conf.NATIVE_TAB_BACKGROUND_COLOR);
					tabview.setBackgroundColor(tabColor);
				} catch (Exception e) {
					if (e.getLocalizedMessage() != null) {
						Log.e("Error", "Unknown color for tab selected");
					}
				}

				TabHost.TabSpec spec = _tabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
				if (spec == null) {
					_sys.log(">>>>>>>  spec is null");
				}
				_tabHost.addTab(spec);
				_tabArr.add(tabview);
			}
			_currentTab = "0";
			
			_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tag) {
					_currentTab = tag;
					_sys.log(">>>>>>>  OnTabChanged "+tag);
				}
			});			
			
			// 同じタブをクリックした場合にページをロードし直す
			int count = _tabHost.getTabWidget().getChildCount();
			for (int i=0; i<count; i++) {
				// Touch listeners run before the tab view handles the tap, so on ACTION_UP
				// _currentTab still names the previously selected tab. That makes the equality
				// test detect a repeat tap on the same tab.
				_tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) { 
							_sys.log(">>>>>>>  onTouch "+v.getTag());
						}
						if (Conf.isTabTapReload) {
							if (event.getAction() == MotionEvent.ACTION_UP) { 
								String tag = (String)v.getTag();
								if (_currentTab.equals(tag)) {
									Activity wa = getCurrentActivity();
									if (wa instanceof WebActivity) {
										((WebActivity) wa).loadTop();
									}
								}
								else {
									try {
										int num = Integer.parseInt(tag);
										// When switching to a tab that has NATIVE_TAB_AUTO_RELOAD
										// set, the tab reloads its top page only if isLoad reports
										// it has loaded before. A not-yet-started tab is null, and
										// that exception is logged.
										if (Conf.tabReload[num]) {
											WebActivity activity = getTabActivity(num);
											if (activity.isLoad()) {
												_sys.log(">>>>>>>  auto reload "+tag);
												activity.loadTop();
											}
										}
									}
									catch (Exception e) {
										_sys.log(e.toString());
									}
								}
							}
						}
						// Returning false lets the TabHost still process the tap and change the
						// selection.
						return false;
					}
				});
			}
			
			// The old badge overlay and lists are discarded so a rebuild after a download does not
			// stack badges.
			try {
				if (_badgeBase!=null) {
					_rootLayout.removeView(_badgeBase);
					_badgeBase.removeAllViews();
				}
				if (_tabBadgeBgArr!=null) _tabBadgeBgArr.clear();
				if (_tabBadgeNumArr!=null) _tabBadgeNumArr.clear();
			}catch(Exception e){
			}
			_tabBadgeBgArr = new ArrayList<ImageView>();
			_tabBadgeNumArr = new ArrayList<TextView>();
			_badgeBase = new RelativeLayout(this);
			_rootLayout.addView(_badgeBase, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));
			for (int i=0; i<count; i++) {				
				ImageView tmpBadgeBg = new ImageView(this);
				tmpBadgeBg.setScaleType(ScaleType.CENTER_CROP);
				try {
					String path = _self.getFilesDir().toString() + "/contents/web/"+folderName+"/tab_badge_bg.png";
					File file = new File(path);
					Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(file));
					tmpBadgeBg.setImageBitmap(bm);
				}catch (Exception e) {
					_sys.log(">>>>>>>>>>>>>>>"+e.toString());
				}
				// Badges are 20 × 20 at the top-right corner of each tab, in 320-unit coordinates.
				// For example, with 4 tabs x = 80 × (i + 1) − 24, giving 56 for the first tab. y
				// is 2 for top tabs, or baseH − tabHeight + 2 for bottom tabs.
				float x = ((320/Conf.tabCount)*(i+1))-20-4;
				float y = Conf.tabPosition.equals("top") ? 2 : (_sys.baseH - Conf.tabHeight)+2;
				_badgeBase.addView(tmpBadgeBg, _sys.createParam(x, y, 20, 20));
				tmpBadgeBg.setVisibility(View.GONE);
				_tabBadgeBgArr.add(tmpBadgeBg);
				// "88" is only placeholder text; setBadge replaces it and controls visibility.
				TextView tmpBadgeNum = CommonLib.makeTextView(this, "88", _sys.textSize(12), Color.WHITE, Gravity.CENTER);
				tmpBadgeNum.setGravity(Gravity.CENTER);
				_badgeBase.addView(tmpBadgeNum, _sys.createParam(x, y, 20, 20));
				tmpBadgeNum.setVisibility(View.GONE);
				_tabBadgeNumArr.add(tmpBadgeNum);
			}
		}
		
		// Tabs whose activity was already created rebuild their own views for the new
		// configuration; tabs not yet started do this themselves when first shown.
		int count = _tabHost.getTabWidget().getChildCount();
		_sys.log(">>>getChildCount : "+count);
		if (count>0) {
			for (int i=0; i<count; i++) {
				try {
					WebActivity activity = getTabActivity(i);
					if (activity.isCreate) activity.initView();
				}catch(Exception e) {
					_sys.log(">>>>>>>>>>>>>>>"+e.toString());
				}
			}
		}

		
		// The badge overlay and then the progress overlay are raised so both sit above the rebuilt
		// tab content.
		if (_badgeBase!=null) _badgeBase.bringToFront();
		_progressBase.bringToFront();
		
		// GCMからの受信メッセージがあれば表示メッセージと共にダイアログ表示
		String msg = "";

		try {
			msg = CommonLib.loadPreferences(_self, "GCMIntentService");
		}catch (Exception e) {
		}
		
		// A push message stored in preferences is shown once; clearing the key first means a later
		// rebuild does not show it again.
		if (msg != null && msg.length() > 0) {
			CommonLib.savePreferences(_self, "GCMIntentService", "");
			CommonLib.showDialog(_self, "GCM Message", msg);
		}
		
        if (_sys.osVer<=_sys.APPC_TYPE_VER && Conf.APPC) {
        	if (_isShowAppC) {
        	}
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing _isMainActive makes any DownloadDemoBackGround started while paused return at
		// once.
		_isMainActive = false;	// ライブパスプッシュ
		LivepassPushSDK.isActive = false;
		if (_sys!= null) _sys.log("Main onPause ");
		
		if (_tabHost != null) {
			int cnt = _tabHost.getTabWidget().getChildCount();
			if (cnt>0) {
				for (int i=0; i<cnt; i++) {
					try {
						WebActivity activity = getTabActivity(i);
						activity.sendPause();
					}catch(Exception e) {
					}
				}
			}
		}
		
		// Only tracks that were actually playing are paused and flagged, so onResume restarts
		// exactly those. A missing _bgmTrack map throws and is swallowed per track.
		for (int i=0; i<4; i++) {
			_bgmPaused[i] = false;
			try {
				String track = "track"+i;
				MediaPlayer mp = _bgmTrack.get(track);
				if (mp!=null && mp.isPlaying()) {
					mp.pause();
					_bgmPaused[i] = true;
				}
			}catch (Exception e) {
			}
		}
	}

	@Override
	public void onResume() {
		
		// _isMainActive is set before the download check at the end of onResume, whose thread
		// returns immediately while this flag is false.
		_isMainActive = true;		// ライブパスプッシュ
		LivepassPushSDK.isActive = true;
		
		super.onResume();

		if (_sys!= null) _sys.log("Main onResume ");

		// System UI flags such as full screen are re-applied on each resume.
		setupSystemUiVisibility();

		for (int i=0; i<4; i++) {
			if (_bgmPaused[i]) {
				try {
					String track = "track"+i;
					MediaPlayer mp = _bgmTrack.get(track);
					if (mp!=null) {
						mp.start();
					}
				}catch (Exception e) {
				}
			}
			// Flags are cleared whether or not a restart succeeded, so a track resumes at most
			// once per pause.
			_bgmPaused[i] = false;
		}
		if (_tabHost != null) {
			int cnt = _tabHost.getTabWidget().getChildCount();
			if (cnt>0) {
				for (int i=0; i<cnt; i++) {
					try {
						WebActivity activity = getTabActivity(i);
						activity.sendResume();
					}catch(Exception e) {
					}
				}
			}
		}
		// On the first resume the tabs are not built yet, so no check runs; initView's loadData
		// starts that first run. On later resumes this performs an update check.
		if (getTabActivity(0)!=null) {
			_sys.log("DownloadDemoBackGround>> 4");
			new DownloadDemoBackGround().start();
		}
	}

	// A deep link that came before tab 0 existed opens once its top page is loading.
	private void openPendingScheme() {
		if (_sys.scheme != null) onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(_sys.scheme)));
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (_sys!=null) _sys.log("Main onNewIntent");
		
	    try {
			String url = null;
			url = intent.getDataString();
			if (_sys!=null) _sys.log("onNewIntent scheme >> " + url );
			// The data string is parked first; it is cleared only if tab 0 exists to open it,
			// otherwise openPendingScheme retries later.
			if (url!=null){	
				_sys.scheme = url;
				
				WebActivity mainActivity = getTabActivity(0);
				if (mainActivity != null) {
					if (_sys!=null) _sys.log("onNewIntent scheme open !!!");

					String uri = "";
					uri = url.substring(url.indexOf("url=") + 4);						
					uri = URLDecoder.decode(uri, "UTF8");
					_sys.log("scheme:"+uri);
					if (uri != null) {
						if (uri.startsWith("local://")) {
							String localUrl = uri.substring(8);
							String s = "file://" + _self.getFilesDir().toString() + "/contents/web/" + localUrl;
							tabSelect(0);
							mainActivity.openUrl(s);
						}
						else if (uri.startsWith("http") && Whitelist.getSharedInstance().isAllowedUrl(uri)) {
							// プロトコルがHTTPでWhitelistにマッチする場合
							// メインWebViewでスキームを展開する
							tabSelect(0);
							mainActivity.openUrl(uri);
						}
					}
					_sys.scheme = null;
				}
			}
		}catch (Exception e) {
		}
		
		// ライブパスプッシュの通知から起動された場合
		try {
			String start_param = intent.getStringExtra("start_param");
			if (start_param != null && start_param.equals("FromNotification")) {
				String url = intent.getStringExtra("url");
				if (url != null && url.length() > 5) {
					if (url.startsWith("update://")) {
						_sys.log("DownloadDemoBackGround>> 5");
						new DownloadDemoBackGround().start();
					}
					else if (url.startsWith("http") && Whitelist.getSharedInstance().isAllowedUrl(url)
							|| url.startsWith("file:") && isInsideDir(new File(getFilesDir(), "contents/web"), new File(android.net.Uri.parse(url).getPath()))) {
						// スキームと同様: Whitelistにマッチするアドレスか、コンテンツ内のページのみ開く
						WebActivity mainActivity = getTabActivity(0);
						if (mainActivity != null) {
							tabSelect(0);
							mainActivity.openUrl(url);
						}
					}
				}
			}	
		}catch (Exception e) {}
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation and other configuration changes remeasure the status bar and display, forward
		// the change to the visible tab, and re-centre the progress bar with the same formula as
		// initView.
		_sys.statusBarHSave = _sys.getStatusBarHeight(getWindow());
		_sys.statusBarH = _sys.statusBarHSave;
        Display disp = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics d = new DisplayMetrics();
        disp.getMetrics(d);
        _sys.initDisplayMetrics(d);
        
		try {
			WebActivity wa = (WebActivity)getCurrentActivity();
			wa.onConfigurationChanged(newConfig);
		}catch (Exception e) {
		}
		try {
			_progressBase.updateViewLayout(_progressBar, _sys.createParam((_sys.baseW-260f)/2f, (_sys.baseH-15f)/2f + 20f, 260f, 15f));
		}catch (Exception e) {
		}
	}
	
	/**
	 * Safe to call from the download thread, since the view changes are posted to the UI thread;
	 * null or empty text blanks the label.
	 */
	private void startProgress(final String final_text) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				
				if (final_text != null && final_text.length() > 0) {
					_progressText.setText(final_text);
				}
				else _progressText.setText("");
				_progressBase.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void stopProgress() {
		// Clearing _isDownload here, synchronously, is what ends a download run; every exit path
		// of DownloadDemoBackGround and DownloadTask calls stopProgress, which lets the next run
		// claim the flag.
		_isDownload = false;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_progressBase.setVisibility(View.GONE);
			}
		});		
	}
	
	/**
	 * One content check or download run. Auth gets a session id, Info gets the server Version and
	 * ZIPFile, and Download is handed to DownloadTask. With LOAD_LOCAL, the bundled assets zip is
	 * extracted instead unless the server reports a newer version. Only a first download (no saved
	 * contents_version) fetches without asking; for existing content a newer version only triggers
	 * an update prompt.
	 */
	class DownloadDemoBackGround extends Thread {
		@Override
		public void run() {
			if (!_isMainActive) return;
			// The check and set of _isDownload happen under the activity lock, so of several
			// threads started together, such as from onResume and a notification, only one
			// proceeds.
			synchronized (MainActivity.this) {
				if (_isDownload) return;
				_isDownload = true;
			}
			
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_downloadErrorBase.setVisibility(View.GONE);
				}
			});

			String url = "";
			session_id = null;
			_downloadDemoFirst = true;

			try {
				String cur_ver = CommonLib.loadPreferences(_self, "contents_version");
				_sys.log("load version 3 : "+cur_ver);
				if (cur_ver != null && cur_ver.length() > 0) {
					_downloadDemoFirst = false;
				}
			}catch (Exception e) {
			}

			// With AUTO_UPDATE off, existing content is never checked again; only a first download
			// proceeds.
			if (!Conf.AUTO_UPDATE && !_downloadDemoFirst) {
				_isDownload = false;
				return;
			}
			
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_progressBar.setProgress(0);
				}
			});
			
			
			// 展開先のディレクトリ
			String dataDir = _self.getFilesDir().toString() + "/contents/";
			
			if (_downloadDemoFirst) {
				startProgress(getResources().getString(R.string.LabelNowgettingthedata));

			}
		
			boolean useLocal = false;
		
			// The bundled zip is used when the version recorded in loaded_local differs from
			// Conf.LOCAL_VERSION, which includes a first run with nothing recorded.
			if (Conf.LOAD_LOCAL) {
				String v = CommonLib.loadPreferences(_self, "loaded_local");
				_sys.log("loaded_local " + v + ", " + Conf.LOCAL_VERSION);
				if (v != null && v != "" && v.equals(Conf.LOCAL_VERSION)) {
				}
				else {
					useLocal = true;
				}
			}
			
			if (useLocal) {		
				// ----LOAD LOCAL ----
				url = Conf.ZIP_URL;
					
				// The Auth hash is the md5 of uuid + Unix seconds + APP_KEY, sent with the same ut
				// and uuid so the server can recompute it. For example, uuid "u1" at ut 1700000000
				// hashes "u11700000000" followed by the key.
				final int ut =(int)(System.currentTimeMillis() / 1000);
	    		String md5 = CommonLib.md5(_sys.uuid + ut + Conf.APP_KEY);
	    		String auth_url;
	    		// A "?" after the first character of ZIP_URL means a query already exists, so
	    		// parameters are joined with "&"; otherwise "?" starts the query.
	    		if (Conf.ZIP_URL.indexOf("?")>0) auth_url = url+"&Mode=Auth&uuid="+_sys.uuid+"&ut="+ut+"&hash="+md5;
	    		else auth_url = url+"?Mode=Auth&uuid="+_sys.uuid+"&ut="+ut+"&hash="+md5;
	    		try {
					byte[] buf = CommonLib.http2data(auth_url);
					session_id = new String(buf);
					_sys.log(">>session_id received");
	    		}catch (Exception e) {
	    			_sys.log(e.getMessage());
	    		}
	    		
	    		// If Auth fails here, useLocal stays true and the bundled zip is extracted without
	    		// asking the server.
	    		if (session_id!=null&&session_id.length()>=2&&session_id.length()<=100) {
	    			// Versionを取得しにいく
	    			url = Conf.ZIP_URL;
	    			
	    			if (Conf.ZIP_URL.indexOf("?")>0) url = url+"&Mode=Info&uuid=" + _sys.uuid + "&sesid=" + session_id;
	    			else url = url+"?Mode=Info&uuid=" + _sys.uuid + "&sesid=" + session_id;
	    			
	    			HttpEntity entity;
	    			String result = null;
		    		try {
		    			// Each request uses a new client with cookie handling switched off and 30
		    			// s connect and read timeouts. Basic credentials are attached, scoped to
		    			// the request host and port, only when a password is configured.
		    			objHttp = new DefaultHttpClient();
		    			objHttp.getParams().setParameter(ClientPNames.COOKIE_POLICY, null);

						HttpParams httpParams = objHttp.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, DEF_TIMEOUT);
						HttpConnectionParams.setSoTimeout(httpParams, DEF_TIMEOUT);

						HttpGet request = new HttpGet(url);
						String pass = Conf.basicPw;
						if (pass.length() > 0) {
							URI uri = request.getURI();
							objHttp.getCredentialsProvider().setCredentials(
									new AuthScope(uri.getHost(), uri.getPort()),
									new UsernamePasswordCredentials(Conf.basicId, Conf.basicPw));
						}
						HttpResponse response;
						response = objHttp.execute(request);
						
						// httpコード = 200 system.errorや認証NG = 500 の場合はresult = null
						_sys.log(">>>"+response.getStatusLine().getStatusCode());
						// Only statuses below 400 are read; otherwise result stays null and the
						// bundled zip is used.
						if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
				    		entity = response.getEntity();
							InputStream isContent = entity.getContent();
							
							// ByteからStringへ
							InputStreamReader rs = new InputStreamReader(isContent);
							BufferedReader br = new BufferedReader(rs);
							StringBuilder sb = new StringBuilder();
							String line;
							while ((line = br.readLine()) != null) {
								sb.append(line);
							}
							result = sb.toString();
							isContent.close();
						}
		    		}catch (IOException e) {
		    			_sys.log(e.getMessage());
		    		}
		    		
					_sys.log(">>>1"+result);
					if (result!=null&&result.length()>=5) {
						try {
							_sys.log(">>>2"+result);
							// JSONオブジェクト生成
							JSONObject json = new JSONObject(result);
							String ver = json.getString("Version");
							_sys.log(">>>>>"+ver+", "+Conf.LOCAL_VERSION);
							int vercode = 0;
							int servercode = 0;
							try {
								vercode = Integer.parseInt(Conf.LOCAL_VERSION);
								servercode = Integer.parseInt(ver);
							}catch (Exception e) {
							}
							// Both versions are parsed as integers. For example, local "3" and
							// server "5" switch to an online download. If either value is not
							// numeric, the parse stops early, leaving 0 for the server value, so
							// the bundled zip is kept.
							if (servercode>vercode) {
								// コンテンツリフレッシュが必要な場合
								useLocal = false;
							}
						}catch (Exception e) {
						}
					}
	    		}
			}
			
			if (useLocal) {
	    		// ---- extract local zip -----
	    		// assetsディレクトリ内zipのファイル名
    			String assetsZipDir="contents/web.zip";
    			InputStream in = null;
    			try {
    				in = getResources().getAssets().open(assetsZipDir);
    				_sys.log(">>>available:"+in.available());
    			}catch (Exception e) {
				}
    			try {
    				ZipInputStream zin = new ZipInputStream(in);
        			try {
    	    			// Entries are written under contents/, so an entry named "web/index.html"
    	    			// becomes contents/web/index.html, the file downloadEnd checks for.
    	    			for (ZipEntry entry = null; (entry=zin.getNextEntry())!=null; ) {
    						String zipName = entry.getName();
    						
    						String fileName = dataDir + zipName;
    						// Entries whose canonical path falls outside contents/, such as
    						// "../x", are skipped without being written.
    						if (!isInsideDir(new File(dataDir), new File(fileName))) {
    							zin.closeEntry();
    							continue;
    						}
    						if (entry.isDirectory()) {
    							File dir = new File(fileName);
    							if (!dir.exists()) {
    								dir.mkdirs();
    							}
    							zin.closeEntry();
    						}
    						else {
    							//ディレクトリが無かったら作成
    							File file = new File(fileName);
    							File dir = file.getParentFile();
    							if (!dir.exists()){ 
    								dir.mkdirs();
    							}
    							BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
    							int size;
    							byte[] buf  = new byte[1024];
    							while ((size=zin.read(buf))!=-1) {
    								os.write(buf, 0, size);
    							}
    							zin.closeEntry();
    							os.close();
    						}
    	    			}
        			}catch (FileNotFoundException e) {
    	    			_sys.log(e.getMessage());
    	    		}catch (IOException e) {
    	    			_sys.log(e.getMessage());
    	    		}
        			zin.close();
        		}catch (Exception e) {
        		
				}
    			// Recording LOCAL_VERSION in loaded_local stops the bundled zip from being
    			// re-extracted until LOCAL_VERSION changes. downloadEnd then saves it as
    			// contents_version as well.
    			stopProgress();
    			_version = Conf.LOCAL_VERSION;
    			CommonLib.savePreferences(_self, "loaded_local", Conf.LOCAL_VERSION);
    			downloadEnd();
    			return;
    		}
    		else {
		    	// オンラインから取得
    			String infoUrl = Conf.ZIP_URL;
    			final int ut = (int)(System.currentTimeMillis() / 1000);
    			String md5 = CommonLib.md5(_sys.uuid + ut + Conf.APP_KEY);
    			String auth_url;
    			if (Conf.ZIP_URL.indexOf("?")>0) auth_url = infoUrl + "&Mode=Auth&uuid=" + _sys.uuid + "&ut=" + ut + "&hash=" + md5;
    			else auth_url = infoUrl + "?Mode=Auth&uuid=" + _sys.uuid + "&ut=" + ut + "&hash=" + md5;
    			try {
    				byte[] buf = CommonLib.http2data(auth_url);
		    		session_id = new String(buf);
	    			_sys.log(">>session_id received");
    			}catch (Exception e) {
		    		_sys.log(e.getMessage());
    			}
    			
    			// Without a valid session no further request can be made; errors are only shown
    			// when there is no content to fall back on.
    			if (session_id==null||session_id.length()<2||session_id.length()>100) {
    				stopProgress();
    				if (_downloadDemoFirst) {
    					showError();
    					showDownloadError();
    				}
    				return;
    			}
    			
    			if (Conf.ZIP_URL.indexOf("?")>0) infoUrl = infoUrl+"&Mode=Info&uuid=" + _sys.uuid + "&sesid=" + session_id;
    			else infoUrl = infoUrl+"?Mode=Info&uuid=" + _sys.uuid + "&sesid=" + session_id;
    			
	    		String result = null;
	    		HttpEntity entity;
	    		try {
	    			objHttp = new DefaultHttpClient();
	    			objHttp.getParams().setParameter(ClientPNames.COOKIE_POLICY, null);

					HttpParams httpParams = objHttp.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, DEF_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, DEF_TIMEOUT);

					HttpGet request = new HttpGet(infoUrl);
					String pass = Conf.basicPw;
					if (pass.length() > 0) {
						URI uri = request.getURI();
						objHttp.getCredentialsProvider().setCredentials(
								new AuthScope(uri.getHost(), uri.getPort()),
								new UsernamePasswordCredentials(Conf.basicId, Conf.basicPw));
					}
					HttpResponse response;
					response = objHttp.execute(request);
					
					// Checked once, right after the Info request returns.
					if (_isHttpCancel) {
						// キャンセルされている場合
						stopProgress();
						return;
					}
					// httpコード = 200 system.errorや認証NG = 500 の場合はresult = null
					_sys.log(">>>"+response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
			    		entity = response.getEntity();
						InputStream isContent = entity.getContent();
						
						// ByteからStringへ
						InputStreamReader rs = new InputStreamReader(isContent);
						BufferedReader br = new BufferedReader(rs);
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						result = sb.toString();
						isContent.close();
					}
	    		}catch (IOException e) {
	    			_sys.log(e.getMessage());
	    		}
	    		
				_sys.log(">>>>>"+result);
				if (result!=null&&result.length()>=5) {
					try {
						_sys.log(result);
						// JSONオブジェクト生成
						JSONObject json = new JSONObject(result);
						// A missing Version or ZIPFile key throws, and the run ends with the error
						// dialog even when content already exists.
						_version = json.getString("Version");
						_zipFile = json.getString("ZIPFile");
					}catch (Exception e) {
						stopProgress();
						showError();
						return;
					}
					
					// Versionが上がっているかチェック
					if (!_downloadDemoFirst) {
						String cur_ver = CommonLib.loadPreferences(_self, "contents_version");
						_sys.log("load version 4 : "+cur_ver);
						int vercode = 0;
						int servercode = 0;
						try {
							vercode = Integer.parseInt(cur_ver);
							servercode = Integer.parseInt(_version);
						}catch (Exception e) {
						}
						if (servercode>vercode) {
							// コンテンツリフレッシュが必要な場合
							_handler.post(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder alert = new AlertDialog.Builder(_self);
									alert.setTitle(getResources().getString(R.string.LabelInformation));
									alert.setMessage(getResources().getString(R.string.LabelPleaseupdatethecontents));
									alert.setPositiveButton(getResources().getString(R.string.LabelButtonYes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// stopProgress below has already cleared _isDownload
											// before the user can tap, so this new thread can
											// claim it.
											CommonLib.savePreferences(_self, "contents_version", "");
											_sys.log("DownloadDemoBackGround>> 0");
											new DownloadDemoBackGround().start();
										}
									});
									alert.setNegativeButton(getResources().getString(R.string.LabelButtonCancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {	
										}
									});
									alert.show();
								}
							});
						}
						stopProgress();
						return;
					}
				}
				else {
					stopProgress();
					if (_downloadDemoFirst) {
						showError();
						showDownloadError();
					}
					return;
				}
			}
			

			// Only a first download reaches this point. _zipFile is only checked for being
			// non-empty; the download URL below is built from the session id instead.
			if (_zipFile==null||_zipFile.length()<1) {
				stopProgress();
				if (_downloadDemoFirst) {
					showError();
					showDownloadError();
				}
				return;
			}
			
    		startProgress(getResources().getString(R.string.LabelNowgettingthedata));
    		
    		url = Conf.ZIP_URL;
    		if (Conf.ZIP_URL.indexOf("?")>0) url = url+"&Mode=Download&uuid=" + _sys.uuid + "&sesid=" + session_id;
			else url = url+"?Mode=Download&uuid=" + _sys.uuid + "&sesid=" + session_id;
			_isHttpCancel = false;
			
			final String fUrl = url;
			try {
				// The previous zip is removed and contents/ created so the download and extraction
				// start from a known state.
				File file = new File(_self.getFilesDir().toString() + "/contents/web.zip");
				CommonLib.deleteFile(file);
			}catch (Exception e) {
				_sys.log(e.getMessage());
			}
			try {
				File uFile = new File(dataDir);
				if (!uFile.exists()){
					uFile.mkdirs();
				}
			}catch (Exception e) {
				_sys.log(e.getMessage());
			}
			// The task is executed from a Runnable posted to the UI thread, because
			// AsyncTask.execute must be called on the main thread.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					new DownloadTask(fUrl).execute(0);
				}
			});
		}
		
		/**
		 * Downloads the Download-mode URL into contents/web.zip.tmp with progress updates, renames
		 * it to web.zip, replaces contents/web with the extracted entries, and then calls
		 * downloadEnd. All of this runs in doInBackground; onPostExecute does nothing.
		 */
		private class DownloadTask extends AsyncTask<Integer, Integer, Integer> {
			String source = "";
			String target = "";
			Integer downloadFileSize = 0;
			Integer downloadFileSizeCount = 0;
			long callbackId;
						
			public DownloadTask(String source) {
				this.source = source;
				target = _self.getFilesDir().toString() + "/contents/web.zip";
			}
			
			/**
			 * cancel(false) does not interrupt the thread; the read loop sees isCancelled and
			 * stops, and the partial file is then deleted without an error dialog.
			 */
			public boolean abort() {
				this.cancel(false);
				return true;
			}
			
			@Override
			public void onPreExecute() {
			}
			
			@Override
			public Integer doInBackground(Integer... a) {	
				// 前回の一時ファイルを削除
				File file = new File(target + ".tmp");
				if (file.exists()) {
					try {
						file.delete();
					}catch (Exception e) {
					}
				}
				downloadFileSize = 0;
				downloadFileSizeCount = 0;
				String url = source;
				try {
					file.createNewFile();
				}catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream fileout = null;
				InputStream in2 = null;
				HttpURLConnection con = null;
				int responseCode = 0;
				
				
				boolean isFail = false;
				boolean isCancel = false;
				
				try {
		    		// 認証情報が設定されている場合は認証情報を渡す
		    		if (Conf.basicId != null && Conf.basicId.length() > 0) {
		    			Authenticator.setDefault(new Authenticator() {
		    				@Override
		    				protected PasswordAuthentication getPasswordAuthentication() {
		    					return new PasswordAuthentication(Conf.basicId, Conf.basicPw.toCharArray());
		    				}
		    			});
		    		}
		    		
		    		// A HEAD request is sent first only to learn the size for the progress bar
		    		// maximum; downloadFileSize stays 0 when it does not return 200.
		    		con = (HttpURLConnection) new URL(url).openConnection();		    		
					// ファイルサイズの取得
					con.setRequestMethod("HEAD");
					con.connect();
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						downloadFileSize = con.getContentLength();
					}
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_progressBar.setMax(downloadFileSize);
						}
					});

		    		try {
		    			con.disconnect();
		    		}catch (Exception e) {}
					// A second connection performs the GET with 20 s connect and read timeouts;
					// both 200 and 206 are accepted.
					con = (HttpURLConnection) new URL(url).openConnection();		    		
					con.setReadTimeout(20000);
					con.setConnectTimeout(20000);
					con.setRequestMethod("GET");
					con.connect();
					responseCode = con.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
						in2 = con.getInputStream();
						// Append mode is harmless here because the temp file was deleted and
						// recreated empty above.
						fileout = new FileOutputStream(file, true);
						int readByteSize = -1;
						byte[] buffer = new byte[4096];
						readByteSize = in2.read(buffer);
						while(readByteSize != -1){
							// The count is 0 only before the first write, so only the first
							// buffer, and therefore the file's first four bytes, is overwritten.
							if (downloadFileSizeCount < 1) {
								// 先頭4バイトをzip形式のシグネチャで上書き
								byte[] sigData = new byte[] {
										(byte)0x50, (byte)0x4B, (byte)0x03, (byte)0x04,		// zip形式のシグネチャ
								};
								buffer[0] = sigData[0];
								buffer[1] = sigData[1];
								buffer[2] = sigData[2];
								buffer[3] = sigData[3];
							}
							fileout.write(buffer, 0, readByteSize);
							downloadFileSizeCount += readByteSize;
							// Progress is the running byte count. For example, after three full
							// reads it is 12288 out of the HEAD length.
							publishProgress(downloadFileSizeCount);
							if (isCancelled()) {
								isCancel = true;
								break;
							}
							readByteSize = in2.read(buffer);
						}
					}
					else {
						isFail = true;
					}
				} catch (MalformedURLException e) {
					_sys.log(e.toString());
					isFail = true;
				} catch (ProtocolException e) {
					_sys.log(e.toString());
					isFail = true;
				} catch (SocketException e) {
					_sys.log(e.toString());
					isFail = true;
				} catch (IOException e) {
					// 読み込みエラーやタイムアウト: 途中までのデータは展開しない
					_sys.log(e.toString());
					isFail = true;
				} catch (Throwable e) {
					try {
						file.delete();
					}catch (Exception e1) {}
					stopProgress();
					showError();
					String ver = CommonLib.loadPreferences(_self, "contents_version");
					if (ver==null||ver.length()<1) {
						showDownloadError();
					}
					throw e;
				} finally {
					// Streams and the connection are closed on every path before the outcome is
					// handled.
					try{if(fileout != null){fileout.close();}} catch(Exception e) {}
					try{if(in2 != null){in2.close();}} catch(Exception e) {}
					try{if(con != null){con.disconnect();}} catch(Exception e) {}
				}
				
				// Only a complete, uncancelled download is renamed to web.zip and extracted;
				// partial data is never unpacked.
				if (!isFail && !isCancel) {
					// ダウンロード成功の場合zipをリネーム
					file.renameTo(new File(target));

					// zipを展開する
					InputStream is2 = null;
					try {
						is2 = new FileInputStream(_self.getFilesDir().toString() + "/contents/web.zip");
						_sys.log(">>>available:"+is2.available());
		    		}catch (Exception e) {
		    			_sys.log(e.getMessage());
					}
			    			
					ZipInputStream zis = new ZipInputStream(is2);
					
					try {
				    	// The old contents/web tree is deleted before extracting, so files absent
				    	// from the new bundle do not survive.
				    	if (zis != null) {
				    		try {
								File fd = new File(_self.getFilesDir().toString() + "/contents/web/");
								CommonLib.deleteFile(fd);
				    		}catch (Exception e) {
								_sys.log(e.getMessage());
							}
				    	}
				    	for (ZipEntry entry = null; (entry=zis.getNextEntry())!=null; ) {
							String zipName = entry.getName();
							String fileName = _self.getFilesDir().toString() + "/contents/" + zipName;
							// Same containment rule as the bundled zip: entries that resolve
							// outside contents/ are skipped.
							if (!isInsideDir(new File(_self.getFilesDir().toString() + "/contents/"), new File(fileName))) {
								zis.closeEntry();
								continue;
							}
							if (entry.isDirectory()) {
									File dir = new File(fileName);
									if (!dir.exists()){
										dir.mkdirs();
									}
								zis.closeEntry();
							}
							else {
								//ディレクトリが無かったら作成
									File file2 = new File(fileName);
									File dir = file2.getParentFile();
									if (!dir.exists()){ 
										dir.mkdirs();
									}
								BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file2));
								int size;
								byte[] buf  = new byte[1024];
								while ((size  = zis.read(buf))!=-1){
									os.write(buf, 0, size);
								}
								zis.closeEntry();
								os.close();
							}
						}
				    }catch (FileNotFoundException e) {
				    	_sys.log(e.getMessage());
				    }catch (IOException e) {
				    	_sys.log(e.getMessage());
				    }
				    try { zis.close(); } catch (Exception e) {}
				    stopProgress();
				    // downloadEnd runs even if extraction failed partway; its index.html check
				    // decides success.
				    downloadEnd();
				}else{
					try {
						file.delete();
					}catch (Exception e) {}
					stopProgress();
					
					// A cancelled download ends silently; a failed one shows the dialog, and the
					// retry panel only when no content version is saved.
					if (!isCancel) {
						// ダウンロード失敗
						showError();
						String ver = CommonLib.loadPreferences(_self, "contents_version");
						if (ver==null||ver.length()<1) {
							showDownloadError();
						}
					}
				}
				return 0;
			}
			
			@Override
			protected void onProgressUpdate(Integer... params) {
				// The value is read from the shared counter rather than from the published
				// parameter, so the bar shows the latest count.
				final long loaded = downloadFileSizeCount;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						_progressBar.setProgress((int)loaded);
					}
				});
			}
			
			@Override
			public void onPostExecute(Integer result) {
			}
		}
		
		/**
		 * Runs on the UI thread. A bundle without contents/web/index.html is treated as failed and
		 * contents_version is left unchanged, so the next run is still a first download. On
		 * success the version is saved before loadConfig, since loadConfig only reads the config
		 * when a version exists. The tabs' web views are then cleared, initMain rebuilds the tabs,
		 * tab 0 loads its top page and any parked deep link opens, and web.zip is deleted.
		 */
		private void downloadEnd() {
			_handler.post(new Runnable() {
				@Override
				public void run() {
			    	
			    	// 起動に必要なファイルが存在するかチェック
			    	File ndxFile = new File(_self.getFilesDir().toString() + "/contents/web/index.html");
			    	if (ndxFile == null || !ndxFile.exists()) {
			    		showError();
			    			if (_downloadDemoFirst) {
			    				showDownloadError();
			    			}
			    	}
			    	else {
	    				CommonLib.savePreferences(_self, "contents_version", _version);
	    				loadConfig();
						int cnt = _tabHost.getTabWidget().getChildCount();
						if (cnt>0) {
							for (int i=0; i<cnt; i++) {
								try {
									WebActivity activity = getTabActivity(i);
									activity.clearWebView();
								}catch(Exception e) {
								}
							}
						}

						initMain();
						WebActivity activity = getTabActivity(0);
						if (activity != null) {
							activity.loadTop();
							openPendingScheme();
							_sys.log("WebActivity loadTop 2");
						}
			    		try {
			    			// 展開後のzipファイルを削除する
			    			CommonLib.deleteFile(new File(_self.getFilesDir().toString()+"/contents/web.zip"));
						}catch (Exception e) {
							_sys.log(e.getMessage());
						}
			    	}
				}
			});
		}
		
		/**
		 * Goes through showErrorDialog, so repeated failures show only one dialog at a time.
		 */
		private void showError() {
			showErrorDialog(getResources().getString(R.string.LabelError), getResources().getString(R.string.LabelUnabletogetthecontents));
		}
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved before the prefix test. The
	 * separator suffix keeps a sibling such as /data/contents2 from matching /data/contents, and
	 * the base itself counts as inside.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Builds the system UI flags from Conf on API 16 and above; below that, loadConfig toggles
	 * FLAG_FULLSCREEN instead. For example, full screen with a hidden navigation bar on API 19 and
	 * without keep-immersive gives FULLSCREEN | HIDE_NAVIGATION | IMMERSIVE. Full screen also sets
	 * statusBarH to 0 so layouts do not reserve space for the status bar.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupSystemUiVisibility() {
		if (Build.VERSION.SDK_INT >= 16) {
			int uiOptions = 0x0000;
			final View decorView = getWindow().getDecorView();
			if (Conf.IS_FULL_SCREEN) {
				uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				_sys.statusBarH = 0;
			}
			else {
				_sys.statusBarH = _sys.statusBarHSave;
			}
			if (Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR) {
				uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE) {
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				else {
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
				}
			}
			decorView.setSystemUiVisibility(uiOptions);			
		}
	}
	
	
	/**
	 * Re-reads fenmero-config.xml into Conf and applies the result. Defaults are reset first so
	 * keys missing from a new bundle do not keep the previous bundle's values. It then derives
	 * APP_MODE, loads the slide menu entries, applies full screen and system UI, refreshes display
	 * metrics and starts analytics when enabled. Called from initView, downloadEnd and the debug
	 * project result.
	 */
	private void loadConfig() {
		// フルスクリーンフラグの初期値
		Conf.IS_FULL_SCREEN = false;
		
		// 画面向きフラグの初期値
		Conf.IS_ORIENTATION_PORTRAIT = true;
		Conf.IS_ORIENTATION_LANDSCAPE = false;
		
		// Android4.4用のフラグの初期値
		Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = false;
		Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE = false;


		// ホワイトリストの読み込み
		Whitelist.getSharedInstance().load(this, _self.getFilesDir());
		
		// Analytics is cleared on every reload and started again at the end only if the new config
		// enables tracking.
		_sys.clearGA();
		
		boolean ga = false;
		String gaCd = "";
		int period = 1800;
		String slideMenuConfDefaultImages = "";
		String slideMenuConfDefaultUrls = "";
		int slideMenuConfDefaultCount = 0;
		XmlPullParser parser = Xml.newPullParser();
		// User agent, hardware back and autoplay defaults are reset even when no config file
		// exists.
		Conf.WEBVIEW_USER_AGENT = null;
		Conf.isHardwareBack = true;

		Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;

		File configFile = null;			
        
        configFile = new File(this.getFilesDir().toString() + "/contents/web/fenmero-config.xml");	
        final String cur_ver = CommonLib.loadPreferences(this, "contents_version");
        // Tab and slide menu defaults are only reset when a config will actually be read; without
        // a readable config their previous Conf values remain.
        if (configFile.exists() && cur_ver != null && cur_ver.length() > 0){
    		Conf.isTabBar = false;
    		Conf.tabHeight = 50;
    		Conf.isTabTapReload = true;
    		// All auto-reload flags start false because the NATIVE_TAB_AUTO_RELOAD keys can only
    		// switch them on.
    		for (int i=0; i<Conf.tabReload.length; i++) {
    			Conf.tabReload[i] = false;
    		}
    		Conf.tabDefaultUrl = null;
    		
    		Conf.isSlideMenu = false;
    		Conf.slideMenuPosition = "top";
    		Conf.slideMenuWidth = 80;
    		Conf.slideMenuHeight = 40;
    		Conf.slideMenuInfo = new JSONArray();
    		Conf.slideMenuInfoOrg = new JSONArray();
    		Conf.isSlideMenuDefaultReset = false;

			try (FileReader reader = new FileReader(configFile)) {
				parser.setInput(reader);
				int eventType = parser.getEventType();
				String nodename = "";
				String attrname = "";
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
				String trn;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					nodename = parser.getName().trim().toLowerCase();
					attrname = "";
					if (parser.getAttributeCount() > 0) {
						attrname = parser.getAttributeValue(0).trim().toUpperCase();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					// トリムして小文字に
					trn = parser.getText().trim().toLowerCase();
					if (trn.length() == 0) {
						break;
					}
					// Matching works as in ReadConfigXMLEntry: the uppercased first attribute
					// selects the key and trn holds the lowercased text, so keys such as "true"
					// compare without regard to case.
					if (nodename.equals("property")) {
						if (attrname.equals("NATIVE_TAB_BAR")) {
							if (trn.equals("true")) Conf.isTabBar = true; 	
							else Conf.isTabBar = false;
						}
						else if (attrname.equals("NATIVE_TAB_COUNT")) {
							try {
								int count = Integer.parseInt(trn);
								// The tab count is capped. For example, a config of 9 becomes
								// Conf.MAX_NATIVE_TABS_ALLOWED; a non-numeric value keeps the
								// previous count.
								if (count>Conf.MAX_NATIVE_TABS_ALLOWED) count = Conf.MAX_NATIVE_TABS_ALLOWED;
								Conf.tabCount = count;
							}
							catch (Exception e) {
							}
						}
						else if (attrname.equals("NATIVE_TAB_URL1")) {
							// URLs and similar values reread the raw text so their case is kept,
							// unlike the lowercased trn.
							Conf.tabUrl[0] = parser.getText().trim();
						}
						else if (attrname.equals("NATIVE_TAB_URL2")) {
							Conf.tabUrl[1] = parser.getText().trim();
						}
						else if (attrname.equals("NATIVE_TAB_URL3")) {
							Conf.tabUrl[2] = parser.getText().trim();
						}
						else if (attrname.equals("NATIVE_TAB_URL4")) {
							Conf.tabUrl[3] = parser.getText().trim();
						}
						else if (attrname.equals("NATIVE_TAB_URL5")) {
							Conf.tabUrl[4] = parser.getText().trim();
						}
						else if (attrname.equals("NATIVE_TAB_DEFAULT_URL")) {
							Conf.tabDefaultUrl = parser.getText().trim();
						}
						else if (attrname.equals("NATIVE_TAB_POSITION")) {
							Conf.tabPosition = parser.getText().trim().toLowerCase();
						}
						else if (attrname.equals("NATIVE_TAB_HEIGHT")) {
							try {
								Conf.tabHeight = Integer.parseInt(trn);
							}
							catch (Exception e) {
							}
						}
						else if (attrname.equals("NATIVE_TAB_TAP_RELOAD")) {
							if (trn.equals("false")) Conf.isTabTapReload = false;
							else Conf.isTabTapReload = true;
						}
						else if (attrname.equals("NATIVE_TAB_AUTO_RELOAD1")) {
							if (trn.equals("true")) Conf.tabReload[0] = true;
						}
						else if (attrname.equals("NATIVE_TAB_AUTO_RELOAD2")) {
							if (trn.equals("true")) Conf.tabReload[1] = true;
						}
						else if (attrname.equals("NATIVE_TAB_AUTO_RELOAD3")) {
							if (trn.equals("true")) Conf.tabReload[2] = true;
						}
						else if (attrname.equals("NATIVE_TAB_AUTO_RELOAD4")) {
							if (trn.equals("true")) Conf.tabReload[3] = true;
						}
						else if (attrname.equals("NATIVE_TAB_AUTO_RELOAD5")) {
							if (trn.equals("true")) Conf.tabReload[4] = true;
						}
						else if (attrname.equals("STATUS_BAR")) {
							// The key is inverted: STATUS_BAR "true" means show the status bar, so
							// anything else turns on full screen.
							if (trn.equals("true")) {
								Conf.IS_FULL_SCREEN = false;
							}
							else {
								Conf.IS_FULL_SCREEN = true;
							}
						}
						else if (attrname.equals("SCREEN_ORIENTATION_PORTRAIT")) {
							if (trn.equals("true")) {
								Conf.IS_ORIENTATION_PORTRAIT = true;
							}
							else {
								Conf.IS_ORIENTATION_PORTRAIT = false;
							}
						}
						else if (attrname.equals("SCREEN_ORIENTATION_LANDSCAPE")) {
							if (trn.equals("true")) {
								Conf.IS_ORIENTATION_LANDSCAPE = true;
							}
							else {
								Conf.IS_ORIENTATION_LANDSCAPE = false;
							}
						}

						
						else if (attrname.equals("GOOGLE_ANALYTICS_TRACKING")) {
							if (trn.equals("true")) {
								ga = true;
							}
							else {
								ga = false;
							}
						}
						else if (attrname.equals("GOOGLE_ANALYTICS_TRACKING_ID")) {
							gaCd = parser.getText().trim();
						}
						else if (attrname.equals("GOOGLE_ANALYTICS_DISPATCH_PERIOD")) {
							try {
								int t = Integer.parseInt(trn.trim());
								if (t > 0) {
									period = t;
								}
							}
							catch (Exception e) {
							}
						}
						else if (attrname.equals("NATIVE_SLIDE_MENU")) {
							if (trn.equals("true")) {
								Conf.isSlideMenu = true;
							}
							else {
								Conf.isSlideMenu = false;
							}
						}
						else if (attrname.equals("NATIVE_SLIDE_MENU_DEFAULT_RESET")) {
							if (trn.equals("true")) {
								Conf.isSlideMenuDefaultReset = true;
							}
							else {
								Conf.isSlideMenuDefaultReset = false;
							}
						}
						else if (attrname.equals("NATIVE_SLIDE_MENU_POSITION")) {
							Conf.slideMenuPosition = parser.getText().trim().toLowerCase();
						}
						else if (attrname.equals("NATIVE_SLIDE_MENU_WIDTH")) {
							try {
								Conf.slideMenuWidth = Integer.parseInt(trn);
							}
							catch (Exception e) {
							}
						}
						else if (attrname.equals("NATIVE_SLIDE_MENU_HEIGHT")) {
							try {
								Conf.slideMenuHeight = Integer.parseInt(trn);
							}
							catch (Exception e) {
							}
						}
						else if (attrname.equals("NATIVE_SLIDE_MENU_DEFAULT_COUNT")) {
							try {
								slideMenuConfDefaultCount = Integer.parseInt(trn);
							}
							catch (Exception e) {
							}
						}
						else if (attrname.equals("NATIVE_SLIDE_MENU_DEFAULT_IMAGES")) {
							slideMenuConfDefaultImages = parser.getText().trim();
						}
						else if (attrname.equals("NATIVE_SLIDE_MENU_DEFAULT_URLS")) {
							slideMenuConfDefaultUrls = parser.getText().trim();
						}
						else if (attrname.equals("WEBVIEW_USER_AGENT")) {
							Conf.WEBVIEW_USER_AGENT = parser.getText().trim();
						}
						else if (attrname.equals("WEBVIEW_HARDWARE_BACK_BUTTON")) {
							if (trn.equals("false")) Conf.isHardwareBack = false; 
							else Conf.isHardwareBack = true;
							_sys.log("isHardwareBack " + Conf.isHardwareBack);
						}
						
						else if (attrname.equals("STATUS_BAR_OVERLAY")) {
							// This only ever sets the flag to true, and loadConfig never resets
							// it, so once on it stays on for the process.
							if (trn.equals("true")) Conf.STATUS_BAR_OVERLAY = true;
						}
						else if (attrname.equals("STATUS_BAR_STYLE")) {
						}
						else if (attrname.equals("SYSTEM_UI_NAVIGATION_BAR")) {
							// Also inverted: navigation bar "true" means keep it, so any other
							// value hides it.
							Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = !trn.equals("true");
						}
						else if (attrname.equals("SYSTEM_UI_KEEP_IMMERSIVE")) {
							Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE = trn.equals("true");
						}
						else if (attrname.equals("MEDIA_PLAYBACK_REQUIRES_USER_ACTION")) {
							if (trn.equals("true")) Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;
							else Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = false;
						}
						else if (attrname.equals("BEACON_CONFIG_FILENAME")) {
							Conf.BEACON_CONFIG_FILENAME = parser.getText().trim();
						}
						else if (attrname.equals("NATIVE_TAB_BACKGROUND_COLOR")) {
							String tmpStr = parser.getText().trim();
							// Only up to six hex digits are accepted; anything else keeps the
							// previous colour. initMain prefixes "#" when parsing the value.
							boolean match = tmpStr.matches("[0-9A-Fa-f]+");
							if (match && tmpStr.length() <= 6) {
								Conf.NATIVE_TAB_BACKGROUND_COLOR = tmpStr;
							}
						}
					}
					break;
				}
				// 次の要素へ
				eventType = parser.next();
				}
			} catch (Exception e) {
				// A parse error stops reading but keeps every value applied before it.
				e.printStackTrace();
			}
        }

		// A native tab bar forces portrait and disables the slide menu, whatever the config says.
		if (Conf.isTabBar) {
			Conf.APP_MODE = "tab";
			Conf.IS_ORIENTATION_PORTRAIT = true;
			Conf.IS_ORIENTATION_LANDSCAPE = false;
			Conf.isSlideMenu = false;
		}
		else Conf.APP_MODE = "demo";
		
		// スライドメニュー情報をロード
		if (Conf.isSlideMenu) {
			// Saved slide menu entries from preferences take priority; the config's default list
			// is used only when nothing valid is saved, and it is then saved as the new entries.
			boolean isSlideMenuInfoLoaded = true;
			String slideMenuInfoStr = CommonLib.loadPreferences(this, "slideMenuInfo");
			if (slideMenuInfoStr!=null&&slideMenuInfoStr.length()>0) {
				try {
					Conf.slideMenuInfo = new JSONArray(slideMenuInfoStr);
				}catch (Exception e) {
				}
			}
			if (Conf.slideMenuInfo==null||Conf.slideMenuInfo.length()<1) {
				Conf.slideMenuInfo = new JSONArray();
				isSlideMenuInfoLoaded = false;
			}
			
			try {
				// Defaults pair the i-th image with the i-th URL, up to the default count. For
				// example, count 3 with images "a.png,b.png" and URLs "x,y,z" produces only two
				// entries.
				String[] slideMenuConfDefaultImageList = slideMenuConfDefaultImages.split(",");
				String[] slideMenuConfDefaultUrlList = slideMenuConfDefaultUrls.split(",");
				for (int i=0; i<slideMenuConfDefaultCount; i++) {
					if (slideMenuConfDefaultImageList.length>i&&slideMenuConfDefaultUrlList.length>i) {
						JSONObject json = new JSONObject();
						json.put("image", slideMenuConfDefaultImageList[i]);
						json.put("url", slideMenuConfDefaultUrlList[i]);
						Conf.slideMenuInfoOrg.put(json);
						// 保存済みの情報がない場合は初期値を使う
						if (!isSlideMenuInfoLoaded) {
							Conf.slideMenuInfo.put(json);
						}
					}
				}
				if (!isSlideMenuInfoLoaded) {
					CommonLib.savePreferences(this, "slideMenuInfo", Conf.slideMenuInfoOrg.toString());
				}
			}catch(Exception e) {
				_sys.log(e.toString());
			}
			
			String ver = CommonLib.loadPreferences(_self, "contents_version");
			_sys.log("load version 5 : "+ver);
			// The reset applies only when a previous reset version is recorded and differs from
			// the current contents version, so the first run after enabling it does not reset. The
			// current version is recorded afterwards on every load.
			if (Conf.isSlideMenuDefaultReset) {
				try {
					String slideMenuDefaultResetVersion = CommonLib.loadPreferences(_self, "slideMenuDefaultResetVersion");
					if (slideMenuDefaultResetVersion!=null&&slideMenuDefaultResetVersion.length()>0) {
						if (!slideMenuDefaultResetVersion.equals(ver)) {
							_sys.log(">>>>>>>>SlideMenuDefaultReset!!!");
							Conf.slideMenuInfo = new JSONArray(Conf.slideMenuInfoOrg.toString());
							CommonLib.savePreferences(this, "slideMenuInfo", Conf.slideMenuInfoOrg.toString());
						}
					}
				}
				catch (Exception e) {
					_sys.log(e.toString());
				}
			}
			CommonLib.savePreferences(this, "slideMenuDefaultResetVersion", ver);
		}
		
		// Below API 16 the system UI flags are unavailable, so full screen is applied through the
		// window flag.
		if (Build.VERSION.SDK_INT < 16) {
			if (Conf.IS_FULL_SCREEN) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				_sys.statusBarH = 0;
			}
			else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	_sys.statusBarH = _sys.statusBarHSave;
			}
		}
		
		setupSystemUiVisibility();
		
		Display disp = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics d = new DisplayMetrics();
        disp.getMetrics(d);
        _sys.initDisplayMetrics(d);
		if (ga) {
			_sys.initGA(gaCd, period);
		}
	}

	/**
	 * Posts to the UI thread and raises the retry panel above all other root children.
	 */
	public void showDownloadError() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_downloadErrorBase.setVisibility(View.VISIBLE);
				_rootLayout.bringChildToFront(_downloadErrorBase);
			}
		});
	}
	
	public void showErrorDialog(final String final_title, final String final_message) {
		// _isShowError lets only one error dialog be queued or open at a time; only the OK button
		// clears it, so until then later errors are dropped.
		if (_isShowError) return;
		_isShowError = true;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(_self);
				alertDialog.setTitle(final_title);
				alertDialog.setMessage(final_message);
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_isShowError = false;
					}
				});
				alertDialog.show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_WEB_VIEW) {
			// In demo mode, returning from the separate web view activity closes the app.
			if (Conf.APP_MODE.equals("demo")) {
				finish();
			}
		}
		else if (requestCode == REQUEST_CODE_AR) {
			String filePath = "";
			try {
				Bundle bundle = data.getExtras();
				filePath = bundle.getString("filePath");
			}catch (Exception e) {}
			try {
				_arWeb.arplSuccess(filePath);
				_arWeb = null;
			}catch (Exception e) {}
		}
		else if (requestCode == REQUEST_CODE_DEBUG) {
			// Choosing a debug project wipes the current content and version and runs the whole
			// load sequence again, which then performs a first download; cancelling the chooser
			// closes the app.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				_debugSelectId = bundle.getString("projectId");
				_debugSelectName = bundle.getString("projectName");
				CommonLib.savePreferences(_self, "contents_version", "");
				try {
					File fd = new File(_self.getFilesDir().toString() + "/contents/web/");
					CommonLib.deleteFile(fd);
				}catch (Exception e) {
					_sys.log(e.getMessage());
				}
				
				_backProjectsBase.setVisibility(View.VISIBLE);
				loadConfig();
				initMain();
				initLoad();
			}
			else {
				_sys.log("cancel");
				this.finish();
			}
		}
		else if (requestCode == REQUEST_CODE_PURCHASE) {
			_sys.log(">>>REQUEST_CODE_PURCHASE");
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        // Success requires RESULT_OK, response code 0 and purchase data. The order id is
	        // mapped to its purchase token so finishPurchase can consume it later. The waiting
	        // page is answered once and _purchaseCallWeb cleared.
	        if (resultCode == RESULT_OK && responseCode == 0 && purchaseData != null) {
	        	try {
	        		JSONObject jo = new JSONObject(purchaseData);
	                String sku = jo.getString("productId");
	                String orderId = jo.getString("orderId");
	                String purchaseToken = jo.getString("purchaseToken");
	                JSONObject re = new JSONObject();
	                re.put("productId", sku);
	                re.put("isRestore", false);
	                re.put("purchaseId", orderId);
	                re.put("receipt", purchaseToken);
	                re.put("os", "android");

	                _purchaseTokenMap.put(orderId, purchaseToken);
	                
	                // 成功コールバック
	                if (_purchaseCallWeb != null) {
	        			String script = "javascript:fenmero.purchase._makePurchaseSuccess("+re.toString()+");";
	        			_purchaseCallWeb.sendResponse(script);
	        			_purchaseCallWeb = null;
	        		}
	            }
	            catch (JSONException e) {
	            	_sys.log("Failed to parse purchase data.");
	                e.printStackTrace();
	                
	                // エラーコールバック
	                if (_purchaseCallWeb != null) {
	        			String script = "javascript:fenmero.purchase._makePurchaseError({code:"+PurchaseError.UNKNOWN_ERROR+",message:'"+WebActivity.esc(e.toString())+"'});";
	        			_purchaseCallWeb.sendResponse(script);
	        			_purchaseCallWeb = null;
	        		}
	            }
	        }
	        else {
	        	_sys.log(">>>>>>>cancel");
	        	// User cancellation reports PurchaseError.CANCELED; any other result reports
	        	// UNKNOWN_ERROR carrying the billing RESPONSE_CODE.
	        	if (resultCode == Activity.RESULT_CANCELED) {
	        		// キャンセル時コールバック
	                if (_purchaseCallWeb != null) {
	        			String script = "javascript:fenmero.purchase._makePurchaseError({code:"+PurchaseError.CANCELED+",message:'CANCELED'});";
	        			_purchaseCallWeb.sendResponse(script);
	        			_purchaseCallWeb = null;
	        		}
	        	}
	        	else {
	        		// エラーコールバック
	                if (_purchaseCallWeb != null) {
	        			String script = "javascript:fenmero.purchase._makePurchaseError({code:"+PurchaseError.UNKNOWN_ERROR+",message:'"+WebActivity.esc("RESPONSE_CODE:"+responseCode)+"'});";
	        			_purchaseCallWeb.sendResponse(script);
	        			_purchaseCallWeb = null;
	        		}
	        	}
	        }
		}
	}

	
	/**
	 * Full-screen image added on top of the root layout; its touch listener consumes every event
	 * so the content below is blocked until hidePfSplash removes it.
	 */
	public void showPfSplash(Bitmap bitmap) {
		try {
			_imgPfSplash = new ImageView(this);
			_imgPfSplash.setImageBitmap(bitmap);
			_imgPfSplash.setScaleType(ScaleType.CENTER_CROP);
			_imgPfSplash.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// タッチを下のViewに通さない
					return true;
				}
			});
			_rootLayout.addView(_imgPfSplash, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));
		}catch (Exception e) {
		}
	}
	
	public void hidePfSplash() {
		try {
			_rootLayout.removeView(_imgPfSplash);
			_imgPfSplash = null;
		}catch (Exception e) {
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_MENU1, Menu.NONE, "Version");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_MENU1:
        		Intent intent = new Intent(_self, VersionActivity.class);
        		startActivity(intent);
                break;
        }
    	return super.onOptionsItemSelected(item);
	}
	/**
	 * Tab ids here are 1-based, so tab 1 selects tag "0"; ids outside 1..tabCount, or a call
	 * outside tab mode, do nothing.
	 */
	public void openTab(int tabId, String url) {
		openTab(tabId, url, false);
	}
	public void openTab(int tabId, String url, boolean onlyChangeTab) {
		try {
			if (Conf.APP_MODE.equals("tab")) {
				if (tabId>=1 && tabId<=Conf.tabCount) {
					tabSelect(tabId-1);
					if (!onlyChangeTab) {
						// The page is not opened when the URL starts with "?" or when "?" directly
						// follows the last "/". For example, "a/b.html?x" opens, while "a/?x"
						// (slash at 1, "?" at 2) only switches tabs. A URL with neither character
						// also opens.
						int slashIndex = url.lastIndexOf("/");
						int questionIndex = url.indexOf("?");
						if (questionIndex != 0) {
							if ((slashIndex + 1) != questionIndex) {
								getTabActivity(tabId-1).openUrl(url);
							}
						}
					}
				}
			}
		}catch (Exception e) {
		}
	}
	/**
	 * tabId is 1-based. Values of 0 or below hide the badge, and values above 99 show 99; an id
	 * without a badge is logged.
	 */
	public void setBadge(int tabId, int value) {
		_sys.log(">>setBadge "+tabId+", "+value);
		try {
			ImageView badgeBg = _tabBadgeBgArr.get(tabId-1);
			TextView badgeNum = _tabBadgeNumArr.get(tabId-1);
			if (value<=0) {
				badgeBg.setVisibility(View.GONE);
				badgeNum.setVisibility(View.GONE);
			}
			else {
				if (value>99) value = 99;
				badgeBg.setVisibility(View.VISIBLE);
				badgeNum.setVisibility(View.VISIBLE);
				badgeNum.setText(""+value);
			}
		}catch (Exception e) {
			_sys.log(e.toString());
		}
	}
	
	/**
	 * Swaps every tab's on and off images and badge background to the given bundle folder and
	 * resizes the tabs to the configured height. The folder is remembered for later rebuilds only
	 * if every image loaded.
	 */
	public void changeTabImage(String folderName) {
		if (!Conf.isTabBar) return;

		int tabHeightConf = _sys.v2r(Conf.tabHeight);
		int tabWidth = _sys.v2r(320/Conf.tabCount);
		boolean ret = true;
		for (int i=0; i<Conf.tabCount; i++) {
			try {
				File file = new File(_self.getFilesDir().toString() + "/contents/web/"+folderName+"/tab_btn_"+(i+1)+"_off.png");
				Bitmap tmpImageOff = BitmapFactory.decodeStream(new FileInputStream(file));
				file = new File(_self.getFilesDir().toString() + "/contents/web/"+folderName+"/tab_btn_"+(i+1)+"_on.png");
				Bitmap tmpImageOn  = BitmapFactory.decodeStream(new FileInputStream(file));
				CustomTabContentView tabview = _tabArr.get(i);
				tabview.setTabImage(this, tmpImageOff, tmpImageOn);
				tabview.setSize(tabWidth, tabHeightConf);
			}catch (Exception e) {
				_sys.log(">>>>>>>>>>>>>>>"+e.toString());
				ret = false;
			}
			try {
				File file = new File(_self.getFilesDir().toString() + "/contents/web/"+folderName+"/tab_badge_bg.png");
				Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(file));
				_tabBadgeBgArr.get(i).setImageBitmap(bm);
			}catch (Exception e) {
				_sys.log(">>>>>>>>>>>>>>>"+e.toString());
				ret = false;
			}
		}
		TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
		int count = tw.getChildCount();
		for (int i=0; i<count; i++) {
			// The tab widget's child views get the new height directly, since setSize only sizes
			// the indicator contents.
			tw.getChildTabViewAt(i).getLayoutParams().height = tabHeightConf;
		}
		
		if (ret) {
			CommonLib.savePreferences(this, "tab_folder_name", folderName);
		}
	}
	
	/**
	 * Loads up to four background music players, keyed "track0" to "track3" and prepared
	 * synchronously. It returns 2 for a track outside 0..3 and 1 for any load error; either return
	 * stops the loop and keeps entries already loaded. Any existing player on the same track is
	 * released first.
	 */
	public int loadBGM(JSONArray bgm, URL cUrl) {
		if (_bgmTrack==null) _bgmTrack = new HashMap<String, MediaPlayer>(); 
		
		int len = bgm.length();
		for (int i=0; i<len; i++) {
			try {
				JSONObject obj = bgm.getJSONObject(i);
				int track = obj.getInt("track");
				String trackName = "track"+track;
				if (track<0||track>3) return 2;
				try {
					MediaPlayer mp = _bgmTrack.get(trackName);
					if (mp!=null) {
						mp.stop();
						mp.reset();
						mp.release();
						_bgmTrack.remove(trackName);
					}
				}
				catch (Exception e) {}
				String src = obj.getString("src");
				String path = "";
				// A relative src is resolved against the page URL cUrl. A file result is opened
				// through its descriptor, while http sources are streamed by MediaPlayer.
				if (!src.startsWith("http")) {
					URL url = new URL(cUrl, src);
					src = url.toString();
					path = url.getPath();
				}
				_sys.log(src);
				
				MediaPlayer mp = new MediaPlayer();
				if (!src.startsWith("http")) {
					FileInputStream in = new FileInputStream(new File(path));
					mp.setDataSource(in.getFD());
					in.close();
				}
				else {
					mp.setDataSource(src);
				}
				mp.prepare();
				
				if (mp==null) return 1;
				
				_bgmTrack.put(trackName, mp);
			} catch (Exception e) {
				_sys.log(e.toString());
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Loads sound effects into a 12-stream SoundPool on tracks 0 to 11, then polls every 50 ms,
	 * for at most 2000 polls or about 100 s, until the load listener has counted every sample. It
	 * returns 0 on success, 2 for an illegal track, and 1 if any load or sample fails.
	 */
	public int loadSE(JSONArray se, URL cUrl) {
		if (_seSoundPool==null) {
			_seSoundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
			_seSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status==0){
						_sys.log("LoadComplete "+sampleId +","+status);
					}else{
						_sys.log("LoadError "+sampleId + ","+status);
						_seLoadError++;
					}
					_seLoadCount--;
				}
			});
		}
		if (_seTrack==null) _seTrack = new HashMap<String, Integer>(); 

		// ロードする前にロード中の数を格納して多数ロードされたときにロード完了しているかチェックする
		_seLoadCount = se.length();
		_seLoadError = 0;
		int len = se.length();
		for (int i=0; i<len; i++) {
			try {
				JSONObject obj = se.getJSONObject(i);
				int track = obj.getInt("track");
				String trackName = "track"+track;
				if (track<0||track>11) return 2;
				try {
					Integer sid = _seTrack.get(trackName);
					if (sid!=null) {
						int id = sid.intValue();
						_seSoundPool.unload(id);
						_seTrack.remove(trackName);
					}
				}
				catch (Exception e) {}
				String src = obj.getString("src");
				if (!src.startsWith("http")) {
					URL url = new URL(cUrl, src);
					src = url.toString();
				}
				// ファイルパスとして読み込むためスキームを除去
				if (src.startsWith("file:")) src = src.replaceAll("file://", "").replaceAll("file:", "");
				int soundId = _seSoundPool.load(src, 1);
				_seTrack.put(trackName, soundId);
				// A freshly loaded track plays at full volume and has no stream yet, shown by -1,
				// until playSE records one.
				_seVolume[track] = 1;
				_seStreamId[track] = -1;
			} catch (Exception e) {
				_sys.log(e.toString());
				return 1;
			}
		}
		// ロード完了を待つ
		for (int i=0; i<2000; i++) {
			try {Thread.sleep(50);}catch(Exception e){}
			if (_seLoadError>0) return 1;
			if (_seLoadCount<=0) break;
		}
		// 1つでもエラー発生でエラーとする
		if (_seLoadError>0) return 1;
		return 0;
	}
	
	/**
	 * Dispatches page sound commands by name. Track indexes index the fixed arrays and map keys
	 * directly, and every failure, including calls made before loading, is only logged.
	 */
	public void gameSoundFunc(String method, JSONObject param) {
		try {
			if (method.equals("playBGM")) {
				int track = param.getInt("track");
				String trackName = "track"+track;
				boolean loop = param.getBoolean("loop");
				MediaPlayer mp = _bgmTrack.get(trackName);
				if (mp!=null) {
					if (loop) mp.setLooping(true);
					else mp.setLooping(false);
					mp.start();
				}
			}
			else if (method.equals("stopBGM")) {
				int track = param.getInt("track");
				String trackName = "track"+track;
				MediaPlayer mp = _bgmTrack.get(trackName);
				if (mp!=null) {
					// stopBGM pauses and rewinds, so the player stays prepared and can be started
					// again without reloading.
					if (mp.isPlaying()) mp.pause();
					mp.seekTo(0);
				}
			}
			else if (method.equals("pauseBGM")) {
				int track = param.getInt("track");
				String trackName = "track"+track;
				MediaPlayer mp = _bgmTrack.get(trackName);
				if (mp!=null) {
					if (mp.isPlaying()) mp.pause();
				}
			}
			else if (method.equals("setBGMVolume")) {
				int track = param.getInt("track");
				String trackName = "track"+track;
				// Volume arrives as a percentage integer; for example 50 becomes 0.5 for both
				// channels.
				float volume = param.getInt("volume") / 100f;
				MediaPlayer mp = _bgmTrack.get(trackName);
				if (mp!=null) {
					mp.setVolume(volume, volume);
				}
			}
			else if (method.equals("stopAllBGM")) {
				Iterator<String> it = _bgmTrack.keySet().iterator();
				while (it.hasNext()) {
					try {
					    String key = it.next();
					    MediaPlayer mp = _bgmTrack.get(key);
						if (mp!=null) {
							if (mp.isPlaying()) mp.pause();
							mp.seekTo(0);
						}
					} catch (Exception e) {}
				}
				for (int i=0; i<4; i++) {
					_bgmPaused[i] = false;
				}
			}
			else if (method.equals("releaseAllBGM")) {
				Iterator<String> it = _bgmTrack.keySet().iterator();
				while (it.hasNext()) {
					try {
					    String key = it.next();
					    MediaPlayer mp = _bgmTrack.get(key);
						if (mp!=null) {
							if (mp.isPlaying()) mp.stop();
							mp.reset();
							mp.release();
						}
					} catch (Exception e) {
						_sys.log(e.toString());
					}
				}
				_bgmTrack.clear();
				for (int i=0; i<4; i++) {
					_bgmPaused[i] = false;
				}
			}
			else if (method.equals("playSE")) {
				int track = param.getInt("track");
				String trackName = "track"+track;
				Integer sid = _seTrack.get(trackName);
				if (sid!=null) {
					int soundId = sid.intValue();
					float volume = _seVolume[track];
					// The stream id is kept per track so stopSE and setSEVolume act on that
					// track's most recent playback.
					_seStreamId[track] = _seSoundPool.play(soundId, volume, volume, 0, 0, 1); 
				}
			}
			else if (method.equals("stopSE")) {
				int track = param.getInt("track");
				String trackName = "track"+track;
				Integer sid = _seTrack.get(trackName);
				if (sid!=null) {
					_seSoundPool.stop(_seStreamId[track]);
				}
			}
			else if (method.equals("setSEVolume")) {
				int track = param.getInt("track");
				String trackName = "track"+track;
				float volume = param.getInt("volume") / 100f;
				// The new volume is stored for future plays and also applied to the currently
				// recorded stream.
				_seVolume[track] = volume;
				Integer sid = _seTrack.get(trackName);
				if (sid!=null) {
					//SEボリューム変更
					_seSoundPool.setVolume(_seStreamId[track], volume, volume);
				}
			}
			else if (method.equals("stopAllSE")) {
				for(int streamId: _seStreamId) {
			        _seSoundPool.stop(streamId);
			    }
			}
			else if (method.equals("releaseAllSE")) {
				for(int streamId: _seStreamId) {
			        _seSoundPool.stop(streamId);
			    }
				Iterator<String> it = _seTrack.keySet().iterator();
				while (it.hasNext()) {
					try {
						String key = it.next();
						Integer sid = _seTrack.get(key);
						if (sid!=null) {
							int soundId = sid.intValue();
							//サウンドプールの開放
							_seSoundPool.unload(soundId);
						}
					} catch (Exception e) {}
				}
				_seTrack.clear();

				// The pool is released and set to null, so the next loadSE creates a fresh one.
				_seSoundPool.release();
				_seSoundPool = null;
			}
		}catch (Exception e) {
			_sys.log(e.toString());
		}
	}
	
	private class GameSoundError {
		public static final int UNKNOWN_ERROR = 4;
		public static final int INVALID_DATA = 1;
		public static final int ILLEGAL_TRACK = 2;
		public static final int NOW_LOADING = 3;
	}
	
	/**
	 * Codes sent as the code field in purchase error callbacks to the page.
	 */
	private class PurchaseError {
		public static final int UNKNOWN_ERROR = 0;
		public static final int INVALID_ARGUMENT = 1;
		public static final int BUSY = 2;
		public static final int NOT_SUPPORTED = 3;
		public static final int CANCELED = 4;
		public static final int ALREADY_OWNED = 5;
		public static final int NOT_OWNED = 6;
	}
	
	/**
	 * Billing calls run on a separate thread; results reach the page through web.sendResponse.
	 */
	public void purchaseExec(String method, JSONObject param, int callbackId, WebActivity web) {
		new PurchaseThread(method, param, callbackId, web).start();
	}
	/**
	 * Billing service stub; it is null until the binding connects and again after a disconnect.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	/**
	 * Page that started a buy flow, answered once from onActivityResult; a second buy before the
	 * result arrives replaces it.
	 */
	WebActivity _purchaseCallWeb = null;
	/**
	 * Order id to purchase token mapping, filled by successful purchases and restores and emptied
	 * by finishPurchase after a consume.
	 */
	HashMap<String, String> _purchaseTokenMap = new HashMap<String, String>();
	/**
	 * Runs one billing command: getProducts, makePurchase, finishPurchase or restorePurchase. It
	 * talks to the service with API version 3 and answers through success or error callbacks on
	 * the given page; unknown method names do nothing.
	 */
	public class PurchaseThread extends Thread {
		String method;
		JSONObject param;
		WebActivity web;
		int callbackId;
		
		public PurchaseThread(String method, JSONObject param, int callbackId, WebActivity web) {
			this.method = method;
			this.param = param;
			this.callbackId = callbackId;
			this.web = web;
		}
		
		@Override
		public void run() {
			_sys.log(">>>>>"+method);
			if (method.equals("getProducts")) {
				try {
					JSONArray arr = param.getJSONArray("productIds");
					String type = param.getString("productType");
					ArrayList<String> skuList = new ArrayList<String>();
					int len = arr.length();
					for (int i=0; i<len ; i++) {
						skuList.add(arr.getString(i));
					}
					
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					// Product details are mapped to productId, price, name, description and os. A
					// non-zero response still returns an empty array through the success callback.
					Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), type, querySkus);
					int response = skuDetails.getInt("RESPONSE_CODE");
					JSONArray re = new JSONArray();
					if (response == 0) {
					   ArrayList<String> responseList
					      = skuDetails.getStringArrayList("DETAILS_LIST");

					   for (String thisResponse : responseList) {
					      JSONObject object = new JSONObject(thisResponse);
					      String sku = object.getString("productId");
					      String price = object.getString("price");
					      String title = object.getString("title");
					      String description = object.getString("description");
					      _sys.log("productId "+sku+ ", price "+ price + ">>"+object.toString());
					      
					      JSONObject json = new JSONObject();
					      json.put("productId", sku);
					      json.put("price", price);
					      json.put("name", title);
					      json.put("description", description);
					      json.put("os", "android");
					      re.put(json);
					   }
					}
					// 成功コールバック
					String script = "javascript:fenmero.purchase._getProductsSuccess("+re.toString()+");";
					web.sendResponse(script);
				}
				catch (Exception e) {
					_sys.log(e.toString());
					String script = "javascript:fenmero.purchase._getProductsError({code:"+PurchaseError.UNKNOWN_ERROR+",message:'"+WebActivity.esc(e.toString())+"'});";
					web.sendResponse(script);
				}
			}
			else if (method.equals("makePurchase")) {
				try {
					String sku = param.getString("productId");
					String type = param.getString("productType");
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, type, "developerPayload");
					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					if (response == 0) {
						// The buy flow is started for a result, so the outcome arrives in
						// onActivityResult under REQUEST_CODE_PURCHASE.
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						
						// コールバック用に保持
						_purchaseCallWeb = web;
						
						// 結果はonActivityResultで受け取る
						startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(),
				                   Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					}
					else if (response == 7) {
						// 購入済みのエラーを通知
						String script = "javascript:fenmero.purchase._makePurchaseError({code:"+PurchaseError.ALREADY_OWNED+",message:'ALREADY_OWNED'});";
						web.sendResponse(script);
					}
					else {
						String errMsg = "CODE:"+response;
						if  (response == 3) errMsg = "UNAVAILABLE";
						else if  (response == 4) errMsg = "ITEM_UNAVAILABLE";
						else if  (response == 5) errMsg = "DEVELOPER_ERROR";
						else if  (response == 6) errMsg = "ERROR";
						else if  (response == 8) errMsg = "ITEM_NOT_OWNED";
						String script = "javascript:fenmero.purchase._makePurchaseError({code:"+PurchaseError.UNKNOWN_ERROR+",message:'"+errMsg+"'});";
						web.sendResponse(script);
					}
				}
				catch (Exception e) {
					_sys.log(e.toString());
					String script = "javascript:fenmero.purchase._makePurchaseError({code:"+PurchaseError.UNKNOWN_ERROR+",message:'"+WebActivity.esc(e.toString())+"'});";
					web.sendResponse(script);
				}
			}
			else if (method.equals("finishPurchase")) {
				try {
					String purchaseId = param.getString("purchaseId");
					String receipt = _purchaseTokenMap.get(purchaseId);
					
					// The token must have been recorded by an earlier purchase or restore in this
					// process; consumption succeeds only with response 0, and the entry is then
					// removed.
					int response = mService.consumePurchase(3, getPackageName(), receipt);
					if (response == 0) {
						// 購入完了
						_purchaseTokenMap.remove(purchaseId);
						String script = "javascript:fenmero.purchase._finishPurchaseSuccess('"+purchaseId+"');";
						web.sendResponse(script);
					}
					else if (response == 8) {
						String script = "javascript:fenmero.purchase._finishPurchaseError({code:"+PurchaseError.NOT_OWNED+",message:'NOT_OWNED'});";
						web.sendResponse(script);
					}
					else {
						String script = "javascript:fenmero.purchase._finishPurchaseError({code:"+PurchaseError.UNKNOWN_ERROR+",message:'CODE:"+response+"'});";
						web.sendResponse(script);
					}
				}
				catch (Exception e) {
					_sys.log(e.toString());
					String script = "javascript:fenmero.purchase._finishPurchaseError({code:"+PurchaseError.UNKNOWN_ERROR+",message:'"+WebActivity.esc(e.toString())+"'});";
					web.sendResponse(script);
				}
			}
			else if (method.equals("restorePurchase")) {
				try {
					String type = param.getString("productType");
					// The item, data and signature lists are parallel, indexed by the same
					// position. Each restored order is reported with isRestore true and recorded
					// for later consumption.
					Bundle pBundle = mService.getPurchases(3, getPackageName(), type, null);
					int response = pBundle.getInt("RESPONSE_CODE");
					_sys.log("response>>"+response);
					JSONArray re = new JSONArray();
					if (response == 0) {
					   ArrayList<String> ownedSkus =
					      pBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					   ArrayList<String>  purchaseDataList =
					      pBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					   ArrayList<String>  signatureList =
					      pBundle.getStringArrayList("INAPP_DATA_SIGNATURE");

					   for (int i = 0; i < ownedSkus.size(); ++i) {
					      String purchaseData = purchaseDataList != null ? purchaseDataList.get(i) : "";
					      String signature = signatureList != null ? signatureList.get(i) : "";
					      String sku = ownedSkus.get(i);
					      JSONObject object = new JSONObject(purchaseData);
					      _sys.log(">>"+sku);
					      
					      String orderId = object.getString("orderId");
					      String purchaseToken = object.getString("purchaseToken");
					      JSONObject json = new JSONObject();
					      json.put("productId", object.getString("productId"));
					      json.put("isRestore", true);
					      json.put("purchaseId", orderId);
					      json.put("receipt", purchaseToken);
					      json.put("os", "android");

					      re.put(json);
					      _purchaseTokenMap.put(orderId, purchaseToken);
					   }
					}
					
					// コールバック
					String script = "javascript:fenmero.purchase._restorePurchaseSuccess("+re.toString()+");";
					web.sendResponse(script);
				}
				catch (Exception e) {
					_sys.log(e.toString());
					String script = "javascript:fenmero.purchase._restorePurchaseError({code:"+PurchaseError.UNKNOWN_ERROR+",message:'"+WebActivity.esc(e.toString())+"'});";
					web.sendResponse(script);
				}
			}
		}
	}
	
	/**
	 * Per-track players and the flags onPause uses to restart exactly the tracks it paused.
	 */
	HashMap<String, MediaPlayer> _bgmTrack;
	boolean[] _bgmPaused = new boolean[4];
	
	SoundPool _seSoundPool;
	HashMap<String, Integer> _seTrack;
	/**
	 * Indexed by effect track 0 to 11, matching the SoundPool's 12 streams.
	 */
	int[] _seStreamId = new int[12];	// 再生停止するときに必要なストリームID
	float[] _seVolume = new float[12];
	/**
	 * Written by the SoundPool load listener while loadSE polls them.
	 */
	private int _seLoadCount;
	private int _seLoadError;
	
	private DefaultHttpClient objHttp;
    private static final int DEF_TIMEOUT = 30000;
	
	/**
	 * Starts push registration. If this activity or the application already completed it, the
	 * stored registration id is returned at once. Otherwise the SDK is configured with the page's
	 * key, secret and sender id, the page is kept in _lpsdkWeb, and didRegisterRegIDWithUserInfo
	 * or didFailToRegisterRegIDWithError later answers it.
	 */
	public void lpsdkStart(WebActivity web, JSONObject param) {
		_sys.log(">>>>lpsdkStart");
		
		MyApplication defApp = (MyApplication)getApplication();
		// 初期処理実行済みの場合の処理
		if (_isInitLpsdk) {
			if (web != null) {
				String script = "javascript:fenmero.livepass._startSuccess({registrationId:'"+_lpsdkUuid+"'});";
				web.sendResponse(script);
			}
			return;
		}
		// MyApplicationで初期処理まで完了している場合
		else if (defApp.isLivepassInit) {
			_isInitLpsdk = true;
			_lpsdkUuid = CommonLib.loadPreferences(this, "livepass_uuid");

			if (web != null) {
				String script = "javascript:fenmero.livepass._startSuccess({registrationId:'"+_lpsdkUuid+"'});";
				web.sendResponse(script);
			}
			return;
		}
		
		_lpsdkWeb = web;
		
		try {
			String apiKey = param.getString("apiKey");
			String apiSecret = param.getString("apiSecret");
			String senderId = param.getString("senderId");		
			LivepassPushSDK livepass = LivepassPushSDK.getInstatnce(this);
			LivepassPushSDK.setApiKey(apiKey);
			LivepassPushSDK.setApiSecret(apiSecret);
			LivepassPushSDK.setDebugMode(false);
			
			MyApplication app = (MyApplication)getApplication();
			app.setMain(this);
			
			LivepassPushSDK.setPHDelegate(app);
			LivepassPushSDK.commitData();		
			livepass.start();

			// 初期処理に必要なデータ保持
			CommonLib.savePreferences(this, "livepass_apiKey", apiKey);
			CommonLib.savePreferences(this, "livepass_apiSecret", apiSecret);
			CommonLib.savePreferences(this, "livepass_senderId", senderId);
		}
		catch (Exception e) {
			_sys.log(e.toString());
			if (web != null) {
				String script = "javascript:fenmero.livepass._startError({code:'REGISTER_ERROR', message:'"+WebActivity.esc(e.toString())+"'});";
				web.sendResponse(script);
			}
		}
	}
	/**
	 * Applies only the settings present in the object: alias, tags, notification flag and location
	 * flag. Missing keys are skipped individually, and a single commitData sends them all.
	 */
	public void lpsdkSetSettings(WebActivity web, JSONObject setting) {
		try {
			LivepassPushSDK livepass = LivepassPushSDK.getInstatnce(this);
			String alias = null;
			try {
				alias = setting.getString("alias");
			}
			catch (Exception e) {
			}
			if (alias != null) {
				LivepassPushSDK.setAlias(alias);
			}
			
			JSONArray tagsObj = null;
			try {
				tagsObj = setting.getJSONArray("tags");
			}
			catch (Exception e) {
			}
			
			if (tagsObj != null) {
				ArrayList<String> tags = new ArrayList<String>();
				for (int i=0; i<tagsObj.length(); i++) {
			        tags.add(tagsObj.get(i).toString());
			    }
				LivepassPushSDK.setTags(tags);
			}
			try {
				boolean enabled = setting.getBoolean("notificationEnabled");
				LivepassPushSDK.setNotificationEnabled(enabled);
			}
			catch (Exception e) {
			}
			try {
				boolean enabled = setting.getBoolean("locationEnabled");
				LivepassPushSDK.setLocationEnabled(enabled);
			}
			catch (Exception e) {
			}
			LivepassPushSDK.commitData();
			
			if (web != null) {
				String script = "javascript:fenmero.livepass._setSettingsSuccess();";
				web.sendResponse(script);
			}
			
			return;
		}
		catch (Exception e) {
			if (web != null) {
				String script = "javascript:fenmero.livepass._setSettingsError({code:'UNKNOWN_ERROR', message:'"+WebActivity.esc(e.toString())+"'});";
				web.sendResponse(script);
			}
		}
	}
	/**
	 * Reports current push settings, replacing a null alias with "" and null tags with an empty
	 * list.
	 */
	public void lpsdkGetSettings(WebActivity web) {
		try {
			JSONObject re = new JSONObject();
			LivepassPushSDK livepass = LivepassPushSDK.getInstatnce(this);
			boolean notificationEnabled = LivepassPushSDK.getNotificationEnabled();
			re.put("notificationEnabled", notificationEnabled);
			boolean locationEnabled = LivepassPushSDK.getLocationEnabled();
			re.put("locationEnabled", locationEnabled);
			String alias = LivepassPushSDK.getAlias();
			if (alias == null) alias = "";
			re.put("alias", alias);
			ArrayList tags = LivepassPushSDK.getTags();
			if (tags == null) {
				tags = new ArrayList<String>();
			}
			JSONArray tagsObj = new JSONArray();
			for (int i=0; i<tags.size(); i++) {
				tagsObj.put(tags.get(i).toString());
			}
			re.put("tags", tagsObj);

			if (web != null) {
				String script = "javascript:fenmero.livepass._getSettingsSuccess("+re.toString()+");";
				web.sendResponse(script);
			}
			
			return;
		}
		catch (Exception e) {
			if (web != null) {
				String script = "javascript:fenmero.livepass._getSettingsError({code:'UNKNOWN_ERROR', message:'"+WebActivity.esc(e.toString())+"'});";
				web.sendResponse(script);
			}
		}
	
	}
	/**
	 * Registration id returned to pages, loaded from preferences or set by the SDK callback.
	 */
	private String _lpsdkUuid = "";
	private boolean _isInitLpsdk = false;
	private WebActivity _lpsdkWeb = null;
	
	private boolean _isMainActive = false;
	private boolean _isHttpCancel = false;
	
	/**
	 * Server (or local) content version, saved as contents_version by downloadEnd only after a
	 * successful extraction.
	 */
	String _version = null;
	String _zipFile = null;
	/**
	 * Claimed under the activity lock by DownloadDemoBackGround and cleared by stopProgress.
	 */
	boolean _isDownload = false;
	boolean _isShowError = false;

	@Override
	public void didCommitData() {
		_sys.log("livepass didCommitData");
		
		// 代替処理
		didRegisterRegIDWithUserInfo();
	}
	@Override
	public void didFailToCommitDataWithError() {
		_sys.log("livepass didFailToCommitDataWithError");
		
		// 代替処理
		didFailToRegisterRegIDWithError();
	}
	@Override
	public void didRegisterRegIDWithUserInfo() {
		Log.i("[Trace] MyApplication", "MainActivity#didRegisterRegIDWithUserInfo[1]");
		
		_sys.log("livepass didRegisterRegIDWithUserInfo");
		LivepassPushSDK.getInstatnce(this);
		_isInitLpsdk = true;
		_lpsdkUuid = LivepassPushSDK.getEid();
		
		CommonLib.savePreferences(this, "init_livepass", "YES");
		CommonLib.savePreferences(this, "livepass_uuid", _lpsdkUuid);
		
		if (_lpsdkWeb != null) {
			Log.i("[Trace] MyApplication", "didRegisterRegIDWithUserInfo[2]");
			String script = "javascript:fenmero.livepass._startSuccess({registrationId:'"+_lpsdkUuid+"'});";
			_lpsdkWeb.sendResponse(script);
			_lpsdkWeb = null;
		}
	}
	@Override
	public void didFailToRegisterRegIDWithError() {
		_sys.log("livepass didFailToRegisterRegIDWithError");
		if (_lpsdkWeb != null) {
			String script = "javascript:fenmero.livepass._startError({code:'REGISTER_ERROR', message:''});";
			_lpsdkWeb.sendResponse(script);
			_lpsdkWeb = null;
		}
	}
	@Override
	public boolean didReceivePushMessage(String message) {
		_sys.log("livepass didReceivePushMessage "+message);
		return false;
	}
	@Override
	public void didReceiveRemotePushNotificationWithStateActive(String message) {
		_sys.log("livepass didReceiveRemotePushNotificationWithStateActive "+message);
	}
	@Override
	public void didReceiveRemotePushNotificationWithStateInactive(String message) {
		_sys.log("livepass didReceiveRemotePushNotificationWithStateInactive "+message);
	}
	@Override
	public void livepasspushsdkViewDidAppear() {
		_sys.log("livepass livepasspushsdkViewDidAppear");
	}
	@Override
	public void livepasspushsdkViewDidDisappear() {
		_sys.log("livepass livepasspushsdkViewDidDisappear");
	}
	@Override
	public void livepasspushsdkViewWillAppear() {
		_sys.log("livepass livepasspushsdkViewWillAppear");
	}
	@Override
	public void livepasspushsdkViewWillDisappear() {
		_sys.log("livepass livepasspushsdkViewWillDisappear");
	}
	@Override
	public void livepasspushsdkViewDidStoppedVideo(int arg0, int arg1) {
		_sys.log("livepass livepasspushsdkViewDidStoppedVideo");
	}


	public void showAR(String baseFolderPath, String projectId
			, double latitude
			, double longitude
			, WebActivity web) {
	}


	//權限相關物件
	WebActivity webActivity = null;

	/**
	 * Replays the native call that asked for a permission, using the method, options and callback
	 * id the requesting WebActivity stored, once every permission is granted. Any denial returns
	 * without replaying and leaves those stored values in place. webActivity must already
	 * reference the requesting tab.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		//處理未被允許的權限
		// Empty results: Android canceled the request (another was still open).
		if (grantResults.length == 0) return;
		for (int result : grantResults){
			//使用者未同意
			if (result == PackageManager.PERMISSION_DENIED){
				return;
			}
		}
		switch (requestCode) {

			case 5000: //getLocation
			case 5001: //watchLocation
				webActivity.geolocationExec(webActivity.tempMethod, webActivity.tempOptions);
				break;

			case 5003: //takePicture
				webActivity.takePicture();
				break;
			case 5004: //file
				webActivity.fileExec(webActivity.tempMethod, webActivity.tempOptions, webActivity.tempCallbackId);
				break;
			case 5005: //media
				webActivity.mediaExec(webActivity.tempMethod, webActivity.tempOptions, webActivity.tempCallbackId);
				break;

			case 5006: //barcode
				webActivity.barcodeExec(webActivity.tempMethod, webActivity.tempOptions);
				break;
			case 5008: //capture
				webActivity.cameraExec(webActivity.tempMethod, webActivity.tempOptions, null);
				break;
			default:
				break;
		}
		// The stored call is cleared after the replay, so a later result cannot run it twice.
		webActivity.tempOptions = null;
		webActivity.tempMethod = null;
		webActivity.tempCallbackId = -1;
	}
}
