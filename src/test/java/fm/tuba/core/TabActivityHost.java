/*
 * Robolectric shadows that make tabs work in tests. The three empty @Implements classes add
 * nothing, so TabSpec, TabHost and TabActivity run their real code. ControllerActivityManager
 * stands in for LocalActivityManager and keeps one ActivityController per tab id, with current
 * naming the tab last started. startActivity pauses the tab being left, builds a tab the first
 * time it is asked for and resumes it; the dispatch methods pass the host's pause, resume and stop
 * to the current tab only, and destroy reaches every tab.
 */
package fm.tuba.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for TabActivity (registered in robolectric.properties): Robolectric's own
 * shadows only record tabs, so TabActivity, TabHost and TabSpec run their real code here, and the
 * activities of the tabs are run by Robolectric's activity controllers in place of the platform's
 * LocalActivityManager, with the tab activity as their parent.
 */
public class TabActivityHost {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class ControllerActivityManager {
		/**
		 * Controllers by tab id, in the order the tabs were first started.
		 */
		private final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
		private Activity parent;
		/**
		 * Id of the tab last started; null until the first startActivity.
		 */
		private String current;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Only a switch to another id pauses the tab being left; starting the same id again
			// does not pause it first.
			if (current != null && !current.equals(id)) {
				controllers.get(current).pause();
			}
			ActivityController<? extends Activity> controller = controllers.get(id);
			if (controller == null) {
				// asSubclass throws a ClassCastException when the intent's class is not an
				// Activity.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				controller = Robolectric.buildActivity(type, intent);
				// The parent is set before create, so the tab activity sees the TabActivity as its
				// parent from onCreate on.
				shadowOf(controller.get()).setParent(parent);
				// Created without saved state; resume happens below, so new and returning tabs
				// share one path.
				controller.create().start().postCreate(null);
				controllers.put(id, controller);
			}
			// A later start with a known id reuses its controller and ignores the new intent.
			current = id;
			controller.resume();
			// The tab's window is returned, whose decor view TabHost shows as the tab's content.
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = controllers.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Before any tab is started, current is null, no controller matches, and this returns
			// null.
			return getActivity(current);
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			// No tab state is saved; the controllers keep the tabs in memory.
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			// Only the current tab is resumed; the other tabs stay paused, as startActivity left
			// them.
			if (current != null) {
				controllers.get(current).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null) {
				controllers.get(current).pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			if (current != null) {
				controllers.get(current).stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : controllers.values()) {
				controller.destroy();
			}
		}
	}
}
