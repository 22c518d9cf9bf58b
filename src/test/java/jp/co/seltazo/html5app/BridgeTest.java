/*
 * Drives bridge calls the way a page would. exec takes the NativeBridge registered on a tab's
 * WebView, calls it with callback id 7, then runs the main looper so the posted dispatch happens.
 * call first blanks tab 0, so the next URL loaded, the answer script, is what it returns. Each
 * test launches the app through AppTest and waits for tab 0 to show index.html. It then checks
 * answer scripts and MainActivity's state.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.BillingService;
import com.livepasspush.sdk.LivepassPushSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.telribex.app.bigecho.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** A page's bridge calls to purchase, livepass, gameSound, tab and splash, in a running app. */
@Config(shadows = BridgeTest.Pool.class)
public class BridgeTest extends AppTest {
	/** SoundPool as Android plays it, keeping the streams it was told to stop. */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		/**
		 * Stream ids passed to stop, in call order, for the stopSE check.
		 */
		final List<Integer> stopped = new ArrayList<>();

		/**
		 * Only stop is replaced; other calls keep ShadowSoundPool's handling, including
		 * notifyPathLoaded and wasPathPlayed.
		 */
		@Implementation
		protected void stop(int streamId) {
			stopped.add(streamId);
		}
	}

	/**
	 * Launches with a free port where no server listens, then waits until tab 0 shows the local
	 * index.html.
	 */
	void start() throws Exception {
		launchWithServer(freePort());
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
	}

	/**
	 * waitFor(() -> true) idles the main looper for one 100 ms step, which runs the dispatch that
	 * exec posted.
	 */
	void exec(int i, String api, String method, String param) {
		((WebActivity.NativeBridge) shadowOf(tab(i)._webView).getJavascriptInterface("fenmeroNative")).exec(api, method, param, 7);
		waitFor(() -> true);
	}

	/** Makes the call from tab 0's page and returns the script the app answers with. */
	String call(String api, String method, String param) {
		// about:blank marks the view, so the wait below ends at the first load after the call,
		// which is the answer.
		tab(0)._webView.loadUrl("about:blank");
		exec(0, api, method, param);
		// With no answer within 20 s the view still shows about:blank, and the test's assertion
		// fails.
		waitFor(() -> !"about:blank".equals(shown(0)));
		return shown(0);
	}

	/**
	 * Writes a PNG of the given width and height 4; tests read the width back to tell which image
	 * is in use.
	 */
	static void png(File file, int width) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void purchaseAnswersUnpaid() throws Exception {
		// The products are bound to the billing intent's service before launch, so the app finds
		// billing when it starts.
		BillingService store = new BillingService();
		store.addProduct("coin1", "¥120", "Coin", "One coin");
		store.addProduct("coin5", "¥500", "Coins", "Five coins");
		store.addProduct("gem", "¥900", "Gem", "A gem");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		start();
		// "none" is not a product, so only coin1 and coin5 come back in request order; gem exists
		// but was not asked for.
		assertEquals("javascript:fenmero.purchase._getProductsSuccess([{\"productId\":\"coin1\",\"price\":\"¥120\",\"name\":\"Coin\",\"description\":\"One coin\",\"os\":\"android\"},"
				+ "{\"productId\":\"coin5\",\"price\":\"¥500\",\"name\":\"Coins\",\"description\":\"Five coins\",\"os\":\"android\"}]);",
				call("purchase", "getProducts", "{productIds:['coin1','coin5','none'],productType:'inapp'}"));
		// The same service answers the other methods: a purchase is refused with code 0, restore
		// finds nothing, and an unbought purchaseId gives code 6.
		assertEquals("javascript:fenmero.purchase._makePurchaseError({code:0,message:'UNAVAILABLE'});", call("purchase", "makePurchase", "{productId:'coin1',productType:'inapp'}"));
		assertEquals("javascript:fenmero.purchase._restorePurchaseSuccess([]);", call("purchase", "restorePurchase", "{productType:'inapp'}"));
		assertEquals("javascript:fenmero.purchase._finishPurchaseError({code:6,message:'NOT_OWNED'});", call("purchase", "finishPurchase", "{purchaseId:'GPA.1'}"));
	}

	@Test
	public void purchaseWithoutBillingAnswersEachError() throws Exception {
		// No billing service is bound here, so each of the four methods must answer its own Error
		// with code 0.
		start();
		for (String method : new String[] {"getProducts", "makePurchase", "finishPurchase", "restorePurchase"}) {
			// One param carries the keys of all four methods, so the loop reuses it.
			assertTrue(call("purchase", method, "{productIds:['coin1'],productId:'coin1',productType:'inapp',purchaseId:'GPA.1'}")
					.startsWith("javascript:fenmero.purchase._" + method + "Error({code:0,"));
		}
	}

	@Test
	public void livepassRegistersKeepsSettingsAndStartsAtNextLaunch() throws Exception {
		start();
		// A start without apiKey fails registration and leaves no eid.
		assertTrue(call("livepass", "start", "{apiSecret:'s',senderId:'1'}").startsWith("javascript:fenmero.livepass._startError({code:'REGISTER_ERROR'"));
		assertEquals(null, LivepassPushSDK.getEid());
		// With keys, the answer carries the SDK's eid, and both keys are saved as preferences.
		String started = call("livepass", "start", "{apiKey:'k',apiSecret:'s',senderId:'1'}");
		assertEquals("javascript:fenmero.livepass._startSuccess({registrationId:'" + LivepassPushSDK.getEid() + "'});", started);
		assertEquals("k", pref("livepass_apiKey"));
		assertEquals("s", pref("livepass_apiSecret"));
		assertEquals("javascript:fenmero.livepass._setSettingsSuccess();",
				call("livepass", "setSettings", "{alias:'ann',tags:['a','b'],notificationEnabled:false,locationEnabled:true}"));
		// getSettings returns what setSettings stored, as JSON with the keys in this order.
		assertEquals("javascript:fenmero.livepass._getSettingsSuccess({\"notificationEnabled\":false,\"locationEnabled\":true,\"alias\":\"ann\",\"tags\":[\"a\",\"b\"]});",
				call("livepass", "getSettings", ""));
		// The next launch: the application starts the SDK with the stored keys, and a start without keys answers at once.
		MyApplication app = (MyApplication) main.getApplication();
		// Running the application's onCreate again acts as the next launch; isLivepassInit shows
		// the SDK started from the saved keys.
		app.onCreate();
		assertTrue(app.isLivepassInit);
		start();
		// A start with no keys now returns the same success as the first registration.
		assertEquals(started, call("livepass", "start", "{}"));
	}

	@Test
	public void gameSoundLoadsAndPlaysTracks() throws Exception {
		// Every source gets default media info, so player shadows can prepare any file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		start();
		// The sound files only need to exist; their bytes are not real audio.
		for (String name : new String[] {"bgm0.mp3", "bgm1.mp3", "se0.wav", "se1.wav"}) writeContent("snd/" + name, "audio");
		// Tracks 0 and 3 load into main._bgmTrack under the keys track0 and track3.
		assertEquals("javascript:fenmero.gameSound._loadBGMSuccess();", call("gameSound", "loadBGM", "[{track:0,src:'snd/bgm0.mp3'},{track:3,src:'snd/bgm1.mp3'}]"));
		MediaPlayer mp = main._bgmTrack.get("track3");
		exec(0, "gameSound", "playBGM", "{track:3,loop:true}");
		// playBGM starts only the named track with looping on, and track0 stays prepared.
		assertEquals(State.STARTED, shadowOf(mp).getState());
		assertTrue(mp.isLooping());
		assertEquals(State.PREPARED, shadowOf(main._bgmTrack.get("track0")).getState());
		exec(0, "gameSound", "pauseBGM", "{track:3}");
		assertEquals(State.PAUSED, shadowOf(mp).getState());
		// Playing moved the position, so pause keeps it and stop resets it to 0.
		assertTrue(mp.getCurrentPosition() > 0);
		exec(0, "gameSound", "stopBGM", "{track:3}");
		assertEquals(0, mp.getCurrentPosition());
		exec(0, "gameSound", "setBGMVolume", "{track:3,volume:40}");
		// Volume 40 out of 100 reaches the player as 0.4.
		assertEquals(0.4f, shadowOf(mp).getLeftVolume(), 0.001);
		// Track 4 is refused with code 2, and a missing file with code 1.
		assertEquals("javascript:fenmero.gameSound._loadBGMError({code:2,message:''});", call("gameSound", "loadBGM", "[{track:4,src:'snd/bgm0.mp3'}]"));
		assertTrue(call("gameSound", "loadBGM", "[{track:1,src:'snd/none.mp3'}]").startsWith("javascript:fenmero.gameSound._loadBGMError({code:1,"));

		// The base path that the pool's load and play records use.
		String se = main.getFilesDir() + "/contents/web/snd/se";
		exec(0, "gameSound", "loadSE", "[{track:0,src:'snd/se0.wav'},{track:11,src:'snd/se1.wav'}]");
		// loadSE runs on a worker thread, so the test waits until both tracks are registered
		// before reporting loads.
		assertTrue(waitFor(() -> main._seTrack != null && main._seTrack.size() == 2));
		Pool pool = (Pool) shadowOf(main._seSoundPool);
		// The success answer comes only after the pool reports both paths loaded.
		pool.notifyPathLoaded(se + "0.wav", true);
		pool.notifyPathLoaded(se + "1.wav", true);
		assertTrue(waitFor(() -> "javascript:fenmero.gameSound._loadSESuccess();".equals(shown(0))));
		exec(0, "gameSound", "playSE", "{track:11}");
		// Track 11 plays se1.wav and nothing else.
		assertTrue(pool.wasPathPlayed(se + "1.wav") && !pool.wasPathPlayed(se + "0.wav"));
		exec(0, "gameSound", "stopSE", "{track:11}");
		// stopSE stops the stream id that playSE stored in _seStreamId[11], and only that one.
		assertEquals(List.of(main._seStreamId[11]), pool.stopped);
		// Track 12 is refused with code 2, while track 11 was accepted above.
		assertEquals("javascript:fenmero.gameSound._loadSEError({code:2,message:''});", call("gameSound", "loadSE", "[{track:12,src:'snd/se0.wav'}]"));
		exec(0, "gameSound", "loadSE", "[{track:1,src:'snd/se1.wav'}]");
		assertTrue(waitFor(() -> main._seTrack.containsKey("track1")));
		// A failed load report becomes loadSEError with code 1.
		pool.notifyPathLoaded(se + "1.wav", false);
		assertTrue(waitFor(() -> "javascript:fenmero.gameSound._loadSEError({code:1,message:''});".equals(shown(0))));
	}

	/**
	 * Reads a tab button's private _tabImg and returns the width of its first state drawable,
	 * which shows which image set is applied.
	 */
	int tabImageWidth(int i) {
		ImageView image = ReflectionHelpers.getField(main._tabArr.get(i), "_tabImg");
		return ((BitmapDrawable) ((StateListDrawable) image.getDrawable()).getStateDrawable(0)).getBitmap().getWidth();
	}

	@Test
	public void tabModeOpensSwitchesReloadsAndBadges() throws Exception {
		File dir = Files.createTempDirectory("tabs").toFile();
		// Tab bar on, two tabs with their start pages, auto reload for tab 1, and every origin
		// allowed.
		String config = "<widget><property name=\"NATIVE_TAB_BAR\">true</property><property name=\"NATIVE_TAB_COUNT\">2</property>"
				+ "<property name=\"NATIVE_TAB_URL1\">index.html</property><property name=\"NATIVE_TAB_URL2\">second.html</property>"
				+ "<property name=\"NATIVE_TAB_AUTO_RELOAD1\">true</property><access origin=\"*\"/></widget>";
		new File(dir, "web").mkdirs();
		Files.writeString(new File(dir, "web/fenmero-config.xml").toPath(), config);
		for (String page : new String[] {"index.html", "second.html", "page.html"}) Files.writeString(new File(dir, "web/" + page).toPath(), page);
		for (int n = 1; n <= 2; n++) {
			for (String state : new String[] {"off", "on"}) {
				// Default images are 8 px wide and the night set 16 px, so widths show which set
				// is in use.
				png(new File(dir, "web/tab/tab_btn_" + n + "_" + state + ".png"), 8);
				png(new File(dir, "web/night/tab_btn_" + n + "_" + state + ".png"), 16);
			}
		}
		png(new File(dir, "web/night/tab_badge_bg.png"), 4);
		// The app downloads version 2 of this folder before tab 0 shows index.html.
		launchWithServer(startServer(dir.getPath(), "2"));
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
		assertEquals(2, main._tabHost.getTabWidget().getTabCount());
		// Tab images start from the default tab folder.
		assertEquals(8, tabImageWidth(1));
		// With two tabs there is no tabId 3, so the current tab stays 0.
		exec(0, "tab", "openTab", "{tabId:3,url:'page.html'}");
		assertEquals(0, main._tabHost.getCurrentTab());

		// tabId counts from 1, so tabId 2 selects index 1; page.html resolves against tab 0's
		// page.
		exec(0, "tab", "openTab", "{tabId:2,url:'page.html'}");
		assertEquals(1, main._tabHost.getCurrentTab());
		assertEquals("file:" + main.getFilesDir() + "/contents/web/page.html", shown(1));
		View tab1 = main._tabHost.getTabWidget().getChildAt(0), tab2 = main._tabHost.getTabWidget().getChildAt(1);
		// An up touch on tab 2's button while it shows page.html brings it back to its start page,
		// second.html.
		tab2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(contentsUrl("second.html"), shown(1));
		// Switching to tab 1 reloads it (NATIVE_TAB_AUTO_RELOAD1); tab 2 has no auto reload.
		tab(0).openUrl(contentsUrl("page.html"));
		tab1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(contentsUrl("index.html"), shown(0));
		main.tabSelect(0);
		tab(1).openUrl(contentsUrl("page.html"));
		tab2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(contentsUrl("page.html"), shown(1));

		exec(0, "tab", "setBadge", "{tabId:2,value:5}");
		// tabId 2 is index 1 in the badge lists, and 120 is shown capped at 99.
		assertEquals(View.VISIBLE, main._tabBadgeNumArr.get(1).getVisibility());
		assertEquals("5", main._tabBadgeNumArr.get(1).getText().toString());
		exec(0, "tab", "setBadge", "{tabId:2,value:120}");
		assertEquals("99", main._tabBadgeNumArr.get(1).getText().toString());
		// Zero hides both the number and its background.
		exec(0, "tab", "setBadge", "{tabId:2,value:0}");
		assertEquals(View.GONE, main._tabBadgeNumArr.get(1).getVisibility());
		assertEquals(View.GONE, main._tabBadgeBgArr.get(1).getVisibility());

		// The night folder swaps both tabs' images to 16 px and is saved as tab_folder_name; a
		// single child shows the image was replaced, not added.
		exec(0, "tab", "changeTabImage", "{folderName:'night'}");
		assertEquals(16, tabImageWidth(0));
		assertEquals(16, tabImageWidth(1));
		assertEquals(1, main._tabArr.get(0).getChildCount());
		assertEquals("night", pref("tab_folder_name"));
	}

	@Test
	public void splashShowsThePagesImageAndHides() throws Exception {
		start();
		// The 6 px width marks this image as the one shown.
		png(new File(main.getFilesDir(), "contents/web/img/splash.png"), 6);
		exec(0, "splash", "show", "{src:'img/splash.png'}");
		ImageView splash = main._imgPfSplash;
		// show adds the image to the root layout; hide removes it and clears main._imgPfSplash.
		assertEquals(main._rootLayout, splash.getParent());
		assertEquals(6, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
		exec(0, "splash", "hide", "");
		assertEquals(null, splash.getParent());
		assertEquals(null, main._imgPfSplash);
	}
}
