/*
 * Drives the scene screens under Robolectric through helpers from KeysScreens, then checks the
 * configuration read back through saved(). The tests cover creating, running, renaming and
 * deleting a scene from the menu. They also cover adding buttons from a remote, a cloned code, a
 * transmitter drawing or a house device, and setting a button's delay and press time. Two more
 * cases copy one scene's buttons onto another and edit a scene of the older Scena model. Each test
 * first puts its fixtures straight into config(), then opens and drives the screens in the order a
 * user would.
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.House;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Przycisk;
import pl.bralefen.extafreeplus.model.base.Scena;
import pl.bralefen.extafreeplus.model.base.Sequence;
import pl.bralefen.extafreeplus.model.base.TimeEvent;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.base.UserBase;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

/** Scenes: create, run, rename, delete; add, time and copy their buttons. */
@RunWith(RobolectricTestRunner.class)
public class SceneScreensTest extends KeysScreens {

	/**
	 * Builds a scene and appends it to the configuration, so screens opened later list it. Each
	 * button's code comes from ConnectionThread.toByteArray, its name is "k" plus the string, and
	 * it has delay 5 and press time 3. The scene is returned so a test can add buttons to it
	 * directly.
	 */
	private static Sequence scene(String... keys) {
		ArrayList<Button> b = new ArrayList<Button>();
		for (String k : keys)
			b.add(new Button(ConnectionThread.toByteArray(k), "k" + k, 5, 3));
		Sequence s = new Sequence(0, "Wieczór", "drawable/pictogram_sceny", MenuElement.Type.SEQUENCE, b);
		config().getSequenceList().add(s);
		return s;
	}

	/**
	 * Renders one saved scene as "name:code:delay:pressTime " per button, trailing space included,
	 * so a whole list compares in one assertion. With the scene() defaults a button reads like
	 * ".k010203010000:010203010000:5:3 ".
	 */
	private static String buttons(int scene) {
		String got = "";
		for (Button b : saved().getSequenceList().get(scene).getListOfButtons())
			got += b.getAllName() + ":" + key(b) + ":" + b.getTime() + ":" + b.getTimeOfDuration() + " ";
		return got;
	}

	@Test
	public void createsRunsRenamesAndDeletesAScene() throws Exception {
		MenuActivitySequence menu = open(MenuActivitySequence.class, "x", 0);
		// A new scene is created at position 0 under the default name Nowa scena.
		click(menu, R.id.new_item_button);
		blinks(menu);
		assertEquals("Nowa scena", saved().getSequenceList().get(0).getName());
		// Buttons go into the in-memory configuration after the scene was created; running it must
		// send them in list order.
		config().getSequenceList().get(0).getListOfButtons().add(new Button(new byte[] { 1, 2, 3, 1, 0, 0 }, "a", 25, 5));
		config().getSequenceList().get(0).getListOfButtons().add(new Button(new byte[] { 4, 5, 6, 3, 0, 0 }, "b", 1, 10));
		row(menu, 0);
		assertTrue(AppHarness.toastShown("Scena Nowa scena uruchomiona"));
		// Running is asynchronous, so the test waits until both buttons have produced a press and
		// a release on the gateway.
		AppHarness.waitFor(() -> gw.getTransmissions().size() == 4);
		// Each press carries the button's delay (25, then 1). Each release carries its press time
		// (5, then 10), and its code has the fourth byte one higher (01 to 02, 03 to 04).
		assertEquals("[PRESS 010203010000 +25, RELEASE 010203020000 +5, PRESS 040506030000 +1, RELEASE 040506040000 +10]", gw.getTransmissions().toString());
		// Context menu option 2 renames the scene through a text prompt; option 3 below removes
		// it.
		longPress(menu, 0, 2);
		answer("Kino");
		assertEquals("Kino", saved().getSequenceList().get(0).getName());
		longPress(menu, 0, 3);
		answer(null);
		assertEquals(0, saved().getSequenceList().size());
	}

