/*
 * Builds list rows for Menu items. getView inflates the layout or reuses a recycled row, caches
 * its views in a MenuHolder, then fills in the title, the icon looked up by resource name and the
 * optional extra text. Subclasses change only two hooks: findAddTitle picks the view for the extra
 * text and getAddTitle picks the text.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.bralefen.extafreeplus.MenuElementAdapter.MenuHolder;
import pl.bralefen.extafreeplus.model.base.Czujnik;
import pl.bralefen.extafreeplus.model.base.Menu;

/**
 * Adapter listy starego menu (Menu, Czujnik): the twin of MenuElementAdapter, with the same row
 * views and the same MenuHolder. Layouts without the extra text view (dialog rows) are allowed.
 */
public class MenuAdapter extends ArrayAdapter<Menu> {
	Context context;
	int layoutResourceId;
	/**
	 * Rows are read from this array by position; it is the same array handed to ArrayAdapter.
	 */
	Menu data[] = null;

	public MenuAdapter(Context context, int layoutResourceId, Menu[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MenuHolder holder = null;

		if (row == null) {
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();

			row = inflater.inflate(layoutResourceId, parent, false);

			// Views are looked up once per inflated row and kept in the holder through setTag, so
			// recycled rows skip findViewById.
			holder = new MenuHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
			holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
			// Goes through the hook, so a subclass can choose another view id or return null.
			holder.addTitle = findAddTitle(row);

			row.setTag(holder);
		} else {
			// A recycled row always carries the holder that was set when it was inflated.
			holder = (MenuHolder)row.getTag();
		}

		Menu menu = data[position];
		holder.txtTitle.setText(menu.getName());
		// The icon string is a resource name such as "drawable/ikona_przycisk_off".
		int imageResource = context.getResources().getIdentifier(menu.getIcon(), null, context.getPackageName());
		// A name that matches no resource gives 0 from getIdentifier.
		holder.imgIcon.setImageResource(imageResource);
		// Always set, because rows are recycled.
		if (holder.addTitle != null) {
			holder.addTitle.setText(getAddTitle(menu));
		}
		return row;
	}

	/** The view for the extra text, or null when the layout has none. */
	protected TextView findAddTitle(View row) {
		return (TextView)row.findViewById(R.id.addTitle);
	}

	/** Only sensor rows show an extra text (the reading); the table field of plain rows is not for display. */
	protected String getAddTitle(Menu menu) {
		return menu instanceof Czujnik ? ((Czujnik) menu).getAddData() : "";
	}
}
