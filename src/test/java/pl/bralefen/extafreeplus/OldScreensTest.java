package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bralefen.extafreeplus.AppHarness.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gateway.Gateway;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Dom;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Nadajnik;
import pl.bralefen.extafreeplus.model.base.Przycisk;
import pl.bralefen.extafreeplus.model.base.Scena;
import pl.bralefen.extafreeplus.model.base.UserBase;
import pl.bralefen.extafreeplus.model.base.ZdarzenieCzasowe;
import pl.bralefen.extafreeplus.model.connection.ConnectionThreadFrame;
import pl.bralefen.extafreeplus.model.connection.Message;

/** The older screens (MenuActivity family over the SQLite menu tables) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	private Gateway gw;
	/**
	 * The live UserBase that the screens write to. The tests read records straight from it.
	 */
	private UserBase base;

	@Before
	public void login() throws Exception {
		gw = startGateway();
		loginAdmin();
		base = Model.getInstance().getUserBase();
	}

	// ------------------------------------------------------------------ helpers

	/** Screens still running at the end are paused, which stops their timers and listeners. */
	@After
	public void pauseAll() {
		// Every controller built by build is paused, whether or not the test already paused it.
		for (ActivityController<?> c : screens)
			c.pause();
	}

	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private <T extends Activity> ActivityController<T> build(Class<T> c, Intent i) {
		ActivityController<T> ctrl = Robolectric.buildActivity(c, i).setup();
		screens.add(ctrl);
		return ctrl;
	}

	private <T extends Activity> ActivityController<T> open(Class<T> c, int parentId) {
		return build(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("parentId", parentId));
	}

	/** Builds the screen the given one started (checking its class); the given one is covered. */
	private <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> c)
			throws Exception {
		Intent i = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Pausing and stopping the covering screen follows the lifecycle Android would apply when
		// the next screen comes up.
		from.pause().stop();
		settle(100); // a list refresh the covered screen had already posted runs before the next screen
		return build(c, i);
	}

	/** Back to a covered screen: its list is built again in onStart. */
	private static <T extends Activity> T back(ActivityController<T> c) {
		// The restart path runs onStart again, which is where the list is rebuilt from the tables.
		return c.restart().start().resume().get();
	}

	private int root(String name) {
		// Looks up the id of a top-level node by its stored name, such as "Dom" or "Sceny".
		return base.getMainMenuId(name);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	private static List<String> names(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(((Menu) lv.getAdapter().getItem(i)).getName());
		return l;
	}

	private static void tap(ListView lv, int pos) {
		lv.performItemClick(null, pos, pos);
		// The looper is idled so that the screen or dialog opened by the tap exists before the
		// next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void hold(ListView lv, int pos) {
		// Unlike tap, this does not idle; the choose that follows it idles once the dialog exists.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	/** Picks a row of the option list in the latest dialog. */
	private static void choose(int pos) {
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView), pos);
	}

	/** Answers the latest alert positively, typing the text first when one is given. */
	private static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The radio hears it until the screen asks about it (cloning or searching starts on a thread). */
	private static void untilAsked(Runnable radio) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Listening starts on another thread, so an early report can be missed; the radio is
		// repeated. That is up to 20 tries of 250 ms, about five seconds, stopping as soon as a
		// new alert shows.
		for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
			radio.run();
			settle(250);
		}
		// Fails when no new question appeared within the tries.
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	private void hearKey(byte[] key) throws Exception {
		untilAsked(() -> gw.hearKey(key));
	}

	private void sent(final String... keys) throws Exception {
		// Unlike KeysScreens.sent, this only requires that all lines arrived, in any order and
		// among others.
		waitFor(() -> gw.getTransmissions().containsAll(Arrays.asList(keys)));
	}

	private static String hex(byte[] b) {
		return pl.bralefen.extafreeplus.model.connection.ConnectionThread.toHexString(b);
	}

	private Nadajnik transmitter(int parent, int pos) {
		// The record behind the pos-th menu entry under that parent.
		return base.getNadajnik(base.getMenu(parent).get(pos));
	}

	/** A transmitter with two named, learnt buttons, as a user leaves it after A/B renames. */
	private void namedTransmitter() {
		List<Przycisk> l = new ArrayList<Przycisk>();
		// The leading dot is the form getAllName gives a renamed button, as the transmitter test
		// asserts with ".Brama". The scene chooser lists these as "A" and "B".
		l.add(new Przycisk(".A", new byte[] { 0x21, 0x43, 0x01, 0x01, 0, 0 }));
		l.add(new Przycisk(".B", new byte[] { 0x21, 0x43, 0x01, 0x03, 0, 0 }));
		base.addNadajnik(new Nadajnik("Pilot", root("Nadajniki"), Nadajnik.Type.RNK02, "",
				Nadajnik.Type.RNK02.getIconName(), 2, l));
	}

	// ------------------------------------------------------------------ the house tree

	@Test
	public void houseCategoriesAndObjectsAreAddedRenamedReiconedBrowsedAndDeleted() throws Exception {
		int dom = root("Dom");
		ActivityController<MenuActivity> c = open(MenuActivity.class, dom);
		MenuActivity a = c.get();
		// A null view is enough, since the handler is called directly.
		a.newCategoryButtonClicked(null);
		assertEquals(Arrays.asList(a.getString(R.string.menu_nowa_kategoria)), names(list(a)));
		hold(list(a), 0);
		choose(0);
		answer("Salon");
		hold(list(a), 0);
		choose(1);
		Dialog icons = ShadowDialog.getLatestDialog();
		// This icon is taken on touch-down. It sets the category's icon and closes the chooser, as
		// the next asserts check.
		icons.findViewById(R.id.imageButton5).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Menu cat = base.getMenu(dom).get(0);
		assertEquals("Salon", cat.getName());
		assertEquals("drawable/pictogram_sypialnia", cat.getIcon());
		assertFalse(icons.isShowing());

		// into the category; a house object (RGB light) is added there and works by touch and sliders
		tap(list(a), 0);
		ActivityController<MenuActivity> ic = next(c, MenuActivity.class);
		MenuActivity inner = ic.get();
		assertTrue(names(list(inner)).isEmpty());
		inner.newItemButtonClicked(null);
		NewDomActivity nd = next(ic, NewDomActivity.class).get();
		// Row 3 adds the object; the type screen finishes itself, and back returns to the
		// category.
		tap(list(nd), 3);
		assertTrue(nd.isFinishing());
		inner = back(ic);
		assertEquals(Arrays.asList(a.getString(R.string.menu_nowy_obiekt)), names(list(inner)));
		tap(list(inner), 0);
		ActivityController<NadajnikActivity> bc = next(ic, NadajnikActivity.class);
		NadajnikActivity rgb = bc.get();
		assertEquals(a.getString(R.string.menu_nowy_obiekt) + a.getString(R.string.nadajnik_on_off),
				text(rgb, R.id.textButton1));
		View onOff = rgb.findViewById(R.id.imageButton1);
		onOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		sent("KEY 107a15013000"); // the first press gets the button its code
		onOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		sent("KEY 107a15023000");
		gw.getTransmissions().clear();
		// a quick tap, then a drag: each is sent in the order it was made
		List<String> made = new ArrayList<String>(Arrays.asList("KEY 107a15013000", "KEY 107a15023000"));
		onOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		onOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		for (int r = 10; r <= 200; r += 10) {
			((SeekBar) rgb.findViewById(R.id.seekBarR)).setProgress(r);
			made.add("RGB 107a15013000 " + r + " 0 0");
		}
		// Waiting for exactly the expected count, then comparing the lists, checks the order as
		// well as the content.
		waitFor(() -> gw.getTransmissions().size() == made.size());
		assertEquals(made, gw.getTransmissions());

		// deleting the object removes its transmitter record too
		bc.pause();
		inner = back(ic);
		Menu object = base.getMenu(cat.getId()).get(0);
		hold(list(inner), 0);
		// For an object row, option 3 deletes; the later check confirms that its transmitter
		// record is gone as well.
		choose(3);
		answer(null);
		assertTrue(names(list(inner)).isEmpty());
		assertNull(base.getNadajnik(object));

		ic.pause();
		a = back(c);
		hold(list(a), 0);
		// At the top level, option 2 deletes the category, leaving the Dom node empty.
		choose(2);
		answer(null);
		assertTrue(names(list(a)).isEmpty());
		assertTrue(base.getMenu(dom).isEmpty());
	}

	// ------------------------------------------------------------------ transmitters

	@Test
	public void transmitterIsAddedThenButtonsArePressedLearntRenamedGroupedAndCloned() throws Exception {
		int root = root("Nadajniki");
		ActivityController<MenuActivity> c = open(MenuActivity.class, root);
		c.get().newItemButtonClicked(null);
		NewNadajnikActivity n = next(c, NewNadajnikActivity.class).get();
		tap(list(n), 6); // the defined remote (DEF) row does nothing
		assertFalse(n.isFinishing());
		tap(list(n), 1);
		assertTrue(n.isFinishing());
		MenuActivity a = back(c);
		assertEquals(Arrays.asList(a.getString(R.string.menu_nowy_nadajnik)), names(list(a)));

		tap(list(a), 0);
		NadajnikActivity t = next(c, NadajnikActivity.class).get();
		t.buttonPressed(1); // no code yet: a free serial is learnt for the whole remote
		sent("KEY 107a15010000");
		t.buttonReleased(1);
		sent("KEY 107a15020000");
		// Only button 1 was pressed, yet button 3 now has a code too, because learning covers the
		// whole remote.
		assertEquals("107a15070000", hex(transmitter(root, 0).getListOfButtons().get(3).getPressData()));

		// In edit mode, a button press opens options: 1 renames, 2 groups and 0 clones, as the
		// steps below use them.
		t.editButtonClicked(null);
		t.buttonPressed(2);
		choose(1);
		answer("Brama");
		t.buttonPressed(3);
		choose(2);
		answer("Garaz");
		assertEquals("Brama", text(t, R.id.textButton2));
		assertEquals("Garaz", text(t, R.id.textGroup3));
		t.buttonPressed(4);
		choose(0);
		hearKey(new byte[] { 0x55, 0x66, 0x02, 0x09, 0, 0 });
		answer(null);
		// The second click leaves edit mode, so the later buttonPressed(4) transmits instead of
		// opening options.
		t.editButtonClicked(null);
		List<Przycisk> b = transmitter(root, 0).getListOfButtons();
		assertEquals(".Brama", b.get(1).getAllName());
		// The group name is given to buttons 3 and 4, numbered 1 and 2, and the cloned key
		// replaced button 4's code.
		assertEquals(":Garaz 1", b.get(2).getAllName());
		assertEquals(":Garaz 2", b.get(3).getAllName());
		assertEquals("556602090000", hex(b.get(3).getPressData()));
		t.buttonPressed(4);
		sent("KEY 556602090000");
	}

	@Test
	public void wholeTransmitterIsClonedOnlyFromItsOwnType() throws Exception {
		int root = root("Nadajniki");
		ActivityController<MenuActivity> c = open(MenuActivity.class, root);
		c.get().newItemButtonClicked(null);
		tap(list(next(c, NewNadajnikActivity.class).get()), 0); // RNK-02
		MenuActivity a = back(c);
		hold(list(a), 0);
		// Option 1 of a transmitter row clones the whole remote from a heard key.
		choose(1);
		hearKey(new byte[] { 0x34, 0x12, 0x01, 0x01, 0, 0 });
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("1234"));
		gw.hearKey(new byte[] { 0x34, 0x12, 0x14, 0x01, 0, 0 }); // a P-257/2 key is ignored
		settle(500);
		// The key of another type raised no new question.
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		hearKey(new byte[] { 0x34, 0x12, 0x01, 0x01, 0, 0 }); // heard again: asked again
		answer(null);
		// Answering the first question too ends cloning. The remote's buttons then hold the keys
		// checked below.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the first question, cloning ended
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<Przycisk> b = transmitter(root, 0).getListOfButtons();
		// A single heard key filled both buttons of the RNK-02.
		assertEquals("341201010000", hex(b.get(0).getPressData()));
		assertEquals("341201030000", hex(b.get(1).getPressData()));
	}

	// ------------------------------------------------------------------ sensors

	private static String rowExtra(ListView lv, int pos) {
		// The row view is built through the adapter, and its addTitle text is where the live
		// reading is shown.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.addTitle)).getText().toString();
	}

	@Test
	public void sensorIsFoundAddedRenamedAndShownLive() throws Exception {
		int root = root("Czujniki");
		ActivityController<MenuActivity> c = open(MenuActivity.class, root);
		c.get().newItemButtonClicked(null);
		ActivityController<NewCzujnikActivity> nc = next(c, NewCzujnikActivity.class);
		tap(list(nc.get()), 1); // temperature
		// The report is repeated until the screen asks whether to add the sensor; the answer below
		// accepts it.
		untilAsked(() -> gw.hearSensor(new byte[] { 0, 0, 0, 0x61, 0x12, 0x34, 0, 21, 5, 0 }));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1234"));
		answer(null);
		assertTrue(nc.get().isFinishing());
		// The record appears after the screen finished, so the test waits for it.
		waitFor(() -> base.getMenu(root).size() == 1);
		nc.pause();

		final MenuActivity a = back(c);
		pauseAndResumeKeepsListener(c);
		// A later report from the same sensor must update the listed reading without the screen
		// being rebuilt.
		gw.sensorEvent(new byte[] { 0, 0, 0, 0x61, 0x12, 0x34, 0, 22, 5, 0 });
		waitFor(() -> list(a).getCount() == 1 && "22.5 \u00b0C".equals(rowExtra(list(a), 0)));
		hold(list(a), 0);
		choose(0);
		answer("Salon");
		// The rename is written and the list rebuilt asynchronously, so the test waits for the new
		// name.
		waitFor(() -> names(list(a)).equals(Arrays.asList("Salon")));
		oneRefreshTimerRuns();

		tap(list(a), 0);
		ActivityController<CzujnikActivity> one = next(c, CzujnikActivity.class);
		pauseAndResumeKeepsListener(one);
		waitFor(() -> "22.5 \u00b0C".equals(text(one.get(), R.id.czujnikAddData)));
		assertEquals("Salon", text(one.get(), R.id.czujnikName));
		// The age text ends with the czujnik_temu string after the time.
		assertTrue(text(one.get(), R.id.delayText).endsWith(a.getString(R.string.czujnik_temu)));
	}

	@Test
	public void oldSensorScreenSearchesSavesAndListsStates() throws Exception {
		// Its only way in is MenuActivity's category button, which the sensor node hides.
		ActivityController<CzujnikStaraActivity> c = open(CzujnikStaraActivity.class, root("Czujniki"));
		c.get().searchCzujnikButton(null);
		untilAsked(() -> gw.hearSensor(new byte[] { 0, 0, 0, 0x42, 0x56, 0x78, 0, 0, 0, 0 }));
		assertEquals("Nowy czujnik", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(null);
		// The second search is repeated; each refresh is followed by a settle until the first text
		// view shows the saved state line.
		c.get().searchCzujnikButton(null);
		final CzujnikStaraActivity a = c.get();
		waitFor(() -> {
			a.refreshCzujnikButton(null);
			settle(100);
			return text(a, R.id.textView1).equals("ffffffff00000042567800000000\n");
		});
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		gw.hearSensor(new byte[] { 0, 0, 0, 0x42, 0x57, 0x78, 0, 0, 0, 0 }); // searching has ended
		settle(500);
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	// ------------------------------------------------------------------ scenes

	@Test
	public void sceneIsFilledFromNamedButtonsTheChoosersAndCloning() throws Exception {
		namedTransmitter();
		List<Przycisk> none = new ArrayList<Przycisk>();
		// Buttons with empty press data are the code-less buttons that the house chooser later
		// refuses.
		none.add(new Przycisk("0", new byte[0]));
		none.add(new Przycisk("1", new byte[0]));
		base.addNadajnik(new Dom("Roleta", root("Dom"), Nadajnik.Type.ROLETY, "", "", 2, none));
		int root = root("Sceny");
		ActivityController<MenuActivity> c = open(MenuActivity.class, root);
		c.get().newItemButtonClicked(null);
		// A new scene is listed under the default name; option 0 of its row opens it for editing.
		assertEquals(Arrays.asList(c.get().getString(R.string.menu_nowa_scena)), names(list(c.get())));
		hold(list(c.get()), 0);
		choose(0);
		ActivityController<ScenyActivity> sc = next(c, ScenyActivity.class);

		sc.get().newItemButtonClicked(null);
		ActivityController<NewScenyPrzyciskActivity> np = next(sc, NewScenyPrzyciskActivity.class);
		// The named-button list shows the names of the transmitter's buttons without their dots;
		// tapping one adds it and closes the screen.
		assertEquals(Arrays.asList("A", "B"), names(list(np.get())));
		tap(list(np.get()), 0);
		assertTrue(np.get().isFinishing());

		back(sc).newItemButtonClicked(null);
		np = next(sc, NewScenyPrzyciskActivity.class);
		np.get().nadajnikiButtonClicked(null);
		ActivityController<MenuChooseActivity> mc = next(np, MenuChooseActivity.class);
		assertEquals(Arrays.asList("Pilot"), names(list(mc.get())));
		tap(list(mc.get()), 0);
		ActivityController<NadajnikChooseButtonActivity> ch = next(mc, NadajnikChooseButtonActivity.class);
		// Choosing through the transmitter list adds that remote's button 2 and finishes the
		// chooser.
		ch.get().buttonPressed(2);
		assertTrue(ch.get().isFinishing());

		back(sc).newItemButtonClicked(null);
		np = next(sc, NewScenyPrzyciskActivity.class);
		np.get().domButtonClicked(null);
		mc = next(np, MenuChooseActivity.class);
		tap(list(mc.get()), 0);
		ch = next(mc, NadajnikChooseButtonActivity.class);
		// The house path stops here: no entry is added and the chooser stays open.
		ch.get().buttonPressed(1); // a house button with no code yet
		assertTrue(toastShown(ch.get().getString(R.string.nadajnik_przycisk_bez_kodu)));
		assertFalse(ch.get().isFinishing());

		back(sc).newItemButtonClicked(null);
		np = next(sc, NewScenyPrzyciskActivity.class);
		np.get().klonujButtonClicked(null);
		hearKey(new byte[] { 0x77, 0x66, 0x01, 0x05, 0, 0 });
		answer(null);
		assertTrue(np.get().isFinishing());
		ScenyActivity s = back(sc);
		// Three entries: the two named buttons and the cloned one. The code-less house button
		// added nothing.
		assertEquals(Arrays.asList("A", "B", s.getString(R.string.nadajnik_nowy_przycisk)), names(list(s)));
		List<Przycisk> b = base.getScena(base.getMenu(root).get(0)).getListOfButtons();
		assertEquals("776601050000", hex(b.get(2).getPressData()));
	}

	@Test
	public void sceneButtonsAreTimedRenamedAndDeletedThenTheSceneRuns() throws Exception {
		int root = root("Sceny");
		List<Przycisk> l = new ArrayList<Przycisk>();
		l.add(new Przycisk(".A", new byte[] { 0x21, 0x43, 0x01, 0x01, 0, 0 }));
		l.add(new Przycisk(".B", new byte[] { 0x21, 0x43, 0x01, 0x03, 0, 0 }));
		base.addScena(new Scena("Wieczor", root, "drawable/pictogram_sceny", l));
		ActivityController<MenuActivity> c = open(MenuActivity.class, root);
		hold(list(c.get()), 0);
		choose(0);
		ScenyActivity s = next(c, ScenyActivity.class).get();
		assertEquals("Wieczor", text(s, R.id.scenaName));
		hold(list(s), 0);
		choose(0);
		// Option 0 sets the press time and option 1 the release time. 15 and 5 are shown as "1.5 s
		// (0.5 s)", as asserted below.
		answer("15");
		hold(list(s), 0);
		choose(1);
		answer("5");
		hold(list(s), 0);
		choose(2);
		answer("Start");
		hold(list(s), 1);
		// Option 3 deletes the second row, leaving only the renamed first one.
		choose(3);
		assertEquals(Arrays.asList("Start"), names(list(s)));
		assertEquals("1.5 s (0.5 s)", ((TextView) list(s).getAdapter().getView(0, null, list(s))
				.findViewById(R.id.textView)).getText().toString());

		MenuActivity a = back(c);
		tap(list(a), 0);
		assertTrue(toastShown(a.getString(R.string.menu_scena) + "Wieczor" + a.getString(R.string.menu_uruchomiona)));
		// Only the first button is run, with its press time on the press line and its release time
		// on the release line.
		sent("PRESS 214301010000 +15", "RELEASE 214301020000 +5");
		// Exactly two lines: the deleted button sent nothing.
		assertEquals(2, gw.getTransmissions().size());
	}

	// ------------------------------------------------------------------ time events

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void ok(Dialog d) {
		d.findViewById(R.id.okButton).performClick();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void timeEventsAreAddedRenamedAndDeletedInTheList() throws Exception {
		ActivityController<MenuActivity> c = open(MenuActivity.class, root("Czasowe"));
		final MenuActivity a = c.get();
		a.newItemButtonClicked(null);
		// Events are kept on the gateway, so the list fills only after its reply.
		waitFor(() -> names(list(a)).equals(Arrays.asList(a.getString(R.string.menu_nowe_zdarzenie))));
		hold(list(a), 0);
		// For an event row, option 2 renames, option 3 deletes, and option 0 opens the editor.
		choose(2);
		answer("Rano");
		waitFor(() -> names(list(a)).equals(Arrays.asList("Rano")));
		assertTrue(toastShown(a.getString(R.string.zdarzenia_zedytowano)));
		hold(list(a), 0);
		choose(3);
		answer(null);
		waitFor(() -> list(a).getCount() == 0 && toastShown(a.getString(R.string.zdarzenia_usunieto)));

		// Fifty events are added straight through the connection thread, then the list is reloaded
		// by stopping and restarting the screen.
		for (int i = 0; i < 50; i++)
			Model.getInstance().getConnectionThread().addEmptyZdarzenieCzasowe("z" + i);
		MenuActivity full = back(c.pause().stop());
		waitFor(() -> list(full).getCount() == 50);
		full.newItemButtonClicked(null);
		// With 50 events listed, adding another is refused with this toast.
		assertTrue(toastShown(a.getString(R.string.menu_przekroczono_liczbe_zdarzen)));
	}

	@Test
	public void timeEventOfEachKindIsEditedWithSceneAndButtonsAndSaved() throws Exception {
		namedTransmitter();
		Model.getInstance().getConnectionThread().addEmptyZdarzenieCzasowe("Rano");
		ActivityController<MenuActivity> c = open(MenuActivity.class, root("Czasowe"));
		waitFor(() -> list(c.get()).getCount() == 1);
		hold(list(c.get()), 0);
		choose(0);
		ActivityController<ZdarzeniaCzasoweActivity> zc = next(c, ZdarzeniaCzasoweActivity.class);
		final ZdarzeniaCzasoweActivity z = zc.get();
		waitFor(() -> text(z, R.id.timeButton).equals("00:00"));
		// Ticking the time checkbox shows the first date row.
		z.findViewById(R.id.czasowoCheckBox).performClick();
		assertTrue(shown(z, R.id.date1Row));
		z.timeButtonClicked(null);
		Dialog d = dialog();
		((TimePicker) d.findViewById(R.id.timePicker)).setHour(7);
		((TimePicker) d.findViewById(R.id.timePicker)).setMinute(5);
		ok(d);
		z.date1ButtonClicked(null);
		d = dialog();
		((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2027, 4, 17);
		ok(d);
		int[] rows = { R.id.date1Row, R.id.weekRow, R.id.monthRow, R.id.month2Row, R.id.date2Row };
		// Kinds 2 to 5 use the ids button2 to button5. Each shows rows[kind - 1] and hides
		// rows[kind - 2]; for example, kind 2 shows weekRow and hides date1Row.
		for (int kind = 2; kind <= 5; kind++) {
			z.typeButtonClicked(null);
			d = dialog();
			d.findViewById(z.getResources().getIdentifier("button" + kind, "id", z.getPackageName())).performClick();
			ok(d);
			assertTrue(shown(z, rows[kind - 1]));
			assertFalse(shown(z, rows[kind - 2]));
			if (kind == 2) {
				z.weekButtonClicked(null);
				d = dialog();
				((ToggleButton) d.findViewById(R.id.toggleButton1)).setChecked(true);
				((ToggleButton) d.findViewById(R.id.toggleButton3)).setChecked(true);
			} else if (kind == 3) {
				z.monthButtonClicked(null);
				d = dialog();
				// A click, not setChecked, marks day 15.
				d.findViewById(R.id.toggleButton15).performClick();
			} else if (kind == 4) {
				z.month2ButtonClicked(null);
				d = dialog();
				((EditText) d.findViewById(R.id.monthText)).setText("5");
				((EditText) d.findViewById(R.id.monthText2)).setText("20");
			} else {
				z.date2ButtonClicked(null);
				d = dialog();
				((DatePicker) d.findViewById(R.id.datePicker)).updateDate(2027, 5, 20);
			}
			ok(d);
		}

		// Opens the scene of the event.
		z.scenaButtonClicked(null); // the scene: a named button
		ActivityController<ScenyActivity> sc = next(zc, ScenyActivity.class);
		sc.get().newItemButtonClicked(null);
		tap(list(next(sc, NewScenyPrzyciskActivity.class).get()), 0);
		assertEquals(Arrays.asList("A"), names(list(back(sc))));
		sc.pause();
		// The button list reuses ScenyActivity under the zdarzenia_przyciski title.
		back(zc).przyciskiButtonClicked(null); // the buttons that start it: a cloned one
		ActivityController<ScenyActivity> bc = next(zc, ScenyActivity.class);
		assertEquals(z.getString(R.string.zdarzenia_przyciski), text(bc.get(), R.id.scenaName));
		bc.get().newItemButtonClicked(null);
		hearKey(new byte[] { 0x77, 0x66, 0x01, 0x05, 0, 0 });
		answer(null);
		assertEquals(Arrays.asList(z.getString(R.string.nadajnik_nowy_przycisk)), names(list(bc.get())));
		bc.pause();
		// Saving sends the event to the gateway; its edited toast confirms the round trip.
		back(zc).changeButtonClicked(null);
		waitFor(() -> toastShown(z.getString(R.string.zdarzenia_zedytowano)));

		final ZdarzeniaCzasoweActivity again = open(ZdarzeniaCzasoweActivity.class, 1).get();
		waitFor(() -> text(again, R.id.timeButton).equals("07:05"));
		// The last kind chosen was 5, which is index 4 of the kinds array.
		assertEquals(z.getResources().getStringArray(R.array.zdarzeniaCzasowe)[4], text(again, R.id.typeButton));
		assertEquals("17/05/2027", text(again, R.id.date1Button));
		assertEquals("20/06/2027", text(again, R.id.date2Button));
		assertEquals("Pn \u015ar ", text(again, R.id.weekButton));
		assertEquals("15 ", text(again, R.id.monthButton));
		assertEquals("5 - 20", text(again, R.id.month2Button));
		assertTrue(shown(again, R.id.przyciskiTableLayout));
		again.scenaButtonClicked(null);
		assertEquals(Arrays.asList("A"), names(list(Robolectric.buildActivity(ScenyActivity.class,
				shadowOf(again).getNextStartedActivity()).setup().get())));
	}

	@Test
	public void newTimeEventGetsItsIdFromTheGateway() throws Exception {
		final ZdarzeniaCzasoweActivity z = open(ZdarzeniaCzasoweActivity.class, 0).get();
		// The stand-in numbers events from 1, so the record of a new event (id 0) is handed over as
		// the gateway's reply would be.
		ConnectionThreadFrame f = new ConnectionThreadFrame(null);
		f.setData(new ZdarzenieCzasowe("Nowe", -1, "").getDataWithId());
		f.setEventSceneNames(new ArrayList<String>());
		f.setEventButtonsNames(new ArrayList<String>());
		// Delivering the message to the connection thread fills the open screen as the gateway's
		// reply would.
		Model.getInstance().getConnectionThread().sendMessage(new Message(Message.Type.GET_TIME_EVENT, f));
		waitFor(() -> text(z, R.id.timeButton).equals("00:00"));
		z.changeButtonClicked(null);
		// A new event is saved, not edited, so the saved toast shows, and the event list then
		// holds it.
		waitFor(() -> toastShown(z.getString(R.string.zdarzenia_zapisano)));
		final MenuActivity a = open(MenuActivity.class, root("Czasowe")).get();
		waitFor(() -> list(a).getCount() == 1);
	}

	// ------------------------------------------------------------------ configuration

	@Test
	public void configurationEntriesOpenTheCurrentScreens() throws Exception {
		ActivityController<MenuActivity> c = open(MenuActivity.class, root("Konfiguracja"));
		MenuActivity a = c.get();
		// This node allows no new items.
		assertEquals(View.GONE, a.findViewById(R.id.new_item_button).getVisibility());
		// Six entries: the first five open the screens listed below, and the sixth asks to
		// restart.
		assertEquals(6, list(a).getCount());
		Class<?>[] opens = { UserActivity.class, NetworkActivity.class, LoginActivity.class, DateTimeActivity.class,
				AboutSystemActivity.class };
		for (int i = 0; i < opens.length; i++) {
			tap(list(a), i);
			assertEquals(opens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		loginAdmin(); // the logout entry logged out
		tap(list(a), 5);
		answer(null);
		waitFor(() -> gw.getTransmissions().contains("RESTART"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The restart timer is cancelled so that it does not run into later tests.
		a.restartTimer.cancel();
	}
}
