/*
 * Robolectric tests that drive the transmitter screens through helpers inherited from KeysScreens
 * and a simulated gateway held in gw. Each test seeds config() with remotes, opens a menu or
 * transmitter activity on a position, and acts on it by clicks, taps on the remote picture at
 * given coordinates, and dialog answers. It then checks what reached the gateway through sent()
 * and gw.getTransmissions(), and checks the list read back through saved() after blinks(). Cloning
 * tests feed keys through gw or hear() and answer the questions raised until cloningEnded().
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.Transmitter;
import pl.bralefen.extafreeplus.model.connection.ConnectionThread;
import pl.bralefen.extafreeplus.model.connection.ConnectionThreadFrame;
import pl.bralefen.extafreeplus.model.connection.Message;

/** Transmitters: add, press, learn, clone, rename, delete, colour. */
@RunWith(RobolectricTestRunner.class)
public class TransmitterScreensTest extends KeysScreens {

	@Test
	public void addsOneTransmitterOfEachTypeButNotTheDefinedOne() throws Exception {
		MenuActivityTransmitter menu = open(MenuActivityTransmitter.class, "x", 0);
		click(menu, R.id.new_item_button);
		NewTransmitterActivity types = next(menu, NewTransmitterActivity.class);
		// Row 6 must leave the type screen open; finishing is only checked after rows 0 to 5 have
		// each been chosen.
		row(types, 6);
		assertFalse(types.isFinishing());
		for (int i = 0; i < 6; i++)
			row(types, i);
		assertTrue(types.isFinishing());
		blinks(types);
		List<Transmitter> list = saved().getTransmitterList();
		assertEquals(6, list.size());
		String got = "";
		for (Transmitter t : list)
			got += t.getTransmitterType() + ":" + t.getListOfButtons().size() + ":" + t.getName() + " ";
		// Entries read type:button count:name in list order, so rows 0 to 5 give RNK02, RNK04,
		// P257_2, P257_4, P256_8 and P260, with 2, 4, 2, 4, 8 and 5 buttons.
		assertEquals("RNK02:2:Nowy nadajnik RNK04:4:Nowy nadajnik P257_2:2:Nowy nadajnik "
				+ "P257_4:4:Nowy nadajnik P256_8:8:Nowy nadajnik P260:5:Nowy nadajnik ", got);
	}

	@Test
	public void pressLearnsAFreeSerialThenSendsUntilThePoolIsEmpty() throws Exception {
		config().getTransmitterList().add(remote(Transmitter.Type.RNK02));
		ActivityController<TransmitterActivity> c = control(TransmitterActivity.class, "transmitterPos", 0);
		AppHarness.pauseAndResumeKeepsListener(c);
		TransmitterActivity rnk = c.get();
		View image = rnk.findViewById(R.id.nadajnikImage);
		// The press is held (down only) so the learnt frame can be checked before the release is
		// sent.
		tap(image, 640, 590, 50, 30, MotionEvent.ACTION_DOWN); // held until the code is learnt
		sent("KEY 107a15010000");
		tap(image, 640, 590, 50, 30, MotionEvent.ACTION_UP);
		tap(image, 640, 590, 50, 60);
		// The frames are checked in order, and button 1 must end up holding the third of them.
		sent("KEY 107a15010000", "KEY 107a15020000", "KEY 107a15030000", "KEY 107a15040000");
		blinks(rnk);
		assertEquals("107a15030000", key(saved().getTransmitterList().get(0).getListOfButtons().get(1)));

		// With no free serials, a press on a code-less button must show the end-of-pool toast and
		// leave its press data empty.
		gw.setFreeSerials(0);
		config().getTransmitterList().add(remote(Transmitter.Type.P257_2));
		TransmitterActivity p257 = open(TransmitterActivity.class, "transmitterPos", 1);
		tap(p257.findViewById(R.id.nadajnikImage), 552, 982, 50, 30);
		AppHarness.waitFor(() -> AppHarness.toastShown(p257.getString(R.string.nadajnik_koniec_puli)));
		assertEquals(0, config().getTransmitterList().get(1).getListOfButtons().get(0).getPressData().length);
		// Raising the pool again proves the refusal left the screen able to learn on the next
		// press.
		gw.setFreeSerials(1); // presses work again after the refusal
		tap(p257.findViewById(R.id.nadajnikImage), 552, 982, 50, 30);
		AppHarness.waitFor(() -> config().getTransmitterList().get(1).getListOfButtons().get(0).getPressData().length > 0);
	}

	@Test
	public void clonesOneButtonAfterOneRefusal() throws Exception {
		config().getTransmitterList().add(remote(Transmitter.Type.P257_4));
		TransmitterActivity a = open(TransmitterActivity.class, "transmitterPos", 0);
		click(a, R.id.editButton);
		tap(a.findViewById(R.id.nadajnikImage), 556, 1016, 60, 30);
		pick(0);
		// hear() returns the question raised for the heard key, and its text must contain 1234.
		AlertDialog question = hear("341213050000");
		assertTrue(shadowOf(question).getMessage().toString().contains("1234"));
		// Refusing the first key keeps cloning open, so the next heard key raises a new question.
		answer(null, AlertDialog.BUTTON_NEGATIVE);
		hear("341213070000");
		answer(null);
		cloningEnded();
		blinks(a);
		List<Button> b = saved().getTransmitterList().get(0).getListOfButtons();
		assertEquals("341213070000", key(b.get(1)));
		// Only the tapped button (index 1) takes the accepted key; button 0 keeps no press data.
		assertEquals(0, b.get(0).getPressData().length);
	}

