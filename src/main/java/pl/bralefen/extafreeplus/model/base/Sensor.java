/*
 * Models a wireless sensor as an XML-mapped menu element. Simple XML persists its type, alarm
 * settings, sound names and dataString. dataString is the only stored form of the readings.
 * Whether the data comes from the XML constructors, setDataString or a byte-array constructor, it
 * all goes through setData. setData keeps the raw frame, extracts the time stamp and payload,
 * decodes lux, temperature, the battery flag and the button state, and then picks the icon.
 * withData builds a new sensor from the current settings instead of changing this one.
 */
package pl.bralefen.extafreeplus.model.base;

import android.util.Log;

import java.util.Arrays;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

/** Klasa reprezentująca czujnik */
@Root
public class Sensor extends MenuElement {
    /** Typ alarmu: jednorazowy lub po każdorazowym wysłaniu komunikatu */
    public enum AlarmType {SINGLE, MULTIPLE};

    /** Zawiera nazwę, kod i ikonę czujnika. */
    public enum SensorType {
        /** Czujnik ruchu*/
        MOVE("RCR-01", (byte) 0x42, "drawable/pictogram_czujnik_ruchu_a"), 
        /** Czujnik natężenia światła*/
        LUX("RCL-01",  (byte) 0x61, "drawable/pictogram_czujnik_lux"), 
        /** Czujnik temperatury*/
        TEMP("RCL-01", (byte) 0x61, "drawable/pictogram_czujnik_temp"), 
        /** Czujnik drzwi*/
        DOOR("RCK-01", (byte) 0x62, "drawable/pictogram_czujnik_drzwi_o"), 
        /** Nadajnik przycisku drzwiowego*/
        DOORBELL("RND-01", (byte) 0x03, "drawable/pictogram_czujnik_dzwonek_s"), 
        /** Czujnik zalania*/
        FLOOD("RCZ-01", (byte) 0x44, "drawable/pictogram_czujnik_zalania_s");
        
        private final String name;
        private final byte code;
        private final String icon;
        
        SensorType( String name, byte code, String icon ) {
            this.name = name;
            this.code = code;
            this.icon = icon;
        }
        public String getName() {
            return name;
        }
        public String getIcon() {
            return icon;
        }
        public byte getCode() {
            return code;
        }
        
        
    };

    /**
     * Required attribute; it decides how setData chooses the icon.
     */
    @Attribute
    private SensorType sensorType;
    /** Typ alarmu: jednorazowy lub po każdorazowym wysłaniu komunikatu */
    @Attribute(required = false)
    private AlarmType alarmType = AlarmType.MULTIPLE;
    @Attribute(required = false)
    private boolean alarmActivity = false;
    @Attribute(required = false)
    private boolean alarmDialog = false;
    @Element(required = false)
    private String soundAndroid = "";
    @Element(required = false)
    private String soundIOS = "";
    /**
     * Hex text of the last frame; Simple XML writes and reads readings through it.
     */
    @Element(required = false)
    private String dataString;
    /** Dane czujnika bez znacznika czasu */
    private byte[] data;
    /** Dane czujnika wraz ze znacznikiem czasu */
    private byte[] dataWithTime;
    /**
     * -1 means the frame had no time stamp, or its stamp was FFFFFFFF.
     */
    private long time = -1;
    private boolean batteryLow = false;
    private float temp = 0;
    private byte button = 0;
    private int lux = 0;


    /**
     * Constructor used by Simple XML, which matches parameters to attributes by name. A null
     * dataString skips decoding, so data and the readings keep their defaults.
     */
    public Sensor(@Attribute(name = "position") int position, @Attribute(name = "name") String name,
            @Attribute(name = "icon") String icon, @Attribute(name = "type") Type type,
            @Attribute(name = "sensorType") SensorType sensorType, @Element(name = "dataString") String dataString) {
        super(position, name, icon, type);
        this.sensorType = sensorType;
        if (dataString != null)
            setDataString(dataString);
    }

