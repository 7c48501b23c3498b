/*
 * Starts the gateway and builds LoginActivity, filling its fields from the login and password
 * system properties, with admin and admin1 as the defaults. It then reports the latest toast and
 * either the visible text of the main menu or that login did not move on.
 */
package pl.bralefen.extafreeplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): the gateway stand-in on loopback, then LoginActivity from the manifest
 * under Robolectric; the login and password given as -Dlogin and -Dpassword are typed into the real
 * fields, Login is pressed, and what the screen shows next is printed. Run only by README's start
 * command, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHarness.startGateway();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppHarness.type(login, R.id.login_edit_text, System.getProperty("login", "admin"));
		AppHarness.type(login, R.id.password_edit_text, System.getProperty("password", "admin1"));
		((LoginActivity) login).LoginButtonClicked(null);
		// Lets the login exchange with the gateway complete before the result is read.
		AppHarness.settle(4000);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(login).getNextStartedActivity();
		// LoginActivity starts no activity when the login fails, so a null intent means the screen
		// stayed.
		if (next == null) {
			System.out.println("Still on the login screen.");
			return;
		}
		// The main menu is built from the exact intent that the login screen asked for, so its
		// extras match a real start.
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		AppHarness.settle(3000);
		System.out.println("Screen: " + menu.getClass().getSimpleName());
		print(menu.getWindow().getDecorView());
		// The gateway is closed only on this path; the early return above leaves it running.
		AppHarness.gateway.close();
	}

	/**
	 * Walks the view tree depth first and prints the text of each TextView that has some; an
	 * invisible view ends the walk for its whole subtree.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + ((TextView) v).getText() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
