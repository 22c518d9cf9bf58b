package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.telribex.app.bigecho.MyApplication;
import jp.o2soft.lib.CommonLib;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Local notifications (the bridge, the alarm, the receiver), push notifications and deep links, each from its real entry.
 */
public class NotificationTest extends AppTest {
	/**
	 * Pages here may be opened, while example.com pages are refused and leave the shown URL at
	 * WEB.
	 */
	static final String WEB = "http://localhost:8190/a.html";
	/**
	 * Seconds, as fireDate takes them; alarm times are compared as these seconds × 1000.
	 */
	final long now = System.currentTimeMillis() / 1000;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void started() throws Exception {
		launchWithServer(freePort());
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
	}

	void exec(String method, String param) {
		((WebActivity.NativeBridge) shadowOf(tab(0)._webView).getJavascriptInterface("fenmeroNative")).exec("localNotification", method, param, 1);
		idle();
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	static ScheduledAlarm alarm(int alertId) {
		// Gives null when no alarm carries the alertId; the default -1 matches none.
		for (ScheduledAlarm a : alarms()) if (fires(a).getIntExtra("alertId", -1) == alertId) return a;
		return null;
	}

	static Intent fires(ScheduledAlarm a) {
		return shadowOf(a.operation).getSavedIntent();
	}

	static List<Notification> shownNotifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static Notification last() {
		List<Notification> all = shownNotifications();
		// The most recently posted notification; fails if there are none.
		return all.get(all.size() - 1);
	}

	static String text(Notification n) {
		// Concatenation turns missing text into "null", so the "" expected at 490 means the text
		// was empty.
		return "" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	static Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	static void push(String alert, String uri) {
		((MyApplication) app()).didReceivePushMessage("{\"alert\":\"" + alert + "\",\"user\":{\"uri\":\"" + uri + "\"}}");
	}

	static Intent link(String url) throws Exception {
		// The target is URL-encoded into the url parameter, and the browsable category lets the
		// link resolve as one from a browser would.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("bigecho://open?url=" + URLEncoder.encode(url, "UTF-8"))).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	@Test
	public void scheduledNotificationFiresAndOpensItsUri() throws Exception {
		started();
		exec("schedule", "{alertId:1,fireDate:" + (now + 60) + ",alertBody:'One',uri:'" + contentsUrl("one.html") + "'}");
		// Alert 2's fireDate is 30 s in the past, with an hourly repeat.
		exec("schedule", "{alertId:2,fireDate:" + (now - 30) + ",alertBody:'Two',uri:'u2',repeatInterval:'hour'}");
		assertEquals((now + 60) * 1000, alarm(1).triggerAtTime);
		alarm(1).operation.send();
		idle();
		assertEquals("One", text(last()));
		controller.newIntent(tap(last()));
		idle();
		assertEquals(contentsUrl("one.html"), shown(0));
		// After alert 1 fires, its one-shot entry is dropped and only alert 2 remains.
		JSONArray list = new JSONArray(pref("localNotification"));
		assertEquals(1, list.length());
		assertEquals(2, list.getJSONObject(0).getInt("alertId"));
		// The past hourly entry steps from fireDate to the first future hour: now − 30 + 3600 =
		// now + 3570.
		assertEquals((now + 3570) * 1000, alarm(2).triggerAtTime);
		assertEquals("Two", fires(alarm(2)).getStringExtra("alertBody"));
	}

	@Test
	public void scheduleReplacesAndCancelRemovesTheAlarmAndEntry() throws Exception {
		started();
		exec("schedule", "{alertId:3,fireDate:" + (now + 60) + ",alertBody:'Old',uri:'u'}");
		exec("schedule", "{alertId:3,fireDate:" + (now + 120) + ",alertBody:'New',uri:'u'}");
		// stop leaves both the alarm and the stored entry, as checked below; only cancel removes
		// them.
		exec("stop", "{alertId:3}");
		assertEquals(1, alarms().size());
		assertEquals((now + 120) * 1000, alarm(3).triggerAtTime);
		assertEquals("New", fires(alarm(3)).getStringExtra("alertBody"));
		assertEquals(1, new JSONArray(pref("localNotification")).length());
		exec("cancel", "{alertId:3}");
		assertEquals(0, alarms().size());
		assertEquals(0, new JSONArray(pref("localNotification")).length());
		// Months step from fireDate itself: a 31st stays the last day of shorter months only.
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR) - 1, Calendar.JANUARY, 31, 9, 0, 0);
		// getRepeatTime takes and returns seconds, stepping by months until past now.
		long next = CommonLib.getRepeatTime("month", (int) (c.getTimeInMillis() / 1000)) * 1000;
		c.setTimeInMillis(next);
		// For example, stepping into June gives the 30th and into July the 31st again.
		assertEquals(Math.min(31, c.getActualMaximum(Calendar.DAY_OF_MONTH)), c.get(Calendar.DAY_OF_MONTH));
		assertTrue(next > now * 1000 && next - 31 * 86400000L <= System.currentTimeMillis());
		// An unknown interval gives 0.
		assertEquals(0, CommonLib.getRepeatTime("fortnight", (int) now));
	}

	@Test
	public void bootSetsFutureAlarmsAgainAndRepeatsKeepTheirOwnText() throws Exception {
		// Three entries: a future one-shot, a past daily one and a past one-shot.
		CommonLib.savePreferences(app(), "localNotification", "[{alertId:1,fireDate:" + (now + 60) + ",alertBody:'One',uri:'u1',repeatInterval:''},"
				+ "{alertId:2,fireDate:" + (now - 60) + ",alertBody:'Two',uri:'u2',repeatInterval:'day'},"
				+ "{alertId:3,fireDate:" + (now - 60) + ",alertBody:'Three',uri:'u3',repeatInterval:''}]");
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The boot broadcast sets an alarm for the future entry only.
		assertEquals(1, alarms().size());
		assertEquals((now + 60) * 1000, alarm(1).triggerAtTime);
		// When alert 1 fires, the past daily entry gets its alarm back with its own body and uri.
		alarm(1).operation.send();
		idle();
		assertEquals("One", text(last()));
		// The daily entry steps one day from its fireDate: now − 60 + 86400.
		assertEquals((now - 60 + 86400) * 1000, alarm(2).triggerAtTime);
		assertEquals("Two", fires(alarm(2)).getStringExtra("alertBody"));
		assertEquals("u2", fires(alarm(2)).getStringExtra("uri"));
		JSONArray list = new JSONArray(CommonLib.loadPreferences(app(), "localNotification"));
		// Firing also drops the past one-shot entry 3, leaving only the repeating one.
		assertEquals(1, list.length());
		assertEquals(2, list.getJSONObject(0).getInt("alertId"));
	}

	@Test
	public void pushOpensItsUriOrStartsTheContentCheck() throws Exception {
		started();
		push("Hi", WEB);
		assertEquals("Hi", text(last()));
		controller.newIntent(tap(last()));
		idle();
		assertEquals(WEB, shown(0));
		push("Elsewhere", "http://example.com/b.html");
		// A push whose uri is not allowed leaves the page as it was.
		controller.newIntent(tap(last()));
		idle();
		assertEquals(WEB, shown(0));
		try (ServerSocket server = new ServerSocket(0)) {
			Conf.ZIP_URL = "http://localhost:" + server.getLocalPort() + "/content";
			push("Up", "update://");
			controller.newIntent(tap(last()));
			// A timeout makes accept fail rather than hang when no request arrives.
			server.setSoTimeout(20000);
			try (Socket c = server.accept()) {
				assertTrue(new BufferedReader(new InputStreamReader(c.getInputStream())).readLine().contains("Mode=Auth"));
			}
		}
		assertEquals(WEB, shown(0));
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		((MyApplication) app()).didReceivePushMessage("not json");
		assertEquals(1, shownNotifications().size());
		assertEquals("", text(last()));
	}

	@Test
	public void pushOpensItsUriOnAColdStart() throws Exception {
		started(); // the contents, whose whitelist allows WEB, are installed
		push("Hi", WEB);
		launch(tap(last()));
		assertTrue(waitFor(() -> WEB.equals(shown(0))));
	}

	@Test
	public void deepLinkOpensLocalAndAllowedPages() throws Exception {
		started();
		Intent local = link("local://page.html");
		// The link resolves to MainActivity through its intent filter.
		assertEquals(jp.co.telribex.app.bigecho.MainActivity.class.getName(), main.getPackageManager().resolveActivity(local, 0).activityInfo.name);
		controller.newIntent(local);
		idle();
		assertEquals(contentsUrl("page.html"), shown(0));
		controller.newIntent(link(WEB));
		idle();
		assertEquals(WEB, shown(0));
		controller.newIntent(link("http://example.com/b.html"));
		idle();
		assertEquals(WEB, shown(0));
	}

	@Test
	public void deepLinkOnAColdStartOpensAfterTheTopPage() throws Exception {
		launch(link("local://page.html"));
		Conf.ZIP_URL = "http://localhost:" + freePort() + "/content";
		// On a cold start the linked page appears once startup finishes.
		assertTrue(waitFor(() -> contentsUrl("page.html").equals(shown(0))));
		// Again with the content already there: the link follows the top page that no download precedes.
		launch(link(WEB));
		assertTrue(waitFor(() -> WEB.equals(shown(0))));
	}
}