    /**
     * A null sound or alarmType keeps the field default ("" or MULTIPLE), while the booleans are
     * always taken as given.
     */
    public Sensor(@Attribute(name = "position") int position, @Attribute(name = "name") String name,
            @Attribute(name = "icon") String icon, @Attribute(name = "type") Type type,
            @Attribute(name = "sensorType") SensorType sensorType, @Element(name = "dataString") String dataString,
            @Element(name = "soundAndroid") String soundAndroid, @Element(name = "soundIOS") String soundIOS,
            @Attribute(name = "alarmDialog") boolean alarmDialog,
            @Attribute(name = "alarmActivity") boolean alarmActivity, @Attribute(name = "alarmType") AlarmType alarmType) {
        super(position, name, icon, type);
        this.sensorType = sensorType;
        if (soundAndroid != null)
            this.soundAndroid = soundAndroid;
        if (soundIOS != null)
            this.soundIOS = soundIOS;
        this.alarmDialog = alarmDialog;
        this.alarmActivity = alarmActivity;
        if (alarmType != null)
            this.alarmType = alarmType;
        if (dataString != null)
            setDataString(dataString);
    }

    public Sensor(int position, String name, String icon, Type type, SensorType sensorType, byte[] data) {
        super(position, name, icon, type);
        this.sensorType = sensorType;
        setData(data);
    }

    /**
     * Unlike the XML constructor, sounds and alarmType are assigned as given, so a null value
     * replaces the default.
     */
    public Sensor(int position, String name, String icon, Type type, SensorType sensorType, byte[] data,
            String soundAndroid, String soundIOS, boolean alarmDialog, boolean alarmActivity, AlarmType alarmType) {
        super(position, name, icon, type);
        this.sensorType = sensorType;
        setData(data);
        this.soundAndroid = soundAndroid;
        this.soundIOS = soundIOS;
        this.alarmActivity = alarmActivity;
        this.alarmDialog = alarmDialog;
        this.alarmType = alarmType;
    }

    /** A copy of this sensor, with its settings, holding the given data. */
    public Sensor withData(byte[] data) {
        // Position, name, icon and type come from the inherited getters. The copied icon is then
        // replaced by the one setData computes from the new data.
        return new Sensor(getPosition(), getName(), getIcon(), getType(), sensorType, data, soundAndroid, soundIOS,
                alarmDialog, alarmActivity, alarmType);
    }

    public AlarmType getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(AlarmType alarmType) {
        this.alarmType = alarmType;
    }

    public boolean isAlarmActivity() {
        return alarmActivity;
    }

    public void setAlarmActivity(boolean alarmActivity) {
        this.alarmActivity = alarmActivity;
    }

    public boolean isAlarmDialog() {
        return alarmDialog;
    }

    public void setAlarmDialog(boolean alarmDialog) {
        this.alarmDialog = alarmDialog;
    }

    public String getSoundAndroid() {
        return soundAndroid;
    }

    public void setSoundAndroid(String soundAndroid) {
        this.soundAndroid = soundAndroid;
    }

    public String getSoundIOS() {
        return soundIOS;
    }

