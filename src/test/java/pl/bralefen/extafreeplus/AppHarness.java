/*
 * Drives the app's screens against a local Gateway in Robolectric tests. startGateway must run
 * first in each test: it replaces the shared Gateway, sets the system properties the app reads to
 * find it, and registers a hook that drops the connection thread's listener before any screen is
 * created. login builds LoginActivity, fills its fields and presses login, then polls until an
 * activity has been started and the Model holds a user base. waitFor and settle pump the main
 * looper every 20 ms, so posted UI work runs while background threads answer.
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import gateway.Gateway;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

/**
 * Shared by the screen tests: a gateway stand-in on free loopback ports, the settings that point the
 * app at it, a real login through LoginActivity, and bounded waits that run the main looper.
 */
public class AppHarness {

	/**
	 * Holds the Gateway of the current test; it is static so tests reach it through the static
	 * import and so startGateway can close the previous one.
	 */
	public static Gateway gateway;

	/**
	 * On a device the screen underneath pauses, and lets go of the link, before a new screen's
	 * onCreate asks the gateway; here the screens a test leaves running do not, so each new screen
	 * lets go of it first, and a reply is not delivered to the screen underneath.
	 */
	private static final Application.ActivityLifecycleCallbacks COVERED = new Application.ActivityLifecycleCallbacks() {
		// Runs before each activity's onCreate in this application, so any listener the connection
		// thread holds is removed before the new screen registers its own.
		public void onActivityPreCreated(Activity a, Bundle b) {
			Model.getInstance().getConnectionThread().deleteListener();
		}
		public void onActivityCreated(Activity a, Bundle b) {}
		public void onActivityStarted(Activity a) {}
		public void onActivityResumed(Activity a) {}
		public void onActivityPaused(Activity a) {}
		public void onActivityStopped(Activity a) {}
		public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		public void onActivityDestroyed(Activity a) {}
	};

	/** A fresh stand-in for each test; the app finds it by the discovery settings. */
	public static Gateway startGateway() throws Exception {
		// Unregistering first keeps exactly one registration even when startGateway runs more than
		// once on the same Application object.
		RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(COVERED);
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(COVERED);
		// Closes the previous Gateway so its ports and threads do not linger; the field is null on
		// the first call.
		if (gateway != null)
			gateway.close();
		gateway = new Gateway();
		// The properties are set before any screen starts, so discovery goes to loopback on the
		// ports this new Gateway was given.
		System.setProperty("gateway.discovery", "127.0.0.1");
		System.setProperty("gateway.port", "" + gateway.getControlPort());
		System.setProperty("gateway.tftpPort", "" + gateway.getTftpPort());
		return gateway;
	}

	/** Runs the main looper until the condition holds; fails after twenty seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after the condition, so a condition that is already true
		// still returns. The looper is idled before each check so callbacks posted by background
		// threads are delivered first.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// The short sleep lets background threads make progress between looper passes.
			Thread.sleep(20);
		}
	}

	/** Lets background work run for a while, with the main looper running. */
	public static void settle(long ms) throws Exception {
		// Unlike waitFor, no condition is checked: the looper runs every 20 ms for the whole span,
		// so posted work is delivered but nothing is asserted.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	public static boolean toastShown(String text) {
		return ShadowToast.showedToast(text);
	}

	/** Logs in through the real login screen and returns the Intent it starts (the main menu). */
	public static Intent login(String login, String password) throws Exception {
		final Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.login_edit_text, login);
		type(a, R.id.password_edit_text, password);
		((LoginActivity) a).LoginButtonClicked(null);
		final Intent[] next = new Intent[1];
		// The intent goes into a one-element array because the lambda can assign to an array slot
		// but not to a local variable. Both a started activity and a non-null user base must hold
		// on the same pass.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
				&& Model.getInstance().getUserBase() != null);
		return next[0];
	}

	/** Logs in as the stand-in's admin. */
	public static Intent loginAdmin() throws Exception {
		return login("admin", "admin1");
	}

	/** A sensor list's refresh timer still runs, and only one: at most a tick each 250 ms over two seconds. */
	public static void oneRefreshTimerRuns() throws Exception {
		// Counts log lines with tag TIK and message TAK before and after two seconds. One timer at
		// 250 ms gives 2000 / 250 = 8 ticks, and the limit of 10 leaves slack, while two timers
		// would give about 16.
		long ticks = refreshTicks();
		settle(2000);
		assertTrue(refreshTicks() - ticks <= 10);
	}

	private static long refreshTicks() {
		return ShadowLog.getLogsForTag("TIK").stream().filter(l -> l.msg.equals("TAK")).count();
	}

	/** A pause without a stop (a window partly over the screen), then a resume: the screen listens again. */
	public static void pauseAndResumeKeepsListener(ActivityController<?> c) throws Exception {
		c.pause().resume();
		// The listener field is private, so it is read by reflection. assertSame requires the
		// listener to be this very activity object after the resume.
		Field listener = ConnectionThread.class.getDeclaredField("listener");
		listener.setAccessible(true);
		assertSame(c.get(), listener.get(Model.getInstance().getConnectionThread()));
	}
}
