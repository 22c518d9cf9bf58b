/*
 * Holds app-wide runtime state in one shared object: screen metrics, a mapping between a 320-wide
 * virtual layout and real pixels, the device UUID, push-related data and the key used for stored
 * passwords. initDisplayMetrics fills DW, DH and baseH, which v2r, r2v and the createParam helpers
 * then use to size views. initFenmero copies string resources into Conf statics, and
 * sendDeviceToken later reads Conf.GCM_SENDER_ID and Conf.REG_URL from there. savePw and loadPw
 * round-trip strings through Encryptor, Base64 and the preference store with the key built in the
 * constructor.
 */
package jp.co.seltazo.html5app.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.security.Key;
import java.util.ArrayList;
import java.util.UUID;

import jp.co.telribex.app.bigecho.R;
import jp.co.seltazo.html5app.MainActivity;
import jp.co.seltazo.html5app.WebActivity;
import jp.o2soft.lib.CommonLib;
import jp.o2soft.lib.Encryptor;

import org.json.JSONArray;

/**
 * Single shared instance. Screen values are zero until initDisplayMetrics runs, and initFenmero,
 * initUUID and the preference helpers need main to be set first.
 */
public class SystemController
{
	/**
	 * Created eagerly when the class loads, so the constructor and its key setup run once, before
	 * any getInstance call can return.
	 */
	private static SystemController instance = new SystemController();

	/**
	 * FP and WC equal the Android MATCH_PARENT and WRAP_CONTENT values; createTextParam passes
	 * them unscaled because the layout system reads negative sizes as these modes.
	 */
	public final int	FP				= -1;
	public final int	WC				= -2;

	private boolean	_isDebugLog		= false;//ログを出すか(リリース時にはfalse)

	//基準サイズ横軸横軸(初期はiPhone用縦)
	public float baseW = 320f;
	/**
	 * initDisplayMetrics overwrites this once statusBarH is known, e.g. 1080x1920 pixels with a
	 * 72-pixel bar gives DH 1848 and baseH 547.
	 */
	public float baseH = 480f;
	//端末情報(ステータスバー)
	public float statusBarHSave = -1;
	/**
	 * A negative value means the bar height is unknown; set it before initDisplayMetrics or DH is
	 * derived from the 320x480 aspect instead.
	 */
	public float statusBarH = -1;
	public float tabBarH = -1;
	public int osVer = 1;//OSバージョン

	public boolean isLowmemory = false;

	/**
	 * Built once in the constructor and shared by savePw and loadPw, so stored passwords are only
	 * readable with this same key.
	 */
	private Key	key			= null;
	/**
	 * Must be set before initUUID, initFenmero, sendDeviceToken and the password helpers;
	 * makeLightBitmap returns null while it is unset.
	 */
	public MainActivity main		= null;//メインActivity
	public boolean		isLogin		= false;
	public String		email		= null;
	public String		passwd		= null;
	/**
	 * SendDeviceToken appends this to its URL, and Java string concatenation writes null as the
	 * text "null" if initUUID has not run.
	 */
	public String		uuid		= null;
	public boolean		isShowKeybord	= false;
	public WebActivity parentWebView = null;
	public ArrayList<String> consoleArray = new ArrayList<String>();

	//端末情報(画面)
	public float	density;//画面density
	public float	densityDpi;
	public float	scaledDensity;
	public float	widthPixels;
	public float	heightPixels;
	public float	xDpi;
	public float	yDpi;
	public int		centerX			= 0;//画面のcenterX
	public int		centerY			= 0;//画面のcenterY
	/**
	 * DW is the divisor in v2r and r2v; while it is still 0, r2v's float division yields infinity
	 * for positive values and so clamps to baseW.
	 */
	public int DW, DH;//実デバイスの表示サイズ

	private BitmapFactory.Options _bmfOptions;//Image Option

	//Push時のデータ
	public String scheme = null;//スキーム部分の文字列(次画面)
	public int listType = 1;
	public JSONArray listData = null;
	public String listTitle = "";
	public int listImgW = 50, listImgH = 50;//サムネイルサイズ(dp)
	// AppConec種別バージョン
	public int APPC_TYPE_VER = 15;//AppConec種別Verを保持

	//=====================================================
	//GA用ID---------------------
	private String _gaId = "";
	private int _dispatchPeriod = 60;//dispatch周期
	//GA用ID---------------------
	//=====================================================


	//===========================================================================
	// コンストラクタ
	//===========================================================================
	private SystemController()
	{
		// Changing these seed bytes makes passwords saved with the earlier key unreadable by
		// loadPw.
		key = Encryptor.getKey("ENCRYPTION_KEY_PLACEHOLDER".getBytes());//キー用意
	}

