/*
 * A Transmitter that can contain nested House entries, read from and written to XML through Simple
 * XML, with the constructor parameters bound to the attributes and element lists. Building a House
 * from a plain Transmitter keeps its position, name, icon, types, button count and button list,
 * but starts with no nested houses. getTypes offers the same four transmitter types as Dom.
 */
package pl.bralefen.extafreeplus.model.base;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class House extends Transmitter {
	@ElementList(required = false)
	private ArrayList<House> houseList;

	public House(@Attribute(name = "position") int position,
			@Attribute(name = "name") String name,
			@Attribute(name = "icon") String icon,
			@Attribute(name = "type") MenuElement.Type type,
			@Attribute(name = "buttonNumber") int buttonNumber,
			@Attribute(name = "transmitterType") Transmitter.Type transmitterType,
			@ElementList(name = "listOfButtons") ArrayList<Button> listOfButtons,
			@ElementList(name = "houseList") ArrayList<House> houseList) {
		super(position, name, icon, type, buttonNumber, transmitterType,
				listOfButtons);
		this.houseList = houseList;
	}

	public House(Transmitter t) {
		super(t.getPosition(), t.getName(), t.getIcon(), t.getType(),
				t.getButtonNumber(), t.getTransmitterType(),
				t.getListOfButtons());
		// The nested list starts as null rather than empty, so callers must check for null before
		// iterating.
		this.houseList = null;
	}

	public ArrayList<House> getHouseList() {
		return houseList;
	}

	public void setHouseList(ArrayList<House> houseList) {
		this.houseList = houseList;
	}

	/**
	 * Builds a new list on every call, so callers can change it freely.
	 */
	public static List<Transmitter.Type> getTypes() {
		List<Transmitter.Type> list = new ArrayList<Transmitter.Type>();

		list.add(Transmitter.Type.ONOFF);
		list.add(Transmitter.Type.ON_OFF);
		list.add(Transmitter.Type.ROLETY);
		list.add(Transmitter.Type.RGB1);

		return list;
	}
}
