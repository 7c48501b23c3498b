/*
 * Tests the sensor screens and SensorService under Robolectric against a gateway simulated by
 * AppHarness. pair() starts that gateway, logs in as admin and registers sensors both in the
 * in-memory configuration and on the gateway, so every test calls it first. rec() builds the
 * 10-byte records the gateway sends as sensor states. Screens opened through open() are tracked,
 * so pause() and the @After hook stop their refresh timers. Since screens work on background
 * threads, the tests poll with waitFor and settle, then read the configuration written to disk
 * through saved().
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralefen.extafreeplus.AppHarness.oneRefreshTimerRuns;
import static pl.bralefen.extafreeplus.AppHarness.pauseAndResumeKeepsListener;
import static pl.bralefen.extafreeplus.AppHarness.settle;
import static pl.bralefen.extafreeplus.AppHarness.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import gateway.Gateway;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Sensor;
import pl.bralefen.extafreeplus.model.base.Sensor.SensorType;
import pl.bralefen.extafreeplus.model.base.UserBase_;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.services.SensorService;

/** Sensors: search and add, live states, rename/delete, alarm settings, monitoring and its service. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

	/**
	 * Set by pair(); hear() and the sensorEvent calls need it, so pair() must run before them.
	 */
	private Gateway gw;
	/**
	 * Controllers of screens still resumed; pause() drops a screen from here and pauseScreens()
	 * pauses whatever is left.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/** Opens a screen; every screen still open is paused after the test, so its timers stop. */
	private <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() takes the screen through create, start and resume, so its timers and listeners
		// are running when this returns.
		ActivityController<T> s = Robolectric.buildActivity(c, i).setup();
		screens.add(s);
		return s.get();
	}

	/**
	 * Pauses the screen, as Android does when another one comes on top. A refresh tick of the
	 * sensor list that was already running may still post its update, which registers the list as
	 * listener again; it lands here, before the next screen registers itself.
	 */
	private void pause(Activity a) throws Exception {
		// Pauses the matching controller, then drops it so the @After hook does not pause it a
		// second time.
		for (ActivityController<?> s : screens)
			if (s.get() == a)
				s.pause();
		screens.removeIf(s -> s.get() == a);
		// Gives a refresh tick already in flight time to post its update before the caller opens
		// the next screen.
		settle(500);
	}

	@After
	public void pauseScreens() {
		for (ActivityController<?> s : screens)
			s.pause();
	}

	/** A 10-byte record: state, lux (2 bytes), type, serial (2), battery byte, temperature, tenths. */
	private static byte[] rec(int state, int lux, int type, int serial, int battery, int temp, int tenths) {
		// Lux is stored high byte first, so 300 becomes 0x01, 0x2C. Each int is cut to its low
		// byte by the cast, so only byte 4 carries the serial. Bytes 5 and 9 are always 0.
		return new byte[] { (byte) state, (byte) (lux >> 8), (byte) lux, (byte) type, (byte) serial, 0,
				(byte) battery, (byte) temp, (byte) tenths, 0 };
	}

	private static ConnectionThread ct() {
		return Model.getInstance().getConnectionThread();
	}

	private static UserBase_ base() {
		return Model.getInstance().getUserBase().getUserBase();
	}

	/** The configuration as saved on disk; read again while the screens' own check is writing it. */
	private static UserBase_ saved() throws Exception {
		// The same file the app writes: the gateway's serial number followed by _admin.db.xml, in
		// the app's files directory.
		java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(),
				ct().getSerialNumber() + "_admin.db.xml");
		// A read that meets a half-written file throws, so it retries every 20 ms. The 51st
		// failure, after about one second, is rethrown.
		for (int i = 0;; i++) {
			try {
				return new org.simpleframework.xml.core.Persister().read(UserBase_.class, f);
			} catch (Exception e) {
				if (i == 50)
					throw e;
				Thread.sleep(20);
			}
		}
	}

	/** Logs in and pairs the given sensors (as the search screen would) in the configuration and on the gateway. */
	private Sensor[] pair(Object... nameTypeRecord) throws Exception {
		gw = AppHarness.startGateway();
		AppHarness.loginAdmin();
		// Arguments come in triples of name, type and record. The division drops a trailing
		// incomplete triple, and with no arguments pair() only starts the gateway and logs in.
		Sensor[] s = new Sensor[nameTypeRecord.length / 3];
		for (int i = 0; i < s.length; i++) {
			byte[] r = (byte[]) nameTypeRecord[3 * i + 2];
			s[i] = new Sensor(0, (String) nameTypeRecord[3 * i], "", MenuElement.Type.SENSOR,
					(SensorType) nameTypeRecord[3 * i + 1], r);
			base().getSensorList().add(s[i]);
			// Pairs the record on the gateway too, so the gateway reports that sensor's states.
			ct().saveSensor(r);
		}
		return s;
	}

	/** The gateway hears the record once the search runs; returns the question shown. */
	private AlertDialog hear(byte[] r) throws Exception {
		// Remembers the current dialog, so the second wait ends only on a new question, not on one
		// left from an earlier round.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// hearSensor is retried until the gateway takes the record; after the stop button below it
		// returns false, so it succeeds only while a search runs.
		waitFor(() -> gw.hearSensor(r));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; the dialog hands the click over through the main looper. */
	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int image(View v, int id) {
		// Identifies an image by the resource id its drawable was created from, so it can be
		// compared with R.drawable ids or drawable().
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int drawable(String name) {
		Context c = RuntimeEnvironment.getApplication();
		// Looks a drawable up by name at run time; getIdentifier returns 0 when no drawable of
		// that name exists.
		return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
	}

	@Test
	public void searchEachKindAnswerNoOnceThenYesStopEndsSearch() throws Exception {
		// No sensors: this test only needs the gateway and a login.
		pair();
		MenuActivitySensor list = open(MenuActivitySensor.class, null);
		list.newItemButtonClicked(null);
		// The intent the list would start for adding is reused to open a fresh add screen for each
		// kind.
		Intent add = shadowOf(list).getNextStartedActivity();
		// The list is paused before the first add screen registers itself as listener.
		pause(list);
		// the temperature row also hears RCT-01 (its three-code search)
		int[] codes = { 0x42, 0x34, 0x61, 0x62, 0x03, 0x44 };
		// codes[row] and names[row] pair each row of the kinds list with the type byte put in the
		// record and the model name the question must show.
		String[] names = { "RCR-01", "RCT-01", "RCL-01", "RCK-01", "RND-01", "RCZ-01" };
		for (int row = 0; row < 6; row++) {
			NewSensorActivity a = open(NewSensorActivity.class, add);
			ListView kinds = a.findViewById(R.id.listView);
			// Choosing a kind starts the search and shows the waiting dialog.
			kinds.performItemClick(null, row, row);
			Dialog waiting = ShadowDialog.getLatestDialog();
			assertEquals(a.getString(R.string.czujnik_oczekiwanie), shadowOf(waiting).getTitle());
			// Serial 0x10 + row keeps every found sensor distinct. For row 0 the question shows it
			// as 1000: the serial byte in two hex digits, then 00.
			byte[] r = rec(0, 0, codes[row], 0x10 + row, 0, 0, 0);
			AlertDialog q = hear(r);
			assertEquals(a.getString(R.string.czujnik_nowy_1) + String.format("%02x00", 0x10 + row)
					+ a.getString(R.string.czujnik_nowy_2) + names[row] + a.getString(R.string.czujnik_nowy_3),
					shadowOf(q).getMessage().toString());
			// Only the first kind also tries refusing and stopping: a refused sensor keeps the
			// search going, and the stop button ends it.
			if (row == 0) {
				press(q, DialogInterface.BUTTON_NEGATIVE);
				assertTrue(waiting.isShowing());
				q = hear(r); // still searching: asked again
				press(q, DialogInterface.BUTTON_NEGATIVE);
				waiting.findViewById(R.id.cloningDialogButton).performClick();
				assertFalse(waiting.isShowing());
				settle(800);
				assertFalse(gw.hearSensor(r)); // the stop button ended the search
				// Choosing the kind again starts a new search, which hears the same record.
				kinds.performItemClick(null, row, row);
				q = hear(r);
			}
			press(q, DialogInterface.BUTTON_POSITIVE);
			assertTrue(a.isFinishing());
			Sensor added = base().getSensorList().get(row);
			// State reading is switched on before waiting for the new sensor to show up as paired
			// on the gateway.
			ct().setReadSensorsState(true);
			waitFor(() -> ct().getSensor(added) != null); // paired on the gateway
		}
		// All six are saved in kind order, each under the default name czujnik_nowy.
		List<Sensor> s = saved().getSensorList();
		assertEquals(6, s.size());
		SensorType[] types = { SensorType.MOVE, SensorType.TEMP, SensorType.LUX, SensorType.DOOR,
				SensorType.DOORBELL, SensorType.FLOOD };
		for (int i = 0; i < 6; i++) {
			assertEquals(types[i], s.get(i).getSensorType());
			assertEquals(list.getString(R.string.czujnik_nowy), s.get(i).getName());
		}
	}

	@Test
	public void listAndSensorScreenShowLiveStates() throws Exception {
		// The first record has temperature byte 0x85, tenths 3 and battery byte 0x08, which the
		// assertions below expect as -5.3 °C and battery_low. The lux record reads 300 lx, and
		// door state 0 shows the _o icon.
		pair("Temp", SensorType.TEMP, rec(0, 0, 0x61, 1, 0x08, 0x85, 3),
				"Lux", SensorType.LUX, rec(0, 300, 0x61, 2, 0, 0, 0),
				"Door", SensorType.DOOR, rec(0, 0, 0x62, 3, 0, 0, 0));
		MenuActivitySensor list = open(MenuActivitySensor.class, null);
		ListView lv = list.findViewById(R.id.listView);
		// The adapter is set and filled in the background, so the test waits for all three rows.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		assertEquals("-5.3 °C", text(row(lv, 0), R.id.addTitle));
		assertEquals("300 lx", text(row(lv, 1), R.id.addTitle));
		assertEquals(drawable("pictogram_czujnik_drzwi_o"), image(row(lv, 2), R.id.imgIcon));
		// The list must still be listening after a pause and resume, or the events below would not
		// reach it.
		pauseAndResumeKeepsListener(screens.get(0));
		// Lux 500 updates the second row, and door state 1 switches the third row to the _z icon.
		gw.sensorEvent(rec(0, 500, 0x61, 2, 0, 0, 0));
		gw.sensorEvent(rec(1, 0, 0x62, 3, 0, 0, 0));
		waitFor(() -> text(row(lv, 1), R.id.addTitle).equals("500 lx")
				&& image(row(lv, 2), R.id.imgIcon) == drawable("pictogram_czujnik_drzwi_z"));

		shadowOf(lv).performItemClick(0);
		// Tapping row 0 starts SensorActivity with sensorPos 0.
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals(0, i.getIntExtra("sensorPos", -1));
		// The list is paused before the sensor screen opens, so its late refresh cannot take the
		// listener over.
		pause(list);
		SensorActivity a = open(SensorActivity.class, i);
		View v = a.findViewById(android.R.id.content);
		waitFor(() -> text(v, R.id.czujnikAddData).equals("-5.3 °C"));
		assertEquals("Temp", text(v, R.id.czujnikName));
		// At first the delay text is czujnik_nieokreslony. After an event it becomes a number of
		// seconds followed by czujnik_sekund and czujnik_temu.
		assertEquals(a.getString(R.string.czujnik_nieokreslony), text(v, R.id.delayText));
		assertEquals(R.drawable.battery_low, image(v, R.id.batteryImage));
		assertEquals(drawable("pictogram_czujnik_temp_d"), image(v, R.id.mainImage));
		// The edit button stays hidden for a temperature sensor; the alarm test shows it for flood
		// and doorbell sensors.
		assertEquals(View.GONE, a.findViewById(R.id.editButton).getVisibility());
		pauseAndResumeKeepsListener(screens.get(screens.size() - 1));
		// Battery byte 0, temperature 21 and tenths 5 update the reading to 21.5 °C and the
		// battery to battery_full.
		gw.sensorEvent(rec(0, 0, 0x61, 1, 0, 21, 5));
		waitFor(() -> text(v, R.id.czujnikAddData).equals("21.5 °C"));
		assertTrue(text(v, R.id.delayText).matches("\\d+" + a.getString(R.string.czujnik_sekund)
				+ a.getString(R.string.czujnik_temu)));
		assertEquals(R.drawable.battery_full, image(v, R.id.batteryImage));
	}

	@Test
	public void renameAndDeleteFromTheList() throws Exception {
		pair("Door", SensorType.DOOR, rec(0, 0, 0x62, 3, 0, 0, 0),
				"Bell", SensorType.DOORBELL, rec(0, 0, 0x03, 4, 0, 0, 0));
		MenuActivitySensor list = open(MenuActivitySensor.class, null);
		ListView lv = list.findViewById(R.id.listView);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);

		// Calls the long-click listener directly; its menu dialog lists the actions, with row 0
		// being rename.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(d).getView();
		assertEquals("Door", name.getText().toString());
		// Names are cut to 20 characters, so this one is shown and saved as "Front door with a
		// ve".
		name.setText("Front door with a very long name");
		press(d, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> text(row(lv, 0), R.id.txtTitle).equals("Front door with a ve"));
		assertEquals("Front door with a ve", saved().getSensorList().get(0).getName());

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 2, 2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.menu_czy_usunac), shadowOf(d).getMessage().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		// Deleting the first row moves Bell up to row 0.
		waitFor(() -> lv.getAdapter().getCount() == 1 && text(row(lv, 0), R.id.txtTitle).equals("Bell"));
		assertEquals(1, saved().getSensorList().size());
		oneRefreshTimerRuns();
	}

	@Test
	public void alarmSettingsOfFloodAndDoorbell() throws Exception {
		pair("Flood", SensorType.FLOOD, rec(0, 0, 0x44, 5, 0, 0, 0),
				"Bell", SensorType.DOORBELL, rec(0, 0, 0x03, 4, 0, 0, 0));
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// pos 0 is the flood sensor and pos 1 the doorbell; both get the same clicks.
		for (int pos = 0; pos < 2; pos++) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), SensorActivity.class).putExtra("sensorPos", pos);
			SensorActivity a = open(SensorActivity.class, i);
			assertEquals(View.VISIBLE, a.findViewById(R.id.editButton).getVisibility());
			a.editButtonClicked(null);
			Dialog d = ShadowDialog.getLatestDialog();
			// The sound row stays hidden; the sound comes from changeSoundButton and the picker it
			// starts.
			assertEquals(View.GONE, d.findViewById(R.id.soundTableRow).getVisibility());
			((CheckBox) d.findViewById(R.id.alarmActivityCheckBox)).setChecked(true);
			// Only the flood sensor offers an alarm type; spinner item 1 is saved as
			// AlarmType.SINGLE.
			assertEquals(pos == 0 ? View.VISIBLE : View.GONE, d.findViewById(R.id.alarmTypeTableRow).getVisibility());
			((CheckBox) d.findViewById(R.id.alarmDialogCheckBox)).setChecked(true);
			((Spinner) d.findViewById(R.id.alarmTypeSpinner)).setSelection(1);
			d.findViewById(R.id.changeSoundButton).performClick();
			Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
			// The flood sensor asks for a notification sound, the doorbell for a ringtone.
			assertEquals(pos == 0 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE,
					picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
			// the flood sensor gets a picked sound; the doorbell's picker is cancelled
			shadowOf(a).receiveResult(picker, pos == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
			// OK closes the dialog and stores the settings, including any sound picked above.
			d.findViewById(R.id.okButton).performClick();
			assertFalse(d.isShowing());
		}
		List<Sensor> s = saved().getSensorList();
		assertTrue(s.get(0).isAlarmActivity() && s.get(0).isAlarmDialog());
		assertEquals(Sensor.AlarmType.SINGLE, s.get(0).getAlarmType());
		assertEquals(sound.toString(), s.get(0).getSoundAndroid());
		assertTrue(s.get(1).isAlarmActivity() && s.get(1).isAlarmDialog());
		// The doorbell's cancelled picker stores no URI.
		assertEquals("", s.get(1).getSoundAndroid());
	}

	@Test
	public void monitoringSettingsStartAndStopTheService() throws Exception {
		pair();
		MenuActivitySettings settings = open(MenuActivitySettings.class, null);
		ListView lv = settings.findViewById(R.id.listView);
		// The sensors entry is the last row of the settings list.
		int last = lv.getAdapter().getCount() - 1;
		assertEquals(settings.getString(R.string.main_menu_czujniki), text(row(lv, last), R.id.txtTitle));
		lv.performItemClick(null, last, last);
		Intent i = shadowOf(settings).getNextStartedActivity();
		SensorSettingsActivity a = open(SensorSettingsActivity.class, i);
		// The interval row appears only once monitoring is ticked.
		assertEquals(View.GONE, a.findViewById(R.id.timeRow).getVisibility());
		((CheckBox) a.findViewById(R.id.monitorCheckBox)).setChecked(true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.timeRow).getVisibility());
		((CheckBox) a.findViewById(R.id.monitorWifiCheckBox)).setChecked(true);
		for (String t : new String[] { "300", "" }) { // an empty interval keeps the old value
			a.timeButtonClicked(null);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText(t);
			press(d, DialogInterface.BUTTON_POSITIVE);
		}
		// Applying with monitoring newly on starts SensorService and saves both flags and the 300
		// s interval.
		a.changeButtonClicked(null);
		assertEquals(SensorService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		UserBase_ s = saved();
		assertTrue(s.isSensorService() && s.isSensorServiceWifi());
		assertEquals(300, s.getSensorServiceTime());

		((CheckBox) a.findViewById(R.id.monitorCheckBox)).setChecked(false);
		// Turning monitoring off and applying stops the service and saves the flag.
		a.changeButtonClicked(null);
		assertEquals(SensorService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		assertFalse(saved().isSensorService());
		a.changeButtonClicked(null); // unchanged flag: nothing is started or stopped
		assertNull(shadowOf(a).getNextStoppedService());
		assertNull(shadowOf(a).getNextStartedService());
	}

	@Test
	public void serviceNotifiesWatchedDoorbellAndFlood() throws Exception {
		Sensor[] s = pair("Bell", SensorType.DOORBELL, rec(0, 0, 0x03, 4, 0, 0, 0),
				"Flood", SensorType.FLOOD, rec(0, 0, 0x44, 5, 0, 0, 0),
				"Other bell", SensorType.DOORBELL, rec(0, 0, 0x03, 6, 0, 0, 0));
		// Bell is watched with a dialog, Flood is watched without one, and Other bell is not
		// watched.
		s[0].setAlarmActivity(true);
		s[0].setAlarmDialog(true);
		s[1].setAlarmActivity(true);
		base().setSensorService(true);
		base().setSensorServiceTime(0);
		ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1)
				.startCommand(0, 2); // started again while running
		assertTrue(AppHarness.toastShown(RuntimeEnvironment.getApplication().getString(R.string.czujnik_rozpoczeto_monitorowanie)));
		// Waits until the gateway has the first sensor, then gives the service time for its first
		// snapshot, so later events count as changes.
		waitFor(() -> ct().getSensor(s[0]) != null);
		settle(1000); // the service takes its first snapshot (no events yet)

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		gw.sensorEvent(rec(0, 0, 0x03, 6, 0, 0, 0)); // not watched
		// State 1 on the watched bell raises one notification and an alarm dialog titled with the
		// sensor's name.
		gw.sensorEvent(rec(1, 0, 0x03, 4, 0, 0, 0));
		waitFor(() -> shadowOf(nm).size() == 1 && ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bell", shadowOf(alarm).getTitle().toString());
		// The flood sensor raises a second notification.
		gw.sensorEvent(rec(1, 0, 0x44, 5, 0, 0, 0));
		waitFor(() -> shadowOf(nm).size() == 2);
		// The extra wait checks that no further notification follows.
		settle(600);
		assertEquals(2, shadowOf(nm).size());
		StatusBarNotification[] n = nm.getActiveNotifications();
		String titles = "";
		for (StatusBarNotification b : n) {
			titles += b.getNotification().extras.getString("android.title") + ";";
			// No notification carries a content intent.
			assertNull(b.getNotification().contentIntent);
		}
		// The order of active notifications is not fixed, so both orders are accepted.
		assertTrue(titles.equals("Bell;Flood;") || titles.equals("Flood;Bell;"));
		assertTrue(alarm == ShadowAlertDialog.getLatestAlertDialog()); // the flood sensor shows no dialog

		service.destroy();
		assertTrue(AppHarness.toastShown(RuntimeEnvironment.getApplication().getString(R.string.czujnik_zakonczono_monitorowanie)));
		settle(300); // a run already going ends; then nothing polls (each run logs the watched sensors)
		// Counting SensorService log lines before and after a second of waiting shows that polling
		// has stopped.
		int logs = ShadowLog.getLogsForTag("SensorService").size();
		settle(1000);
		assertEquals(logs, ShadowLog.getLogsForTag("SensorService").size());
	}
}
