/*
 * Checks how the app's configuration is kept in step with the copy held on the gateway. The
 * config()/localXml() helpers read the app's side, the gateway folder holds its side, and the
 * "time:" lines logged under USER BASE mark each periodic check a screen makes. That lets a test
 * trigger a check by cycling a screen and then wait for it. One test covers the change, upload and
 * newer-download cycle, one the first-login migration of the old SQLite base, and one the backup
 * creation and restore through FileDialog.
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralefen.extafreeplus.AppHarness.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import pl.bralefen.extafreeplus.dialogs.FileDialog;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Nadajnik;
import pl.bralefen.extafreeplus.model.base.Przycisk;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.base.UserBase;
import pl.bralefen.extafreeplus.model.base.UserBase_;

/** The configuration kept in step with the gateway, the old database's upload, backups. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Before
	public void noChangeWaiting() {
		// The synchro state is static and may be left WAITING by an earlier test in this JVM.
		ParentActivity.synchroState = ParentActivity.SynchroState.NO;
	}

	/**
	 * The configuration held in memory by the model singleton, which the screens save and the
	 * checks compare against the gateway.
	 */
	private static UserBase_ config() {
		return Model.getInstance().getUserBase().getUserBase();
	}

	/**
	 * The XML file the app writes into its files folder for this gateway and user; tests read it
	 * as text to see what was saved.
	 */
	private static File localXml() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "GW0000123_admin.db.xml");
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** A second phone's upload: a newer configuration with one transmitter. */
	private static void uploadFromOtherPhone(long time, String transmitter) throws Exception {
		// Written with the same SimpleXML Persister into admin.xml in the gateway folder, the file
		// the app's own upload produces, so the next check sees it as the gateway's copy.
		UserBase_ other = new UserBase_();
		other.setTime(time);
		other.getTransmitterList().add(new Transmitter(0, transmitter, "drawable/nadajnik_rnk_02",
				MenuElement.Type.TRANSMITTER, 2, Transmitter.Type.RNK02, new ArrayList<Button>()));
		new Persister().write(other, new File(gateway.getFolder(), "admin.xml"));
	}

	/** Waits for the next user-base check of the screens (they log the gateway's time). */
	private static void awaitCheck(int before) throws Exception {
		// Counts the USER BASE log lines that start with "time:" and waits until the count passes
		// the one taken before, then settles for 300 ms so the check's reaction, a dialog or a
		// state change, has run.
		waitFor(() -> ShadowLog.getLogsForTag("USER BASE").stream()
				.filter(l -> l.msg.startsWith("time:")).count() > before);
		settle(300);
	}

	private static int checks() {
		// Taken before an action, so that awaitCheck waits for a check caused after that point.
		return (int) ShadowLog.getLogsForTag("USER BASE").stream().filter(l -> l.msg.startsWith("time:")).count();
	}

	private static void leaveAndReturn(ActivityController<?> c) {
		// A full stop, restart and resume cycle, which the tests use to make the screen run a
		// fresh check.
		c.pause().stop().restart().resume();
	}

	private static AlertDialog awaitDialog(Context ctx, int message) throws Exception {
		// The message text must match as well as the dialog showing, because the latest dialog may
		// still be an older one with another question.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ctx.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(AlertDialog d, int which) {
		d.getButton(which).performClick();
	}

	private static ListAdapter list(Activity a) {
		return ((ListView) a.findViewById(R.id.listView)).getAdapter();
	}

	@Test
	public void changesGoUpAndANewerUploadComesDown() throws Exception {
		startGateway();
		loginAdmin();
		// The count is taken before the screen exists, so the first check the screen makes is the
		// one awaited below.
		int checked = checks();
		ActivityController<SensorSettingsActivity> c = Robolectric.buildActivity(SensorSettingsActivity.class).setup();
		SensorSettingsActivity s = c.get();
		View synchro = s.findViewById(R.id.synchro_button);
		assertEquals(View.GONE, synchro.getVisibility());

		// A change saves the configuration with a new time and the button blinks.
		click(s, R.id.changeButton);
		assertEquals(View.VISIBLE, synchro.getVisibility());
		// The first change stamps the configuration with time 1, and the saved XML carries that
		// time.
		assertEquals(1, config().getTime());
		assertTrue(read(localXml()).contains("time=\"1\""));

		// The first check (2 s): the gateway holds no copy, the app's is newer.
		awaitCheck(checked);
		waitFor(() -> config().getTime() == 2);

		// Yes uploads; the gateway's copy then has the app's time.
		synchro.performClick();
		answer(awaitDialog(s, R.string.parent_synchro_question), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> toastShown(s.getString(R.string.parent_synchronizacja_ok)));
		assertEquals(View.GONE, synchro.getVisibility());
		assertTrue(read(new File(gateway.getFolder(), "admin.xml")).contains("time=\"2\""));

		// The next check finds both sides equal: nothing happens.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		checked = checks();
		leaveAndReturn(c);
		awaitCheck(checked);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, config().getTime());
		assertEquals(View.GONE, synchro.getVisibility());

		// A second phone's newer upload is offered; Yes loads it and the screens show it.
		uploadFromOtherPhone(9, "Brama");
		leaveAndReturn(c);
		answer(awaitDialog(s, R.string.parent_wykryto_nowsza_wersje), AlertDialog.BUTTON_POSITIVE);
		Intent[] next = new Intent[1];
		// A one-element array lets the lambda store the intent it polled for.
		waitFor(() -> (next[0] = shadowOf(s).getNextStartedActivity()) != null);
		assertEquals(MainMenuActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(9, config().getTime());
		c.pause().stop();
		ActivityController<MenuActivityTransmitter> t = Robolectric.buildActivity(MenuActivityTransmitter.class);
		// Written before the transmitter screen is set up, so that screen's first check finds 12
		// above the local 9; meanwhile its list still shows the loaded copy with Brama.
		uploadFromOtherPhone(12, "Garaz");
		t.setup();
		assertEquals("Brama", ((MenuElement) list(t.get()).getItem(0)).getName());

		// Offered again on the next screen's check; No leaves things as they are.
		answer(awaitDialog(t.get(), R.string.parent_wykryto_nowsza_wersje), AlertDialog.BUTTON_NEGATIVE);
		settle(300);
		assertEquals(9, config().getTime());
		assertEquals(1, list(t.get()).getCount());
		assertFalse(read(localXml()).contains("Garaz"));
		t.get().logout(); // as the Logout entry does, so later tests are asked again
		t.pause(); // stops its timer
	}

	@Test
	public void firstLoginMigratesTheOldDatabaseAndUploadsIt() throws Exception {
		startGateway();
		Intent menu = loginAdmin();
		// Entries are added through the old UserBase API before the main menu is built, so the
		// migration has a transmitter with one key and a house submenu to translate.
		UserBase base = Model.getInstance().getUserBase();
		base.addNadajnik(new Nadajnik("Pilot", base.getMainMenuId("Nadajniki"), Nadajnik.Type.RNK02, "",
				"drawable/nadajnik_rnk_02", 2, new ArrayList<Przycisk>(Arrays.asList(
						new Przycisk("Lampa", new byte[] { 1, 2, 3, 1, 0x30, 0 })))));
		base.addMenu(base.getMainMenuId("Dom"), 0, "Parter", "", "MenuActivity", "", "", 0);

		ActivityController<MainMenuActivity> main = Robolectric.buildActivity(MainMenuActivity.class, menu).setup();
		File uploaded = new File(gateway.getFolder(), "admin.db");
		// The house list is translated last, just before the XML is written.
		waitFor(() -> uploaded.length() > 0 && localXml().exists() && read(localXml()).contains("Parter"));
		// The old base is uploaded unchanged, so the file in the gateway folder starts with the
		// SQLite header.
		assertTrue(read(uploaded).startsWith("SQLite format 3"));
		assertTrue(read(localXml()).contains("Pilot"));
		assertEquals(1, config().getTransmitterList().size());
		Transmitter t = config().getTransmitterList().get(0);
		assertEquals("Pilot RNK02 Lampa", t.getName() + " " + t.getTransmitterType() + " "
				+ t.getListOfButtons().get(0).getName());
		assertEquals("Parter", config().getHouseList().get(0).getName());
		// After migration the same version key as in SessionTest holds 116.
		assertEquals(116, RuntimeEnvironment.getApplication().getSharedPreferences("VersionPreferences", 0)
				.getInt("GW0000123_admin.db", 0));

		// The main menu is paused before the transmitter screen is built, so only one screen is
		// resumed.
		main.pause();
		ActivityController<MenuActivityTransmitter> screen = Robolectric.buildActivity(MenuActivityTransmitter.class).setup();
		assertEquals("Pilot", ((MenuElement) list(screen.get()).getItem(0)).getName());
		screen.pause();
	}

	/**
	 * Opens the file picker from the settings screen, which pauses under it, picks the named file
	 * (null: back), hands the result back and resumes the screen.
	 */
	private static void pick(ActivityController<MenuActivitySettings> c, String name) {
		// The row is picked by its activity name through entry(), so the test does not depend on
		// the menu's order.
		MenuActivitySettings s = c.get();
		shadowOf((ListView) s.findViewById(R.id.listView)).performItemClick(entry(s, "LoadCopy"));
		Intent request = shadowOf(s).getNextStartedActivity();
		assertEquals(FileDialog.class.getName(), request.getComponent().getClassName());
		// The settings screen is paused while the picker is on top, as it would be on a device.
		c.pause();
		FileDialog d = Robolectric.buildActivity(FileDialog.class, request).setup().get();
		// The picker's content view has its file list as the first child.
		ListView files = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		// For a name, every row equal to it is clicked; if none matches, nothing is clicked and
		// the isFinishing assertion fails.
		if (name == null)
			d.onBackPressed();
		else
			for (int i = 0; i < files.getCount(); i++)
				if (name.equals(files.getAdapter().getItem(i)))
					shadowOf(files).performItemClick(i);
		assertTrue(d.isFinishing());
		// Hands the picker's result code and intent to the settings screen as the answer to its
		// own request.
		shadowOf(s).receiveResult(request, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		c.resume();
	}

	/**
	 * Returns the index of the first row whose activity field equals the name; throws
	 * AssertionError carrying the name if there is none.
	 */
	private static int entry(MenuActivitySettings s, String activity) {
		for (int i = 0; i < s.menuList.size(); i++)
			if (s.menuList.get(i).getActivity().equals(activity))
				return i;
		throw new AssertionError(activity);
	}

	@Test
	public void copyIsCreatedAndRestoredThroughTheFilePicker() throws Exception {
		startGateway();
		loginAdmin();
		// The file holds A when the copy is made and B after, so a restore is proven by A coming
		// back.
		File kept = new File(gateway.getFolder(), "gosc.xml");
		Files.write(kept.toPath(), "A".getBytes());
		ActivityController<MenuActivitySettings> c = Robolectric.buildActivity(MenuActivitySettings.class).setup();
		MenuActivitySettings s = c.get();

		shadowOf((ListView) s.findViewById(R.id.listView)).performItemClick(entry(s, "CreateCopy"));
		waitFor(() -> toastShown(s.getString(R.string.menu_kopia_ok)));
		// Copies are .efg files in external storage, and exactly one must have been written.
		File[] copies = Environment.getExternalStorageDirectory().listFiles((dir, n) -> n.endsWith(".efg"));
		assertEquals(1, copies.length);
		// The file is changed after the backup, so the cancel and failed-restore steps can be seen
		// to leave B in place.
		Files.write(kept.toPath(), "B".getBytes());

		// Cancel in the picker changes nothing.
		pick(c, null);
		settle(300);
		assertEquals("B", read(kept));

		// A file that is no copy: the restore fails.
		Files.write(new File(Environment.getExternalStorageDirectory(), "zly.efg").toPath(), "x".getBytes());
		pick(c, "zly.efg");
		waitFor(() -> toastShown(s.getString(R.string.menu_przywracanie_kopii_not_ok)));
		assertEquals("B", read(kept));

		// The copy puts the gateway's files back, then the restart question.
		pick(c, copies[0].getName());
		waitFor(() -> toastShown(s.getString(R.string.menu_przywracanie_kopii_ok)));
		assertEquals("A", read(kept));
		// After a successful restore the screen asks the restart question.
		assertNotNull(awaitDialog(s, R.string.menu_czy_restart));
		c.pause();
	}
}
