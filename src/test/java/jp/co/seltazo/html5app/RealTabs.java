/*
 * Robolectric shadows for tabs: TabActivity, TabHost and TabSpec run their real code, and
 * LocalActivityManager is replaced by Lam. Lam builds each tab's child activity through an
 * ActivityController, keeps the controller under the tab id in start order, and records the last
 * started id as current. Act asks that manager for the current activity, so the tab activity
 * reports whichever child Lam last started. Resume and pause sent to the manager reach every child
 * it has started.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for tabs: the real TabActivity, TabHost and TabSpec run, and LocalActivityManager starts each
 * tab's activity as a child of the tab host, keeping it by id as Android does.
 */
public class RealTabs {
	@Implements(TabActivity.class) public static class Act extends ShadowActivityGroup {
		@RealObject TabActivity real;

		@Implementation
		protected Activity getCurrentActivity() {
			// ShadowActivityGroup would answer from a field of its own; this asks the real
			// LocalActivityManager, which Lam shadows, so the answer is the child last started
			// there.
			return real.getLocalActivityManager().getCurrentActivity();
		}
	}
	@Implements(TabHost.class) public static class Host extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class Spec {}

	@Implements(LocalActivityManager.class)
	public static class Lam {
		@RealObject LocalActivityManager real;
		/**
		 * LinkedHashMap keeps first-start order, which is the order dispatchResume and
		 * dispatchPause reach the children in.
		 */
		final Map<String, ActivityController<? extends Activity>> kids = new LinkedHashMap<>();
		/**
		 * Null until the first startActivity, so getCurrentActivity gives null before any tab has
		 * started.
		 */
		String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = kids.get(id);
			// A second start with a known id reuses the built child: the new intent is ignored,
			// nothing is set up again, and the child only becomes current.
			if (c == null) {
				Class<? extends Activity> cls;
				try {
					// The intent must name an explicit component; a class that is not an Activity
					// fails in asSubclass with ClassCastException.
					cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				c = Robolectric.buildActivity(cls, intent);
				// Parent and embedded id are set before setup, so the child already sees the tab
				// activity as its parent while it is created.
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
				Shadows.shadowOf(c.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
				// setup drives the child through create, start, resume and visible.
				c.setup();
				kids.put(id, c);
			}
			current = id;
			// The real TabHost takes this window's decor view as the tab's content.
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = kids.get(id);
			return c == null ? null : c.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(current);
		}

		@Implementation
		protected void dispatchResume() {
			for (ActivityController<? extends Activity> c : kids.values()) c.resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			// finishing is ignored: every started child is paused, not just the current one.
			for (ActivityController<? extends Activity> c : kids.values()) c.pause();
		}
	}
}
