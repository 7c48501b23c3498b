/*
 * Describes one transmitter button, saved to XML through Simple XML, with a name, two timing
 * values, a position and press bytes kept as a hex string. Either press setter also derives the
 * release bytes, so the hex string and the press and release arrays stay consistent. The stored
 * name carries a prefix, "." for a button name or ":" for a group name, which the getters handle.
 */
package pl.bralefen.extafreeplus.model.base;

import java.util.Arrays;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

@Root
public class Button {

	private byte[] pressData;

	private byte[] releaseData;

	@Element(required = false)
	private String pressDataString;

	@Attribute
	private String name;

	@Attribute
	private int time;

	@Attribute
	private int timeOfDuration;

	@Attribute
	private int position;

	/**
	 * Used by the XML reader: defaults are set first, and the hex element is converted only when
	 * present; the name attribute is stored as read, with its prefix.
	 */
	public Button(@Attribute(name = "position") int position,
			@Element(name = "pressDataString") String pressData,
			@Attribute(name = "name") String name,
			@Attribute(name = "time") int time,
			@Attribute(name = "timeOfDuration") int timeOfDuration) {
		super();
		this.pressData = new byte[0];
		this.releaseData = new byte[0];
		this.pressDataString = "";
		this.name = ".";
		this.time = 1;
		this.timeOfDuration = 1;
		this.position = 0;
		if (pressData != null) {
			setPressDataString(pressData);
		}
		this.name = name;
		this.time = time;
		this.timeOfDuration = timeOfDuration;
		this.position = position;
	}

	public Button(byte[] pressData, String name, int time, int timeOfDuration) {
		super();
		this.pressData = new byte[0];
		this.releaseData = new byte[0];
		this.pressDataString = "";
		this.name = ".";
		this.time = 1;
		this.timeOfDuration = 1;
		this.position = 0;
		setPressData(pressData);
		this.time = time;
		this.timeOfDuration = timeOfDuration;
		// Names that already start with "." or ":" are kept as they are; any other name gets ".",
		// so "Lamp" becomes ".Lamp".
		if (name.startsWith(".") || name.startsWith(":")){
			this.name = name;
		}else{
			this.name = "." + name;
		}
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public byte[] getPressData() {
		return pressData;
	}

	/**
	 * The release bytes are a copy of the press bytes with index 3 incremented, but only for 4 or
	 * 6 byte arrays: 01 02 03 10 gives 01 02 03 11. Other lengths give an identical copy, and a
	 * length between 1 and 3 never reaches the increment.
	 */
	public void setPressData(byte[] pressData) {
		this.pressData = pressData;
		this.releaseData = pressData.clone();
		if (pressData.length == 6 || pressData.length == 4) {
			releaseData[3]++;
		}
		this.pressDataString = ConnectionThread.toHexString(pressData);
	}

	public void setPressDataString(String pressData) {
		this.pressDataString = pressData;
		byte[] bytes = ConnectionThread.toByteArray(pressData);
		setPressData(bytes);
	}

	public byte[] getReleaseData() {
		return releaseData;
	}

	/**
	 * Returns the name without its "." prefix; for a group name starting with ":" it returns "".
	 */
	public String getName() {
		if (name.startsWith(".")) {
			return name.substring(1);
		} else {
			return "";
		}
	}

	public String getAllName() {
		return name;
	}

	public void setName(String name) {
		this.name = "." + name;
	}

	public void setGroupName(String name) {
		this.name = ":" + name;
	}

	public String getGroupName() {
		if (name.startsWith(":")) {
			return name.substring(1, name.length() - 2);
		} else {
			return "";
		}
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getTimeOfDuration() {
		return timeOfDuration;
	}

	public void setTimeOfDuration(int timeOfDuration) {
		this.timeOfDuration = timeOfDuration;
	}

	@Override
	public String toString() {
		return "Button [pressData=" + Arrays.toString(pressData) + "string" + pressDataString
				+ ", releaseData=" + Arrays.toString(releaseData) + ", name="
				+ name + ", time=" + time + ", timeOfDuration="
				+ timeOfDuration + "]";
	}

	public int getPosition() {
		return position;
	}

}
