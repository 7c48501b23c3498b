/*
 * Turns one sensor reading into a menu entry. The raw bytes are decoded into type, serial, state
 * byte, illuminance, temperature, a battery flag and an optional timestamp, and the decoded values
 * set the entry's table text, icon and stored hex description. All constructors go through
 * setData, so an entry rebuilt from a saved Menu decodes the hex kept in its activity description
 * again. getCzujnikList splits a concatenated state buffer into 14-byte records.
 */
package pl.bralefen.extafreeplus.model.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

public class Czujnik extends Menu {
	private byte[] dataWithTime;
	private byte[] data;
	private byte[] serial;
	private byte przycisk;

	int lux = 0;
	float temp = 0;
	boolean batteryLow = false;

	private long time;
	ExtaFreeType type;

	public Czujnik(int parentId, byte[] sensorData, int tableId) {
		super(parentId, "Nowy czujnik", "drawable/klawisz_dodaj", "CzujnikActivity",
				"", "", tableId);
		setData(sensorData);
	}

	public Czujnik(Menu m) {
		super(m.getId(), m.getParentId(), m.getPosition(), m.getName(),
				m.getIcon(), m.getActivity(), m.getActivityDesc(),
				m.getTable(), m.getTableId());
		// The stored hex holds the 10 data bytes without the time, so a sensor rebuilt this way
		// always gets time -1.
		byte[] sensorData = ConnectionThread.toByteArray(m.getActivityDesc());
		this.setTableId(m.getTableId());
		setData(sensorData);
	}

	public Czujnik(Menu m, byte[] sensorData) {
		super(m.getId(), m.getParentId(), m.getPosition(), m.getName(),
				m.getIcon(), m.getActivity(), m.getActivityDesc(),
				m.getTable(), m.getTableId());
		this.setTableId(m.getTableId());
		setData(sensorData);
	}

	public int getLux() {
		return lux;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	@Override
	public void setTableId(int table) {
		super.setTableId(table);

		// Table 1 on an RCL01 shows illuminance, so it gets the lux icon.
		if (table == 1 && this.type == ExtaFreeType.RCL01) {
			this.setIcon("drawable/pictogram_czujnik_lux");
		}
	}

	private void setData(byte[] sensorData) {
		dataWithTime = sensorData.clone();

		// Wbudowany czas
		if (sensorData.length == 14) {
			data = new byte[10];
			System.arraycopy(sensorData, 4, data, 0, 10);
			// A 14-byte record starts with a 4-byte little-endian time: 0A 00 00 00 gives 10. All
			// four bytes FF mean there is no time, which is stored as -1.
			long t = 0;
			for (int i = 0; i < 4; i++) {
				t += ((long) sensorData[i] & 0xffL) << (8 * i);
			}
			this.time = t;
			if (this.time == Long.parseLong("FFFFFFFF", 16)) {
				this.time = -1;
			}
		} else {
			data = sensorData.clone();
			this.time = -1;
		}

		// Data must have at least 9 bytes, because index 8 is read below. Byte 3 selects the type,
		// bytes 4 and 5 form the serial, and byte 0 is the state.
		type = ExtaFreeType.getType(data[3]);

		serial = new byte[2];
		serial[0] = data[4];
		serial[1] = data[5];

		przycisk = data[0];

		// Illuminance is 20 bits, taken from the low nibble of byte 0, then byte 1, then byte 2:
		// 0x01, 0x02, 0x03 gives 65536 + 512 + 3 = 66051.
		lux = (data[2] & 0xff) + (data[1] & 0xff) * 256
				+ (data[0] & 0x0f) * 256 * 256;

		// The sign bit of byte 7 marks a negative value; the low 7 bits are whole degrees and byte
		// 8 gives tenths, so 0x85, 0x03 gives -5.3.
		if (data[7] < 0) {
			Log.i("TEMP", ConnectionThread.toHexString(data));
			temp = (float) ((data[7] & 0x7f) + (data[8] & 0xff) / 10.0);
			temp = temp * (-1.0f);
		} else {
			temp = (float) ((data[7] & 0xff) + (data[8] & 0xff) / 10.0);
		}

		// The OR with 0xf7 gives 0xff only when bit 0x08 of byte 6 is set; the flag is only ever
		// set to true here.
		if (((data[6] & 0xff) | 0xf7) == 0xff) {
			this.batteryLow = true;
		}

		// An RCL01 shows temperature in table 0, for example "21.5 °C", and illuminance in any
		// other table, for example "300 lx".
		if (type == ExtaFreeType.RCL01) {
			if (this.getTableId() == 0) {
				this.setTable(Float.toString(temp) + " °C");
			} else {
				this.setTable(Integer.toString(lux) + " lx");
			}
		}

		this.setActivityDesc(ConnectionThread.toHexString(data));

		if (type == ExtaFreeType.RCK01) {
			if (przycisk == 1) {
				this.setIcon("drawable/pictogram_czujnik_drzwi_z");
			} else {
				this.setIcon("drawable/pictogram_czujnik_drzwi_o");
			}
		} else if (type == ExtaFreeType.RCL01) {
			if (this.getTableId() == 0) {
				this.setIcon("drawable/pictogram_czujnik_temp");
			} else {
				this.setIcon("drawable/pictogram_czujnik_lux");
			}
		} else if (type == ExtaFreeType.RCR01) {
			// A time of -1 (no timestamp) is not above 15, so it selects the second motion icon.
			if (time > 15) {
				this.setIcon("drawable/pictogram_czujnik_ruchu_s");
			} else {
				this.setIcon("drawable/pictogram_czujnik_ruchu_a");
			}
		}
	}

	public byte[] getDataWithTime() {
		return dataWithTime;
	}

	public byte[] getData() {
		return data;
	}

	public byte getPrzycisk() {
		return przycisk;
	}

	public byte[] getSerial() {
		return serial;
	}

	public long getTime() {
		return time;
	}

	public ExtaFreeType getType() {
		return type;
	}

	public static List<Czujnik> getCzujnikList(int parentId, byte[] sensorsState) {
		List<Czujnik> list = new ArrayList<Czujnik>();
		// The buffer length must be a multiple of 14, or arraycopy throws on the last record;
		// every sensor is created with table 0.
		for (int i = 0; i < sensorsState.length; i += 14) {
			byte[] tmp = new byte[14];
			System.arraycopy(sensorsState, i, tmp, 0, 14);
			Czujnik c = new Czujnik(parentId, tmp, 0);
			list.add(c);
		}

		return list;
	}

	public String getAddData() {
		return getTable();
	}
}
