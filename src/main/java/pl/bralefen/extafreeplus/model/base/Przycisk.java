/*
 * Models one transmitter button: its ids, a name, a press frame and a release frame, a time value
 * and a free-text addData. The name field encodes its kind by prefix: "." for a button name and
 * ":" for a group name. getName returns an empty string unless the "." prefix is present.
 * setPressData always derives the release frame from the press frame, so the two stay paired.
 * addData doubles as storage for the duration read by getTimeOfDuration.
 */
package pl.bralefen.extafreeplus.model.base;

/** Klasa reprezentująca przycisk na nadajniku. */
public class Przycisk {
    private int oldId;
    private int id = -1;
    /**
     * The default "." makes getName return an empty string.
     */
    private String name = ".";
    private byte[] pressData;
    private byte[] releaseData;
    private int time = 0;
    private String addData = "";

    /**
     * name is stored without adding the "." prefix, so getName returns "" unless the given name
     * already starts with ".".
     */
    public Przycisk(int id, String name, byte[] pressData, byte[] releaseData, int time, String addData) {
        super();
        this.id = id;
        this.name = name;
        this.pressData = pressData;
        this.releaseData = releaseData;
        this.time = time;
        this.addData = addData;
    }
    public Przycisk(int id, String name, byte[] pressData, byte[] releaseData, String addData) {
        super();
        this.id = id;
        this.name = name;
        this.pressData = pressData;
        this.releaseData = releaseData;
        this.addData = addData;
    }
    
    /**
     * Goes through setPressData so releaseData is derived instead of left null.
     */
    public Przycisk(String name, byte[] pressData) {
        super();
        this.name = name;
        this.pressData = pressData;
        setPressData(pressData);
    }
    
    public int getOldId() {
        return oldId;
    }
    public void setOldId(int oldId) {
        this.oldId = oldId;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public int getTime() {
        return time;
    }
    public void setTime(int time) {
        this.time = time;
    }
    public String getName() {
        return name.startsWith(".") ? name.substring(1) : "";
    }
    /**
     * Returns the stored name with its "." or ":" prefix.
     */
    public String getAllName() {
        return name;
    }
    public void setName(String name) {
        this.name = "." + name;
    }
    public byte[] getPressData() {
        return pressData;
    }
    /**
     * Ustala nazwę grupy.
     * 
     * @param name nazwa grupy
     */
    public void setGroupName(String name) {
        // The ":" prefix marks the name as a group name, so getName returns "" for it.
        this.name = ":" + name;
    }
    
    public String getGroupName() {
        return name.startsWith(":") ? name.substring(1, name.length()-2) : "";
    }
    
    /**
     * The release frame is a copy whose byte 3 is incremented, but only for 4- or 6-byte frames; a
     * press byte 3 of 0x05 gives a release byte 3 of 0x06. For other lengths the release frame
     * equals the press frame.
     */
    public void setPressData(byte[] pressData) {
        this.pressData = pressData;
        releaseData = pressData.clone();
        if( pressData.length == 6 || pressData.length == 4) releaseData[3]++;
    }
    public byte[] getReleaseData() {
        return releaseData;
    }
    
    /**
     * Parses addData as an integer and returns 0 when it does not parse.
     */
    public int getTimeOfDuration() {
        int retTime = 0;
        try{
        if( addData.trim() != "" ) {
            retTime = Integer.parseInt(addData);
        }
        } catch(NumberFormatException e) {

        }
        return retTime;
    }
    public void setTimeOfDuration(int timeOfDuration) {
        this.addData = Integer.toString(timeOfDuration);
    }
    public String getAddData() {
        return addData;
    }
    public void setAddData(String addData) {
        this.addData = addData;
    }
}
