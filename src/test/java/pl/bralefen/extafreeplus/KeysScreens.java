package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import gateway.Gateway;
import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.base.UserBase;
import pl.bralefen.extafreeplus.model.base.UserBase_;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

/** What the transmitter, house and scene screen tests share: a logged-in admin and screen gestures. */
abstract class KeysScreens {

	/**
	 * Set anew by each test's login. The instance helpers read its transmissions and cloning
	 * state.
	 */
	Gateway gw;

	/**
	 * Logs in; the synchro button starts hidden. The screens' periodic check of the gateway's copy
	 * (its timers outlive the screens of earlier tests) is held off for the class's JVM, and what
	 * earlier screens left queued runs first, so only a change shows the button.
	 */
	@Before
	public void login() throws Exception {
		// The field is private and static, so it is set by reflection with a null receiver. It is
		// set before the gateway and login start, so it is already in place while they run.
		loadSynchroState().set(null, ParentActivity.SynchroState.WAITING);
		gw = AppHarness.startGateway();
		AppHarness.loginAdmin();
		AppHarness.settle(100);
		// This is reset only after the settle, so whatever the queued work set is overwritten.
		// blinks() then passes only after a change made by the test itself.
		ParentActivity.synchroState = ParentActivity.SynchroState.NO;
	}

	private static Field loadSynchroState() throws Exception {
		Field f = ParentActivity.class.getDeclaredField("loadSynchroState");
		f.setAccessible(true);
		return f;
	}

	static UserBase_ config() {
		return Model.getInstance().getUserBase().getUserBase();
	}

	/** The configuration as saveChanges wrote it to its XML file. */
	static UserBase_ saved() {
		// A fresh UserBase over the file named by the gateway's serial number plus "_admin.db".
		// This is unlike config(), which returns the in-memory copy.
		return new UserBase(RuntimeEnvironment.getApplication(),
				Model.getInstance().getConnectionThread().getSerialNumber() + "_admin.db").getUserBase();
	}

	/** A transmitter of that type whose buttons get the given keys, or none. */
	static Transmitter remote(Transmitter.Type type, String... keys) {
		ArrayList<Button> b = new ArrayList<Button>();
		for (int i = 0; i < type.getButtonNumber(); i++)
			b.add(new Button(ConnectionThread.toByteArray(i < keys.length ? keys[i] : ""), "", 1, 1));
		return new Transmitter(0, "Pilot", type.getIconName(), MenuElement.Type.TRANSMITTER,
				type.getButtonNumber(), type, b);
	}

	static String key(Button b) {
		return ConnectionThread.toHexString(b.getPressData());
	}

	static void idle() {
		// Runs every task posted to the main looper so far, so posted UI work has finished before
		// the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> c, String extra, int value) {
		return control(c, extra, value).get();
	}

	static <T extends Activity> ActivityController<T> control(Class<T> c, String extra, int value) {
		// setup() carries the activity through create, start and resume, with the single int extra
		// the screen reads.
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)
				.putExtra(extra, value)).setup();
	}

	/** Builds the screen the activity started last. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// The class is checked first, so a wrong screen fails here rather than in a cast.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Touches the view, laid out w x h, at x %, y %: down, then up, or the actions given. */
	static void tap(View v, int w, int h, float x, float y, int... actions) {
		// The view needs a size for the percent coordinates to land inside it. For example, 100 x
		// 100 at 50 %, 50 % gives the point (50, 50).
		v.layout(0, 0, w, h);
		// With no actions given, the touch is a down followed by an up.
		for (int action : actions.length > 0 ? actions : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, w * x / 100, h * y / 100, 0));
		idle();
	}

	static void tap(Activity a, int id) {
		tap(a.findViewById(id), 100, 100, 50, 50);
	}

	static void row(Activity a, int pos) {
		((ListView) a.findViewById(R.id.listView)).performItemClick(null, pos, pos);
		idle();
	}

	/** Picks an entry of the list dialog shown last. */
	static void pick(int item) {
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, item, item);
		idle();
	}

	static void longPress(Activity a, int pos, int item) {
		ListView lv = a.findViewById(R.id.listView);
		// The listener is called directly, then the looper is idled so that the options dialog is
		// showing when pick reads it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		idle();
		pick(item);
	}

	/** Types into the last alert's field (unless null) and presses one of its buttons. */
	static void answer(String text, int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The alert's custom view is taken to be the EditText that the answer is typed into.
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(which).performClick();
		idle();
	}

	static void answer(String text) {
		answer(text, AlertDialog.BUTTON_POSITIVE);
	}

	/** The stand-in hears a key once it is cloning; returns the question the screen asks. */
	AlertDialog hear(String key) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Waiting for cloning to start keeps the key from being heard before the screen listens.
		// before lets the next wait detect a newly shown alert.
		AppHarness.waitFor(gw::isCloning);
		gw.hearKey(ConnectionThread.toByteArray(key));
		AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits until cloning has ended on the stand-in. */
	void cloningEnded() throws Exception {
		AppHarness.waitFor(() -> !gw.isCloning());
	}

	/** Waits until the stand-in transmitted exactly these, in this order. */
	void sent(String... lines) throws Exception {
		// First waits for at least as many lines as expected. The extra 100 ms then lets any late
		// surplus arrive, so the exact-list comparison catches extra lines as well as wrong order.
		AppHarness.waitFor(() -> gw.getTransmissions().size() >= lines.length);
		AppHarness.settle(100);
		assertEquals(Arrays.asList(lines), new ArrayList<String>(gw.getTransmissions()));
	}

	/** After a change the synchro button shows (and blinks). */
	static void blinks(Activity a) throws Exception {
		// This is the sign the helpers use that a change was written, before saved() is read.
		AppHarness.waitFor(() -> a.findViewById(R.id.synchro_button).getVisibility() == View.VISIBLE);
	}
}
