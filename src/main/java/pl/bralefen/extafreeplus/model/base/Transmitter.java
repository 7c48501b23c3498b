/*
 * Models a transmitter entry in the menu tree that Simple XML reads and writes, holding its button
 * count, its model type and its buttons. setButtonsData spreads one block of received bytes over
 * the buttons and gives each button its own six-byte press record. The nested Type enum supplies
 * per-model defaults such as button count and icon names, and getTypes gives the subset of models
 * offered as transmitters.
 */
package pl.bralefen.extafreeplus.model.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

@Root
public class Transmitter extends MenuElement {

	/**
	 * Stored apart from transmitterType's own button count; nothing here keeps the two equal, and
	 * setButtonsData uses this field as its bound.
	 */
	@Attribute
	private int buttonNumber;
	@Attribute
	private Type transmitterType;
	@ElementList
	ArrayList<Button> listOfButtons;
	
	public int getButtonNumber() {
		return buttonNumber;
	}


	public void setButtonNumber(int buttonNumber) {
		this.buttonNumber = buttonNumber;
	}


	/**
	 * Simple XML calls this constructor with the values it parsed, matching each parameter by the
	 * name in its annotation; the list is kept as passed.
	 */
	public Transmitter(
			@Attribute (name="position") int position, 
			@Attribute (name="name") String name,
			@Attribute (name="icon")  String icon, 
			@Attribute (name="type")  MenuElement.Type type, 
			@Attribute (name="buttonNumber")  int buttonNumber,
			@Attribute (name="transmitterType")  Type transmitterType, 
			@ElementList(name = "listOfButtons") ArrayList<Button> listOfButtons) {
		super(position, name, icon, type);
		this.buttonNumber = buttonNumber;
		this.transmitterType = transmitterType;
		this.listOfButtons = listOfButtons;
	}


	public Type getTransmitterType() {
		return transmitterType;
	}


	public void setTransmitterType(Type transmitterType) {
		this.transmitterType = transmitterType;
	}


	public ArrayList<Button> getListOfButtons() {
		return listOfButtons;
	}


	public void setListOfButtons(ArrayList<Button> listOfButtons) {
		this.listOfButtons = listOfButtons;
	}


	@Override
	public String toString() {
		return "Transmitter [buttonNumber=" + buttonNumber
				+ ", transmitterType=" + transmitterType + ", listOfButtons="
				+ listOfButtons + "]" + super.toString();
	}
	

	/**
	 * wpisuje dane otrzymane od systemu extafree do przycisków nadajnika
	 */
	public void setButtonsData(byte[] data) {
		Log.i("setButtonsData", ConnectionThread.toHexString(data));
		// Stops at the smaller of buttonNumber and the list size, so a count larger than the list
		// cannot index past it.
		for (int i = 0; i < buttonNumber && i < listOfButtons.size(); i++) {
			// A fresh array per button, so buttons never share press data; if data is shorter than
			// six bytes the tail stays zero, and bytes past the sixth are dropped.
			byte[] buttonData = new byte[6];
			for (int j = 0; j < data.length && j < buttonData.length; j++) {
				buttonData[j] = data[j];
			}
			// Byte 3 gets an odd number per button index, overwriting what data held there: i = 0
			// gives 1, i = 1 gives 3, i = 2 gives 5.
			buttonData[3] = (byte) ((i * 2) + 1);
			// Only P260 and RGB1 get byte 4 forced; other types keep the copied byte, or zero when
			// data was shorter.
			if( getTransmitterType() == Type.P260 || getTransmitterType() == Type.RGB1) buttonData[4] = 0x30;
			listOfButtons.get(i).setPressData(buttonData);
			Log.i(Integer.toString(i), ConnectionThread.toHexString(buttonData));
		}
	}
	
	/**
	 * Lista nadajników, bez typów ONOFF, ON_OFF, ROLETY, RGB
	 */
	public static List<Type> 	getTypes() {		
		// Built anew on each call from the first seven constants in declaration order, so callers
		// may change the list freely.
		List<Type> list = new ArrayList<Type>();          
		list.add(Type.RNK02);
		list.add(Type.RNK04);
		list.add(Type.P257_2);
		list.add(Type.P257_4);
		list.add(Type.P256_8);
		list.add(Type.P260);
		list.add(Type.DEF);
		return list;
	}
	
	
	/**
	 * Each constant carries a default button count, an icon resource name, a display name and a
	 * diode icon name; DEF and the last four constants use the bare drawable/ prefix as their
	 * diode icon.
	 */
	public enum Type {		
		RNK02(2, "drawable/nadajnik_rnk_02", "RNK-02", "drawable/nadajnik_rnk_02"), 
		RNK04(4, "drawable/nadajnik_rnk_04", "RNK-04", "drawable/nadajnik_rnk_04"), 
		P257_2(2, "drawable/nadajnik_p_257_2", "P-257/2", "drawable/nadajnik_p_257_2"),
		P257_4(4, "drawable/nadajnik_p_257_4", "P-257/4", "drawable/nadajnik_p_257_4"),	
		P256_8(8, "drawable/nadajnik_p_256", "P-256/8", "drawable/nadajnik_p_256"), 	
		
		P260(5, "drawable/nadajnik_p_260", "P-260", "drawable/nadajnik_p_260"), 
		
		DEF(20, "drawable/nadajnik_definiowany", "DEF", "drawable/"),
		
		ONOFF(1, "drawable/pictogram_zarowka", "ONOFF", "drawable/"), 
		ON_OFF(2, "drawable/pictogram_telewizor", "ON/OFF", "drawable/"),
		ROLETY(2, "drawable/pictogram_roleta", "Rolety", "drawable/"),
		RGB1(2, "drawable/pictogram_zarowka_rgb", "RGB", "drawable/");
		
		private final int buttonNumber;
		private final String iconName;
		private final String name;
		private final String diodeIconName;

		Type(int buttonNumber, String icon, String name, String diodeIconName) {
			this.buttonNumber = buttonNumber;
			this.iconName = icon;
			this.name = name;
			this.diodeIconName = diodeIconName;
		}

		public int getButtonNumber() {
			return buttonNumber;
		}

		public String getIconName() {
			return iconName;
		}
		
		public String getDiodeIconName() {
			return diodeIconName;
		}

		public String getName() {	return name; }
	}	
}
