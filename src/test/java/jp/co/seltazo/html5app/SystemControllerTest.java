/*
 * Tests of the SystemController singleton: password storage in preferences, a persistent device
 * uuid, registration of the device token over HTTP, and bitmap decoding. sys is the shared
 * instance, and launch sets up the state it reads, such as main and uuid, so tests that need it
 * launch first.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.telribex.app.bigecho.R;
import jp.o2soft.lib.CommonLib;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SystemControllerTest extends AppTest {
	private final SystemController sys = SystemController.getInstance();

	@Test
	public void savePwThenLoadPw() {
		launch(null);
		sys.savePw("pw", "s3cret!");
		assertEquals("s3cret!", sys.loadPw("pw"));
		// The stored preference is not the plain password.
		assertNotEquals("s3cret!", pref("pw"));
		// An unknown key gives an empty string, not null.
		assertEquals("", sys.loadPw("unknown"));
		CommonLib.savePreferences(main, "bad", "not base64!");
		// A value that is not base64, and below a base64 value that still can't be read back, both
		// give an empty string rather than an exception.
		assertEquals("", sys.loadPw("bad"));
		CommonLib.savePreferences(main, "bad", "AAAA");
		assertEquals("", sys.loadPw("bad"));
	}

	@Test
	public void initUUIDKeepsOneUpperCaseId() {
		launch(null);
		String uuid = sys.uuid;
		// Upper-case hex in the 8-4-4-4-12 form.
		assertTrue(uuid, uuid.matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"));
		assertEquals(uuid, pref("uuid"));
		launch(null);
		// A second launch keeps the stored id instead of making a new one.
		assertEquals(uuid, sys.uuid);
	}

	@Test
	public void sendDeviceTokenRegistersAtRegUrl() throws Exception {
		int port = startServer(Files.createTempDirectory("c").toString(), "1");
		launchWithServer(port);
		Conf.GCM_SENDER_ID = "42";
		CommonLib.savePreferences(main, "gcm_id", "TOKEN1");
		Conf.REG_URL = "http://localhost:" + port + "/none";
		send();
		// A path other than /reg leaves the sent flag unset.
		assertNull(pref("send_device_token"));
		Conf.REG_URL = "http://localhost:" + port + "/reg";
		send();
		assertEquals("YES", pref("send_device_token"));
		// serverOut receives the line the server prints when it registers a token.
		assertEquals("registered device_token=TOKEN1 uuid=" + sys.uuid, serverOut.poll(10, TimeUnit.SECONDS));
	}

	private void send() throws Exception {
		sys.sendDeviceToken();
		// The sending thread, whose class is named SendDeviceToken, is joined for up to 20 seconds
		// so the preference is settled before the assertions.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getSimpleName().equals("SendDeviceToken")) t.join(20000);
		}
	}

	@Test
	public void makeLightBitmapDecodesOnceMainIsSet() {
		sys.main = null;
		// With no main set, the call gives null instead of decoding.
		assertNull(sys.makeLightBitmap(RuntimeEnvironment.getApplication().getResources(), R.drawable.splash));
		launch(null);
		Bitmap b = sys.makeLightBitmap(main.getResources(), R.drawable.splash);
		assertEquals(32, b.getWidth());
		assertEquals(48, b.getHeight());
	}
}
