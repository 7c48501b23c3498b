/*
 * Round-trips a user's configuration through UserBase. One test fills the lists of the object that
 * getUserBase returns, calls saveUserBase, and checks that a fresh UserBase of the same name gives
 * back the transmitter, sequence step, sensor and nested house entries. The other test adds 50
 * scenes on a second thread while the test thread keeps calling getMenu(500), then checks that
 * every scene still has all 20 buttons. Each test uses its own name, user1 or user2.
 */
package pl.bralefen.extafreeplus.model.base;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's configuration is written as XML and read back by the next UserBase of that name. */
@RunWith(RobolectricTestRunner.class)
public class UserBaseXmlTest {

    @Test
    public void configurationSurvivesSaveAndLoad() {
        UserBase base = new UserBase(RuntimeEnvironment.getApplication(), "user1");
        UserBase_ config = base.getUserBase();
        // One button with a six-byte press code; after the reload, hex turns it back into
        // 010203013000.
        ArrayList<Button> buttons = new ArrayList<Button>(Arrays.asList(
                new Button(new byte[] {1, 2, 3, 1, 0x30, 0}, "lamp", 1, 1)));
        config.getTransmitterList().add(new Transmitter(0, "Salon", "drawable/nadajnik_rnk_02",
                MenuElement.Type.TRANSMITTER, 2, Transmitter.Type.RNK02, buttons));
        // The 25 and 5 of this step are read back below through getTime and getTimeOfDuration.
        config.getSequenceList().add(new Sequence(1, "Wieczór", "", MenuElement.Type.SEQUENCE,
                new ArrayList<Button>(Arrays.asList(new Button(new byte[] {1, 2, 3, 1, 0, 0}, "lamp", 25, 5)))));
        config.getSensorList().add(new Sensor(2, "Ruch", "drawable/pictogram_czujnik_ruchu_a",
                MenuElement.Type.SENSOR, Sensor.SensorType.MOVE, (String) null));
        ArrayList<House> rooms = new ArrayList<House>();
        // A House that wraps a transmitter, nested in the category below; it is reached after
        // reading through floor.getHouseList().
        rooms.add(new House(new Transmitter(0, "Lampa", "drawable/pictogram_zarowka", MenuElement.Type.TRANSMITTER,
                1, Transmitter.Type.ONOFF, new ArrayList<Button>())));
        // An icon read from an old database row may be null; it must not stop the file being written.
        config.getHouseList().add(new House(0, "Parter", null, MenuElement.Type.CATEGORY, 0,
                Transmitter.Type.DEF, new ArrayList<Button>(), rooms));
        // The lists were filled in place, so this write relies on getUserBase having handed out
        // the same object that saveUserBase writes.
        base.saveUserBase();

        // A separate UserBase of the same name, so the values checked below can only come from
        // what was saved.
        UserBase_ read = new UserBase(RuntimeEnvironment.getApplication(), "user1").getUserBase();

        Transmitter t = read.getTransmitterList().get(0);
        // Joining the fields into one string lets a single assertEquals show every mismatch at
        // once.
        assertEquals("Salon RNK02 lamp 010203013000", t.getName() + " " + t.getTransmitterType() + " "
                + t.getListOfButtons().get(0).getName() + " " + hex(t.getListOfButtons().get(0).getPressData()));
        Button step = read.getSequenceList().get(0).getListOfButtons().get(0);
        assertEquals("Wieczór 25 5", read.getSequenceList().get(0).getName() + " " + step.getTime() + " " + step.getTimeOfDuration());
        assertEquals(Sensor.SensorType.MOVE, read.getSensorList().get(0).getSensorType());
        assertEquals(MenuElement.Type.SENSOR, read.getSensorList().get(0).getType());
        House floor = read.getHouseList().get(0);
        // The category must keep its type and name even though its icon was null.
        assertEquals(MenuElement.Type.CATEGORY, floor.getType());
        assertEquals("Parter", floor.getName());
        House lamp = floor.getHouseList().get(0);
        assertEquals("Lampa " + MenuElement.Type.TRANSMITTER + " " + Transmitter.Type.ONOFF,
                lamp.getName() + " " + lamp.getType() + " " + lamp.getTransmitterType());
    }

    @Test
    public void scenesSavedOnOneThreadKeepTheirButtonsWhileAnotherReads() throws Exception {
        UserBase base = new UserBase(RuntimeEnvironment.getApplication(), "user2");
        List<Przycisk> keys = new ArrayList<Przycisk>();
        for (int i = 0; i < 20; i++)
            keys.add(new Przycisk(".k" + i, new byte[] {1, 2, 3, 1, 0, 0}));
        // The writer adds scenes s0 to s49 under menu 500; an exception on this thread does not
        // fail the test directly, only through the counts checked below.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 50; i++)
                base.addScena(new Scena("s" + i, 500, "", keys));
        });
        writer.start();
        // Reads overlap the writes for as long as the writer runs.
        while (writer.isAlive())
            base.getMenu(500);
        // Once isAlive has returned false, everything the writer did happens-before this read, so
        // all 50 scenes must be visible.
        List<Menu> scenes = base.getMenu(500);
        assertEquals(50, scenes.size());
        for (Menu m : scenes)
            assertEquals(20, base.getScena(m).getListOfButtons().size());
    }

    /**
     * Two lowercase hex digits per byte; the 0xff mask prints (byte) 0xff as ff instead of a
     * sign-extended value.
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
