/*
 * Serves as the root object Simple XML stores for the app's saved configuration: transmitters,
 * sequences, sensors, a tree of houses, a timestamp and sensor-service settings. Its lists start
 * empty rather than null, so the getters and getButtonsWithNames work on a fresh instance.
 * getButtonsWithNames first gathers usable named buttons from the transmitters, then from the
 * house tree walked depth-first, and returns them as new Button objects.
 */
package pl.bralefen.extafreeplus.model.base;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class UserBase_ {

	/**
	 * Shared by all instances and fixed at 3; getVersion returns it without needing an instance.
	 */
	@Attribute( required=false )	
	private static final int version = 3;
	
	@Attribute
	private long time = 0;		

	@Attribute( required=false )
	private boolean sensorServiceWifi = false;
	
	@Attribute( required=false )
	private boolean sensorService = false;
	
	/**
	 * Keeps 1000 when the attribute is absent from the stored XML.
	 */
	@Attribute( required=false )
	private int sensorServiceTime = 1000;
	
	@ElementList
	private ArrayList<Transmitter> transmitterList = new ArrayList<Transmitter>();

	@ElementList
	private ArrayList<Sequence> sequenceList = new ArrayList<Sequence>();

	@ElementList
	private ArrayList<Sensor> sensorList = new ArrayList<Sensor>();
	
	@ElementList
	private ArrayList<House> houseList = new ArrayList<House>();
	
	/**
	 * Starts as the same list object as houseList and has no XML annotation; setHouseList points
	 * it at the new list, while setActualHouseList can point it elsewhere without touching
	 * houseList.
	 */
	private ArrayList<House> actualHouseList = houseList;

	public boolean isSensorServiceWifi() {
		return sensorServiceWifi;
	}

	public void setSensorServiceWifi(boolean sensorServiceWifi) {
		this.sensorServiceWifi = sensorServiceWifi;
	}

	public boolean isSensorService() {
		return sensorService;
	}

	public void setSensorService(boolean sensorService) {
		this.sensorService = sensorService;
	}

	public int getSensorServiceTime() {
		return sensorServiceTime;
	}

	public void setSensorServiceTime(int sensorServiceTime) {
		this.sensorServiceTime = sensorServiceTime;
	}

	public List<Sequence> getSequenceList() {		return sequenceList;	}

	public void setSequenceList(ArrayList<Sequence> sequenceList) {this.sequenceList = sequenceList;}

	public List<Transmitter> getTransmitterList() {	return transmitterList;	}

	public void setTransmitterList(ArrayList<Transmitter> transmitterList) {this.transmitterList = transmitterList;}
	
	public ArrayList<House> getActualHouseList() {		return actualHouseList;	}

	public void setActualHouseList(ArrayList<House> actualHouseList) {	this.actualHouseList = actualHouseList;	}

	public static int getVersion() {	return version; }

	@Override
	public String toString() {
		return "UserBase_ [time=" + time + ", transmitterList="
				+ transmitterList + ", sequenceList=" + sequenceList
				+ ", sensorList=" + sensorList + ", houseList=" + houseList
				+ "]";
	}

	public long getTime() {	return time;}

	public void setTime(long time) {this.time = time;}

	public ArrayList<House> getHouseList() {	return houseList;}

	/**
	 * Re-aliases actualHouseList to the list just set, discarding any list set earlier through
	 * setActualHouseList.
	 */
	public void setHouseList(ArrayList<House> houseList) {
		this.houseList = houseList;
		actualHouseList = this.houseList;
	}

	public List<Sensor> getSensorList() {return sensorList;}

	public void setSensorList(ArrayList<Sensor> sensorList) {this.sensorList = sensorList;}
	
	public List<Button> getButtonsWithNames() {
		List<Button> buttonList = new ArrayList<Button>();
		
		for(int i=0; i<getTransmitterList().size(); i++) {
			for(int j=0; j<getTransmitterList().get(i).getListOfButtons().size(); j++) {
				Button b = getTransmitterList().get(i).getListOfButtons().get(j);
				String name = b.getAllName();
				if(!name.isEmpty()) {
					// Only names of two or more characters pass: a one-character name leaves an
					// empty substring, so the button is skipped.
					if(!name.substring(1).isEmpty()) { //pomijam przyciski o nazwach jednoznakowych
						// Buttons with empty press data are left out.
						if(b.getPressData().length > 0) {
							// Adds a new Button built from the stored one's press data, name, time
							// and duration, so the result holds different Button objects from the
							// configuration; the press data is passed as getPressData returns it.
							buttonList.add(new Button(b.getPressData(), b.getAllName(), 
												b.getTime(), b.getTimeOfDuration()));
						}
					}
				}
			}
		}
		// House buttons follow all transmitter buttons in the result.
		buttonList.addAll(getHouseButtonsWithNames(getHouseList()));
		return buttonList;
	}
	
	private ArrayList<Button> getHouseButtonsWithNames(ArrayList<House> list) {
		ArrayList<Button> buttonList = new ArrayList<Button>();
		for(int i=0; i<list.size(); i++) {
			// A CATEGORY entry is only a container: its own buttons are not read, and the call
			// recurses into its child houses, so nested categories of any depth are flattened in
			// order.
			if(list.get(i).getType() == MenuElement.Type.CATEGORY) {
				buttonList.addAll(getHouseButtonsWithNames(list.get(i).getHouseList()));
			}
			else {
				for(int j=0; j<list.get(i).getListOfButtons().size(); j++) {
					Button b = list.get(i).getListOfButtons().get(j);
					String name = b.getAllName();
					if(!name.isEmpty()) {
						if(!name.substring(1).isEmpty()) { //pomijam przyciski o nazwach jednoznakowych
							if(b.getPressData().length > 0) {
								buttonList.add(new Button(b.getPressData(), b.getAllName(), 
													b.getTime(), b.getTimeOfDuration()));
							}
						}
					}
				}
			}
		}
		return buttonList;
	}
}
