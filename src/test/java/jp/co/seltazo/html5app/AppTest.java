package jp.co.seltazo.html5app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.seltazo.html5app.common.Conf;
import jp.o2soft.lib.CommonLib;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app as Android does, from its launcher activity, and the content server stand-in as the README does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Act.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Lam.class})
public abstract class AppTest {
	protected ActivityController<jp.co.telribex.app.bigecho.MainActivity> controller;
	protected MainActivity main;
	protected Process server;
	protected final LinkedBlockingQueue<String> serverOut = new LinkedBlockingQueue<>();

	@Before
	public void resetConf() {
		// Conf's fields are process-wide; each test is a fresh start of the app.
		Arrays.fill(Conf.tabUrl, null);
		Arrays.fill(Conf.tabReload, false);
		Conf.tabCount = 0;
		Conf.isTabBar = false;
		Conf.APP_MODE = "demo";
	}

	@After
	public void stopServer() {
		if (server != null) server.destroyForcibly();
	}

	/** Launches the app up to its splash, so a test can point it somewhere before the splash ends. */
	protected MainActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(jp.co.telribex.app.bigecho.MainActivity.class, intent).setup();
		main = controller.get();
		return main;
	}

	/** Launches the app with the content server at the given port (nothing there, unless a server was started). */
	protected MainActivity launchWithServer(int port) {
		launch(null);
		Conf.ZIP_URL = "http://localhost:" + port + "/content";
		return main;
	}

	protected static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts stubs/server/ContentServer.java on a free port, serving the folder at the version; returns the port. */
	protected int startServer(String contentDir, String version) throws Exception {
		int port = freePort();
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "stubs/server/ContentServer.java", "" + port, contentDir, version).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; ) serverOut.add(line);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		String first = serverOut.poll(60, TimeUnit.SECONDS);
		if (first == null || !first.startsWith("ContentServer on port")) throw new IllegalStateException("server: " + first);
		return port;
	}

	/** Runs the main looper, as Android would, until the condition holds; false after 20 s. */
	protected static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	protected WebActivity tab(int i) {
		return (WebActivity) main.getLocalActivityManager().getActivity("" + i);
	}

	protected String shown(int i) {
		WebActivity tab = tab(i);
		return tab == null || tab._webView == null ? null : shadowOf(tab._webView).getLastLoadedUrl();
	}

	protected String contentsUrl(String page) {
		return "file://" + main.getFilesDir() + "/contents/web/" + page;
	}

	protected String pref(String key) {
		return CommonLib.loadPreferences(main, key);
	}

	/** Writes a file of the device's content, as if an earlier download had put it there. */
	protected File writeContent(String page, String text) throws Exception {
		File file = new File(main.getFilesDir(), "contents/web/" + page);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}
}
