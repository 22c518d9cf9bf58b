/*
 * Robolectric tests of how the main activity gets its web contents, at launch and again on each
 * pause and resume. Contents come from the bundled archive when the server is unreachable, by
 * download when local loading is off, and after an update question when the server reports a
 * higher version; failures bring up an error panel with a retry button. The checks run off the
 * main thread, so each test polls with waitFor and then reads the latest AlertDialog, the URL
 * shown in a tab and saved preferences. Conf fields are static and are changed mid-test to point
 * at another server or to switch local loading and automatic updates.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.Whitelist;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {
	// The question as a person sees it: up, and the check that asked it finished.
	private boolean asked(String question) {
		// The dialog must be up with exactly this message and _isDownload must be false, so a
		// dialog raised while the check is still marked as running does not count.
		return dialog() != null && dialog().isShowing() && question.equals(message(dialog())) && !main._isDownload;
	}

	private static AlertDialog dialog() {
		// Null when no dialog has been shown since the last reset.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private boolean showsServerContent() throws Exception {
		// All three must hold: the first tab shows index.html, the saved version is 2, and the
		// unpacked file holds the server's text, so bundled files cannot pass.
		return contentsUrl("index.html").equals(shown(0)) && "2".equals(pref("contents_version"))
				&& new String(Files.readAllBytes(new File(main.getFilesDir(), "contents/web/index.html").toPath())).contains("content server");
	}

	@Test
	public void firstStartWithServerDownUnzipsTheBundle() throws Exception {
		launchWithServer(freePort());
		// The splash is up at launch and is cleared once the bundled contents, version 1, are
		// shown.
		assertNotNull(main._imgSplash);
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
		assertEquals("1", pref("contents_version"));
		assertEquals(null, main._imgSplash);
	}

	@Test
	public void firstStartWithoutBundleDownloadsFromTheServer() throws Exception {
		int port = startServer("stubs/content", "2");
		launchWithServer(port);
		Conf.LOAD_LOCAL = false;
		assertTrue(waitFor(() -> { try { return showsServerContent(); } catch (Exception e) { return false; } }));
		// After a finished download the bar is full, with a nonzero max equal to the progress, and
		// its panel is gone.
		assertTrue(main._progressBar.getMax() > 0);
		assertEquals(main._progressBar.getMax(), main._progressBar.getProgress());
		assertEquals(View.GONE, main._progressBase.getVisibility());
	}

	@Test
	public void serverDownShowsTheErrorAndRetryBringsTheContent() throws Exception {
		launchWithServer(freePort());
		Conf.LOAD_LOCAL = false;
		assertTrue(waitFor(() -> main._downloadErrorBase != null && main._downloadErrorBase.getVisibility() == View.VISIBLE));
		assertEquals(main.getString(jp.co.telribex.app.bigecho.R.string.LabelUnabletogetthecontents), message(dialog()));
		// Nothing is saved when the download fails.
		assertEquals(null, pref("contents_version"));

		Conf.ZIP_URL = "http://localhost:" + startServer("stubs/content", "2") + "/content";
		// The retry button is the third child of the panel's first child, so this breaks if that
		// layout changes.
		View retry = ((ViewGroup) main._downloadErrorBase.getChildAt(0)).getChildAt(2);
		assertTrue(retry.performClick());
		assertTrue(waitFor(() -> { try { return showsServerContent(); } catch (Exception e) { return false; } }));
		assertEquals(View.GONE, main._downloadErrorBase.getVisibility());
	}

	@Test
	public void aHigherServerVersionAsksToUpdate() throws Exception {
		launchWithServer(freePort());
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
		// With automatic updates off, a check of installed contents ends at once and leaves the next check free to run.
		Conf.AUTO_UPDATE = false;
		main.new DownloadDemoBackGround().run();
		Conf.AUTO_UPDATE = true;
		Conf.ZIP_URL = "http://localhost:" + startServer("stubs/content", "2") + "/content";

		String question = main.getString(jp.co.telribex.app.bigecho.R.string.LabelPleaseupdatethecontents);
		// Pause then resume starts a new check; the server now reports 2 against the installed 1.
		controller.pause().resume();
		assertTrue(waitFor(() -> asked(question)));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining keeps the installed version.
		assertEquals("1", pref("contents_version"));

		// Clears the latest dialog, so the dismissed question cannot satisfy the next asked().
		ShadowAlertDialog.reset();
		controller.pause().resume();
		assertTrue(waitFor(() -> asked(question)));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> { try { return showsServerContent(); } catch (Exception e) { return false; } }));
	}

	@Test
	public void aDownloadThatBreaksOffKeepsTheContents() throws Exception {
		launchWithServer(freePort());
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
		File index = new File(main.getFilesDir(), "contents/web/index.html");
		byte[] before = Files.readAllBytes(index.toPath());
		// Port 0 lets the system choose a free port.
		try (ServerSocket server = new ServerSocket(0)) {
			// A server at version 2 whose archive ends after two of its announced 1024 bytes.
			new Thread(() -> {
				while (true) {
					try (Socket c = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
						String request = in.readLine(), body = request.contains("Mode=Auth") ? "session1" : "{\"Version\":\"2\",\"ZIPFile\":\"web.zip\"}";
						while (!in.readLine().isEmpty()) ;
						// The chunk size is hex; the socket closes at the end of the try, so the
						// reader hits end of stream in the middle of the chunk.
						c.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + (request.contains("Mode=Download")
								? "Transfer-Encoding: chunked\r\n\r\n400\r\nPK" : "Content-Length: " + body.length() + "\r\n\r\n" + body)).getBytes());
					} catch (Exception e) {
						// accept throws once the outer try closes the server socket, which ends
						// this thread.
						return;
					}
				}
			}).start();
			Conf.ZIP_URL = "http://localhost:" + server.getLocalPort() + "/content";
			controller.pause().resume();
			assertTrue(waitFor(() -> asked(main.getString(jp.co.telribex.app.bigecho.R.string.LabelPleaseupdatethecontents))));
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(waitFor(() -> asked(main.getString(jp.co.telribex.app.bigecho.R.string.LabelUnabletogetthecontents))));
		}
		// The failed download left the installed files byte for byte as they were.
		assertArrayEquals(before, Files.readAllBytes(index.toPath()));
	}

	@Test
	public void theContentsConfigTakesEffect() throws Exception {
		launchWithServer(freePort());
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
		shadowOf(tab(0)._webView).setCanGoBack(true);
		// With the default config the back key goes back in the web view, once.
		assertTrue(tab(0).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(tab(0)._webView).getGoBackInvocations());

		File dir = Files.createTempDirectory("content").toFile();
		new File(dir, "web").mkdirs();
		Files.write(new File(dir, "web/index.html").toPath(), "<p>content server</p>".getBytes());
		// The config sets a user agent, turns off the status bar and the hardware back button, and
		// allows https subdomains of one domain.
		Files.write(new File(dir, "web/fenmero-config.xml").toPath(), ("<widget>"
				+ "<property name=\"WEBVIEW_USER_AGENT\">BigEchoTest/1.0</property>"
				+ "<property name=\"STATUS_BAR\">false</property>"
				+ "<property name=\"WEBVIEW_HARDWARE_BACK_BUTTON\">false</property>"
				+ "<access origin=\"https://*.example.com\" /></widget>").getBytes());
		Conf.ZIP_URL = "http://localhost:" + startServer(dir.getPath(), "2") + "/content";
		controller.pause().resume();
		assertTrue(waitFor(() -> asked(main.getString(jp.co.telribex.app.bigecho.R.string.LabelPleaseupdatethecontents))));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> { try { return showsServerContent(); } catch (Exception e) { return false; } }));

		assertEquals("BigEchoTest/1.0", tab(0)._webView.getSettings().getUserAgentString());
		// STATUS_BAR false shows up as the fullscreen flag on the decor view.
		assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		shadowOf(tab(0)._webView).setCanGoBack(true);
		tab(0).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, shadowOf(tab(0)._webView).getGoBackInvocations());
		// The wildcard matches the host only: the same suffix in a path or a query is refused, and
		// so is another domain.
		assertTrue(Whitelist.getSharedInstance().isAllowedUrl("https://www.example.com/page.html"));
		assertFalse(Whitelist.getSharedInstance().isAllowedUrl("https://www.example.org/"));
		assertFalse(Whitelist.getSharedInstance().isAllowedUrl("https://evil.test/.example.com"));
		assertFalse(Whitelist.getSharedInstance().isAllowedUrl("https://evil.test/x?.example.com"));
	}

	@Test
	public void pauseAndResumeReachThePage() throws Exception {
		launchWithServer(freePort());
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
		controller.pause();
		// Pause and resume reach the page as javascript URLs loaded into the first tab.
		assertTrue(waitFor(() -> "javascript:fenmero._pause();".equals(shown(0))));
		controller.resume();
		assertTrue(waitFor(() -> "javascript:fenmero._resume();".equals(shown(0))));
	}

	@Test
	public void theOptionsMenuOpensTheVersions() throws Exception {
		launchWithServer(freePort());
		// Waits for version 1 to be saved so the version screen can show it.
		assertTrue(waitFor(() -> "1".equals(pref("contents_version"))));
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		main.onOptionsItemSelected(menu.getItem(0));
		Intent started = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(VersionActivity.class.getName(), started.getComponent().getClassName());

		VersionActivity version = Robolectric.buildActivity(VersionActivity.class, started).setup().get();
		TextView text = (TextView) ((ViewGroup) version.findViewById(android.R.id.content)).getChildAt(0);
		// The version screen's text view has one line each for the app, Fenmero and the contents.
		assertEquals("App 1.0\nFenmero " + Conf.FENMERO_VER + "\nContents 1", text.getText().toString());
	}
}
