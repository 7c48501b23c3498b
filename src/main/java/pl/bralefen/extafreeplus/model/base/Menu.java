/*
 * Holds one menu entry: an id, parent id, position, display name, icon, the activity name and
 * description it opens, and a table name with an id in that table. The full constructor sets every
 * field. The shorter one leaves id at -1 and position at 0, so -1 marks an entry built before it
 * has an id. Id and activity have no setters. Activity description and table can only be changed
 * through protected setters, so only subclasses or this package can change them after
 * construction.
 */
package pl.bralefen.extafreeplus.model.base;

/**
 * <p>Klasa implementująca pojedynczą pozycję z menu. Zawiera ona podstawowe dane o pozycji m.
 * in.: nazwę i ikonę.
 */
public class Menu{
    /**
     * -1 is the marker for an entry without an id; only the full constructor replaces it.
     */
    private int id = -1;
    private int parentId;
    private int position;
    private String name;
    private String icon;
    private String activity;
    private String activityDesc;
    /**
     * Table name that tableId refers to; subclasses pass a fixed name such as "nadajniki" or
     * "sceny".
     */
    private String table;
    // id w tabeli
    private int tableId;
    
    /**
     * Full constructor, used when every value is already known, including id and position.
     */
    public Menu(int id, int parentId, int position, String name, String icon, String activity, String activityDesc,
            String table, int tableId) {
        super();
        this.id = id;
        this.parentId = parentId;
        this.position = position;
        this.name = name;
        this.icon = icon;
        this.activity = activity;
        this.activityDesc = activityDesc;
        this.table = table;
        this.tableId = tableId;
    }
    /**
     * Leaves id at -1 and position at 0; used for entries that do not have an id yet.
     */
    public Menu(int parentId, String name, String icon, String activity, String activityDesc, String table, int tableId) {
        super();
        this.parentId = parentId;
        this.name = name;
        this.icon = icon;
        this.activity = activity;
        this.activityDesc = activityDesc;
        this.table = table;
        this.tableId = tableId;
    }
    
    
    /**
     * Protected, so outside this package only subclasses can change the description after
     * construction.
     */
    protected void setActivityDesc(String activityDesc) {
        this.activityDesc = activityDesc;
    }
    protected void setTable(String table) {
        this.table = table;
    }
    
    @Override
    public String toString() {
        return "Menu [id=" + id + ", parentId=" + parentId + ", position=" + position + ", name=" + name + ", icon="
                + icon + ", activity=" + activity + ", activityDesc=" + activityDesc + ", table=" + table + ", tableId="
                + tableId + "]";
    }
    public int getParentId() {
        return parentId;
    }
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getIcon() {
        return icon;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }
    public int getId() {
        return id;
    }
    public String getActivity() {
        return activity;
    }
    public String getActivityDesc() {
        return activityDesc;
    }
    public String getTable() {
        return table;
    }
    public int getTableId() {
        return tableId;
    }
    public void setTableId(int tableId) {
        this.tableId = tableId;
    }
}
