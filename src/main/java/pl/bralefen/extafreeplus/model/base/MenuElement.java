/*
 * Base of the menu items that Simple XML writes and reads: four required attributes, position,
 * name, icon and type, mapped field by field. Subclasses add their own data on top. Only name and
 * icon can change after construction.
 */
package pl.bralefen.extafreeplus.model.base;

import org.simpleframework.xml.Attribute;

/**
 * Wspólna baza elementów menu zapisywanych przez Simple XML (nadajniki, domy, sceny, czujniki)
 * i zdarzeń czasowych. The attribute and Type constant names are the stored format, so they stay
 * as they are.
 */
public abstract class MenuElement {

	public enum Type { CATEGORY, TRANSMITTER, SEQUENCE, SENSOR, TIME_EVENT }

	@Attribute
	private int position;
	@Attribute
	private String name;
	@Attribute
	private String icon;
	@Attribute
	private Type type;

	/**
	 * A null name or icon is stored as "", because Simple XML refuses to write a required
	 * attribute that is null.
	 */
	public MenuElement(int position, String name, String icon, Type type) {
		this.position = position;
		this.name = name == null ? "" : name;
		this.icon = icon == null ? "" : icon;
		this.type = type;
	}

	public int getPosition() {
		return position;
	}

	public String getName() {
		return name;
	}

	/**
	 * The constructor's null-to-"" rule does not apply to this setter, so callers must pass a
	 * non-null name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Like setName, this setter does not turn null into "".
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return "MenuElement [position=" + position + ", name=" + name + ", icon=" + icon + ", type=" + type + "]";
	}
}
