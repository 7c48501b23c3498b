package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Dom;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Nadajnik;
import pl.bralefen.extafreeplus.model.base.Przycisk;

/**
 * Activity dodawania nowego nadajnika
 */
public class NewDomActivity extends Activity
{
	/**
	 * Rodzic dodawanego nadajnika
	 */
	private int parentId;
	/**
	 * Lista obiektów Menu
	 */
	private List<Menu> menuList;

	/**
	 * Konstruktor Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_nadajnik);

		// Without extras the exception is only printed and parentId keeps its default of 0.
		try {
			Bundle bundle = this.getIntent().getExtras();
			parentId = bundle.getInt("parentId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		menuList = new ArrayList<>();

		String name, icon, activ;
		// Przejscie po typach nadajników
		for (Nadajnik.Type type : Dom.getTypes()) {
			name = type.getName();
			icon = type.getIconName();
			// The enum constant's string is stored as the Menu activity so the click handler can
			// rebuild the type with valueOf; both sides must use the same string.
			activ = type.toString();
			if (type == Nadajnik.Type.ROLETY)
				name = this.getString(R.string.nadajnik_rolety);
			menuList.add(new Menu(-1, name, icon, activ, "", "", 0));
		}

		ListView listView = (ListView) findViewById(R.id.listView); //znajdź listView w pliku activity_new_nadajnik.xml
		// The array keeps menuList order, so a clicked position indexes menuList directly.
		Menu[] menuData = menuList.toArray(new Menu[menuList.size()]);
		MenuAdapter adapter = new MenuAdapter(this, //ustaw adapter z utworzonymi wcześniej danymi menu
				R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			/**
			 * Listener kliknięcia elementu listy
			 */
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// lp is handed to Dom empty and filled afterwards, using the button count n
				// reports.
				List<Przycisk> lp = new ArrayList<Przycisk>();
				Nadajnik.Type t = Nadajnik.Type.valueOf(menuList.get(position).getActivity());

				// Utworzenie nowego nadajnika
				Dom n = new Dom(
						NewDomActivity.this.getString(R.string.menu_nowy_obiekt),
						parentId,
						t,
						"",
						t.getIconName(),
						t.getButtonNumber(),
						lp
				);

				// Utworzenie przycisków nadajnika
				for (int i = 0; i < n.getNumberOfButtons(); i++) {
					// Buttons are named by index, "0", "1", and so on, and start with empty press
					// data.
					lp.add(new Przycisk(Integer.toString(i), new byte[0]));
				}

				// Dodanie nadajnika do bazy
				Model.getInstance().getUserBase().addNadajnik(n);

				NewDomActivity.this.finish();
			}
		}); //nadaj listViewowi obsługę zdarzeń naciśnięcia
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		return true;
	}

	/**
	 * Listener kliknięcia przycisku zamknięcia
	 *
	 * @param view
	 * 		wykorzystywane widoki
	 */
	public void cancelButtonClicked(View view)
	{
		this.finish();
	}
}
