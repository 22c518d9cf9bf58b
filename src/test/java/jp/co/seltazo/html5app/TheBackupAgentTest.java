/*
 * Tests of the backup agent named in the manifest: that its onCreate registers exactly one
 * shared-preferences helper, and what its backup and restore requests do. agent() builds the agent
 * the way the system does, so each test goes through the manifest entry.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgent;
import android.app.backup.BackupManager;
import android.content.Context;

import java.util.Map;

import jp.co.telribex.app.bigecho.TheBackupAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TheBackupAgentTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** The agent the manifest names, attached and created as the system does. */
	private TheBackupAgent agent() throws Exception {
		// Loading the class named in the manifest, rather than calling new TheBackupAgent, also
		// checks that the manifest entry is right.
		BackupAgent a = (BackupAgent) Class.forName(app.getApplicationInfo().backupAgentName).newInstance();
		// create() runs onCreate, where the helpers are registered.
		return (TheBackupAgent) BackupAgentController.of(a).create().get();
	}

	@Test
	public void onCreateRegistersTheTrackingPrefsHelper() throws Exception {
		// mHelpers maps each helper's key to its helper, so the key set lists every registered
		// helper.
		Map<String, Object> helpers = ReflectionHelpers.getField(agent().getDispatcher(), "mHelpers");
		assertEquals("[tracking_uuid]", helpers.keySet().toString());
		// mPrefGroups names the preference files the helper backs up.
		String[] files = ReflectionHelpers.getField(helpers.get("tracking_uuid"), "mPrefGroups");
		assertArrayEquals(new String[] {"TRACKING_API_PREFS"}, files);
	}

	@Test
	public void requestBackupMarksTheDataChanged() throws Exception {
		// The flag is read through a separate BackupManager, so the change must reach the backup
		// service and not just one manager instance.
		ShadowBackupManager bm = Shadow.extract(new BackupManager(app));
		assertFalse(bm.isDataChanged());
		agent().requestBackup(app);
		assertTrue(bm.isDataChanged());
	}

	@Test
	public void requestRestoreReportsTheRefusal() throws Exception {
		// Since Android P (so at SDK 35) BackupManager accepts no restore that an app asks for.
		assertFalse(agent().requestRestore(app));
	}
}
