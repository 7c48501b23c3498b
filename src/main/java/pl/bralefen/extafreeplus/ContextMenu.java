/*
 * A menu entry with only a title and an icon: the Menu fields it leaves unused get id -1, empty
 * strings and 0.
 */
package pl.bralefen.extafreeplus;

import pl.bralefen.extafreeplus.model.base.Menu;

/**
 * Pozycja menu kontekstowego (okno z listą): a title and a "drawable/name" icon. It is a Menu so
 * that ContextMenuAdapter can reuse MenuAdapter's rows.
 */
public class ContextMenu extends Menu {

	public ContextMenu(String title, String icon) {
		super(-1, title, icon, "", "", "", 0);
	}
}