	//===========================================================================
	//  SystemControllerインスタンスを返す
	//===========================================================================
	public static SystemController getInstance()
	{
		return instance;
	}



	//===========================================================================
	//  サイズを取得する
	//===========================================================================
	//基準(baseW)に対する値を実デバイス座標に変換する
	public int v2r( int value ) { return (int)((float)value * (float)DW / baseW); }
	/**
	 * Keeps the fraction, while the int overload truncates: 100 on DW 1080 gives 337.5 here and
	 * 337 there.
	 */
	public float v2r( float value ) { return value * DW / baseW; }
	//実デバイス座標を基準(baseW)に対する値に変換する
	public int r2v(int value) {
		// Inverse of v2r, clamped to 0..baseW on either axis: 540 px on DW 1080 gives 160, and
		// 2000 px gives 592, clamped to 320.
		int tmpValue = (int)(value * baseW / DW);
		if(tmpValue < 0) tmpValue = 0;
		return tmpValue > baseW ? (int)baseW:tmpValue;
	}
	public float r2v(float value) {
		float tmpValue = value * baseW / DW;
		if(tmpValue < 0) tmpValue = 0;
		return tmpValue > baseW ? baseW:tmpValue;
	}

	//DPをViewValueに変換する
	public float dp2v(float dpValue) 
	{
		// density leaves out the user's font scale, e.g. 10dp at 3.0 on DW 1080 -> 30 px ->
		// about 8.9.
		return r2v(dpValue * density);
	}



	//===========================================================================
	//  DisplayMetricsを保持
	//===========================================================================
	public void initDisplayMetrics(DisplayMetrics displayMetrics) 
	{
		//端末情報(画面)
		density		= displayMetrics.density;
		densityDpi		= displayMetrics.densityDpi;
		scaledDensity		= displayMetrics.scaledDensity;
		widthPixels		= displayMetrics.widthPixels;
		heightPixels	= displayMetrics.heightPixels;
		xDpi		= displayMetrics.xdpi;
		yDpi		= displayMetrics.ydpi;

		DW = (int)widthPixels;
		
		// Without a bar height, DH follows the 320x480 aspect: width 1080 gives 480*1080/320 =
		// 1620, whatever the real screen height.
		if(statusBarH < 0) {
			//ステータスバーの高さを考慮しない
			DH = (int)(baseH * widthPixels / baseW);
		} else {
			//ステータスバーの高さを考慮する
			DH = (int)(heightPixels - statusBarH);//ステータスバー分を引き算
			// Recomputes the virtual height to match the usable area's aspect, truncated to a
			// whole number; later layout math uses this value.
			baseH = (int)(DH * baseW / DW);
		}
		
		// Centers are in real pixels of the usable area, below the status bar when its height was
		// subtracted.
		centerX = DW/2;
		centerY = DH/2;
		
		// OSバージョンを取得
		osVer = Build.VERSION.SDK_INT;
	}



