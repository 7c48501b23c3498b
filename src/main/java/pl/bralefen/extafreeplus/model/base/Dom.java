/*
 * Specializes Nadajnik for house transmitters, fixing the activity to "DomActivity", the activity
 * description to "" and the table to "nadajniki". The first constructor builds a new entry with -1
 * as its last argument, and the second restores one with a known id, table id and position.
 */
package pl.bralefen.extafreeplus.model.base;

import java.util.ArrayList;
import java.util.List;

public class Dom extends Nadajnik {

	public Dom(String name, int parentId, Type type, String typeDesc,
			String icon, int buttonNumber, List<Przycisk> listOfButtons) {
		super(name, parentId, type, typeDesc, icon, buttonNumber,
				listOfButtons, "DomActivity", "", "nadajniki", -1);
	}

	public Dom(int id, int tableId, String name, int position, int parentId,
			Type type, String typeDesc, String icon, int buttonNumber,
			List<Przycisk> listOfButtons) {
		super(id, tableId, name, position, parentId, type, typeDesc, icon,
				buttonNumber, listOfButtons, "DomActivity", "", "nadajniki");
	}

	@Override
	public String toString() {
		return "Dom [type=" + getType() + ", typeDesc=" + getTypeDesc()
				+ ", numberOfButtons=" + getNumberOfButtons() + ", listOfButtons="
				+ getListOfButtons() + ", toString()=" + super.toString() + "]";
	}

	/**
	 * Builds a new list on every call, so callers can change it without affecting later calls.
	 */
	public static List<Nadajnik.Type> getTypes() {
		List<Type> list = new ArrayList<Nadajnik.Type>();

		list.add(Type.ONOFF);
		list.add(Type.ON_OFF);
		list.add(Type.ROLETY);
		list.add(Type.RGB1);

		return list;
	}
}