	@Test
	public void addsANamedButtonAndAClonedOne() throws Exception {
		Transmitter t = remote(Transmitter.Type.RNK02, "107a15010000");
		t.getListOfButtons().get(0).setName("Lampa");
		config().getTransmitterList().add(t);
		// A scene with no buttons, at position 0.
		scene();
		MenuActivitySequence menu = open(MenuActivitySequence.class, "x", 0);
		// A long press on the scene with option 0 opens its editing screen.
		longPress(menu, 0, 0);
		SequenceActivity edit = next(menu, SequenceActivity.class);
		click(edit, R.id.new_item_button);
		NewSequenceButtonActivity add = next(edit, NewSequenceButtonActivity.class);
		// Picking the remote's first listed button adds it under the name set above and closes the
		// picker.
		row(add, 0);
		assertTrue(add.isFinishing());
		click(edit, R.id.new_item_button);
		add = next(edit, NewSequenceButtonActivity.class);
		// The clone path waits for a code heard by the gateway; the new button takes the default
		// name Nowy przycisk, as the final assertion shows.
		click(add, R.id.klonujButton);
		hear("341201050000");
		answer(null);
		cloningEnded();
		assertTrue(add.isFinishing());
		blinks(add);
		// Both buttons are appended in the order added, each with delay 1 and press time 1.
		assertEquals(".Lampa:107a15010000:1:1 .Nowy przycisk:341201050000:1:1 ", buttons(0));
	}

	@Test
	public void addsButtonsChosenOnTransmitterAndHouseScreens() throws Exception {
		config().getTransmitterList().add(remote(Transmitter.Type.RNK02, "107a15010000"));
		// A category room holding one on/off device, so the house chooser needs two list levels:
		// rooms, then the room's devices.
		House room = new House(0, "Salon", "", MenuElement.Type.CATEGORY, 0, Transmitter.Type.DEF,
				new ArrayList<Button>(), new ArrayList<House>());
		room.getHouseList().add(new House(remote(Transmitter.Type.ON_OFF, "aa0003010000", "aa0003030000")));
		config().getHouseList().add(room);
		scene();
		// Opened with sequencePos 0, so chosen buttons go into scene 0, unlike the time-event test
		// below.
		NewSequenceButtonActivity add = open(NewSequenceButtonActivity.class, "sequencePos", 0);
		click(add, R.id.nadajnikiButton);
		MenuChooseTransmitterActivity remotes = next(add, MenuChooseTransmitterActivity.class);
		row(remotes, 0);
		TransmitterChooseButtonActivity pick = next(remotes, TransmitterChooseButtonActivity.class);
		// The first tap lands where the chooser finds a button with no code: it shows a toast and
		// stays open. The second tap, at a different y, picks the coded button.
		tap(pick.findViewById(R.id.nadajnikImage), 640, 590, 50, 60);
		assertTrue(AppHarness.toastShown(pick.getString(R.string.nadajnik_przycisk_bez_kodu)));
		assertFalse(pick.isFinishing());
		tap(pick.findViewById(R.id.nadajnikImage), 640, 590, 50, 30);
		finishedInto(pick, remotes);

		add = open(NewSequenceButtonActivity.class, "sequencePos", 0);
		click(add, R.id.domButton);
		MenuChooseHouseActivity rooms = next(add, MenuChooseHouseActivity.class);
		row(rooms, 0);
		MenuChooseHouseActivity devices = next(rooms, MenuChooseHouseActivity.class);
		row(devices, 0);
		HouseChooseButtonActivity house = next(devices, HouseChooseButtonActivity.class);
		// The device's second image button adds its second code, saved under the name Pilot OFF.
		tap(house, R.id.imageButton2);
		finishedInto(house, devices);
		blinks(house);
		assertEquals(".:107a15010000:1:1 .Pilot OFF:aa0003030000:1:1 ", buttons(0));
	}