    public void setSoundIOS(String soundIOS) {
        this.soundIOS = soundIOS;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * A null argument changes nothing. dataWithTime keeps the input array. Only 9-, 10- and
     * 14-byte frames update time, lux, temp, button and batteryLow; other lengths keep the old
     * values, but the icon is still recomputed. The battery mask leaves only bit 0x08 of byte 6
     * open, and a frame without it clears batteryLow.
     */
    public void setData(byte[] data) {
        if( data == null )
            return;
        dataWithTime = data;
        this.data = data;
        dataString = ConnectionThread.toHexString(data);

        if( data.length == 14 || data.length == 10 || data.length == 9) {
            // A 14-byte frame is a 4-byte little-endian time stamp followed by a 10-byte payload.
            // Bytes 0A 00 00 00 give time 10.
            if (data.length == 14) {
                this.data = new byte[10];
                System.arraycopy(data, 4, this.data, 0, 10);

                long value = 0;
                for (int i = 0; i < 4; i++) {
                    value += ((long) data[i] & 0xffL) << (8 * i);
                }
                time = value;
                // FFFFFFFF means no time -> time = -1
                if (time == Long.parseLong("FFFFFFFF", 16))
                    time = -1;
            } else {
                // 9- and 10-byte frames carry no time stamp, so the payload is the whole frame.
                this.data = data.clone();
                time = -1;
            }

            // Bytes 0–2: value of the light intensity sensor
            lux = (this.data[2] & 0xff) + (this.data[1] & 0xff) * 256 + (this.data[0] & 0xf) * 256 * 256;
            // Byte 7: value of the temperature sensor (characteristic)
            // Byte 8: value of the temperature sensor (decimal value)
            if (this.data[7] < 0) {
                Log.i("TEMP", ConnectionThread.toHexString(this.data));
                temp = (float) ((this.data[7] & (0x7f)) + (this.data[8] & 0xff) / 10.0);
                temp *= -1;
            } else
                temp = (float) ((this.data[7] & 0xff) + (this.data[8] & 0xff) / 10.0);

            // Byte 6, bit 4: voltage power supply
            // bit set - low battery
            batteryLow = ((this.data[6] & 0xff) | 0b11110111) == 0xff;
            // Byte 0: button / contact state
            button = (this.data[0]);
        }

        // Runs for every non-null frame, so a frame of any other length still refreshes the icon
        // from the button and time kept from earlier frames.
        if( sensorType == SensorType.DOOR) {
            if( button == 1 )
                setIcon("drawable/pictogram_czujnik_drzwi_z");
            else
                setIcon("drawable/pictogram_czujnik_drzwi_o");
        } else if( sensorType == SensorType.DOORBELL) {
            if( button == 1 )
                setIcon("drawable/pictogram_czujnik_dzwonek_a");
            else
                setIcon("drawable/pictogram_czujnik_dzwonek_s");
        } else if( sensorType == SensorType.TEMP) {
            setIcon("drawable/pictogram_czujnik_temp");
        } else if(sensorType == SensorType.LUX) {
            setIcon("drawable/pictogram_czujnik_lux");
        } else if(sensorType == SensorType.MOVE) {
            // A decoded stamp is never negative, so only the -1 marker is excluded: time 0 to 15
            // shows the active icon.
            if( time <= 15 && time != -1)
                setIcon("drawable/pictogram_czujnik_ruchu_a");
            else
                setIcon("drawable/pictogram_czujnik_ruchu_s");
        } else if(sensorType == SensorType.FLOOD) {
            // Same rule as MOVE with a limit of 345: time 300 shows the active icon, 400 or -1 the
            // idle one.
            if( time <= 345 && time != -1)
                setIcon("drawable/pictogram_czujnik_zalania_a");
            else
                setIcon("drawable/pictogram_czujnik_zalania_s");
        } 
    }


    @Override
    public String toString() {
        // Prints both the payload and the full frame with its time stamp.
        return "Sensor [data=" + Arrays.toString(data) + ", sensorType=" + sensorType + ", alarmType=" + alarmType
                + ", alarmActivity=" + alarmActivity + ", alarmDialog=" + alarmDialog + ", soundAndroid=" + soundAndroid
                + ", soundIOS=" + soundIOS + ", dataString=" + dataString + ", time=" + time + ", temp=" + temp
                + ", batteryLow=" + batteryLow + ", button=" + button + ", lux=" + lux + ", dataWithTime="
                + Arrays.toString(dataWithTime) + "]";
    }

    public byte[] getDataWithTime() {
        return dataWithTime;
    }
    public long getTime() {
        return time;
    }
    public float getTemp() {
        return temp;
    }
    public boolean isBatteryLow() {
        return batteryLow;
    }
    public int getLux() {
        return lux;
    }

    public SensorType getSensorType() {
        return sensorType;
    }
    // proxy metoda do xml
    public String getDataString() {
        return dataString;
    }
    /**
     * The string is stored first, then setData re-encodes it from the decoded bytes. If decoding
     * returns null, setData returns early and the string stays as given.
     */
    public void setDataString(String dataString) {
        this.dataString = dataString;
        byte[] data = ConnectionThread.toByteArray(dataString);
        setData(data);
    }
}
