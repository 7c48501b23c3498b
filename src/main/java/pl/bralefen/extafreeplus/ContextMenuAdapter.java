/*
 * Lists ContextMenu entries with MenuAdapter's row code unchanged; no ContextMenu is a Czujnik, so
 * the extra text is always empty.
 */
package pl.bralefen.extafreeplus;

import android.content.Context;

/**
 * Adapter listy menu kontekstowego (dialog_listview_item: imgIcon, txtTitle). The rows are
 * MenuAdapter's; the layout has no extra text view.
 */
public class ContextMenuAdapter extends MenuAdapter {

	public ContextMenuAdapter(Context context, int layoutResourceId, ContextMenu[] data) {
		super(context, layoutResourceId, data);
	}
}
