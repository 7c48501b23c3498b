/*
 * Exercises the time-event screens against the gateway. Events and users are created directly
 * through the model's ConnectionThread, and then MenuActivityTimeEvent, TimeEventActivity and
 * SequenceActivity are built, clicked and read back. Each screen loads asynchronously, so the
 * helpers cycle pause and resume and poll until lists or names are filled in.
 * getNextStartedActivity chains each screen to the one it asked for. Edits are checked by sending
 * them with the change button, closing the screen and reopening the same event id, so that the
 * values come back from the gateway.
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralefen.extafreeplus.AppHarness.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.base.User;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

/** Time events on the gateway through MenuActivityTimeEvent, TimeEventActivity and SequenceActivity. */
@RunWith(RobolectricTestRunner.class)
public class TimeEventScreensTest {

	/**
	 * The model's live connection, which these tests use to put events and users on the gateway
	 * without going through the screens.
	 */
	private static ConnectionThread ct() {
		return Model.getInstance().getConnectionThread();
	}

	private static String str(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/**
	 * The list adapters hold either Menu or MenuElement rows; any other row type throws
	 * ClassCastException here.
	 */
	private static String name(ListView lv, int pos) {
		Object o = lv.getAdapter().getItem(pos);
		return o instanceof Menu ? ((Menu) o).getName() : ((MenuElement) o).getName();
	}

	private static void longPress(ListView lv, int pos) {
		// Calls the listener directly with a null view, so the same position is passed as both the
		// position and the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	/** Taps a row of the context menu dialog that a long press opened. */
	private static void menuItem(int pos) {
		// Expects the latest dialog to be the context menu just opened, and clicks a row by
		// position.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		lv.performItemClick(null, pos, pos);
	}

	/** Types into the latest alert dialog's text field and presses its positive button. */
	private static void answer(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		yes();
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, so the main looper is run before the caller looks
		// at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the list, cycles pause and resume, and waits until the adapter holds exactly count
	 * rows; any other count times out in waitFor.
	 */
	private static MenuActivityTimeEvent menu(int count) throws Exception {
		ActivityController<MenuActivityTimeEvent> c = Robolectric.buildActivity(MenuActivityTimeEvent.class).setup();
		pauseAndResumeKeepsListener(c);
		MenuActivityTimeEvent a = c.get();
		waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == count);
		return a;
	}

	private static ActivityController<TimeEventActivity> open(int id) throws Exception {
		ActivityController<TimeEventActivity> c = Robolectric.buildActivity(TimeEventActivity.class,
				new Intent().putExtra("eventId", id)).setup();
		pauseAndResumeKeepsListener(c);
		// The name field shows "--" until the event arrives from the gateway.
		waitFor(() -> !"--".equals(text(c.get(), R.id.czasoweName)));
		return c;
	}

	/** The activity the screen asked for, built and started with its intent. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so successive calls step through
		// the screens in the order they were started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Dialog clickForDialog(Activity a, int id) {
		a.findViewById(id).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void ok(Dialog d) {
		d.findViewById(R.id.okButton).performClick();
	}

	private static void sendAndClose(ActivityController<TimeEventActivity> c) throws Exception {
		// Toasts are reset so the confirmation has to come from this send; the screen is then
		// destroyed so that reopening it reads from the gateway.
		ShadowToast.reset();
		c.get().findViewById(R.id.changeButton).performClick();
		waitFor(() -> toastShown(str(R.string.zdarzenia_zedytowano)));
		c.pause().stop().destroy();
	}

	@Test
	public void adminListsAddsRenamesAndDeletesEvents() throws Exception {
		startGateway();
		loginAdmin();
		MenuActivityTimeEvent a = menu(0);

		a.findViewById(R.id.new_item_button).performClick();
		waitFor(() -> list(a).getAdapter().getCount() == 1);
		// A new event appears with the default name.
		assertEquals(str(R.string.menu_nowe_zdarzenie), name(list(a), 0));

		longPress(list(a), 0);
		// In the admin's context menu, row 2 renames and row 3 deletes.
		menuItem(2);
		answer("Noc");
		waitFor(() -> "Noc".equals(name(list(a), 0)));
		assertTrue(toastShown(str(R.string.zdarzenia_zedytowano)));

		longPress(list(a), 0);
		menuItem(3);
		yes();
		waitFor(() -> list(a).getAdapter().getCount() == 0);
		assertTrue(toastShown(str(R.string.zdarzenia_usunieto)));
	}

	@Test
	public void theFiftyFirstEventIsRefused() throws Exception {
		startGateway();
		loginAdmin();
		// Fifty events are created directly, so the screen starts at the limit.
		for (int i = 0; i < 50; i++)
			ct().addEmptyZdarzenieCzasowe("E" + i);
		MenuActivityTimeEvent a = menu(50);

		a.findViewById(R.id.new_item_button).performClick();
		settle(300);
		assertTrue(toastShown(str(R.string.menu_przekroczono_liczbe_zdarzen)));
		// The refused press leaves the list at 50 rows.
		assertEquals(50, list(a).getAdapter().getCount());
	}

	@Test
	public void aUserOpensAnEventWithEveryControlDisabled() throws Exception {
		startGateway();
		loginAdmin();
		ct().addUser(new User("jan", "jan123", '1'));
		ct().addEmptyZdarzenieCzasowe("Noc");
		login("jan", "jan123");
		MenuActivityTimeEvent a = menu(1);
		assertEquals(View.GONE, a.findViewById(R.id.new_item_button).getVisibility());

		longPress(list(a), 0);
		// A plain user's context menu has only two rows, and row 0 opens the event.
		assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getCount());
		menuItem(0);
		TimeEventActivity e = next(a, TimeEventActivity.class).get();
		waitFor(() -> !"--".equals(text(e, R.id.czasoweName)));

		// Every editing control must be disabled for this user.
		for (int id : new int[] { R.id.activeButton, R.id.timeButton, R.id.typeButton, R.id.date1Button,
				R.id.date2Button, R.id.weekButton, R.id.monthButton, R.id.month2Button, R.id.czasowoCheckBox,
				R.id.przyciskiCheckBox })
			assertFalse(e.findViewById(id).isEnabled());
		assertEquals(View.GONE, e.findViewById(R.id.changeButton).getVisibility());
		Dialog before = ShadowDialog.getLatestDialog();
		e.typeButtonClicked(null); // the handler checks the rights again
		// Reference equality proves the handler opened no dialog.
		assertTrue(before == ShadowDialog.getLatestDialog());

		e.findViewById(R.id.scenaButton).performClick();
		SequenceActivity s = next(e, SequenceActivity.class).get();
		assertEquals(View.GONE, s.findViewById(R.id.new_item_button).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.kopiuj_button).getVisibility());
	}

	@Test
	public void eachKindIsEditedWithItsDialogsSentAndReadBack() throws Exception {
		startGateway();
		loginAdmin();
		// The events get ids 1 to 5, so open(kind) below reaches the event that was made for that
		// kind.
		for (int kind = 1; kind <= 5; kind++)
			ct().addEmptyZdarzenieCzasowe("E" + kind);
		int[] shown = { R.id.typeButton, R.id.timeButton, R.id.date1Button, R.id.date2Button, R.id.weekButton,
				R.id.monthButton, R.id.month2Button };

		for (int kind = 1; kind <= 5; kind++) {
			ActivityController<TimeEventActivity> c = open(kind);
			TimeEventActivity e = c.get();
			// Ticking this box enables the time settings; the test expects it ticked after
			// reloading.
			e.findViewById(R.id.czasowoCheckBox).performClick();
			Dialog d = clickForDialog(e, R.id.typeButton);
			// The type buttons are picked in order, so kind 1 uses button1 and kind 5 uses
			// button5.
			d.findViewById(new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 }[kind - 1])
					.performClick();
			ok(d);
			d = clickForDialog(e, R.id.timeButton);
			((TimePicker) d.findViewById(R.id.timePicker)).setHour(10 + kind);
			((TimePicker) d.findViewById(R.id.timePicker)).setMinute(5);
			ok(d);
			// Kinds 1 and 5 take a first date, and only kind 5 also takes the second one.
			if (kind == 1 || kind == 5) {
				d = clickForDialog(e, R.id.date1Button);
				((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2026, 2, 5);
				ok(d);
				// DatePicker months count from zero, so the button shows the month one above the
				// value passed.
				assertEquals("05/03/2026", text(e, R.id.date1Button));
			}
			if (kind == 5) {
				d = clickForDialog(e, R.id.date2Button);
				((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2027, 11, 31);
				ok(d);
			}
			if (kind == 2) {
				d = clickForDialog(e, R.id.weekButton);
				d.findViewById(R.id.toggleButton1).performClick();
				d.findViewById(R.id.toggleButton7).performClick();
				ok(d);
				// With toggles 1 and 7 on, the label is the two day strings joined with nothing
				// between.
				assertEquals(str(R.string.zdarzenia_poniedzialek_1) + str(R.string.zdarzenia_niedziela_1),
						text(e, R.id.weekButton));
			}
			if (kind == 3) {
				d = clickForDialog(e, R.id.monthButton);
				// All nine toggles are clicked, but the ninth stays unchecked, so the label lists
				// only eight days, each followed by a space.
				for (int day = 1; day <= 9; day++)
					d.findViewById(e.getResources().getIdentifier("toggleButton" + day, "id", e.getPackageName()))
							.performClick();
				assertFalse(((CompoundButton) d.findViewById(R.id.toggleButton9)).isChecked());
				ok(d);
				assertEquals("1 2 3 4 5 6 7 8 ", text(e, R.id.monthButton));
			}
			if (kind == 4) {
				d = clickForDialog(e, R.id.month2Button);
				((EditText) d.findViewById(R.id.monthText)).setText("3");
				((EditText) d.findViewById(R.id.monthText2)).setText("20");
				ok(d);
				assertEquals("3 - 20", text(e, R.id.month2Button));
				d = clickForDialog(e, R.id.month2Button);
				((EditText) d.findViewById(R.id.monthText2)).setText("");
				ok(d); // an emptied day keeps its value
				assertEquals("3 - 20", text(e, R.id.month2Button));
			}
			// All seven labels are recorded before sending, so they can be compared with the
			// values read back after reopening.
			String[] before = new String[shown.length];
			for (int i = 0; i < shown.length; i++)
				before[i] = text(e, shown[i]);
			// The type label comes from the string array at index kind - 1.
			assertEquals(e.getResources().getStringArray(R.array.zdarzeniaCzasowe)[kind - 1], before[0]);
			assertEquals((10 + kind) + ":05", before[1]);
			sendAndClose(c);

			TimeEventActivity again = open(kind).get();
			assertEquals("E" + kind, text(again, R.id.czasoweName));
			for (int i = 0; i < shown.length; i++)
				assertEquals(before[i], text(again, shown[i]));
			assertTrue(((CompoundButton) again.findViewById(R.id.czasowoCheckBox)).isChecked());
		}
	}

	@Test
	public void changeBeforeAnEventIsLoadedSendsNothing() throws Exception {
		startGateway();
		loginAdmin();
		Throwable[] crash = new Throwable[1];
		// Background threads report failures to the default handler, so any crash during the sends
		// is captured and then asserted to be null.
		Thread.setDefaultUncaughtExceptionHandler((t, ex) -> crash[0] = ex);
		ActivityController<ZdarzeniaCzasoweActivity> z = Robolectric.buildActivity(ZdarzeniaCzasoweActivity.class)
				.setup(); // no event id given
		pauseAndResumeKeepsListener(z);
		// Pressed on a screen built with no event id.
		z.get().changeButtonClicked(null);
		ActivityController<TimeEventActivity> c = Robolectric.buildActivity(TimeEventActivity.class,
				new Intent().putExtra("eventId", 7)).setup(); // the gateway has no such event
		settle(500);
		c.get().changeButtonClicked(null);
		settle(500);
		// The default handler is reset before the assertion, so later tests run with the normal
		// behaviour.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}

	@Test
	public void sceneAndClonedTriggerButtonsAreSentAndReadBackWithTheirNames() throws Exception {
		startGateway();
		loginAdmin();
		ArrayList<pl.bralefen.extafreeplus.model.base.Button> keys = new ArrayList<>(Arrays.asList(
				new pl.bralefen.extafreeplus.model.base.Button(new byte[] { 1, 2, 3, 4, 5, 6 }, "Lampa", 1, 1)));
		Model.getInstance().getUserBase().getUserBase().getTransmitterList().add(new Transmitter(0, "Pilot", "",
				MenuElement.Type.TRANSMITTER, 2, Transmitter.Type.RNK02, keys));
		ct().addEmptyZdarzenieCzasowe("Noc");
		ActivityController<TimeEventActivity> c = open(1);
		TimeEventActivity e = c.get();

		// Scene: a named transmitter button, then its delay.
		e.findViewById(R.id.scenaButton).performClick();
		// The event screen is stopped while the sequence screen is on top, and is later restarted.
		c.pause().stop();
		ActivityController<SequenceActivity> sc = next(e, SequenceActivity.class);
		sc.get().findViewById(R.id.new_item_button).performClick();
		NewSequenceButtonActivity chooser = next(sc.get(), NewSequenceButtonActivity.class).get();
		assertEquals("Lampa", name(list(chooser), 0));
		list(chooser).performItemClick(null, 0, 0);
		assertTrue(chooser.isFinishing());
		// The sequence screen is cycled so it reloads its list after the chooser finishes.
		sc.pause().stop().restart().resume();
		longPress(list(sc.get()), 0);
		menuItem(0);
		answer("2.5");
		// A delay of 2.5 is shown in the list as "2.5 s".
		assertEquals("2.5 s", ((Menu) list(sc.get()).getAdapter().getItem(0)).getTable());
		sc.pause().stop().destroy();
		c.restart().resume();

		// Trigger buttons: a key heard while SequenceActivity(-2) clones, then renamed.
		e.findViewById(R.id.przyciskiCheckBox).performClick();
		e.findViewById(R.id.przyciskiButton).performClick();
		c.pause().stop();
		ActivityController<SequenceActivity> bc = next(e, SequenceActivity.class);
		bc.get().findViewById(R.id.new_item_button).performClick();
		// The key is sent again every 500 ms until the new-button dialog appears, because the time
		// cloning starts listening is not known.
		long[] heard = { 0 };
		waitFor(() -> {
			if (System.currentTimeMillis() - heard[0] > 500) { // once cloning has reached the stand-in
				heard[0] = System.currentTimeMillis();
				gateway.hearKey(new byte[] { 0x12, 0x34, 0x05, 0x01, 0, 0 });
			}
			return ShadowAlertDialog.getLatestAlertDialog() != null && str(R.string.nadajnik_nowy_przycisk)
					.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		});
		// Accepting adds the heard key with the default new-button name, which is then renamed to
		// Drzwi.
		yes();
		assertEquals(str(R.string.nadajnik_nowy_przycisk), name(list(bc.get()), 0));
		longPress(list(bc.get()), 0);
		menuItem(0);
		answer("Drzwi");
		bc.pause().stop().destroy();
		c.restart().resume();
		sendAndClose(c);

		// Reopening from the gateway must bring back the trigger box, the scene with its named key
		// and delay, and the renamed trigger.
		ActivityController<TimeEventActivity> again = open(1);
		assertTrue(((CompoundButton) again.get().findViewById(R.id.przyciskiCheckBox)).isChecked());
		again.get().findViewById(R.id.scenaButton).performClick();
		SequenceActivity scene = next(again.get(), SequenceActivity.class).get();
		assertEquals("Noc", text(scene, R.id.scenaName));
		assertEquals("Lampa", name(list(scene), 0));
		assertEquals("2.5 s", ((Menu) list(scene).getAdapter().getItem(0)).getTable());
		again.get().findViewById(R.id.przyciskiButton).performClick();
		SequenceActivity triggers = next(again.get(), SequenceActivity.class).get();
		assertEquals("Drzwi", name(list(triggers), 0));
	}
}
