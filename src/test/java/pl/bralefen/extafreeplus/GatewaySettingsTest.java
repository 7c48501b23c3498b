/*
 * Tests the date and time, network, About and restart screens end to end against a fresh Gateway,
 * logging in as admin through AppHarness before each test. open pauses the screen opened before,
 * builds the new one, and checks through pauseAndResumeKeepsListener that it holds the connection
 * listener, so each test's screens take turns as they would on a device. Results are checked three
 * ways: from the screen's views, from toasts matched by resource text, and from the Gateway's own
 * state (its name and its transmissions). Replies arrive on background threads, so every check
 * that depends on the gateway goes through waitFor.
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralefen.extafreeplus.AppHarness.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.User;

/** The gateway's own settings (date and time, network, restart, About) through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsTest {

	/**
	 * Resolves a string resource, so assertions compare against whatever the app's resources hold
	 * rather than a literal.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Polls until a toast with that resource's text has been shown; a toast shown earlier in the
	 * test also satisfies it.
	 */
	private static void waitToast(int id) throws Exception {
		waitFor(() -> toastShown(str(id)));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Controller of the screen opened last by open; it is null until the first call.
	 */
	private ActivityController<?> shown;

	/** Opens the screen over the last one, which pauses first as on a device. */
	private <T extends Activity> T open(Class<T> c) throws Exception {
		if (shown != null)
			shown.pause();
		// setup runs the screen through create, start and resume. pauseAndResumeKeepsListener then
		// pauses and resumes it and asserts that it holds the connection listener.
		ActivityController<T> a = Robolectric.buildActivity(c, new Intent()).setup();
		pauseAndResumeKeepsListener(a);
		shown = a;
		return a.get();
	}

	@Test
	public void dateAndTimeShownChangedAndRefreshed() throws Exception {
		startGateway();
		loginAdmin();
		DateTimeActivity a = open(DateTimeActivity.class);
		// The status text contains year= only once the gateway's date reply has arrived. After
		// that, the date button shows today as dd/MM/yyyy.
		waitFor(() -> text(a, R.id.statusTextView).contains("year="));
		Calendar now = Calendar.getInstance();
		// Calendar months count from zero, hence the +1.
		assertEquals(String.format("%02d/%02d/%d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.YEAR)), text(a, R.id.dateButton));

		click(a, R.id.timeButton);
		Dialog d = ShadowDialog.getLatestDialog();
		TimePicker tp = d.findViewById(R.id.timePicker);
		tp.setHour(7);
		tp.setMinute(5);
		d.findViewById(R.id.okButton).performClick();
		click(a, R.id.dateButton);
		d = ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2030, 2, 4);
		d.findViewById(R.id.okButton).performClick();
		assertEquals("07:05", text(a, R.id.timeButton));
		assertEquals("04/03/2030", text(a, R.id.dateButton));

		// Change sends the picked values to the gateway and Refresh reads them back. year=2030
		// together with unchanged buttons shows the gateway stored them, not just the screen.
		click(a, R.id.changeButton);
		waitToast(R.string.date_time_zmieniono);
		click(a, R.id.refreshTimeButton);
		waitFor(() -> text(a, R.id.statusTextView).contains("year=2030"));
		assertEquals("07:05", text(a, R.id.timeButton));
		assertEquals("04/03/2030", text(a, R.id.dateButton));
	}

	@Test
	public void networkFilledChangedAndOfferedToLogin() throws Exception {
		startGateway();
		loginAdmin();
		NetworkActivity a = open(NetworkActivity.class);
		// The name field is filled from the gateway's reply, which is Bramka until a test changes
		// it. The remote preferences already hold the serial and name by then.
		waitFor(() -> text(a, R.id.nameEditText).equals("Bramka"));
		assertTrue(((CheckBox) a.findViewById(R.id.dhcpCheckBox)).isChecked());
		assertEquals(View.GONE, a.findViewById(R.id.ipTableRow).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.remoteIpTableRow).getVisibility());
		SharedPreferences p = a.getSharedPreferences("RemotePreferences", 0);
		assertEquals("GW0000123", p.getString("remoteSerial", ""));
		assertEquals("Bramka", p.getString("remoteName", ""));

		((CheckBox) a.findViewById(R.id.dhcpCheckBox)).setChecked(false);
		assertEquals("192.168.1.10", text(a, R.id.ipEditText));
		((CheckBox) a.findViewById(R.id.remoteCheckBox)).setChecked(true);
		type(a, R.id.ipEditText, "192.168.1.50");
		type(a, R.id.remoteIpEditText, "83.1.2.3");
		type(a, R.id.remotePortEditText, "8080");
		type(a, R.id.nameEditText, "Dom");
		click(a, R.id.changeButton);
		// The restart notice appears right after Change. Each setting (address, remote access,
		// name) is then confirmed by its own toast.
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.network_konieczny_restart), shadowOf(restart).getMessage().toString());
		waitToast(R.string.network_ustawiono_ip);
		waitToast(R.string.network_ustawiono_zdalne);
		waitToast(R.string.network_ustawiono_nazwe);
		// The remote address reaches the preferences later, so it is polled. gateway.getName
		// confirms the new name reached the gateway itself.
		waitFor(() -> "83.1.2.3".equals(p.getString("remoteIp", "")));
		assertEquals("Dom", gateway.getName());
		assertEquals("192.168.1.50", text(a, R.id.ipEditText));
		assertEquals("8080", p.getString("remotePort", ""));

		// A login screen opened afterwards shows the saved remote address, port and serial in its
		// fields.
		LoginActivity login = open(LoginActivity.class);
		assertEquals("83.1.2.3", text(login, R.id.remoteIpEditText));
		assertEquals("8080", text(login, R.id.remotePortEditText));
		assertEquals("GW0000123", text(login, R.id.serialNumberEditText));
	}

	@Test
	public void networkInvalidAddressesAreNotSent() throws Exception {
		startGateway();
		loginAdmin();
		NetworkActivity a = open(NetworkActivity.class);
		waitFor(() -> text(a, R.id.nameEditText).equals("Bramka"));
		((CheckBox) a.findViewById(R.id.dhcpCheckBox)).setChecked(false);
		((CheckBox) a.findViewById(R.id.remoteCheckBox)).setChecked(true);
		type(a, R.id.nameEditText, "Dom");
		// Each bad field is reported in turn while the fields checked before it are valid: ip,
		// then mask, then gate, then remote ip. The toasts are asserted without waiting, so the
		// check happens within the click.
		type(a, R.id.ipEditText, "abc");
		click(a, R.id.changeButton);
		assertTrue(toastShown(str(R.string.network_niepoprawne_ip)));
		type(a, R.id.ipEditText, "192.168.1.50");
		type(a, R.id.maskEditText, "255.255");
		click(a, R.id.changeButton);
		assertTrue(toastShown(str(R.string.network_niepoprawna_maska)));
		type(a, R.id.maskEditText, "255.255.255.0");
		type(a, R.id.gateEditText, "1");
		click(a, R.id.changeButton);
		assertTrue(toastShown(str(R.string.network_niepoprawna_brama)));
		type(a, R.id.gateEditText, "192.168.1.1");
		type(a, R.id.remoteIpEditText, "x.1");
		click(a, R.id.changeButton);
		assertTrue(toastShown(str(R.string.network_niepoprawne_zdalne_ip)));
		// After 300 ms of looper time the name is still Bramka and no name toast was shown, so
		// none of the rejected clicks reached the gateway.
		settle(300);
		assertEquals("Bramka", gateway.getName());
		assertFalse(toastShown(str(R.string.network_ustawiono_nazwe)));
	}

	@Test
	public void nonAdminIsRefused() throws Exception {
		startGateway();
		loginAdmin();
		// The admin session adds user jan123 with the character '1', and the second login then
		// runs as that user.
		Model.getInstance().getConnectionThread().addUser(new User("jan123", "haslo1", '1'));
		login("jan123", "haslo1");
		DateTimeActivity dt = open(DateTimeActivity.class);
		waitFor(() -> text(dt, R.id.statusTextView).contains("year="));
		click(dt, R.id.changeButton);
		// This user can read the date, time and network settings, but each change is answered with
		// a refusal toast and the gateway name stays Bramka.
		waitToast(R.string.date_time_nie_zmieniono);
		NetworkActivity n = open(NetworkActivity.class);
		waitFor(() -> text(n, R.id.nameEditText).equals("Bramka"));
		click(n, R.id.changeButton);
		waitToast(R.string.network_nie_ustawiono_ip);
		waitToast(R.string.network_nie_ustawiono_zdalnych);
		waitToast(R.string.network_nie_ustawiono_nazwy);
		assertEquals("Bramka", gateway.getName());
	}

	@Test
	public void aboutShowsVersionsAndOpensCredits() throws Exception {
		startGateway();
		// The version is set on the gateway before login, so the About screen shows 1.4.2 from the
		// gateway's reply next to the app version field's 2.3.116.
		gateway.setVersion(1, 4, 2);
		loginAdmin();
		AboutSystemActivity a = open(AboutSystemActivity.class);
		waitFor(() -> text(a, R.id.controllerVersionText).equals("1.4.2"));
		assertEquals("2.3.116", text(a, R.id.appVersionText));
		click(a, R.id.aboutButton);
		// Robolectric records started activities but does not launch them, so the credits screen
		// is built from the captured intent.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AboutAboutSystemActivity.class.getName(), next.getComponent().getClassName());
		Activity credits = Robolectric.buildActivity(AboutAboutSystemActivity.class, next).setup().get();
		assertEquals(str(R.string.about_homepage), text(credits, R.id.simpleText1).trim());
	}

	@Test
	public void restartConfirmedThenLoginScreen() throws Exception {
		startGateway();
		loginAdmin();
		MenuActivitySettings a = open(MenuActivitySettings.class);
		ListView list = a.findViewById(R.id.listView);
		// Looks up the position of the RestartActivity entry instead of using a fixed index; the
		// loop has no bound of its own.
		int pos = 0;
		while (!a.menuList.get(pos).getActivity().equals("RestartActivity"))
			pos++;
		shadowOf(list).performItemClick(pos);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.menu_czy_restart), shadowOf(confirm).getMessage().toString());
		// Timing starts just before confirming. The login screen must not appear sooner than 29 s
		// later, and the test waits up to 40 s for it.
		long start = System.currentTimeMillis();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One looper pass is needed for the progress dialog to be shown before its title is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(str(R.string.menu_trwa_restartowanie), shadowOf(progress).getTitle().toString());
		// The Gateway records RESTART among its transmissions once the command arrives.
		waitFor(() -> gateway.getTransmissions().contains("RESTART"));
		Intent next = null;
		long end = System.currentTimeMillis() + 40000;
		// settle keeps the looper running so the delayed start of the login screen can be
		// delivered; the loop polls every 200 ms.
		while (next == null && System.currentTimeMillis() < end) {
			settle(200);
			next = shadowOf(a).getNextStartedActivity();
		}
		assertTrue(System.currentTimeMillis() - start >= 29000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The progress dialog must be dismissed by the time the login screen has started.
		assertFalse(progress.isShowing());
	}
}
