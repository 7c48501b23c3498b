package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.House;
import pl.bralefen.extafreeplus.model.base.Transmitter;

/** House: categories, devices, operating and cloning a device's button. */
@RunWith(RobolectricTestRunner.class)
public class HouseScreensTest extends KeysScreens {

	@Test
	public void categoriesAreAddedRenamedGivenAnIconNestedAndDeletedWithTheirContents() throws Exception {
		// The controller is kept, not just the activity, so that pauseAndResumeKeepsListener can
		// cycle the screen's lifecycle before it is used.
		ActivityController<MenuActivityHouse> c = control(MenuActivityHouse.class, "x", 0);
		AppHarness.pauseAndResumeKeepsListener(c);
		MenuActivityHouse top = c.get();
		click(top, R.id.new_category_button);
		// For a category row, option 0 of the long-press menu asks for a name, which answer types
		// and confirms. Option 1 opens the icon chooser and option 2 asks to confirm a delete, as
		// the later steps use them.
		longPress(top, 0, 0);
		answer("Parter");
		longPress(top, 0, 1);
		// The icon is taken on a touch-down event dispatched inside the button at (1, 1), not on a
		// click.
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButton3)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Tapping the category starts a nested MenuActivityHouse, which next builds from the
		// started intent.
		row(top, 0);
		MenuActivityHouse floor = next(top, MenuActivityHouse.class);
		click(floor, R.id.new_category_button);
		blinks(floor);
		// saved() rereads the file, so these asserts see what was persisted and not just the
		// in-memory model.
		House parter = saved().getHouseList().get(0);
		assertEquals("Parter drawable/pictogram_ogrod 1", parter.getName() + " " + parter.getIcon() + " "
				+ parter.getHouseList().size());
		assertEquals("Nowa kategoria", parter.getHouseList().get(0).getName());

		// Deleting the top category also takes the category nested in it, so the saved list ends
		// empty.
		longPress(top, 0, 2);
		answer(null);
		assertEquals(0, saved().getHouseList().size());
	}

	@Test
	public void addsEachDeviceTypeThenRenamesAndDeletesOne() throws Exception {
		MenuActivityHouse menu = open(MenuActivityHouse.class, "x", 0);
		click(menu, R.id.new_item_button);
		NewHouseActivity types = next(menu, NewHouseActivity.class);
		// Each of the first four type rows adds one device, so four devices are listed before the
		// edits below.
		for (int i = 0; i < 4; i++)
			row(types, i);
		blinks(types);
		// A device row's menu differs from a category's: option 1 renames, option 2 is the icon
		// entry, and option 3 deletes, used here on the fourth device.
		longPress(menu, 0, 1);
		answer("Lampa");
		longPress(menu, 1, 2); // icon: nothing for a device
		longPress(menu, 3, 3);
		answer(null);
		String got = "";
		for (House h : saved().getHouseList())
			got += h.getTransmitterType() + ":" + h.getListOfButtons().size() + ":" + h.getName() + " ";
		// The result traces the edits: the first device renamed to Lampa, the second and third
		// left with the default name, and the fourth deleted. Each is shown with its type and
		// button count.
		assertEquals("ONOFF:1:Lampa ON_OFF:2:Nowy nadajnik ROLETY:2:Nowy nadajnik ", got);
	}

	@Test
	public void operatesOnOffBlindsAndRgbDevices() throws Exception {
		// Seeded devices sit at list positions 0, 1 and 2, which the housePos extra of each open
		// call selects.
		config().getHouseList().add(new House(remote(Transmitter.Type.ON_OFF)));
		config().getHouseList().add(new House(remote(Transmitter.Type.ROLETY, "aa0003010000", "aa0003030000")));
		config().getHouseList().add(new House(remote(Transmitter.Type.RGB1, "bb0015013000")));
		HouseActivity onOff = open(HouseActivity.class, "housePos", 0);
		View on = onOff.findViewById(R.id.imageButton1);
		tap(on, 100, 100, 50, 50, MotionEvent.ACTION_DOWN); // held until the code is learnt
		// The first press learns a code for the code-less device and sends it. sent waits until
		// exactly this one line was transmitted.
		sent("KEY 107a15010000");
		tap(on, 100, 100, 50, 50, MotionEvent.ACTION_UP);
		blinks(onOff);
		// Only the second button is tapped here; its lines are checked together with the blinds'
		// lines below.
		tap(onOff, R.id.imageButton2);
		HouseActivity blinds = open(HouseActivity.class, "housePos", 1);
		tap(blinds, R.id.imageButton2);
		// The list is cumulative, because transmissions are cleared only before the RGB part. It
		// holds four lines from the on/off device, then two from the blinds' second button, the
		// first of which is its seeded key.
		sent("KEY 107a15010000", "KEY 107a15020000", "KEY 107a15030000", "KEY 107a15040000", "KEY aa0003030000",
				"KEY aa0003040000");
		HouseActivity rgb = open(HouseActivity.class, "housePos", 2);
		// Clearing first leaves only the slider steps to compare.
		gw.getTransmissions().clear();
		List<String> drag = new ArrayList<String>(); // each step is sent, the last one last
		// Twenty steps, from 10 to 200. Each setProgress must produce its own RGB line with the
		// green value, in order.
		for (int g = 10; g <= 200; g += 10) {
			((SeekBar) rgb.findViewById(R.id.seekBarG)).setProgress(g);
			drag.add("RGB bb0015013000 0 " + g + " 0");
		}
		sent(drag.toArray(new String[0]));
	}

	@Test
	public void clonesAnRgbButtonIntoTheWholeDevice() throws Exception {
		config().getHouseList().add(new House(remote(Transmitter.Type.RGB1)));
		ActivityController<HouseActivity> c = control(HouseActivity.class, "housePos", 0);
		AppHarness.pauseAndResumeKeepsListener(c);
		HouseActivity rgb = c.get();
		click(rgb, R.id.editButton);
		tap(rgb, R.id.imageButton1);
		pick(0);
		hear("341215010000");
		// The positive answer accepts the heard key.
		answer(null);
		cloningEnded();
		blinks(rgb);
		List<Button> b = saved().getHouseList().get(0).getListOfButtons();
		// One heard key fills both buttons of the RGB1 device. The expected strings are what key()
		// renders from each button's press data.
		assertEquals("341215013000 341215033000", key(b.get(0)) + " " + key(b.get(1)));
	}
}
