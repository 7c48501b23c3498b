/*
 * Drives the main menu and settings screens under Robolectric against the gateway that AppHarness
 * starts on loopback. Every test starts that gateway and logs in as admin before it builds a
 * screen, because the screens read the model and connection that the login sets up. The tests
 * cover four cases: a gateway with an unexpected version gets a dialog that cannot be cancelled
 * and closes the menu; a normal gateway gets its base version recorded and three tiles that only
 * toast; a silent gateway raises a communication dialog that lasts until answers resume; and
 * logout clears the remembered login and ends the gateway's session.
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralefen.extafreeplus.AppHarness.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;
import pl.bralefen.extafreeplus.model.Model;

/** The main menu after login, losing the gateway, logging out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * Needs a gateway that is already running, because loginAdmin() logs in against it and returns
	 * the intent the menu is built with; setup() takes the activity through create, start and
	 * resume.
	 */
	private static MainMenuActivity mainMenu() throws Exception {
		return Robolectric.buildActivity(MainMenuActivity.class, AppHarness.loginAdmin()).setup().get();
	}

	private static SharedPreferences prefs(Context c, String name) {
		return c.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void wrongGatewayVersionClosesTheMainMenu() throws Exception {
		AppHarness.startGateway().setVersion(2, 4, 0);
		MainMenuActivity m = mainMenu();
		// The version check answers on another thread, so the dialog appears some time after setup
		// and has to be polled for.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.nieprawidlowa_wersja_bramki), shadowOf(d).getTitle());
		// The message must carry the gateway's major and minor version between spaces, so
		// setVersion(2, 4, 0) must show up as " 2.4 ".
		assertTrue(shadowOf(d).getMessage().toString().contains(" 2.4 "));
		assertFalse(shadowOf(d).isCancelable());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's follow-up work is posted to the main looper, so the looper is run before
		// isFinishing() can be true.
		shadowOf(m.getMainLooper()).idle();
		assertTrue(m.isFinishing());
		// A refused gateway must leave no base version recorded.
		assertTrue(prefs(m, "VersionPreferences").getAll().isEmpty());
	}

	@Test
	public void mainMenuUpgradesTheBaseAndHasThreeTilesNotAvailable() throws Exception {
		AppHarness.startGateway();
		MainMenuActivity m = mainMenu();
		// The upgrade runs in the background; the test waits until the version stored under this
		// gateway and user key reaches 116.
		waitFor(() -> prefs(m, "VersionPreferences").getInt("GW0000123_admin.db", 0) == 116);
		String notAvailable = m.getString(R.string.main_menu_funkcja_niedostepna);
		for (int id : new int[] { R.id.ButtonLogiczne, R.id.ButtonDomofony, R.id.ButtonIR }) {
			// The count is taken before each click, so each tile must add exactly one toast, not
			// merely leave an earlier one in place.
			int shown = ShadowToast.shownToastCount();
			AppHarness.click(m, id);
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
		}
		// None of the three tiles may start a screen or open a dialog.
		assertNull(shadowOf(m).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void silentGatewayShowsNoCommunicationUntilItAnswers() throws Exception {
		Gateway g = AppHarness.startGateway();
		AppHarness.loginAdmin();
		// The flag is static and shared by all screens, so it is cleared before the settings
		// screen is built.
		ParentActivity.communicationTimeout = false;
		ActivityController<MenuActivitySettings> c = Robolectric.buildActivity(MenuActivitySettings.class).setup();
		MenuActivitySettings s = c.get();
		// The gateway is silenced only after setup, so the screen has already connected and the
		// dialog comes from lost answers.
		g.setSilent(true);
		waitFor(() -> s.communicationDialog != null && s.communicationDialog.isShowing());
		assertEquals(s.getString(R.string.parent_brak_komunikacji), shadowOf(s.communicationDialog).getTitle());
		assertFalse(shadowOf(s.communicationDialog).isCancelable());
		// The dialog must outlast a pause and resume of the screen.
		AppHarness.pauseAndResumeKeepsListener(c);
		assertTrue(s.communicationDialog.isShowing());
		g.setSilent(false);
		// Once the gateway answers again, the same dialog must be dismissed without any user
		// action.
		waitFor(() -> !s.communicationDialog.isShowing());
	}

	@Test
	public void logoutForgetsTheLoginAndEndsTheSession() throws Exception {
		Gateway g = AppHarness.startGateway();
		AppHarness.loginAdmin();
		MenuActivitySettings s = Robolectric.buildActivity(MenuActivitySettings.class).setup().get();
		// A remembered login is stored first, so the test can show that logout clears it.
		prefs(s, "LoginPreferences").edit().putString("login", "admin").putBoolean("remember", true).commit();
		// The Logout row is found by its label, not by a fixed position; if no row matches, get()
		// throws when the loop runs past the end.
		int row = 0;
		while (!s.menuList.get(row).getName().equals(s.getString(R.string.menu_wyloguj)))
			row++;
		shadowOf((ListView) s.findViewById(R.id.listView)).performItemClick(row);
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP is required so the screens above the login are closed rather than kept on the
		// back stack.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("", Model.getSavedLogin(s));
		// The gateway drops the session after the app's logout request reaches it, so this is
		// polled.
		waitFor(() -> g.getSessions().isEmpty());
	}
}
