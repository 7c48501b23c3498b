/*
 * Robolectric tests of UserActivity against the gateway that AppHarness starts, with the admin
 * logged in first. openUsers seeds accounts straight through the connection thread and waits until
 * the screen's userList holds them. addUser and action then drive the add dialog and a row's
 * context menu. Each test checks the toast shown, the gateway's user map (value [0] is the
 * password, [1] the permission character) and the login.xml configuration files in the gateway
 * folder.
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralefen.extafreeplus.AppHarness.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.User;

/** The gateway's accounts through UserActivity: list, add, permissions, password, copy, delete. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

	private static String str(int id) {
		// Resolves a string resource so toasts can be compared with the app's own text.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void waitToast(int id) throws Exception {
		waitFor(() -> toastShown(str(id)));
	}

	/** Logs in as admin, adds the given users (login, permission) and opens the users screen. */
	private static ActivityController<UserActivity> openUsers(String... users) throws Exception {
		startGateway();
		loginAdmin();
		// Arguments go in pairs of login and permission character, each with the password haslo1;
		// ("ewa123", "1") adds one user with '1'. An odd count throws on users[i + 1].
		for (int i = 0; i < users.length; i += 2)
			Model.getInstance().getConnectionThread().addUser(new User(users[i], "haslo1", users[i + 1].charAt(0)));
		ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class, new Intent()).setup();
		// The logged-in admin is counted too, so two pairs wait for three entries.
		waitFor(() -> c.get().userList.size() == 1 + users.length / 2);
		return c;
	}

	private static ListAdapter list(UserActivity a) {
		return ((ListView) a.findViewById(R.id.listView)).getAdapter();
	}

	/** The new-user dialog filled in and confirmed. */
	private static void addUser(UserActivity a, String login, String pass, String pass2, int perm, int conf) {
		click(a, R.id.new_item_button);
		// The dialog opened by the button is the latest one shown.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.userTextEdit)).setText(login);
		((EditText) d.findViewById(R.id.passTextEdit)).setText(pass);
		((EditText) d.findViewById(R.id.pass2TextEdit)).setText(pass2);
		((Spinner) d.findViewById(R.id.permissionsSpinner)).setSelection(perm);
		((Spinner) d.findViewById(R.id.configurationSpinner)).setSelection(conf);
		d.findViewById(R.id.okButton).performClick();
	}

	/** Long-presses the user's row and picks the context entry; returns the dialog it opens. */
	private static Dialog action(UserActivity a, String login, int entry) {
		ListView lv = a.findViewById(R.id.listView);
		int pos = 0;
		// Linear search by login; a login not in the list runs past its end and throws.
		while (!a.userList.get(pos).getLogin().equals(login))
			pos++;
		// The listener is called directly with no row view, and pos serves as both position and
		// id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		Dialog menu = ShadowDialog.getLatestDialog();
		// The tests use entry 0 for permissions, 1 for the password, 2 for copying a configuration
		// and 3 for deleting.
		shadowOf((ListView) menu.findViewById(R.id.listView)).performItemClick(entry);
		// When the entry opens nothing (delete), this returns the menu dialog, and the caller
		// ignores it.
		return ShadowDialog.getLatestDialog();
	}

	private static File file(String name) {
		// A user's configuration is the file named after the login with .xml, kept in the gateway
		// folder.
		return new File(gateway.getFolder(), name);
	}

	@Test
	public void listAndAddWithCopiedConfiguration() throws Exception {
		UserActivity a = openUsers("ewa123", "1").get();
		Files.write(file("ewa123.xml").toPath(), "<conf/>".getBytes());
		// The user list is now admin and ewa123, so configuration index 0 copies nothing here.
		addUser(a, "adam22", "haslo1", "haslo1", 1, 0);
		waitToast(R.string.users_dodano);
		waitFor(() -> a.userList.size() == 3);
		// After adam22 was added, index 2 picks ewa123's configuration, as the byte comparison
		// below shows.
		addUser(a, "jan123", "haslo1", "haslo1", 0, 2);
		waitToast(R.string.users_konfiguracja_ok);
		assertArrayEquals("<conf/>".getBytes(), Files.readAllBytes(file("jan123.xml").toPath()));
		// Permission spinner index 1 is stored as "2" and index 0 as "1".
		assertEquals("2", gateway.getUsers().get("adam22")[1]);
		assertEquals("1", gateway.getUsers().get("jan123")[1]);
		// The icons follow the stored permission: "2" rows get the admin icon and "1" rows the
		// user icon, and the logged-in admin's row gets its own variant.
		String[] icons = { "drawable/ikona_admin_l", "drawable/ikona_user_o", "drawable/ikona_admin_o",
				"drawable/ikona_user_o" };
		waitFor(() -> list(a).getCount() == 4);
		for (int i = 0; i < 4; i++)
			assertEquals(icons[i], ((Menu) list(a).getItem(i)).getIcon());
		assertEquals("jan123", ((Menu) list(a).getItem(3)).getName());
	}

	@Test
	public void addRefusesBadDataDuplicateAndEleventh() throws Exception {
		UserActivity a = openUsers("user01", "1", "user02", "1", "user03", "1", "user04", "1", "user05", "1",
				"user06", "1", "user07", "1", "user08", "1").get();
		int toasts = ShadowToast.shownToastCount();
		// The four-letter login and the mismatched passwords are both refused before anything
		// reaches the gateway, each with its own toast.
		addUser(a, "abcd", "haslo1", "haslo1", 0, 0);
		addUser(a, "abcde", "haslo1", "haslo2", 0, 0);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(str(R.string.users_niepoprawne_dane), ShadowToast.getTextOfLatestToast());
		// A login already on the gateway is refused there, so the count stays at the admin plus
		// eight.
		addUser(a, "user01", "haslo1", "haslo1", 0, 0);
		waitToast(R.string.users_nie_dodano);
		assertEquals(9, gateway.getUsers().size());
		addUser(a, "user09", "haslo1", "haslo1", 0, 0);
		waitFor(() -> a.userList.size() == 10);
		int dialogs = ShadowDialog.getShownDialogs().size();
		// With ten accounts, the add button shows the limit toast and opens no dialog.
		click(a, R.id.new_item_button);
		assertTrue(toastShown(str(R.string.users_maksymalna)));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(10, gateway.getUsers().size());
	}

	@Test
	public void permissionsAndPasswordChangedThenLoginAsThatUser() throws Exception {
		UserActivity a = openUsers("jan123", "2").get();
		// A refused add that named a configuration to copy leaves no copy pending for the next list.
		Files.write(file("admin.xml").toPath(), "<admin/>".getBytes());
		addUser(a, "jan123", "haslo1", "haslo1", 0, 1);
		waitToast(R.string.users_nie_dodano);
		Dialog d = action(a, "jan123", 0);
		((Spinner) d.findViewById(R.id.permissionsSpinner)).setSelection(0);
		d.findViewById(R.id.okButton).performClick();
		waitFor(() -> "1".equals(gateway.getUsers().get("jan123")[1]));
		waitToast(R.string.users_zedytowano);
		// userList index 1 is jan123, listed after the admin.
		waitFor(() -> !a.userList.get(1).isAdmin());
		d = action(a, "jan123", 1);
		((EditText) d.findViewById(R.id.passTextEdit)).setText("nowe12");
		((EditText) d.findViewById(R.id.pass2TextEdit)).setText("nowe13");
		d.findViewById(R.id.okButton).performClick();
		assertTrue(toastShown(str(R.string.users_niepoprawne_dane)));
		d = action(a, "jan123", 1);
		((EditText) d.findViewById(R.id.passTextEdit)).setText("nowe12");
		((EditText) d.findViewById(R.id.pass2TextEdit)).setText("nowe12");
		d.findViewById(R.id.okButton).performClick();
		waitFor(() -> "nowe12".equals(gateway.getUsers().get("jan123")[0]));

		login("jan123", "nowe12");
		MenuActivitySettings m = Robolectric.buildActivity(MenuActivitySettings.class, new Intent()).setup().get();
		StringBuilder rows = new StringBuilder();
		for (Menu row : m.menuList)
			rows.append(row.getActivity()).append(' ');
		// As a user with "1" permission, jan123 sees only these three settings rows.
		assertEquals("LogoutActivity AboutSystemActivity SensorSettings ", rows.toString());
		// The copy named by the refused add was never applied, even after the list was read again.
		assertFalse(file("jan123.xml").exists());
	}

	@Test
	public void copyAndDeleteThenRefusedOnceNotAdmin() throws Exception {
		ActivityController<UserActivity> c = openUsers("jan123", "1", "ewa123", "1");
		// The listener must survive a pause and resume before any gateway reply arrives.
		pauseAndResumeKeepsListener(c);
		UserActivity a = c.get();
		Dialog d = action(a, "ewa123", 2);
		((Spinner) d.findViewById(R.id.configurationSpinner)).setSelection(1);
		d.findViewById(R.id.okButton).performClick();
		waitToast(R.string.users_konfiguracja_nie_ok);
		Files.write(file("ewa123.xml").toPath(), "<ewa/>".getBytes());
		d = action(a, "jan123", 2);
		((Spinner) d.findViewById(R.id.configurationSpinner)).setSelection(2);
		d.findViewById(R.id.okButton).performClick();
		waitToast(R.string.users_konfiguracja_ok);
		assertArrayEquals("<ewa/>".getBytes(), Files.readAllBytes(file("jan123.xml").toPath()));

		action(a, "jan123", 3);
		waitToast(R.string.users_usunieto);
		waitFor(() -> a.userList.size() == 2);
		assertFalse(gateway.getUsers().containsKey("jan123"));

		// The admin demotes themselves (nothing stops it); the gateway then refuses them.
		d = action(a, "admin", 0);
		d.findViewById(R.id.okButton).performClick();
		waitToast(R.string.users_zedytowano);
		action(a, "ewa123", 3);
		// Once the admin no longer has admin rights, the gateway refuses both the delete and the
		// edit.
		waitToast(R.string.users_nie_usunieto);
		d = action(a, "ewa123", 0);
		d.findViewById(R.id.okButton).performClick();
		waitToast(R.string.users_nie_zedytowano);
		// Only the admin and ewa123 remain, so neither refused change reached the user map.
		assertEquals(2, gateway.getUsers().size());
	}
}