	//===========================================================================
	//  各フレーム作成
	//===========================================================================
	//Viewベース-------------
	public LinearLayout.LayoutParams	createParam(int w, int h) {
		// Arguments are virtual units, so createParam(320, 50) on DW 1080 gives 1080 x 168 pixels.
		return new LinearLayout.LayoutParams(v2r(w), v2r(h));
	}
	public LinearLayout.LayoutParams	createParam(float w, float h) {
		return new LinearLayout.LayoutParams((int)v2r(w), (int)v2r(h));
	}
	public RelativeLayout.LayoutParams	createParam(int x, int y, int w, int h) {
		// Position is expressed as left and top margins scaled the same way as the size; right and
		// bottom stay 0.
		RelativeLayout.LayoutParams tmpParam = new RelativeLayout.LayoutParams(v2r(w), v2r(h));
		tmpParam.setMargins(v2r(x), v2r(y), 0, 0);
		return tmpParam;
	}
	public RelativeLayout.LayoutParams	createParam(float x, float y, float w, float h) {
		RelativeLayout.LayoutParams tmpParam = new RelativeLayout.LayoutParams((int)v2r(w), (int)v2r(h));
		tmpParam.setMargins((int)v2r(x), (int)v2r(y), 0, 0);
		return tmpParam;
	}
	public LinearLayout.LayoutParams createTextParam(int margin) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(FP, WC);
		param.setMargins(v2r(margin), 0, v2r(margin), 0);
		return param;
	}
	public ViewGroup.LayoutParams createViewGroupParam(int w, int h) {
		return new ViewGroup.LayoutParams(v2r(w), v2r(h));
	}
	//Viewベース-------------



	//===========================================================================
	//  ログ出力
	//===========================================================================
	public void log(String str) {
		if(_isDebugLog == false) return;
		// A null message is logged as the text "null" instead of being passed to Log.i.
		if(str == null) {
			Log.i( "[Trace]", "null" );
		} else {
			Log.i( "[Trace]", str );
		}
	}



	//===========================================================================
	//  軽量化した画像をMakeする
	//===========================================================================
	public Bitmap makeLightBitmap(Resources resources, int resId)
	{
		// Options are built only once main exists and then reused; ARGB_4444 stores 2 bytes per
		// pixel instead of ARGB_8888's 4.
		if(_bmfOptions == null && main != null) {
			_bmfOptions = new BitmapFactory.Options();
			_bmfOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
			_bmfOptions.inPurgeable = true;
			DisplayMetrics dm = main.getResources().getDisplayMetrics();
			_bmfOptions.inDensity = dm.densityDpi;
		}
		return _bmfOptions == null ? null : BitmapFactory.decodeResource(resources, resId, _bmfOptions);
	}
	//===========================================================================
	//  ステータスバーの高さを取得(メインスレッドで呼ぶか、Runnableで呼ぶと良い)
	//===========================================================================
	public float getStatusBarHeight(Window window) {
		Rect rect = new Rect();
		// The top of the window's visible frame is where content starts below the status bar, in
		// pixels.
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
    }



	//===========================================================================
	//  default uuidの読み込み
	//===========================================================================
	public void initUUID()
	{
		//すでに保存されていたら、読み出し
		String tmpUUID = null;
		// A failing load is treated like a missing value, so a fresh UUID is generated and saved.
		try {
			tmpUUID = CommonLib.loadPreferences(main, "uuid");
		} catch (Exception ex) {
		}
		if(tmpUUID == null || tmpUUID.length() < 1) {
			//なければ、新規で作成
			UUID uuid = UUID.randomUUID();
			// Saved in upper case so later launches read back the same identifier.
			tmpUUID = uuid.toString().toUpperCase();
			CommonLib.savePreferences(main, "uuid", tmpUUID);
		}
		uuid = tmpUUID;
	}



	//===========================================================================
	//  Applican固有の設定があれば読み取る
	//===========================================================================
	public void initFenmero()
	{
		// Throws at once if main is unset, before any Conf value is touched.
		Resources res = main.getResources();
		
		try {
			Conf.GCM_SENDER_ID = res.getString(R.string.GCM_SENDER_ID);
		} catch (Exception e) {
		}
		
		// These three reads share one try: if ZIP_URL fails, REG_URL and APP_KEY keep their old
		// values and an error dialog is shown.
		try {
			Conf.ZIP_URL = res.getString(R.string.ZIP_URL);
			Conf.REG_URL = res.getString(R.string.REG_URL);
			Conf.APP_KEY = "html5pf8ei" + res.getString(R.string.APP_KEY);
		} catch (Exception e) {
			CommonLib.showDialog(main, "初期化エラー", "アプリ基本設定値が読み取れませんでした。");
		}
		
		Conf.REMOTE_PUSH = false;
		try{
			Conf.REMOTE_PUSH = res.getString(R.string.REMOTE_PUSH).equals("true");
		}catch(Exception ex){
		}
		
		// Shared try: if LOAD_LOCAL cannot be read, LOCAL_VERSION stays "1".
		Conf.LOAD_LOCAL = false;
		Conf.LOCAL_VERSION = "1";
		try{
			Conf.LOAD_LOCAL = res.getString(R.string.LOAD_LOCAL).equals("true");
			Conf.LOCAL_VERSION = res.getString(R.string.LOCAL_VERSION);
		}catch(Exception ex){
		}
		
		Conf.AUTO_UPDATE = true;
		try{
			Conf.AUTO_UPDATE = !res.getString(R.string.AUTO_UPDATE).equals("false");
		}catch(Exception ex){
		}

		// Although Conf starts POPINFO, APPC and ARPL as true, here each resets to false and only
		// the exact string "true" enables it.
		Conf.POPINFO = false;
		try{
			Conf.POPINFO = res.getString(R.string.POPINFO).equals("true");
		}catch(Exception ex){
		}

		Conf.POPINFO_APPLICATION_ID = "";
		try{
			Conf.POPINFO_APPLICATION_ID = res.getString(R.string.POPINFO_APPLICATION_ID);
		}catch(Exception ex){
		}

		Conf.LOADING_SPLASH_WAIT = 1000;
		try {
			Conf.LOADING_SPLASH_WAIT = Integer.parseInt(res.getString(R.string.LOADING_SPLASH_WAIT));
		} catch (Exception e) {
		}

		Conf.APPC = false;
		try {
			Conf.APPC = res.getString(R.string.APPC).equals("true");
		} catch (Exception e) {
		}
		Conf.APPC_KEY = "";
		try {
			Conf.APPC_KEY = res.getString(R.string.APPC_KEY);
		} catch (Exception e) {
		}
		Conf.APPC_TYPE = "";
		try {
			Conf.APPC_TYPE = res.getString(R.string.APPC_TYPE);
		} catch (Exception e) {
		}

		Conf.ARPL = false;
		try {
			Conf.ARPL = res.getString(R.string.ARPL).equals("true");
		} catch (Exception e) {
		}

		Conf.ARPL_KEY = "";
		try {
			Conf.ARPL_KEY = res.getString(R.string.ARPL_KEY);
		} catch (Exception e) {
		}
	}



	//===========================================================================
	//  Google Analyticsの設定
	//===========================================================================
	public void clearGA() {
		// Only the id is cleared; _dispatchPeriod keeps its last value.
		_gaId = "";
	}
	public void initGA(String analyticsId, int dispatchPeriod)
	{
		_gaId = analyticsId;
		_dispatchPeriod = dispatchPeriod;//dispatch周期
		
	}



	//===========================================================================
	//  Push通知のデバイストークンをBackendに送信する
	//===========================================================================
	public void sendDeviceToken()
	{
		// Sends only when a sender ID is configured and a gcm_id is stored, and does the network
		// call on a separate thread.
		if(Conf.GCM_SENDER_ID.length() > 0){
			String pushId = CommonLib.loadPreferences(main, "gcm_id");
			if(pushId != null && pushId.length() > 0) {
				new SendDeviceToken(main.getString(com.livepasspush.sdk.R.string.app_name), pushId, true).start();
			}
		}
	}
	/**
	 * Builds a GET URL and fetches it with CommonLib.http2data; on a response starting with "OK"
	 * it records send_device_token, and any exception leaves that preference unchanged.
	 */
	class SendDeviceToken extends Thread {
		String _user_id = null;
		String _deviceToken = null;
		boolean _flg;
		public SendDeviceToken(String user_id, String deviceToken, boolean flg) {
			_user_id = user_id;
			_deviceToken = deviceToken;
			_flg = flg;
		}
		@Override
		public void run() {
			try {
				String url = Conf.REG_URL;
				// If REG_URL already has a query, parameters are joined with "&", otherwise with
				// "?"; REG_URL itself is not modified.
				if(Conf.REG_URL.indexOf("?") > 0){
					url += "&user_id=" + "dummy" + "&device_token=" + _deviceToken + "&target=android&uuid=" + uuid;
				}else{
					url += "?user_id=" + "dummy" + "&device_token=" + _deviceToken + "&target=android&uuid=" + uuid;
				}
				if(Conf.APP_MODE.equals("demo")){
				}
				log(url);//送信している情報
				byte[] result = CommonLib.http2data(url);
				String response = new String(result);//結果
				log(response);
				if(response != null && response.startsWith("OK")) {
					// The flag decides the stored value, so sendDeviceToken's true records "YES".
					if(_flg == true) {
						CommonLib.savePreferences(main, "send_device_token", "YES");
					} else {
						CommonLib.savePreferences(main, "send_device_token", "NO");
					}
				}
			} catch (Exception ex) {

			}
		}
	}
	
	
	
	//===========================================================================
	//  保存されたアプリ固有のパスワードの取得
	//===========================================================================
	public String loadPw(String key) {
		// Stays empty if any step throws, so callers get "" for a missing, malformed or
		// undecryptable value.
		String pw = "";
		try {
			// Reverses savePw: Base64 decode first, then decrypt with the shared key.
			byte[] loadPw = Base64.decode(CommonLib.loadPreferences(main, key), Base64.DEFAULT);			
			pw = new String(Encryptor.decrypt(loadPw, this.key));//復号化した文字列
		} catch (Exception ex) {
			log(ex.toString());
		}
		
		return pw;
	}
	
	
	
	//===========================================================================
	//  アプリ固有のパスワードの保存
	//===========================================================================
	public void savePw(String key, String pw) {
		try {
			// A null pw throws here and is only logged, so nothing is saved.
			byte[] encoded = Encryptor.encrypt(pw.getBytes(), this.key);//暗号用のバイト文字列
			String encodedText = Base64.encodeToString(encoded, Base64.DEFAULT);
			CommonLib.savePreferences(main, key, encodedText);//暗号化した文字列
		} catch (Exception ex) {
			log(ex.toString());
		}
	}



	/**
	 * Unlike v2r, the size is returned without scaling by density or DW.
	 */
	public int	textSize(int r){ return r;}//引数をそのまま返す
}
