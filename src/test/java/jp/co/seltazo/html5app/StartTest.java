package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void firstStartWithServerDownUnzipsTheBundle() throws Exception {
		launchWithServer(freePort());
		assertTrue(main._imgSplash != null);
		assertTrue(waitFor(() -> contentsUrl("index.html").equals(shown(0))));
		assertEquals("1", pref("contents_version"));
		assertTrue(main._imgSplash == null);
	}
}