	/** The chooser finished with RESULT_CANCELED, which closes the screen below it too. */
	private static void finishedInto(Activity chooser, Activity below) {
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		// Hands the chooser's cancel result to the screen below, as Android would deliver it, so
		// that screen's own result handling runs.
		shadowOf(below).receiveResult(shadowOf(below).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertTrue(below.isFinishing());
	}

	@Test
	public void setsDelaysAndPressTimesAndRefusesTheSixteenthButton() throws Exception {
		Sequence s = scene("", "010203010000"); // a button without a code is not listed
		// A controller rather than an activity, so the screen can be paused and resumed.
		ActivityController<SequenceActivity> c = control(SequenceActivity.class, "sequencePos", 0);
		AppHarness.pauseAndResumeKeepsListener(c);
		SequenceActivity edit = c.get();
		// Row 0 is the coded button, since the codeless one is not listed; option 0 sets its
		// delay, and 2.5 s is stored as 25.
		longPress(edit, 0, 0);
		answer("2.5");
		// Option 1 sets the press time; an empty answer leaves it at 3.
		longPress(edit, 0, 1);
		answer("");
		blinks(edit);
		assertEquals(".k::5:3 .k010203010000:010203010000:25:3 ", buttons(0));
		ListView list = edit.findViewById(R.id.listView);
		// The row shows both values in seconds from tenths: 25 and 3 give "2.5 s (0.3 s)".
		assertEquals("2.5 s (0.3 s)", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.textView)).getText().toString());
		// Option 3 deletes the listed button, leaving only the codeless one.
		longPress(edit, 0, 3);
		assertEquals(".k::5:3 ", buttons(0));
		// Adding 14 brings the scene to 15 buttons, so the next add is refused with a toast and
		// starts no screen.
		for (int i = 1; i < 15; i++)
			s.getListOfButtons().add(new Button(new byte[] { 1, 2, 3, 1, 0, 0 }, "x", 1, 1));
		click(edit, R.id.new_item_button);
		assertTrue(AppHarness.toastShown(edit.getString(R.string.sceny_przekroczono_liczbe_przyciskow)));
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void copiesAnotherScenesButtonsOverThisOnes() throws Exception {
		// Scene 0 has two buttons and scene 1 has one. Copying 0 onto 1 replaces the buttons
		// rather than appending, so scene 1 ends with two, not three.
		scene("010203010000", "040506030000");
		scene("070809050000");
		SequenceActivity edit = open(SequenceActivity.class, "sequencePos", 1);
		click(edit, R.id.kopiuj_button);
		MenuChooseSequenceActivity from = next(edit, MenuChooseSequenceActivity.class);
		row(from, 0);
		assertTrue(from.isFinishing());
		blinks(from);
		assertEquals(buttons(0), buttons(1));
		assertEquals(2, saved().getSequenceList().get(1).getListOfButtons().size());
		click(edit, R.id.kopiuj_button); // onto itself: it stays as it is
		row(next(edit, MenuChooseSequenceActivity.class), 1);
		assertEquals(buttons(0), buttons(1));
	}

	@Test
	public void choosersOpenedWithoutASequencePositionAddToTheTimeEvent() throws Exception {
		config().getTransmitterList().add(remote(Transmitter.Type.RNK02, "107a15010000"));
		// The device is added at top level, so housePos 0 is the device itself.
		config().getHouseList().add(new House(remote(Transmitter.Type.ON_OFF, "aa0003010000", "aa0003030000")));
		scene();
		// A time event with a blank 24-byte record and empty lists. Choosers opened without
		// sequencePos add to its sequence instead of any scene.
		TimeEvent event = new TimeEvent(new byte[24], new ArrayList<String>(), new ArrayList<String>());
		Model.getInstance().setTimeEvent(event);
		tap(open(TransmitterChooseButtonActivity.class, "transmitterPos", 0).findViewById(R.id.nadajnikImage),
				640, 590, 50, 30);
		tap(open(HouseChooseButtonActivity.class, "housePos", 0), R.id.imageButton2);
		// One button from each chooser lands in the event, and scene 0 stays empty.
		assertEquals(2, event.getSequence().getListOfButtons().size());
		assertEquals(0, config().getSequenceList().get(0).getListOfButtons().size());
	}

	@Test
	public void oldSceneScreenEditsTheListedButtonNotTheOneWithoutACode() throws Exception {
		// Uses the older UserBase model: a Scena of Przycisk entries under the main menu item
		// Sceny.
		UserBase base = Model.getInstance().getUserBase();
		List<Przycisk> keys = new ArrayList<Przycisk>();
		// .A has an empty code, so the screen does not list it; the listed row 0 is .B.
		keys.add(new Przycisk(".A", new byte[0]));
		keys.add(new Przycisk(".B", new byte[] { 0x21, 0x43, 0x01, 0x03, 0, 0 }));
		int root = base.getMainMenuId("Sceny");
		base.addScena(new Scena("Wieczor", root, "drawable/pictogram_sceny", keys));
		int id = base.getMenu(root).get(0).getId();
		ScenyActivity s = open(ScenyActivity.class, "parentId", id);
		// Option 2 renames the listed row; "A Start" shows .B renamed and .A untouched.
		longPress(s, 0, 2);
		answer("Start");
		List<Przycisk> b = base.getScena(base.getMenuWithId(id)).getListOfButtons();
		assertEquals("A Start", b.get(0).getName() + " " + b.get(1).getName());
	}
}