	@Test
	public void renamesButtonsAndTheirGroup() throws Exception {
		config().getTransmitterList().add(remote(Transmitter.Type.P256_8));
		TransmitterActivity a = open(TransmitterActivity.class, "transmitterPos", 0);
		View image = a.findViewById(R.id.nadajnikImage);
		click(a, R.id.editButton);
		tap(image, 482, 998, 37, 29);
		// In the context list, entry 1 renames the button and entry 2 renames its group.
		pick(1);
		answer("Lampa");
		sent("KEY 107a15010000"); // the button had no code: it got one
		tap(image, 482, 998, 37, 29);
		pick(2);
		answer("Salon");
		assertEquals("Salon", ((TextView) a.findViewById(R.id.textGroup1)).getText().toString());
		// This point is below the first one and selects the second button, whose label is
		// textButton2.
		tap(image, 482, 998, 37, 37);
		pick(1);
		answer("Nocna");
		assertEquals("Nocna", ((TextView) a.findViewById(R.id.textButton2)).getText().toString());
		blinks(a);
		List<Button> b = saved().getTransmitterList().get(0).getListOfButtons();
		assertEquals(".Salon .Nocna", b.get(0).getAllName() + " " + b.get(1).getAllName());
	}

	@Test
	public void p260ColourIsSentOnceButtonOneHasACode() throws Exception {
		config().getTransmitterList().add(remote(Transmitter.Type.P260));
		TransmitterActivity a = open(TransmitterActivity.class, "transmitterPos", 0);
		View image = a.findViewById(R.id.nadajnikImage);
		// Before button one has a code, a colour tap must send nothing within the 300 ms wait.
		tap(image, 478, 828, 50, 62);
		AppHarness.settle(300);
		assertTrue(gw.getTransmissions().isEmpty());
		tap(image, 478, 828, 50, 30);
		sent("KEY 107a15013000");
		tap(image, 478, 828, 60, 62);
		AppHarness.waitFor(() -> gw.getTransmissions().size() == 2);
		// The colour frame reuses button one's key followed by three decimal values.
		assertTrue(gw.getTransmissions().get(1).matches("RGB 107a15013000 \\d+ \\d+ \\d+"));
	}

	@Test
	public void clonesAWholeRemoteIgnoringKeysOfAnotherType() throws Exception {
		config().getTransmitterList().add(remote(Transmitter.Type.RNK02));
		ActivityController<MenuActivityTransmitter> c = control(MenuActivityTransmitter.class, "x", 0);
		AppHarness.pauseAndResumeKeepsListener(c);
		MenuActivityTransmitter menu = c.get();
		// Entry 1 of row 0's long-press menu starts cloning the whole remote.
		longPress(menu, 0, 1);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppHarness.waitFor(gw::isCloning);
		// This key differs from the later ones in its third byte, and it must raise no new
		// question.
		gw.hearKey(new byte[] { 0x34, 0x12, 2, 1, 0, 0 });
		AppHarness.settle(300);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
		AlertDialog first = hear("341201010000");
		// The same key heard twice gives two questions; the latest is answered by answer(null),
		// the earlier by its own positive button.
		hear("341201010000"); // pressed twice: two questions, both confirmed
		answer(null);
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		cloningEnded();
		// A key that comes after the end of cloning finds no transmitter and is dropped.
		ConnectionThreadFrame late = new ConnectionThreadFrame(null);
		late.setData(ConnectionThread.toByteArray("341201050000"));
		Model.getInstance().getConnectionThread().sendMessage(new Message(Message.Type.GET_CLONED_KEY, late));
		AppHarness.settle(300);
		blinks(menu);
		List<Button> b = saved().getTransmitterList().get(0).getListOfButtons();
		// Only the confirmed keys are stored, so the late key leaves both buttons unchanged.
		assertEquals("341201010000 341201030000", key(b.get(0)) + " " + key(b.get(1)));
	}

	@Test
	public void renamesAndDeletesATransmitter() throws Exception {
		config().getTransmitterList().add(remote(Transmitter.Type.RNK02));
		config().getTransmitterList().add(remote(Transmitter.Type.RNK04));
		MenuActivityTransmitter menu = open(MenuActivityTransmitter.class, "x", 0);
		// Entry 2 of a row's long-press menu renames that transmitter and entry 3 deletes it; the
		// delete is confirmed with answer(null).
		longPress(menu, 1, 2);
		answer("Brama");
		longPress(menu, 0, 3);
		answer(null);
		blinks(menu);
		List<Transmitter> list = saved().getTransmitterList();
		assertEquals(1, list.size());
		assertEquals("Brama", list.get(0).getName());
		// The on-screen list must shrink along with the stored list.
		assertEquals(1, menu.<android.widget.ListView>findViewById(R.id.listView).getAdapter().getCount());
	}
}
