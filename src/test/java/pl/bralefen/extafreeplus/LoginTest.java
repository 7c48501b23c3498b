package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralefen.extafreeplus.AppHarness.click;
import static pl.bralefen.extafreeplus.AppHarness.toastShown;
import static pl.bralefen.extafreeplus.AppHarness.type;
import static pl.bralefen.extafreeplus.AppHarness.waitFor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;
import java.util.Collections;

import gateway.Gateway;

/** Logging in from the login screen against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static String text(LoginActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static CheckBox box(LoginActivity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	private static SharedPreferences saved(Context c) {
		// These are the preferences the screen stores "remember", "login" and "ip" in, as the
		// asserts read them.
		return c.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE);
	}

	/** Types the credentials, presses Login and returns the screen it opens once the choice is saved. */
	private static Intent logIn(LoginActivity a, boolean remember) throws Exception {
		type(a, R.id.login_edit_text, "admin");
		type(a, R.id.password_edit_text, "admin1");
		box(a, R.id.remember_me_check_box).setChecked(remember);
		click(a, R.id.sign_in_button);
		return opened(a, remember);
	}

	private static Intent opened(LoginActivity a, boolean remembered) throws Exception {
		Intent[] next = new Intent[1];
		// The default is the opposite of the expected value, so a missing key never matches.
		// next[0] keeps the first intent found, because getNextStartedActivity consumes what it
		// returns and a later poll would see null.
		waitFor(() -> saved(a).getBoolean("remember", !remembered) == remembered
				&& (next[0] == null ? (next[0] = shadowOf(a).getNextStartedActivity()) : next[0]) != null);
		assertEquals(MainMenuActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	@Test
	public void localLoginWithoutRememberMe() throws Exception {
		Gateway g = AppHarness.startGateway();
		LoginActivity a = open();
		logIn(a, false);
		// A successful login shows its toast and clears the password field.
		waitFor(() -> toastShown(a.getString(R.string.logged_in)) && text(a, R.id.password_edit_text).isEmpty());
		assertEquals(Collections.singletonList("admin"), g.getSessions());
		// The default "x" tells an absent key apart from a stored empty login.
		assertEquals("", saved(a).getString("login", "x"));
		LoginActivity b = open();
		assertEquals("", text(b, R.id.login_edit_text));
		assertFalse(box(b, R.id.remember_me_check_box).isChecked());
	}

	@Test
	public void remoteLoginUsesTheTypedAddressAndIsRemembered() throws Exception {
		Gateway g = AppHarness.startGateway();
		// Binding a datagram socket and closing it yields a port with nothing listening. The
		// default gateway.port then reaches no gateway, and only the typed address can answer.
		String port = System.getProperty("gateway.port");
		DatagramSocket closed = new DatagramSocket();
		System.setProperty("gateway.port", "" + closed.getLocalPort());
		closed.close();
		try {
			LoginActivity a = open();
			box(a, R.id.remoteCheckBox).setChecked(true);
			// Ticking the remote box reveals the address fields.
			assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
			type(a, R.id.remoteIpEditText, "127.0.0.1");
			type(a, R.id.remotePortEditText, "" + g.getControlPort());
			logIn(a, true);
			assertEquals("127.0.0.1", saved(a).getString("ip", ""));

			// the next start comes back in remote mode and logs in to the same address by itself
			LoginActivity b = open();
			assertTrue(box(b, R.id.remoteCheckBox).isChecked());
			assertEquals("" + g.getControlPort(), text(b, R.id.remotePortEditText));
			// No button is pressed: the remembered remote settings log in on start.
			opened(b, true);
		} finally {
			System.setProperty("gateway.port", port);
		}
	}

	@Test
	public void loginErrorsShowTheirToasts() throws Exception {
		Gateway g = AppHarness.startGateway();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		// Pausing and resuming before the clicks checks that the screen still reacts after the
		// cycle.
		AppHarness.pauseAndResumeKeepsListener(c);
		LoginActivity a = c.get();
		click(a, R.id.sign_in_button);
		// An empty login is rejected before anything is sent, so the toast is checked without
		// waiting.
		assertTrue(toastShown(a.getString(R.string.no_login)));
		type(a, R.id.login_edit_text, "admin");
		click(a, R.id.sign_in_button);
		assertTrue(toastShown(a.getString(R.string.no_password)));

		type(a, R.id.password_edit_text, "wrong");
		click(a, R.id.sign_in_button);
		waitFor(() -> toastShown(a.getString(R.string.wrong_user_or_pass)));

		g.setSilent(true);
		type(a, R.id.password_edit_text, "admin1");
		click(a, R.id.sign_in_button);
		waitFor(() -> toastShown(a.getString(R.string.no_gate)));
		assertTrue(g.getSessions().isEmpty());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
