/*
 * Models a scene as a menu entry that owns a list of Przycisk buttons. The public constructors fix
 * the activity to "ScenyActivity" and the table to "sceny", and the protected one lets a subclass
 * choose them. The Menu copy constructor takes every base field from an existing entry but no
 * buttons.
 */
package pl.bralefen.extafreeplus.model.base;

import java.util.List;

/**
 * Klasa reprezentująca scenę.
 */
public class Scena extends Menu {
    /**
     * Package-private and shared with the caller; no copy is made.
     */
    List<Przycisk> listOfButtons;
    
    protected Scena(String name, int parentId, String icon,
            List<Przycisk> listOfButtons, String activity, String activityDesc,
            String table, int tableId ) {
        super(parentId, name, icon, activity, activityDesc, table, tableId);
        this.listOfButtons = listOfButtons;
    }
    public Scena(String name, int parentId, String icon,
            List<Przycisk> listOfButtons) {
        // No id is given, so it stays -1. tableId is fixed at -1.
        super(parentId, name, icon, "ScenyActivity", "", "sceny",  -1);
        this.listOfButtons = listOfButtons;
    }
    
    
    /**
     * -1 goes to super for tableId; the real value is applied afterwards through setTableId.
     */
    public Scena(int id, int tableId, String name, int position,
            int parentId, String icon,
            List<Przycisk> listOfButtons) {
        super(id, parentId, position, name, icon, "ScenyActivity", "", "sceny",  -1);
        this.listOfButtons = listOfButtons;
        setTableId(tableId);
    }
    
    public Scena(int id, int tableId, String name, int position,
            int parentId, String icon, int numberOfButtons,
            List<Przycisk> listOfButtons, String activity,
            String activityDesc, String table) {
        super(id, parentId, position, name, icon, activity, activityDesc, table,  -1);
        this.listOfButtons = listOfButtons;
        setTableId(tableId);
    }
    
    /**
     * listOfButtons stays null here until setListOfButtons is called.
     */
    public Scena(Menu m) {
        super(m.getId(), m.getParentId(), m.getPosition(), m.getName(), m.getIcon(), m.getActivity(), m.getActivityDesc(), m.getTable(), m.getTableId());
    }

    public List<Przycisk> getListOfButtons() {
        return listOfButtons;
    }

    public void setListOfButtons(List<Przycisk> listOfButtons) {
        this.listOfButtons = listOfButtons;
    }
}
