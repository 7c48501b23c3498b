/*
 * Models a transmitter as a menu entry with a device Type, a button count and a list of Przycisk
 * buttons. The public constructors fix the activity to "NadajnikActivity" and the table to
 * "nadajniki". The protected constructor lets a subclass choose other values. setButtonsData takes
 * the frame of the first button and derives one press frame per button, and each Przycisk then
 * derives its own release frame. setNameOfDomButtons and setButtonsData index listOfButtons
 * directly, so the list must already hold enough buttons before they are called.
 */
package pl.bralefen.extafreeplus.model.base;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.connection.ConnectionThread;

/**
 * Klasa reprezentująca nadajnik.
 */
public class Nadajnik extends Menu {
    private Type type;
    private String typeDesc;
    private int numberOfButtons;
    /**
     * Package-private and stored as passed in, so the caller and this object share the same list.
     */
    List<Przycisk> listOfButtons;
    
    

    
    protected Nadajnik(String name, int parentId, Type type, String typeDesc, String icon,
            int numberOfButtons, List<Przycisk> listOfButtons, String activity,
            String activityDesc, String table , int tableId ) {
        super(parentId, name, icon, activity, activityDesc, table, tableId);
        this.type = type;
        this.typeDesc = typeDesc;
        this.numberOfButtons = numberOfButtons;
        this.listOfButtons = listOfButtons;
    }
    
    /**
     * No id is given, so it stays -1. tableId is fixed at -1.
     */
    public Nadajnik(String name, int parentId, Type type, String typeDesc, String icon,
            int numberOfButtons, List<Przycisk> listOfButtons) {
        super(parentId, name, icon, "NadajnikActivity", "", "nadajniki",  -1);
        this.type = type;
        this.typeDesc = typeDesc;
        this.numberOfButtons = numberOfButtons;
        this.listOfButtons = listOfButtons;
    }
    
    
    /**
     * super receives -1 for tableId; the real value is applied afterwards through setTableId.
     */
    public Nadajnik(int id, int tableId, String name, int position,
            int parentId, Type type, String typeDesc,
            String icon, int numberOfButtons,
            List<Przycisk> listOfButtons) {
        super(id, parentId, position, name, icon, "NadajnikActivity", "", "nadajniki",  -1);
        this.type = type;
        this.typeDesc = typeDesc;
        this.numberOfButtons = numberOfButtons;
        this.listOfButtons = listOfButtons;
        setTableId(tableId);
    }
    public Nadajnik(int id, int tableId, String name, int position,
            int parentId, Type type, String typeDesc,
            String icon, int numberOfButtons,
            List<Przycisk> listOfButtons, String activity,
            String activityDesc, String table) {
        super(id, parentId, position, name, icon, activity, activityDesc, table,  -1);
        this.type = type;
        this.typeDesc = typeDesc;
        this.numberOfButtons = numberOfButtons;
        this.listOfButtons = listOfButtons;
        setTableId(tableId);
    }
    
    /** Ustala nazwy przycisków domowych. */
    public void setNameOfDomButtons() {
        if( getType() == Nadajnik.Type.ROLETY ) {
            getListOfButtons().get(0).setName(getName() + " " + '\u25BC'); // trójkąt w dół
            getListOfButtons().get(1).setName(getName() + " " + '\u25B2'); // trójkąt w górę
        } else if( getType() == Nadajnik.Type.ON_OFF ) {
            getListOfButtons().get(0).setName(getName() + " " + "ON");
            getListOfButtons().get(1).setName(getName() + " " + "OFF");
        } else if( getType() == Nadajnik.Type.ONOFF ) {
            getListOfButtons().get(0).setName(getName() + " " + "ON/OFF");
        } else if( getType() == Nadajnik.Type.RGB1 ) {
            getListOfButtons().get(0).setName(getName() + " " + "ON/OFF");
            getListOfButtons().get(1).setName(getName() + " " + "FLOATING");
        }
    }
    
    public List<Przycisk> getListOfButtons() {
        return listOfButtons;
    }

    public void setListOfButtons(List<Przycisk> listOfButtons) {
        this.listOfButtons = listOfButtons;
    }

    public Type getType() {
        return type;
    }
    public String getTypeDesc() {
        return typeDesc;
    }
    public int getNumberOfButtons() {
        return numberOfButtons;
    }
    
    @Override
    public String toString() {
        return "Nadajnik [type=" + type + ", typeDesc=" + typeDesc
                + ", numberOfButtons=" + numberOfButtons + ", listOfButtons="
                + listOfButtons + ", toString()=" + super.toString() + "]";
    }
    /**
     * Ustala dane przycisków.
     * 
     * @param data dane pierwszego przycisku nadajnika
     */
    public void setButtonsData( byte[] data ) {
        // Each button gets a fresh 6-byte copy of data, so data longer than 6 bytes throws and
        // shorter data leaves zero bytes at the end. Byte 3 becomes i*2+1: buttons 0, 1, 2 get 1,
        // 3, 5, and setPressData makes their release bytes 2, 4, 6. P260 and RGB1 also force byte
        // 4 to 0x30. listOfButtons must hold at least numberOfButtons entries.
        Log.i("setButtonsData", ConnectionThread.toHexString(data));
        for( int i = 0; i < numberOfButtons; i++ ) {
            byte[] buttonData = new byte[6];
            for( int j = 0; j < data.length; j++ ) {
                buttonData[j] = data[j];
            }
            buttonData[3] = (byte) (i*2 + 1);
            if( getType() == Type.P260 || getType() == Type.RGB1 ) {
                buttonData[4] = 0x30;
            }
            listOfButtons.get(i).setPressData(buttonData);
            Log.i(Integer.toString(i), ConnectionThread.toHexString(buttonData)); 
        }
    }
    /**
     * Zwraca dostępne typy nadajników.
     */
    public static List<Type> getTypes() {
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
     * Each constant carries its default button count, an icon resource path, a display name and a
     * diode icon path. ONOFF, ON_OFF, ROLETY, RGB1 and DEF use the bare "drawable/" as the diode
     * path.
     */
    public enum Type {
        RNK02(2, "drawable/nadajnik_rnk_02", "RNK-02", "drawable/nadajnik_rnk_02" ),
        RNK04(4, "drawable/nadajnik_rnk_04", "RNK-04","drawable/nadajnik_rnk_04"),
        P257_2(2, "drawable/nadajnik_p_257_2", "P-257/2", "drawable/nadajnik_p_257_2"),
        P257_4(4, "drawable/nadajnik_p_257_4", "P-257/4","drawable/nadajnik_p_257_4"),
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
            iconName = icon;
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

        public String getName() {
            return name;
        }
        
    }
}
