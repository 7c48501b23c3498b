/*
 * MenuAdapter variant whose rows show each item's table text as the extra line. It looks for a
 * textView first and falls back to addTitle.
 */
package pl.bralefen.extafreeplus;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import pl.bralefen.extafreeplus.model.base.Menu;

/**
 * Przyciski sceny: like MenuAdapter, but the extra text is the button's timing, carried in the
 * table field (e.g. "2.5 s (0.5 s)"). Used with sceny_menu_item (textView) and menu_item (addTitle).
 */
public class ScenyPrzyciskAdapter extends MenuAdapter {

	public ScenyPrzyciskAdapter(Context context, int layoutResourceId, Menu[] data) {
		super(context, layoutResourceId, data);
	}

	@Override
	protected TextView findAddTitle(View row) {
		// textView is tried first, so a layout that has both views shows the timing in textView.
		TextView textView = (TextView)row.findViewById(R.id.textView);
		return textView != null ? textView : super.findAddTitle(row);
	}

	@Override
	protected String getAddTitle(Menu menu) {
		// The table text is shown as stored, without any formatting.
		return menu.getTable();
	}
}
