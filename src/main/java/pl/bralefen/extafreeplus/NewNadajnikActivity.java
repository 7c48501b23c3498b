package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.Menu;
import pl.bralefen.extafreeplus.model.base.Nadajnik;
import pl.bralefen.extafreeplus.model.base.Przycisk;

/**
 * Activity dodawania nowego nadajnika
 */
public class NewNadajnikActivity extends Activity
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
			Bundle bundle = getIntent().getExtras();
			parentId = bundle.getInt("parentId");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		menuList = new ArrayList<>();

		String name, icon, activ;
		// Przejscie po typach nadajników
		for (Nadajnik.Type type : Nadajnik.getTypes()) {
			name = type.getName();
			icon = type.getIconName();
			activ = type.toString();
			// DEF is the one type shown under a localized name.
			if (type == Nadajnik.Type.DEF) name = getString(R.string.pilot_definiowany);
			menuList.add(new Menu(-1, name, icon, activ, "", "", 0));
		}

		ListView listView = (ListView) findViewById(R.id.listView); //znajdź listView w pliku activity_new_nadajnik.xml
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
				// Jeżeli nie definiowany pilot
				if (!menuList.get(position).getActivity().equals(Nadajnik.Type.DEF.toString())) {

					List<Przycisk> lp = new ArrayList<>();

					Nadajnik.Type t = Nadajnik.Type.valueOf(menuList.get(position).getActivity());

					// Utworzenie nowego nadajnika
					Nadajnik n = new Nadajnik(
							getString(R.string.menu_nowy_nadajnik),
							parentId,
							t,
							"",
							t.getIconName(),
							t.getButtonNumber(),
							lp
					);

					// Utworzenie przycisków nadajnika
					for (int i = 0; i < n.getNumberOfButtons(); i++) {
						// Buttons start unnamed with empty press data.
						lp.add(new Przycisk("", new byte[0]));
					}
					// Called only once lp holds every button.
					n.setNameOfDomButtons();

					// Dodanie nadajnika do bazy
					Model.getInstance().getUserBase().addNadajnik(n);

					// finish is reached only inside the branch, so a row that skips it leaves the
					// screen open.
					NewNadajnikActivity.this.finish();
				}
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
		finish();
	}

}
