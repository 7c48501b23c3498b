package pl.bralefen.extafreeplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import pl.bralefen.extafreeplus.model.Model;
import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.connection.ConnectionListener;

// Activity do wybory nadajnika domowego dla zapisu do sekwencji czasowej
public class MenuChooseHouseActivity extends MenuActivityHouse implements ConnectionListener {
	private int sequencePos; // Identyfikator sekwencji

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ustawienia dla Activity
		newCategoryButton.setVisibility(View.GONE); // Wylaczenie opcji
		newItemButton.setVisibility(View.GONE); // Wylacznie opcji
		TextView info = (TextView) findViewById(R.id.addInfo);
		info.setVisibility(View.VISIBLE); // Widovznosc tekstu dla
											// użytkownika
		info.setText(this.getString(R.string.menu_wybierz_nadajnik));

		// Pobranie identyfikatora sekwencji
		try {
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			// getInt gives 0 when the key is missing. With no extras the exception is only printed
			// and sequencePos stays 0.
			sequencePos = b.getInt("sequencePos");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	@Override
	public void onStartRefresh() {
		// The parent's adapter and listeners are replaced below, and long presses do nothing here.
		super.onStartRefresh();
		Model.getInstance().getConnectionThread().setListener(this);

		// Wypelnienie widoku
		ListView listView = (ListView) findViewById(R.id.listView);
		MenuElement[] menuData = menuList.toArray(new MenuElement[menuList.size()]);
		MenuElementAdapter adapter = new MenuElementAdapter(this, R.layout.menu_item, menuData);
		listView.setAdapter(adapter);
		// Brak akcji dla dlugiego klikniecia
		listView.setOnItemLongClickListener(null);

		// Ustawienie akcji dla normalnego klikniecia
		final MenuChooseHouseActivity activity = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uruchomienie kolejnego widoku jesli element jest folderem
				if (menuList.get(position).getType() == MenuElement.Type.CATEGORY) {

					// A category replaces the model's current house list with its own contents
					// before a nested chooser of this class opens. sequencePos is passed down
					// unchanged.
					Model.getInstance().getUserBase().getUserBase()
							.setActualHouseList(menuList.get(position).getHouseList());
					Intent i = new Intent(activity, MenuChooseHouseActivity.class);
					i.putExtra("sequencePos", sequencePos);
					startActivityForResult(i, 1);
				} else {
					// Uruchomiene widoku wyboru przycisku jesli element nie jest folderem
					Intent i = new Intent(activity, HouseChooseButtonActivity.class);
					i.putExtra("sequencePos", sequencePos);
					// housePos is the position in the list now shown, not in the top-level list.
					i.putExtra("housePos", position);
					startActivityForResult(i, 1);
				}
			}
		});

	}

	// Metoda uruchamiana po zakoczeniui uruchomionej przez startActivityForResult Activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED, which a child also returns when it finishes without setResult, closes
		// this chooser. So cancelling unwinds every nested level.
		if (resultCode == RESULT_CANCELED) {
			// Jesli nacisnieto przycisk Cancel Zakoncz dana Activity
			finish();
		}
	}
}
