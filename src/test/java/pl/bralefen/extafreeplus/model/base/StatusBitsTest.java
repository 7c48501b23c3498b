/*
 * Checks that the flag readers of Sensor, Czujnik and GateStatus still find a low bit when the
 * same byte also has its top bit set, which makes the byte negative in Java.
 */
package pl.bralefen.extafreeplus.model.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.bralefen.extafreeplus.model.connection.GateStatus;

/** Flag bits read from bytes whose top bit is also set (a byte is signed in Java). */
@RunWith(RobolectricTestRunner.class)
public class StatusBitsTest {

	@Test
	public void flagsAreReadWhenTheTopBitIsSetToo() {
		// Sensor record, byte 6: the battery bit 0x08 beside the top bit 0x80.
		byte[] record = { 0, 0, 0, 0x61, 0x12, 0x34, (byte) 0x88, 0x15, 0, 0 };
		assertTrue(new Sensor(0, "T", "", MenuElement.Type.SENSOR, Sensor.SensorType.TEMP, record).isBatteryLow());
		// Czujnik is built on the same record, so both models must agree on the flag.
		assertTrue(new Czujnik(1, record, 0).isBatteryLow());

		// Status, byte 0: dhcp (bit 0) with the top bit set; flash (bit 4) clear.
		byte[] status = new byte[60];
		// 0x81 is -127 as a signed byte: bit 0 is set and bit 4 is clear.
		status[0] = (byte) 0x81;
		GateStatus s = new GateStatus(status);
		assertTrue(s.isDhcp());
		assertFalse(s.isFlash());
	}
}
