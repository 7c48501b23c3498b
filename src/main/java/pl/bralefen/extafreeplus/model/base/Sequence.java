/*
 * An XML-mapped menu element that holds a list of Button entries besides the position, name, icon
 * and type it passes to MenuElement. Simple XML builds it through the annotated constructor,
 * matching each parameter to an attribute or to the listOfButtons element by name. The list is
 * stored and returned as the same object, so callers edit it in place.
 */
package pl.bralefen.extafreeplus.model.base;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Sequence extends MenuElement {
    /**
     * Persisted as an XML element list. The getter hands out this same list, so changes made
     * through it show up in this sequence.
     */
    @ElementList
    ArrayList<Button> listOfButtons;

    public Sequence(@Attribute(name = "position") int position, @Attribute(name = "name") String name,
            @Attribute(name = "icon") String icon, @Attribute(name = "type") Type type,
            @ElementList(name = "listOfButtons") ArrayList<Button> listOfButtons) {
        super(position, name, icon, type);
        this.listOfButtons = listOfButtons;
    }

    @Override
    public String toString() {
        return "Sequence [listOfButtons=" + listOfButtons + ", toString()=" + super.toString() + "]";
    }

    public ArrayList<Button> getListOfButtons() {
        return listOfButtons;
    }

    public void setListOfButtons(ArrayList<Button> listOfButtons) {
        this.listOfButtons = listOfButtons;
    }
    
    
}
