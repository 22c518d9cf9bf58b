package jp.co.seltazo.html5app.common;

import org.json.JSONArray;

//------------------------------------------------------------------------------
///
/// 各種設定クラス
///
//------------------------------------------------------------------------------
public class Conf
{
	// デバッグ切替
	public static final boolean IS_DEBUG_APP = false; //テストアプリ切替(リリースの際にはfalseにすること！)

	/**
	 * initFenmero overwrites this from resources, and SendDeviceToken appends the device token
	 * query to it.
	 */
	public static String REG_URL = "";// デバイス情報送信用アドレス

	public static final String DEBUG_DEFAULT_URL = "http://user.appplatform.example/";	// デバッグ用URL

	//本体の現バージョン
	public static String FENMERO_VER = "1.12.4.20";	// 本体バージョン(簡単バージョン管理用)
	public static double FENMERO_VER_NUM = 1.012004020;// 本体バージョン番号
	public static boolean IS_PULL_TO_REFRESH = true;	// pull to reflesh 対応ON/OFF(true:対応、false:対応してない)
	public static boolean IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = false;	// ナビゲーションバー表示・非表示(true:非表示、false:表示)
	public static boolean IS_SYSTEM_UI_KEEP_IMMERSIVE = false;	// システムUIイマーシブ設定Keep(true:on、false:off)
	public static boolean IS_KEEP_SCREEN_ON = false;	// スクリーンスリープ状態(true:スリープになってもスリープにならない、false:スリープになる)
	public static boolean IS_WEBVIEW_BACK = true;	// Activity戻るキー制御(true:WebView戻る活性、false:webview戻る非活性)
	public static boolean IS_RESUME_RELOAD = false;	// 復帰時自動リロード(true:復帰時にリロード、false:リロードしない)

	/**
	 * Sets the length of tabUrl and tabReload, so tab indexes must stay in 0..4.
	 */
	public static final int MAX_NATIVE_TABS_ALLOWED = 5;
	public static String NATIVE_TAB_BACKGROUND_COLOR = "7F7F7F";

	//リモートプッシュ 判定
	public static boolean REMOTE_PUSH = false;

	//ブラウザの最新URLを保持
	public static String[] tabUrl = new String[MAX_NATIVE_TABS_ALLOWED];
	/**
	 * Slots start as false, and tabUrl slots start as null, until a tab stores its state.
	 */
	public static boolean[] tabReload = new boolean[MAX_NATIVE_TABS_ALLOWED];

	// ライブラリ認証用
	public static final String basicId = "";
	public static final String basicPw = "";

	// デバッグメニュー用
	public static String debugSesstion = "";
	public static String ZIP_URL = "";
	public static String GCM_SENDER_ID = "";
	public static String APP_KEY = "";
	public static JSONArray debugProjects;
	public static String debugUrl = "";
	public static String debugId = "";
	public static String debugPw = "";
	public final static String DEBUG_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";	// デバッグ時にも使うアプリのプッシュ用ID

	/**
	 * SendDeviceToken compares this with "demo".
	 */
	public static String APP_MODE = "demo";

	public static String LOCAL_VERSION = "1";

	public static boolean IS_ORIENTATION_PORTRAIT = true;			// 縦(true:表示、false:非表示)
	public static boolean IS_ORIENTATION_LANDSCAPE = false;			// 横(true:表示、false:非表示)
	public static boolean IS_NAVI_BAR = true;				// Info起動ボタン(true:表示、false:非表示)
	public static boolean IS_FULL_SCREEN = false;				// 全画面(true:表示、false:非表示)
	public static boolean STATUS_BAR_OVERLAY = false;		// ステータスバー同じ画面(true:同じ画面、false:同じ画面ではない)
	public static String WEBVIEW_USER_AGENT = null;			// ユーザーエージェントoverride
	public static String WEBVIEW_USER_AGENT_ORG = null;		// ユーザーエージェント保存
	public static String UA_ADD_PARAM = " APP_CLINET/WEBVIEW/FENMERO";	//ユーザーエージェント(WEBVIEW)文字設定
	public static boolean LOAD_LOCAL = false;	//(true:Loacal File使用、false:Loacal File非使用)
	/**
	 * initFenmero keeps this true unless the resource is exactly "false".
	 */
	public static boolean AUTO_UPDATE = true;	//自動アップデート利用(true:利用、false:利用しない)

	public static boolean POPINFO = true;
	public static String POPINFO_APPLICATION_ID = "";

	public static String BEACON_CONFIG_FILENAME = "";

	/**
	 * initFenmero resets this to 1000 when the resource is missing or is not an integer.
	 */
	public static int LOADING_SPLASH_WAIT = 1000;// ミリ秒

	//--------------------------------------------------------------------------------------------------------
	//AppConec利用(true:利用、false:利用しない)
	public static boolean APPC = true;//(true:利用、false:利用しない)
	public static String APPC_KEY = "";
	public static String APPC_TYPE = "";
	//Fenmero-Remote-Push利用(true:利用、false:利用しない)
	public static boolean ARPL = true;//Fenmero-Remote-Push利用(true:利用、false:利用しない)
	public static String ARPL_KEY = "";

	public static boolean MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;		// オーディオ、ビデオ自動再生停止対応設定追加(false:停止対応しない、true:停止対応する)


	//スライドメニュー----------------------------------
	public static JSONArray slideMenuInfo;
	public static JSONArray slideMenuInfoOrg;
	public static boolean isSlideMenu = false;//スライドメニューを利用するか？(true:利用する、false:利用しない)
	public static boolean isSlideMenuDefaultReset = false;//スライドメニューDefaultパネル表示Reset(true:表示Reset、false:表示Reset処理なし)
	public static String slideMenuPosition = "top";//スライドメニュー表示位置
	public static int slideMenuHeight = 30;//スライドメニュー高さ(画面基準:320×480)
	public static int slideMenuWidth = 80;//スライドメニュー幅(画面基準:320×480)
	//スライドメニュー----------------------------------

	//タブバー----------------------------------
	public static boolean isTabBar = false;//タブバーを利用するか？(true:利用する、false:利用しない)
	public static boolean isHardwareBack = true;
	public static boolean isTabTapReload = true;
	public static String tabPosition = "bottom";//タブバー表示位置
	public static String tabDefaultUrl;//タブのデフォルトURL
	public static int tabHeight = 50;//タブの高さ(画面基準:320×480)
	public static int tabCount = 0;//タブの数
	//タブバー----------------------------------
}
