/*
 * Lists the kinds of transmitter a new house can be created as, and adds a house of the chosen
 * kind to the user's current house list. Each row's Menu entry stores the type's enum string,
 * which the click handler turns back into the type. That type then sets the new house's icon,
 * button count and type. After the add, saveChanges() is called and the activity closes.
 */
package pl.bralefen.extafreeplus;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Button;
import pl.bralefen.extafreeplus.model.base.House;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Transmitter;

/**
 * Activity dodawania nowego nadajnika
 */
public class NewHouseActivity extends ParentActivity
{

	// ------------------------------------------------------------------------
	// ATRIBUTES
	// ------------------------------------------------------------------------
	private List<Menu> menuList;

	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------

	/**
	 * Konstruktor activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_nadajnik);

		menuList = new ArrayList<>();

		String name, icon, activity;
		// House.getTypes() fixes both which rows appear and their order, and the click position
		// relies on that order.
		for (Transmitter.Type type : House.getTypes())
		{
			name = type.getName();
			icon = type.getIconName();
			// The click handler passes this string to Transmitter.Type.valueOf, so it must stay
			// the type's enum string and not be replaced by a display name.
			activity = type.toString();
			// Only the DEF type shows a localized label instead of type.getName(); every other row
			// keeps the name from its type.
			if (type == Transmitter.Type.DEF) name = getString(R.string.pilot_definiowany);
			menuList.add(new Menu(-1, name, icon, activity, "", "", 0));
		}

		ListView listView = (ListView) findViewById(R.id.listView); //znajdź listView w pliku activity_new_nadajnik.xml
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);

		MenuAdapter adapter = new MenuAdapter(this, R.layout.menu_item, menuData); //ustaw adapter z utworzonymi wcześniej danymi menu
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				ArrayList<Button> lp = new ArrayList<>();

				// position indexes menuList directly because the adapter was built from the same
				// list in the same order.
				Transmitter.Type t = Transmitter.Type.valueOf(menuList.get(position).getActivity());

				// Create new House
				House n = new House(
						0,
						NewHouseActivity.this.getString(R.string.menu_nowy_nadajnik),
						t.getIconName(),
						MenuElement.Type.TRANSMITTER,
						t.getButtonNumber(),
						t,
						lp,
						null);

				// Create buttons for it
				for (int i = 0; i < n.getButtonNumber(); i++)
				{
					// Each placeholder button starts with an empty data array, and the loop adds
					// one per button reported by the new house.
					lp.add(new Button(new byte[0], "", 1, 1));
				}

				// Add to properties
				Model.getInstance().getUserBase().getUserBase().getActualHouseList().add(n);
				// It is called only after the add, so the list already holds the new house when
				// the changes are saved.
				saveChanges();

				NewHouseActivity.this.finish();
			}
		}); //nadaj listView owi obsługę zdarzeń naciśnięcia
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		return true;
	}

	/**
	 * OnClick dla buttona powrót
	 *
	 * @param view
	 * 		widok
	 */
	public void cancelButtonClicked(View view)
	{
		this.finish();
	}

}
